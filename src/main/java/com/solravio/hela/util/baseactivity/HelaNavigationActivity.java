/*
 * Connects the social list layout's navigation bar to the activity: onCreate sets the layout,
 * finds the bar and attaches a listener. The listener sends back clicks to onNavBackPressed, the
 * right button to buildActionFilter, and the two text segments to theme methods.
 */
package com.solravio.hela.util.baseactivity;

import android.os.Bundle;

import com.solravio.hela.R;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.util.LogUtil;

public abstract class HelaNavigationActivity extends HelaTipsBaseActivity {
	protected NavigationBarView navigationBar = null;

	/**
	 * The blue and white themes mirror each other: one segment gets a white background with blue
	 * text and the other a transparent background with opaque white (0xffffffff) text.
	 */
	protected void applyBlueNavTheme()
	{
        if (navigationBar != null) {
            navigationBar.setNavText1BgDrawable(getResources().getDrawable(R.drawable.corner_radius_left_with_white_bg));
            navigationBar.setNavText1Color(getResources().getColor(R.color.tortavia_blue_new));
            navigationBar.setNavText2BgDrawable(getResources().getDrawable(R.drawable.corner_radius_right_with_transparent_bg));
            navigationBar.setNavText2Color(0xffffffff);
        }

	}
	protected void applyWhiteNavTheme()
	{
        if (navigationBar != null) {
            navigationBar.setNavText1BgDrawable(getResources().getDrawable(R.drawable.corner_radius_left_with_transparent_bg));
            navigationBar.setNavText1Color(0xffffffff);
            navigationBar.setNavText2BgDrawable(getResources().getDrawable(R.drawable.corner_radius_right_with_white_bg));
            navigationBar.setNavText2Color(getResources().getColor(R.color.tortavia_blue_new));
        }
	}
	protected void findNavigationBar() {
		navigationBar = (NavigationBarView) findViewById(R.id.cling_social_xlist_navigation_bar_view);
	}

	NavigationBarView.NavigationBarListener navigationListener = new NavigationBarView
		.NavigationBarListener() {
		@Override
		public void onBackClick() {
			LogUtil.debug(logTag, "onNavBackClicked()");
			onNavBackPressed();
		}

		@Override
		public void onRightClick() {
		    buildActionFilter();
		}

		@Override
		public void onText1Click() {
			applyBlueNavTheme();
		}

		@Override
		public void onText2Click() {
			applyWhiteNavTheme();
		}

	};

	/**
	 * Sets the shared social list layout, which must be in place before findNavigationBar and the
	 * list lookup in HelaRefreshActivity can find their views.
	 */
	protected void rebindServices() {
		setContentView(R.layout.activity_social_xlist_simple);
	}

	protected void buildActionFilter() {
	}

	protected void onNavBackPressed() {
		handleBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.enableTag(logTag);
		// The layout must be set before findNavigationBar, since findViewById returns null without
		// it; the listener is then attached only if the bar exists.
		rebindServices();
		findNavigationBar();
		if (navigationBar != null)
			navigationBar.setNavigationBarListener(navigationListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
