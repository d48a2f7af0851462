package com.fennenia.framework;

import android.app.Activity;
import android.view.View;

/**
 * The icon of one promoted app: the drawable cp_app_&lt;iconName&gt;.
 */
class CrossPromoIconView extends View
{
    public CrossPromoIconView(Activity activity, String iconName)
    {
        super(activity);
        setBackgroundResource(activity.getResources().getIdentifier("cp_app_" + iconName, "drawable", activity.getPackageName()));
    }
}
