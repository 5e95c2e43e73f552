package it.calbenia.audia.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that reports touch down and up to a CustomTouchListener, which may be null.
 */
public class CustomViewPager extends ViewPager {

    private CustomTouchListener mCustomTouchListener;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomTouchListener(CustomTouchListener pCustomTouchListener) {
        mCustomTouchListener = pCustomTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        CustomTouchListener.report(mCustomTouchListener, ev);
        return super.dispatchTouchEvent(ev);
    }
}
