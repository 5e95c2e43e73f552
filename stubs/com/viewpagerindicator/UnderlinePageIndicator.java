// Stand-in for ViewPagerIndicator's UnderlinePageIndicator: a view that draws one segment per page
// width (its width divided by the page count) under the current page, following the pager's
// scrolling. With fades on, the segment fades out shortly after the pager stops moving.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the library, this stub reads none of its styled attributes (colour, fades, fade timing)
 * from XML; they come only from fixed defaults and the setters.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final int FADE_DELAY_MS = 300;
	private static final int FADE_STEP_MS = 30;
	private static final int FADE_STEP_ALPHA = 255 / 10;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private boolean mFades = true;
	private int mCurrentPage;
	private float mPositionOffset;
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	private final Runnable mFader = new Runnable() {
		@Override
		public void run() {
			if (!mFades) {
				return;
			}
			int alpha = Math.max(0, mPaint.getAlpha() - FADE_STEP_ALPHA);
			mPaint.setAlpha(alpha);
			invalidate();
			if (alpha > 0) {
				postDelayed(this, FADE_STEP_MS);
			}
		}
	};

	public UnderlinePageIndicator(Context context) {
		this(context, null);
	}

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xFF1565C0);
	}

	public void setSelectedColor(int color) {
		mPaint.setColor(color);
		showUnderline();
	}

	public void setFades(boolean fades) {
		mFades = fades;
		showUnderline();
	}

	/**
	 * The library throws when the pager has no adapter; this stub accepts it and draws nothing
	 * until one is set.
	 */
	public void setViewPager(ViewPager pager) {
		mViewPager = pager;
		pager.setOnPageChangeListener(this);
		mCurrentPage = pager.getCurrentItem();
		mPositionOffset = 0;
		showUnderline();
	}

	public void setCurrentItem(int item) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(item);
		}
		mCurrentPage = item;
		mPositionOffset = 0;
		showUnderline();
	}

	private void showUnderline() {
		removeCallbacks(mFader);
		mPaint.setAlpha(255);
		invalidate();
		if (mFades) {
			postDelayed(mFader, FADE_DELAY_MS);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
		float left = getPaddingLeft() + pageWidth * (mCurrentPage + mPositionOffset);
		canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), mPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPositionOffset = positionOffset;
		showUnderline();
	}

	@Override
	public void onPageSelected(int position) {
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mPositionOffset = 0;
			showUnderline();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
	}
}
