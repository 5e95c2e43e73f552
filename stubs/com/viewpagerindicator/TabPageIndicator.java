// Stand-in for ViewPagerIndicator's TabPageIndicator: a scrollable row of tabs (TextViews), one
// per page of the ViewPager, titled with the adapter's getPageTitle. A tap on a tab selects its
// page; the current page's tab is selected and drawn in other colours.
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private static final int SELECTED_BACKGROUND = 0xFF1565C0;
	private static final int SELECTED_TEXT = 0xFFFFFFFF;
	private static final int NORMAL_BACKGROUND = 0xFFE0E0E0;
	private static final int NORMAL_TEXT = 0xFF212121;

	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private boolean mTruncateTabText = true;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** true: tabs share the width equally and long titles end in an ellipsis; false: whole titles. */
	public void setTruncateTabText(boolean truncate) {
		mTruncateTabText = truncate;
		buildTabs();
	}

	public void setViewPager(ViewPager pager) {
		mViewPager = pager;
		pager.setOnPageChangeListener(this);
		buildTabs();
	}

	private void buildTabs() {
		mTabLayout.removeAllViews();
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		PagerAdapter adapter = mViewPager.getAdapter();
		int padH = (int) (16 * getResources().getDisplayMetrics().density);
		int padV = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padH, padV, padH, padV);
			tab.setSingleLine(true);
			if (mTruncateTabText) {
				tab.setEllipsize(TextUtils.TruncateAt.END);
			}
			final int index = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(index);
					selectTab(index);
				}
			});
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(
					mTruncateTabText ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}
		selectTab(mViewPager.getCurrentItem());
	}

	private void selectTab(int index) {
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			boolean selected = i == index;
			tab.setSelected(selected);
			tab.setBackgroundColor(selected ? SELECTED_BACKGROUND : NORMAL_BACKGROUND);
			tab.setTextColor(selected ? SELECTED_TEXT : NORMAL_TEXT);
			if (selected) {
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The tabs change only when a page is selected.
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Nothing depends on the scroll state.
	}
}
