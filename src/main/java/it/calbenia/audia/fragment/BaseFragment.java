package it.calbenia.audia.fragment;

import android.support.v4.app.Fragment;

import it.calbenia.audia.model.MyActionBar;

/**
 * Base of every screen shown in content_frame. Each fragment carries its own action bar state
 * (title, menu type, share text), which the factories fill before the fragment is attached and
 * BaseActivity applies on every switch, add, replace, resume and back navigation.
 */
public class BaseFragment extends Fragment {

    /**
     * Built with the fragment and never replaced, so the values set in newInstance are the ones
     * BaseActivity reads later.
     */
    private final MyActionBar mFragmentActionBar = new MyActionBar();

    public MyActionBar getFragmentActionBar() {
        return mFragmentActionBar;
    }

    /**
     * Called by BaseActivity when this fragment is on top again after a back navigation, right
     * after the activity restored this fragment's action bar. The action bar needs nothing more
     * here; subclasses override it to re-apply their own menu and restart what they paused.
     */
    public void onFragmentResume() {
    }
}
