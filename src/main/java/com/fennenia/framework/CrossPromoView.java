/*
 * Builds, entirely in code, a full-screen white panel that promotes other apps. It has a header
 * with a centered title and a close button, followed by a scrolling column with a banner image,
 * one fixed featured app with its description, and the sections listed under crossPromoSections in
 * the root config. Each section that is shown gets a divider, a title and rows of up to four
 * icons, each icon with two caption lines. Every size goes through dip2px and every text size
 * through scaleFactor, which shrinks the whole layout on screens narrower than 640 dp. Tapping an
 * icon opens the installed app, its "free" variant, or else its store page. The close button
 * either finishes a hosting CrossPromoActivity or asks DDMActivity to close its promo scene.
 */
package com.fennenia.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.List;
import java.util.Map;

class CrossPromoView extends LinearLayout {
    static final int kIconLabelFontSize = 16;
    static final int kTitleFontSize = 28;
    static final int kSectionTitleFontSize = 24;
    static final int kBannerLabelFontSize = 22;
    static final int kVGap = 10;

    /**
     * Multiplies every font size and, through dip2px, every dp size. The constructor sets it once,
     * to the screen width in dp divided by 640 when that is narrower (0.5625 for a 360 dp screen)
     * and leaves it at 1 otherwise; after that, dip2px(640) matches the screen width.
     */
    float scaleFactor = 1.0f;
    /**
     * A single params object shared by every caption TextView.
     */
    LinearLayout.LayoutParams paWrap = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    LinearLayout sections;
    View closeButton;
    TextView tvTitle;
    TextView tvBannerText;
    LinearLayout root;
    Activity mActivity;
    /**
     * Icon size params that createIconItem reads; initLayout sets them before the featured item
     * and rebuilds them for each section.
     */
    LinearLayout.LayoutParams paIcon;

    public CrossPromoView(Activity activity) {
        super(activity);
        mActivity = activity;

        root = this;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        // Real display width in pixels, with system bars included.
        int screenX = GetScreenSize().x;
        if ( screenX < dip2px(640.0f) ) {
            scaleFactor = scaleFactor * screenX / dip2px(640.0f);
        }

        // Must come after scaleFactor is final, because every size that initLayout computes goes
        // through it.
        initLayout();
        // Being clickable makes the panel consume touches on its empty areas instead of letting
        // them reach views beneath it.
        setClickable(true);
    }

    /**
     * Reads crossPromoBannerText from the root config as a string.
     */
    String getBannerText() {
        return ConfigHelper.getStringValue(ConfigHelper.RootConfig().get("crossPromoBannerText"));
    }

    /**
     * Narrows a config value to an Array, giving null when the key is missing or holds another
     * type.
     */
    Array getArrayValue(PListObject object) {
        if ( object instanceof Array ) {
            return (Array) object;
        }
        return null;
    }

    Array getSections() {
        return getArrayValue(ConfigHelper.RootConfig().get("crossPromoSections"));
    }

    Array getIconsInSection(Map<String, PListObject> dict) {
        return getArrayValue(dict.get("icons"));
    }

    /**
     * Only the presence of the key matters, since its value is never read.
     */
    boolean isShowOnIPhone(Map<String, PListObject> dict) {
        return dict.get("showOnIPhone") != null;
    }

    /**
     * Clears and rebuilds the whole view tree, so it can run again; it also resets paIcon, which
     * createIconItem depends on.
     */
    void initLayout() {
        root.removeAllViews();

        RelativeLayout headerView = new RelativeLayout(mActivity);
        LinearLayout.LayoutParams paFullWidth = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(72));
        root.addView(headerView, paFullWidth);
        headerView.setBackgroundColor(Color.WHITE);

        closeButton = new View(mActivity);
        closeButton.setBackgroundResource(R.drawable.cp_cross_promo_kill);

        // A 48 dp button with 12 dp margins above and below exactly fills the 72 dp header (12 +
        // 48 + 12).
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(dip2px(48), dip2px(48));
        rlp.topMargin = rlp.bottomMargin = dip2px(12);
        rlp.rightMargin = dip2px(12);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        headerView.addView(closeButton, rlp);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitCrossPromo();
            }
        });

        tvTitle = new TextView(mActivity);
        tvTitle.setText(getCrossPromoTitle());
        tvTitle.setTextSize(scaleFactor * kTitleFontSize);
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        RelativeLayout.LayoutParams rlpCenter = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlpCenter.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Inserted at index 0, so the title is drawn beneath the close button where the two
        // overlap.
        headerView.addView(tvTitle, 0, rlpCenter);

        hideSystemUI();

        ScrollView scrollView = new ScrollView(mActivity);
        scrollView.setScrollBarSize(0);
        scrollView.setVerticalScrollBarEnabled(false);
        // A height of 0 with weight 1 lets the scroll view take all the height left under the
        // header.
        LinearLayout.LayoutParams paScroll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(scrollView, paScroll);


        sections = new LinearLayout(mActivity);
        sections.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(sections);

        View bannerImage = new View(mActivity);
        bannerImage.setBackgroundResource(R.drawable.cp_banner_app_kkids);

        // The banner height keeps a 640:280 ratio to the screen width in pixels; for example, a
        // 1080 px wide screen gives 280 * 1080 / 640 = 472 px.
        int bannerHeight = 280 * GetScreenSize().x / 640;

        LinearLayout.LayoutParams paBanner = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, bannerHeight);
        sections.addView(bannerImage, paBanner);

        int gapIcons = dip2px(12);
        // Icon columns are a quarter of the screen width, and icons are 118 dp but capped at four
        // fifths of a column; 1080 px gives columns of 270 px and a cap of 216 px.
        int iconColumnWidth = GetScreenSize().x / 4;
        int iconSize = dip2px(118);

        if ( iconSize > iconColumnWidth * 4 / 5 ) {
            iconSize = iconColumnWidth * 4 / 5;
        }

        paIcon = new LinearLayout.LayoutParams(iconSize, iconSize);

        LinearLayout h1 = new LinearLayout(mActivity);
        h1.setOrientation(LinearLayout.HORIZONTAL);
        h1.setPadding(gapIcons, dip2px(20), gapIcons, dip2px(26));
        sections.addView(h1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


        // A fixed featured entry built from literal values rather than from config. It takes one
        // column plus a 20 dp gap, and the description column beside it takes the remaining width
        // through weight 1.
        LinearLayout vKhankids = createIconItem("kkids", "Bright Path Kids", "Age 2-8", "org.khankids.android");
        LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(iconColumnWidth, LayoutParams.WRAP_CONTENT);
        pa.rightMargin = dip2px(20);
        h1.addView(vKhankids, pa);

        LinearLayout vDesc = new LinearLayout(mActivity);
        vDesc.setOrientation(LinearLayout.VERTICAL);
        h1.addView(vDesc, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView tv = new TextView(mActivity);
        tv.setTextSize(scaleFactor * kSectionTitleFontSize);
        tv.setTextColor(Color.BLACK);
        tv.setText("Bright Path Academy Kids App (Free)");
        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        vDesc.addView(tv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tv = new TextView(mActivity);
        tv.setText("Puddle Pond Studio is now part of Bright Path Academy \u2013 with a mission to provide a free, world-class education for anyone, anywhere.  Bright Path Academy Kids includes math, reading, social emotional development, and creativity for ages 2-8.");
        tv.setTextSize(scaleFactor * kBannerLabelFontSize);
        tv.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        vp.topMargin = dip2px(10);
        vDesc.addView(tv, vp);

        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(1));
        lineParams.leftMargin = gapIcons;
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Each section entry is cast to Dict, so every element of crossPromoSections must be a
        // dictionary.
        for ( PListObject section : getSections() ) {
            Map<String, PListObject> dict = ((Dict) section).getConfigMap();
            if ( !isShowOnIPhone(dict) ) {
                continue;
            }
            String sectionTitle = ConfigHelper.getStringValue(dict.get("sectionTitle"));

            View line = new View(mActivity);
            // A 1 dp grey divider, inset on the left by the icon gap.
            line.setBackgroundColor(Color.parseColor("#cccccc"));
            sections.addView(line, lineParams);

            TextView tvSectionTitle = new TextView(mActivity);
            tvSectionTitle.setText(sectionTitle);
            tvSectionTitle.setTextSize(scaleFactor * kSectionTitleFontSize);
            tvSectionTitle.setTextColor(Color.BLACK);
            tvSectionTitle.setPadding(gapIcons, gapIcons, gapIcons, gapIcons);
            tvSectionTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            sections.addView(tvSectionTitle, wrapParams);

            Array icons = getIconsInSection(dict);

            // Recomputes the same column width and icon size as above, so paIcon is created anew
            // for each section.
            int w = GetScreenSize().x / 4;
            iconSize = dip2px(118);

            if ( iconSize > w * 4 / 5 ) {
                iconSize = w * 4 / 5;
            }

            paIcon = new LinearLayout.LayoutParams(iconSize, iconSize);

            // Each icon item spans one column with 8 dp above and below, and one params object is
            // shared by every item in the section.
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
            iconParams.topMargin = iconParams.bottomMargin = dip2px(8);

            LinearLayout hLayout = null;
            // n counts the icons in this section, and a new row starts when n is 0, 4, 8 and so
            // on; six icons give rows of four and two.
            int n = 0;
            for ( PListObject o : icons ) {
                // four icons per row
                if ( n % 4 == 0 ) {
                    hLayout = new LinearLayout(mActivity);
                    sections.addView(hLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }

                LinearLayout item = createIconItem(o);
                n++;
                hLayout.addView(item, iconParams);
            }
        }
    }

    /**
     * Stacks a CrossPromoIconView built from iconName, which launches packageName on tap, above
     * two caption lines. The icon uses the current paIcon, so that field must be set before this
     * is called.
     */
    LinearLayout createIconItem(final String iconName, String label, String labelLine2, final String packageName) {
        LinearLayout vLayout = new LinearLayout(mActivity);
        vLayout.setOrientation(LinearLayout.VERTICAL);
        vLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        CrossPromoIconView image = new CrossPromoIconView(mActivity, iconName);
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LaunchApp(packageName);
            }
        });

        vLayout.addView(image, paIcon);

        int gap = dip2px(4);

        TextView tvCaption = createTextView(label, kIconLabelFontSize);
        tvCaption.setPadding(0, gap, 0, gap);
        vLayout.addView(tvCaption, paWrap);

        tvCaption = createTextView(labelLine2, kIconLabelFontSize);
        // The second line gets extra bottom padding, 4 + 10 dp, to separate the item from the next
        // row.
        tvCaption.setPadding(0, 0, 0, gap + dip2px(10));
        vLayout.addView(tvCaption, paWrap);

        return vLayout;
    }

    /**
     * Reads ico, title, detail and package from one icon entry, which must be a Dict.
     */
    LinearLayout createIconItem(PListObject o) {
        Map<String, PListObject> dict = ((Dict) o).getConfigMap();

        String iconName = ConfigHelper.getStringValue(dict.get("ico"));
        String label = ConfigHelper.getStringValue(dict.get("title"));
        String labelLine2 = ConfigHelper.getStringValue(dict.get("detail"));
        String packageName = ConfigHelper.getStringValue(dict.get("package"));

        return createIconItem(iconName, label, labelLine2, packageName);
    }

    TextView createTextView(String label, int size) {
        TextView tvCaption = new TextView(mActivity);
        tvCaption.setText(label);
        tvCaption.setTextSize(size * scaleFactor);
        tvCaption.setTextColor(Color.BLACK);
        return tvCaption;
    }

    Point GetScreenSize() {
        Point size = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    @SuppressLint("NewApi")
    private void hideSystemUI() {
        // Requests sticky immersive mode with the status and navigation bars hidden; the layout
        // flags lay content out as if the bars were absent.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Converts dp to pixels scaled by both display density and scaleFactor, rounding half up;
     * density 3 with scaleFactor 0.5 turns 12 dp into (int)(12 * 1.5 + 0.5) = 18.
     */
    public int dip2px(float dipValue) {
        final float f = getResources().getDisplayMetrics().density * scaleFactor;
        return (int) (dipValue * f + 0.5f);
    }



    /**
     * Tapping this app's own icon only closes the promo. Otherwise the package is looked up, then
     * the same name with "free" appended; if one is installed, its first launcher activity starts
     * in a new task, and if neither is installed the store page opens instead. An installed
     * package that has no launcher activity starts nothing.
     */
    public void LaunchApp(String packageName) {
        // exitCrossPromo nulls mActivity, so it is restored from the view's context, which must be
        // an Activity.
        if ( mActivity == null ) {
            mActivity = (Activity)getContext();
        }

        if ( mActivity.getPackageName().equals(packageName) ) {
            exitCrossPromo();
            return;
        }

        PackageInfo pi = null;
        try {
            pi = mActivity.getPackageManager().getPackageInfo(packageName, 0);
        } catch ( PackageManager.NameNotFoundException ignored ) {
        }

        if ( pi == null ) {
            /* try the "free" edition of the package */
            try {
                pi = mActivity.getPackageManager().getPackageInfo(packageName + "free", 0);
            } catch ( PackageManager.NameNotFoundException ignored ) {
            }
        }

        if ( pi != null ) {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Restricting the query to the found package keeps other apps' launcher activities out
            // of the results.
            intent.setPackage(pi.packageName);

            List<ResolveInfo> apps = mActivity.getPackageManager().queryIntentActivities(intent, 0);

            // Launches the first launcher activity found in the installed package, if it has one.
            ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
            if ( ri != null ) {
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                launchIntent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                mActivity.startActivity(launchIntent);
            }

        } else
            SearchAppOnStore(packageName);
    }

    /**
     * Tries the store's own URI scheme first, then the web address of the same store, and shows an
     * alert if neither can be opened; DDMActivity.isAmazon picks which store is used.
     */
    protected void SearchAppOnStore(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((DDMActivity.isAmazon ? "amzn://apps/android?p=" : "market://details?id=") + packageName));
            mActivity.startActivity(intent);
        } catch ( ActivityNotFoundException anfe ) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((DDMActivity.isAmazon ? "http://www.amazon.com/gp/mas/dl/android?p=" : "http://play.google.com/store/apps/details?id=") + packageName));
                mActivity.startActivity(intent);
            } catch ( ActivityNotFoundException anfe1 ) {
                // The single OK item only dismisses the dialog, and its handler does nothing more.
                String[] items = { "OK" };

                new AlertDialog.Builder(mActivity)
                        .setTitle("Please make sure you have play store installed")
                        .setIcon(R.drawable.ic_launcher)
                        .setItems(items, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create().show();

            }
        }
    }

    void exitCrossPromo() {
        // When hosted in its own activity, that activity is finished (once). Otherwise the promo
        // scene inside DDMActivity is closed.
        if ( mActivity != null && mActivity instanceof CrossPromoActivity ) {
            mActivity.finish();
            mActivity = null;
        } else if ( mActivity != null ) {
            // Requires DDMActivity.sInstance to be set while the promo is shown inside it.
            DDMActivity.sInstance.exitCrossPromoScene();
        }
    }


    /**
     * Fixed title text shown in the header.
     */
    String getCrossPromoTitle() {
        return "Our Apps";
    }

}
