package it.calbenia.audia.components;

import android.view.MotionEvent;

/**
 * Told when a finger goes down on a view and when it is lifted again (or the touch is cancelled),
 * so that automatic sliding can stop while the user touches the list and restart afterwards.
 */
public interface CustomTouchListener {

    void onActionDown();

    void onActionUp();

    /** Tells pListener, when there is one, of a touch going down or ending in ev. */
    static void report(CustomTouchListener pListener, MotionEvent ev) {
        if (pListener == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pListener.onActionDown();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pListener.onActionUp();
                break;
            default:
                break;
        }
    }
}
