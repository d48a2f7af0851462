/*
 * Robolectric tests of the "Our Apps" promo. The promo is opened either as CrossPromoActivity or
 * as the scene that DDMActivity lays over its content. The tests walk the view tree to find
 * captions, icons and the close button, tap icons by their caption, then check which intent starts
 * or whether an alert dialog shows. The Amazon flag is static, so tearDown resets it after every
 * test.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest
{
    DDMActivity main;

    @Before
    public void setUp()
    {
        // Building the main activity also sets DDMActivity.sInstance, which ConfigHelper reads to
        // open the config.
        main = Robolectric.buildActivity(DDMActivity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        // Left true, the static flag would switch every later test to Amazon links.
        DDMActivity.isAmazon = false;
    }

    /**
     * Depth-first, each parent before its children; it adds to the passed list and returns that
     * list, so callers can start with an empty one inline.
     */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found)
    {
        if ( type.isInstance(view) )
            found.add(type.cast(view));
        if ( view instanceof ViewGroup )
            for ( int i = 0; i < ((ViewGroup) view).getChildCount(); i++ )
                find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<String>();
        for ( TextView tv : find(view, TextView.class, new ArrayList<TextView>()) )
            texts.add(tv.getText().toString());
        return texts;
    }

    /** Taps the icon above the caption. */
    static void tap(View root, String caption)
    {
        // Assumes the icon is the first child of the caption's parent. Every caption that matches
        // is tapped, so two equal captions mean two taps.
        for ( TextView tv : find(root, TextView.class, new ArrayList<TextView>()) )
            if ( tv.getText().toString().equals(caption) )
                ((ViewGroup) tv.getParent()).getChildAt(0).performClick();
    }

    static CrossPromoView promo(Activity activity)
    {
        // get(0) throws when no promo view is in the window, so this only works while the screen
        // or scene is showing.
        return find(activity.getWindow().getDecorView(), CrossPromoView.class, new ArrayList<CrossPromoView>()).get(0);
    }

    @Test
    public void showsTitleFeaturedAppAndShownSectionsFourIconsARow()
    {
        CrossPromoView view = promo(Robolectric.buildActivity(CrossPromoActivity.class).setup().get());
        List<String> texts = texts(view);
        assertTrue(texts.containsAll(List.of("Our Apps", "Bright Path Kids", "Creative Play", "Stories", "ChatterPix", "Number Hop", "Shape Shift")));
        // Entries named Retired and Old Game must not be shown.
        assertFalse(texts.contains("Retired"));
        assertFalse(texts.contains("Old Game"));
        assertEquals(8, find(view, CrossPromoIconView.class, new ArrayList<CrossPromoIconView>()).size());

        // The rows of the section "Creative Play": four icons, then the fifth.
        List<Integer> rows = new ArrayList<Integer>();
        for ( int i = 0; i < view.sections.getChildCount(); i++ )
        {
            View row = view.sections.getChildAt(i);
            // Only horizontal rows from child index 2 on are counted; the first two children of
            // the sections layout are skipped.
            if ( row instanceof LinearLayout && ((LinearLayout) row).getOrientation() == LinearLayout.HORIZONTAL && i > 1 )
                rows.add(((LinearLayout) row).getChildCount());
        }
        // 4 then 1 is the five-icon section wrapped at four a row; the 2 is the row of a further
        // section.
        assertEquals(List.of(4, 1, 2), rows);
    }

    @Test
    public void closeButtonFinishesActivityOrTakesSceneOff()
    {
        CrossPromoActivity activity = Robolectric.buildActivity(CrossPromoActivity.class).setup().get();
        promo(activity).closeButton.performClick();
        // Inside its own activity, the close button finishes that activity.
        assertTrue(activity.isFinishing());

        main.enterCrossPromoScene();
        promo(main).closeButton.performClick();
        // As a scene over DDMActivity, close only removes the promo view and leaves the host
        // running.
        assertTrue(find(main.getWindow().getDecorView(), CrossPromoView.class, new ArrayList<CrossPromoView>()).isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void tapOnOwnIconClosesScene()
    {
        main.enterCrossPromoScene();
        tap(promo(main), "ChatterPix");
        // Tapping the ChatterPix icon removes the scene and starts no activity.
        assertTrue(find(main.getWindow().getDecorView(), CrossPromoView.class, new ArrayList<CrossPromoView>()).isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tapOnMissingAppOpensStorePage()
    {
        CrossPromoActivity activity = Robolectric.buildActivity(CrossPromoActivity.class).setup().get();
        tap(promo(activity), "Color Zoo");
        assertEquals(Uri.parse("market://details?id=com.fennenia.colorzoo"), shadowOf(activity).getNextStartedActivity().getData());

        DDMActivity.isAmazon = true;
        tap(promo(activity), "Color Zoo");
        assertEquals(Uri.parse("amzn://apps/android?p=com.fennenia.colorzoo"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void tapLaunchesInstalledFreeEdition()
    {
        ComponentName launcher = new ComponentName("com.fennenia.puddlepalsfree", "com.fennenia.puddlepalsfree.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = launcher.getPackageName();
        // The free edition's package is registered with a MAIN/LAUNCHER activity, so a launch
        // intent can be resolved for it; the Puddle Pals tap then starts that component instead of
        // a store page.
        shadowOf(main.getPackageManager()).installPackage(info);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        CrossPromoActivity activity = Robolectric.buildActivity(CrossPromoActivity.class).setup().get();
        tap(promo(activity), "Puddle Pals");
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void withoutStoreAppFallsBackToWebPageThenDialog() throws Exception
    {
        // With checkActivities on, startActivity throws when no activity resolves the intent, as
        // on a device without a store app, which forces the fallbacks below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        CrossPromoActivity activity = Robolectric.buildActivity(CrossPromoActivity.class).setup().get();

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.fennenia.rhymetime"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the http Play page resolves, to a fake browser, so the Rhyme Time tap must fall
        // back to this web link and show no dialog.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        tap(promo(activity), "Rhyme Time");
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        tap(promo(activity), "Number Hop");
        // Nothing resolves either link for Number Hop, so no activity starts and an alert dialog
        // is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
