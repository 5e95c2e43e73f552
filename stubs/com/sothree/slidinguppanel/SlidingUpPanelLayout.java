// Stand-in for AndroidSlidingUpPanel's SlidingUpPanelLayout (old API: collapsePane,
// setSlidingEnabled, three-method PanelSlideListener). The first child fills the space above the
// collapsed panel; the second child is the panel, showing panelHeight pixels at the bottom when
// collapsed and its whole height when expanded. A click on the drag view expands or collapses it.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the library, which slides the panel under the finger and animates between states, this
 * stub has no touch dragging or animation: the panel jumps straight between collapsed and
 * expanded, and only a click on the drag view or a collapsePane call moves it.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	public interface PanelSlideListener {
		/** slideOffset is 0 when collapsed and 1 when expanded. */
		void onPanelSlide(View panel, float slideOffset);

		void onPanelCollapsed(View panel);

		void onPanelExpanded(View panel);
	}

	private static final int DEFAULT_PANEL_HEIGHT_DP = 68;
	private static final int DEFAULT_SHADOW_HEIGHT_DP = 4;

	private int mPanelHeight;
	private Drawable mShadowDrawable;
	private boolean mSlidingEnabled = true;
	private boolean mExpanded;
	private PanelSlideListener mPanelSlideListener;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPanelHeight = dp(DEFAULT_PANEL_HEIGHT_DP);
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setShadowDrawable(Drawable drawable) {
		mShadowDrawable = drawable;
		invalidate();
	}

	public void setPanelHeight(int height) {
		mPanelHeight = height;
		requestLayout();
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		mPanelSlideListener = listener;
	}

	/**
	 * A null drag view throws here, whereas the library takes null to make the whole panel
	 * draggable.
	 */
	public void setDragView(View dragView) {
		dragView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSlidingEnabled) {
					setExpanded(!mExpanded);
				}
			}
		});
	}

	/** Collapses the panel; answers false when it was already collapsed. */
	public boolean collapsePane() {
		if (!mExpanded) {
			return false;
		}
		setExpanded(false);
		return true;
	}

	/**
	 * The listener hears a single onPanelSlide with offset 0 or 1 and then the state callback,
	 * with none of the in-between offsets the library reports while sliding.
	 */
	private void setExpanded(boolean expanded) {
		mExpanded = expanded;
		requestLayout();
		invalidate();
		View panel = getChildAt(1);
		if (mPanelSlideListener != null && panel != null) {
			mPanelSlideListener.onPanelSlide(panel, expanded ? 1f : 0f);
			if (expanded) {
				mPanelSlideListener.onPanelExpanded(panel);
			} else {
				mPanelSlideListener.onPanelCollapsed(panel);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());

		View main = getChildAt(0);
		if (main != null) {
			main.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight - mPanelHeight), MeasureSpec.EXACTLY));
		}
		View panel = getChildAt(1);
		if (panel != null) {
			LayoutParams lp = panel.getLayoutParams();
			panel.measure(
					getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), 0, lp.width),
					getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY), 0, lp.height));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		View main = getChildAt(0);
		if (main != null) {
			main.layout(left, top, left + main.getMeasuredWidth(), top + main.getMeasuredHeight());
		}
		View panel = getChildAt(1);
		if (panel != null) {
			int bottom = b - t - getPaddingBottom();
			int shown = mExpanded ? panel.getMeasuredHeight() : mPanelHeight;
			int panelTop = bottom - shown;
			panel.layout(left, panelTop, left + panel.getMeasuredWidth(), panelTop + panel.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View panel = getChildAt(1);
		if (mShadowDrawable != null && panel != null && panel.getVisibility() == VISIBLE
				&& panel.getTop() < getHeight() - getPaddingBottom()) {
			int shadowHeight = mShadowDrawable.getIntrinsicHeight() > 0
					? mShadowDrawable.getIntrinsicHeight() : dp(DEFAULT_SHADOW_HEIGHT_DP);
			mShadowDrawable.setBounds(panel.getLeft(), panel.getTop() - shadowHeight, panel.getRight(), panel.getTop());
			mShadowDrawable.draw(canvas);
		}
	}
}
