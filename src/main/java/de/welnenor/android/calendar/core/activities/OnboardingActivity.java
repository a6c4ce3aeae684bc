/*
 * Runs a four-slide introduction in a ViewPager with a row of page dots, Skip and Next buttons,
 * and a Start button that appears on the final slide. Page-change callbacks drive the UI:
 * scrolling blends the pager background between per-slide colors, and selecting a page redraws the
 * dots and button colors. Reaching the last slide saves OnboardingCompleted and sets
 * lastPageReached, after which the dots stay hidden and later selections change nothing.
 */
package de.welnenor.android.calendar.core.activities;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.Constants;

public class OnboardingActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private int[] layouts;
    private Button btnSkip, btnNext, btnStart;
    /**
     * One-way flag, set when the last slide is first selected and never cleared, which freezes the
     * last-page state.
     */
    private boolean lastPageReached = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException ignore) {
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_onboarding);
        RelativeLayout rootLayout = findViewById(R.id.root);
        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.page_dots_indicator);
        btnSkip = findViewById(R.id.button_skip);
        btnNext = findViewById(R.id.button_next);
        btnStart = findViewById(R.id.button_start);
        // Pads the pager's top by the display cutout and gives the root a bottom margin equal to
        // the system-bar inset, because the window is laid out fullscreen behind the bars;
        // returning CONSUMED keeps the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(viewPager, (v, insets) -> {
            Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            v.setPadding(v.getPaddingLeft(), cutout.top, v.getPaddingRight(), v.getPaddingBottom());
            Insets systembars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
            mlp.bottomMargin = systembars.bottom;
            rootLayout.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });
        // layouts of all onboarding slides
        layouts = new int[]{R.layout.onboarding_slide_welcome, R.layout.onboarding_slide1, R.layout.onboarding_slide2, R.layout.onboarding_slide3};
        // adding bottom dots
        addBottomDots(0);
        // making notification bar transparent
        changeStatusBarColor();
        myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLauncherApp();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checking for last page
                // past the last page the onboarding is closed
                int current = getItem(+1);
                if (current < layouts.length) {
                    // move to next screen
                    viewPager.setCurrentItem(current);
                } else {
                    startLauncherApp();
                }
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLauncherApp();
            }
        });
    }

    /**
     * Rebuilds the dot row for the given page, with all dots grey and the current one larger in
     * the active color; slide 0 uses an indigo active dot and grey button text, other slides
     * white.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[layouts.length];

        int[] colorsActive = {Color.WHITE};
        int[] colorsInactive = {Color.rgb(153, 153, 153)};

        if (currentPage == 0) {
            colorsActive = new int[]{Color.rgb(63, 81, 181)};
            btnNext.setTextColor(Color.rgb(153, 153, 153));
            btnSkip.setTextColor(Color.rgb(153, 153, 153));
        } else {
            btnNext.setTextColor(Color.WHITE);
            btnSkip.setTextColor(Color.WHITE);
        }
        dotsLayout.removeAllViews();
        // On the last page the row is only cleared, so no dots remain visible.
        if (lastPageReached) {
            return;
        }
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);
            dots[i].setTextColor(colorsInactive[0]);
            dotsLayout.addView(dots[i]);
        }
        //set icon colour of current page
        if (dots.length > 0) {
            dots[currentPage].setTextColor(colorsActive[0]);
        }
        dots[currentPage].setTextSize(35);
    }

    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    //	page change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Once the last slide has been reached, later selections, including swiping back,
            // leave the buttons and dots unchanged.
            if (lastPageReached) {
                return;
            }
            if (position == layouts.length - 1) {
                btnSkip.setVisibility(View.GONE);
                lastPageReached = true;
                // Completion is saved as the string true the first time the final slide is
                // selected, before Start is pressed.
                SettingsManager.getInstance().save(OnboardingActivity.this, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.OnboardingCompleted, "true"));
                btnStart.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.GONE);
            }
            addBottomDots(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            Integer[] colors = {Color.WHITE, Color.rgb(215, 74, 72), Color.rgb(0, 105, 92), Color.rgb(63, 81, 181)};
            // arg0 is the left page of the scroll and arg1 the fraction towards the next page; for
            // example arg0 1 and arg1 0.5 give a color halfway between red and teal. The bound of
            // 3 keeps arg0 + 1 inside the four colors, and the last page uses indigo.
            if (arg0 < layouts.length - 1 && arg0 < 3) {
                viewPager.setBackgroundColor((Integer) new ArgbEvaluator().evaluate(arg1, colors[arg0], colors[arg0 + 1]));

            } else {
                viewPager.setBackgroundColor(colors[colors.length - 1]);
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Only closes the activity; completion is not saved here, so Skip before the last slide leaves
     * OnboardingCompleted unset.
     */
    private void startLauncherApp() {
        finish();
    }

    private void changeStatusBarColor() {
        Window window = getWindow();
        // The window must draw system bar backgrounds for the transparent status bar color to take
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * View pager adapter
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new view for the slide's layout on each call, adds it to the container
            // and returns the view itself as the page key, which isViewFromObject compares by
            // identity.
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes the view the pager discards; it is inflated again if that page comes back.
            container.removeView(view);
        }
    }

}
