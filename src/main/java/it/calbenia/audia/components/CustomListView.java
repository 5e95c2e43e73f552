package it.calbenia.audia.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports touch down and up to a CustomTouchListener. Touches are seen in
 * dispatchTouchEvent, so those handled by the rows' own children (the offer pagers) are reported
 * too.
 */
public class CustomListView extends ListView {

    private CustomTouchListener mCustomTouchListener;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomListViewTouchListener(CustomTouchListener pCustomTouchListener) {
        mCustomTouchListener = pCustomTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        CustomTouchListener.report(mCustomTouchListener, ev);
        return super.dispatchTouchEvent(ev);
    }
}
