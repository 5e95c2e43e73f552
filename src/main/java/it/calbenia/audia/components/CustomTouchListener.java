package it.calbenia.audia.components;

/**
 * Told when a finger goes down on a view and when it is lifted again (or the touch is cancelled),
 * so that automatic sliding can stop while the user touches the list and restart afterwards.
 */
public interface CustomTouchListener {

    void onActionDown();

    void onActionUp();
}
