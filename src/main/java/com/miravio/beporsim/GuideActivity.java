/*
 * Runs a three-page swipeable intro with a row of dot indicators, tints the system bars dark, and
 * enables the signup and login buttons only once the last page is reached. onCreate records a
 * visit flag in shared preferences, builds the pager with GuidePagerAdapter and then calls
 * setupDots, which needs the pager field already assigned because it attaches the dot listener to
 * it. Two page-change listeners run side by side: one moves the selected dot, the other styles and
 * enables the buttons on page index 2. The first touch on the finger overlay switches the bars to
 * the main background color and hides the overlay.
 */
package com.miravio.beporsim;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miravio.beporsim.b.GuidePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {
    ViewPager pager;
    /**
     * One ImageView per page, in page order, so position i reported by the pager maps directly to
     * dotViews.get(i) in updateDots.
     */
    List<ImageView> dotViews;
    Button signupButton, loginButton;
    /**
     * Tutorial layer over the guide; its touch listener hides it with GONE, and nothing in this
     * class shows it again.
     */
    FrameLayout fingerOverlay;

    /**
     * KitKat-only path: uses SystemBarTintManager to tint status and navigation bars, since
     * Window bar-color setters exist only from Lollipop.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void applyTranslucentBars() {
        com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.ColorTranslucentDark);
        tintManager.setNavigationBarTintResource(R.color.ColorTranslucentDark);
    }

    /**
     * Same tinting as applyTranslucentBars but with the main background color, used once the
     * overlay is dismissed so the bars match the screen beneath it.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void applyMainBarColors() {
        com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.ColorMainBackground);
        tintManager.setNavigationBarTintResource(R.color.ColorMainBackground);
    }

    /**
     * Builds the dot row for the three pages and must run after pager is assigned, because it
     * registers the dot listener on that pager.
     */
    private void setupDots() {
        dotViews = new ArrayList<>();

        LinearLayout llGuideDots = (LinearLayout) findViewById(R.id.llGuideDots);

        // The count of 3 has to match the number of guide pages and the 0..2 range that updateDots
        // walks.
        for (int i = 0; i < 3; i++) {
            ImageView dotImage = new ImageView(this);
            dotImage.setImageDrawable(getResources().getDrawable(R.drawable.pager_dot_not_selected));

            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 15 right margin is in pixels, not dp, so the gap between dots is physically
            // smaller on denser screens.
            layoutParams.setMargins(0, 0, 15, 0);

            llGuideDots.addView(dotImage, layoutParams);

            dotViews.add(dotImage);
        }

        // Marks the first dot directly, since the pager reports onPageSelected only when the page
        // changes, not for the page shown at start.
        updateDots(0);

        // This listener is set with the setter, while onCreate registers a second one through
        // pager.addOnPageChangeListener; the dot update must stay in this one.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Walks all three dots and gives only the one at index the selected drawable; for index 1, dot
     * 1 is selected and dots 0 and 2 are reset. An index outside 0..2 leaves every dot unselected.
     * Each dot receives its own drawable from the resources.
     */
    private void updateDots(int index) {
        Resources res = getResources();

        for (int i = 0; i < 3; i++) {
            if (i == index) {
                Drawable selectedDot = res.getDrawable(R.drawable.pager_dot_selected);
                dotViews.get(i).setImageDrawable(selectedDot);
            } else {
                Drawable notSelectedDot = res.getDrawable(R.drawable.pager_dot_not_selected);
                dotViews.get(i).setImageDrawable(notSelectedDot);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        // The tint library is used only on API 19 exactly; from Lollipop the window sets bar
        // colors itself, and levels that match neither branch keep the default bars.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            applyTranslucentBars();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.ColorTranslucentDark));
            getWindow().setStatusBarColor(getResources().getColor(R.color.ColorTranslucentDark));
        }

        // Same preferences file that InviteActivity uses for its isUserSigned flag.
        SharedPreferences prefs = getSharedPreferences("beporsim", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // To know that user has been on this page
        editor.putBoolean("GuideActivity", true);
        editor.apply();

        signupButton = (Button) findViewById(R.id.btnGuideSignup);
        loginButton = (Button) findViewById(R.id.btnGuideLogin);
        TextView fingerTutorialText = (TextView) findViewById(R.id.tvGuideFinger);
        fingerOverlay = (FrameLayout) findViewById(R.id.flGuideFinger);

        Typeface bYekan = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");
        signupButton.setTypeface(bYekan);
        loginButton.setTypeface(bYekan);
        fingerTutorialText.setTypeface(bYekan);

        pager = (ViewPager) findViewById(R.id.vpGuide);
        GuidePagerAdapter adapter = new GuidePagerAdapter(GuideActivity.this);
        pager.setAdapter(adapter);

        setupDots();

        // Both buttons start disabled so neither can be tapped before the last page; the listener
        // below is the only place that enables them.
        signupButton.setEnabled(false);
        loginButton.setEnabled(false);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 2 is the last of the three pages. No branch disables the buttons again,
                // so they stay usable after swiping back.
                if (position == 2) {
                    // setBackgroundDrawable is the call available before API 16; setBackground is
                    // used from Jelly Bean on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        signupButton.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.button_guide_signup));
                        loginButton.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.button_guide_login));
                    } else {
                        signupButton.setBackground(getResources()
                                .getDrawable(R.drawable.button_guide_signup));
                        loginButton.setBackground(getResources()
                                .getDrawable(R.drawable.button_guide_login));
                    }

                    signupButton.setEnabled(true);
                    loginButton.setEnabled(true);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(GuideActivity.this, LoginActivity.class);
                startActivity(loginIntent);
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signupIntent = new Intent(GuideActivity.this, SignupActivity.class);
                startActivity(signupIntent);
            }
        });

        fingerOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Mirrors the version split in onCreate, this time with the main background color.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    applyMainBarColors();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.ColorMainBackground));
                    getWindow().setStatusBarColor(getResources().getColor(R.color.ColorMainBackground));
                }

                fingerOverlay.setVisibility(View.GONE);

                // Runs on the first touch event of any kind; returning false leaves that event
                // unconsumed, and once the overlay is GONE it receives no further touches.
                return false;
            }
        });
    }
}
