package com.fennenia.framework;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the "Our Apps" screen on its own.
 */
public class CrossPromoActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(new CrossPromoView(this));
    }
}
