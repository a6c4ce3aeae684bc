/*
 * Runs a four-slide introduction in a ViewPager with a dot indicator and Skip, Next and Start
 * buttons. Page-change callbacks drive the shared state. Scrolling blends the pager background
 * between fixed colors. Selecting the last slide saves the onboarding-completed flag, swaps Next
 * and Skip for Start, and latches lastPageReached. Skip, Start, and Next past the last slide all
 * finish the activity.
 */
package de.welnenor.android.agenda;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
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

import de.welnenor.android.agenda.Settings.Settings;

public class OnboardingActivity extends AppCompatActivity {

	private ViewPager viewPager;
	private MyViewPagerAdapter myViewPagerAdapter;
	private LinearLayout dotsLayout;
	private TextView[] dots;
	private int[] layouts;
	private Button btnSkip, btnNext, btnStart;
	private RelativeLayout root;
	/**
	 * Once true it stays true: later page selections are ignored and the dot indicator stays
	 * empty.
	 */
	private boolean lastPageReached = false;

	private void changeStatusBarColor() {
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Rebuilds the indicator with one dot per slide and highlights the current one. The first
	 * slide uses an indigo highlight and grey button text. Other slides use white button text.
	 */
	private void addBottomDots(int currentPage) {
		dots = new TextView[layouts.length];

		int[] colorsActive = {Color.WHITE};
		int[] colorsInactive = {Color.rgb(153, 153, 153)};

		if (currentPage == 0) {
			colorsActive[0] = Color.rgb(63, 81, 181);
			btnNext.setTextColor(colorsInactive[0]);
			btnSkip.setTextColor(colorsInactive[0]);
		} else {
			btnNext.setTextColor(colorsActive[0]);
			btnSkip.setTextColor(colorsActive[0]);
		}

		dotsLayout.removeAllViews();
		// After the last slide has been reached, the old dots are removed and none are drawn.
		if (lastPageReached)
			return;
		for (int i = 0; i < dots.length; i++) {
			dots[i] = new TextView(this);
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(30);
			dots[i].setTextColor(colorsInactive[0]);
			dotsLayout.addView(dots[i]);
		}

		if (dots.length > 0)
			dots[currentPage].setTextColor(colorsActive[0]);
		dots[currentPage].setTextSize(35);

	}

	private int getItem(int i) {
		return viewPager.getCurrentItem() + i;
	}

	ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if (lastPageReached)
				return;

			// Reaching the last slide is saved to the general settings at once, so the flag is set
			// even if the user leaves without tapping Start.
			if (position == layouts.length - 1) {
				btnSkip.setVisibility(View.GONE);
				lastPageReached = true;
				SettingsManager settingsManager = SettingsManager.getInstance();
				settingsManager.save(OnboardingActivity.this, Constants.GENERAL_SETTINGS,
						new SettingsManager.SimpleSetting(Settings.OnboardingCompleted, "true"));
				btnStart.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.GONE);
			}
			// Called after lastPageReached is set, so on the last slide this clears the dots.
			addBottomDots(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {

			Integer[] colorList = {Color.WHITE, Color.rgb(215, 74, 72), Color.rgb(0, 105, 92), Color.rgb(63, 81, 181)};
			// Between two slides the background blends the two colors by the scroll offset. For
			// example, position 1 at offset 0.5 gives the midpoint of the red and teal entries.
			// From the last slide on, it stays the final color.
			if (position < (layouts.length - 1) && position < (colorList.length - 1)) {
				viewPager.setBackgroundColor(
						(Integer) new ArgbEvaluator().evaluate(positionOffset, colorList[position],
								colorList[position + 1]));
			} else {
				viewPager.setBackgroundColor(colorList[colorList.length - 1]);
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	private void startLauncherApp() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// getSupportActionBar() returns null when the theme has no action bar, and that case
			// is ignored.
			this.getSupportActionBar().hide();
		} catch (NullPointerException e) {
		}

		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		setContentView(R.layout.activity_onboarding);

		root = (RelativeLayout) findViewById(R.id.root);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		dotsLayout = (LinearLayout) findViewById(R.id.page_dots_indicator);
		btnSkip = (Button) findViewById(R.id.button_skip);
		btnNext = (Button) findViewById(R.id.button_next);
		btnStart = (Button) findViewById(R.id.button_start);

		// This order is the slide order. The pager, the dots and the last-slide check all use this
		// array's length.
		layouts = new int[]{
				R.layout.onboarding_slide_welcome
				, R.layout.onboarding_slide1
				, R.layout.onboarding_slide2
				, R.layout.onboarding_slide3};

		// Needs layouts and the buttons assigned above, since it reads the slide count and
		// recolors the buttons.
		addBottomDots(0);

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
				int current = getItem(+1);
				if (current < layouts.length) {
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

	public class MyViewPagerAdapter extends PagerAdapter {
		private LayoutInflater layoutInflater;

		public MyViewPagerAdapter() {
		}

		/**
		 * Inflates a fresh view for the slide each time the pager asks and adds it to the
		 * container. destroyItem removes it again.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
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
			// The page key returned by instantiateItem is the view itself, so an identity
			// comparison matches them.
			return view == obj;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}
	}
}
