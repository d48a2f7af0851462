package com.fennenia.framework;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

/**
 * The launcher activity. It hosts the game engine's view and the "Our Apps" scene over it.
 */
public class DDMActivity extends Activity
{
    public static DDMActivity sInstance;
    // Build flag of the Amazon store edition: the promo then links to the Amazon store.
    public static boolean isAmazon = false;
    // Exported movies go here.
    public String mExternalAppFolder;

    FrameLayout mContent;
    CrossPromoView mCrossPromoView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sInstance = this;

        mExternalAppFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ChatterPix";
        new File(mExternalAppFolder).mkdirs();

        // The engine's view goes into this layout.
        mContent = new FrameLayout(this);
        setContentView(mContent);
    }

    public void enterCrossPromoScene()
    {
        mCrossPromoView = new CrossPromoView(this);
        mContent.addView(mCrossPromoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void exitCrossPromoScene()
    {
        if ( mCrossPromoView != null )
        {
            mContent.removeView(mCrossPromoView);
            mCrossPromoView = null;
        }
    }
}
