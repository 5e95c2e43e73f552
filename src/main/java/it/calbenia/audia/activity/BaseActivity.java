/*
 * Hosts a single content frame whose fragments are swapped, stacked or replaced, and keeps the
 * action bar, the options menu, a search field and a location client in step with whichever
 * fragment is showing. Navigation methods commit a fragment transaction and then rebuild the
 * action bar from the fragment's MyActionBar. The rebuild sets the static menu type that
 * onPrepareOptionsMenu reads when it rebuilds the menu. Menu taps, search submissions and location
 * connects are turned into event objects posted on the default EventBus, which fragments pick up.
 * The location client is connected in onStart and disconnected in onStop, and a flag records when
 * it is usable.
 */
package it.calbenia.audia.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.fragment.BaseFragment;
import it.calbenia.audia.fragment.DealDetailFragment;
import it.calbenia.audia.fragment.DealerDetailFragment;
import it.calbenia.audia.fragment.HomeFragment;
import it.calbenia.audia.fragment.OffersFragment;
import it.calbenia.audia.model.Banner;
import it.calbenia.audia.model.MacroCategory;
import it.calbenia.audia.model.MyActionBar;

import java.util.ArrayList;

/**
 * Shared base activity: subclasses supply the drawer, its toggle and the content_frame layout,
 * since this class reads mDrawerLayout and mDrawerToggle but never assigns them. It registers
 * itself as both connection callback and failure listener of its GoogleApiClient.
 */
public class BaseActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    /**
     * Menu type codes stored in mCurrentMenu; each value picks one case in onPrepareOptionsMenu,
     * and MENU_MAIN (like any unknown value) inflates nothing of its own.
     */
    public static final int MENU_NONE = 0;
    public static final int MENU_MAIN = 1;
    public static final int MENU_MAP = 2;
    public static final int MENU_LIST = 3;
    public static final int MENU_SEARCH = 4;
    public static final int MENU_MAP_DEALER = 5;
    public static final int MENU_LIST_DEALER = 6;
    public static final int MENU_DEALER_SHARE = 7;
    public static final int MENU_DEAL_SHARE = 8;
    public static final int MENU_COUPON_SELECT = 9;
    public static final int MENU_COUPON_CANCEL = 10;
    public static final int MENU_COUPON_SORT = 11;
    public static final int MENU_MY_COUPON_SELECT = 12;
    public static final int MENU_COUPON_DEALER = 13;

    /**
     * Static, so the chosen menu type is shared by every instance of this activity and its
     * subclasses and survives recreation of the activity within the process; setOptionMenu is the
     * only writer here.
     */
    public static int mCurrentMenu = MENU_MAIN;

    public DrawerLayout mDrawerLayout;
    Fragment mContent;
    /**
     * True when the back stack held at least one entry at the last action bar restore; it is
     * recomputed in both restore methods and not read in this class.
     */
    boolean mSecondLevel = false;
    /**
     * Set just before the platform handles a back press so the back stack listener restores the
     * action bar only for back-driven changes, not for the pops queued by switchContent.
     */
    boolean mIsBackPressed = false;
    public ActionBarDrawerToggle mDrawerToggle;
    IntentFilter apidUpdateFilter;
    private ActionBarDrawerToggle toggle;
    TextView mActivityTitle;
    public EditText mEditText;
    public MenuItem searchItem;
    String mSearchString;
    private GoogleApiClient googleApiClient;
    Location mMyCurrentLocation;
    /**
     * Becomes true only in onConnected and is reset in onStop; servicesConnected requires it, so
     * location is never read before the client has connected.
     */
    boolean mIsLocationServiceConnected = false;
    /**
     * Cached lists that are dropped on every onResume, so readers see null again after the
     * activity comes back to the foreground.
     */
    public ArrayList<MacroCategory> mSavedMacroCategories = null;
    public ArrayList<Banner> mSavedBanners = null;
    /**
     * Request code matched in onRequestPermissionsResult to decide whether a pending phone call
     * should be started.
     */
    public static int PHONE_PERMISSION_REQUEST = 102;
    /**
     * Text placed in the share intent each time a share menu is prepared; starts empty so the
     * intent extra is never null before a fragment supplies text.
     */
    String mShareText = "";

    @Override
    @TargetApi(21)
    public void onCreate(Bundle savedInstanceState) {
        // The listener is registered once here and stays for the activity's lifetime, so every
        // later back stack change passes through it.
        super.onCreate(savedInstanceState);


        // Listen for changes in the back stack
        getSupportFragmentManager().addOnBackStackChangedListener(getListener());

        // These calls assume the theme provides a support action bar; without one
        // getSupportActionBar returns null and the call fails.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_backgroundcolor)));
        getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.ic_launcher_transparent));
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_launcher_transparent));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        // The client is only built here; connect and disconnect follow the visible lifetime in
        // onStart and onStop.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();



    }

    /**
     * Rebuilds the action bar from a fragment's description: it inflates a fresh custom title
     * view, applies the menu type, stores the share text and picks orientation from the AR flag.
     * Called after every navigation and on resume.
     */
    public void restoreActionBar(final MyActionBar pMyActionBar) {

        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            mSecondLevel = false;
        } else {
            mSecondLevel = true;
        }

        // A new custom view is inflated on each call, so mActivityTitle always points at the title
        // currently shown.
        View v = getLayoutInflater().inflate(R.layout.actionbar_titleview, null);
        mActivityTitle = (TextView) v.findViewById(R.id.title);
        mActivityTitle.setText(pMyActionBar.getTitle());
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(v);


        // A menu type of -1 means keep the current menu; any other value replaces mCurrentMenu and
        // forces the menu to be rebuilt.
        if (pMyActionBar.getMenuType() != -1) {
            setOptionMenu(pMyActionBar.getMenuType());
        }

        mShareText = pMyActionBar.getShareText();

        // The AR action bar uses list navigation and forces landscape, while all other screens use
        // standard navigation and portrait; forcing an orientation that differs from the current
        // one can recreate the activity.
        if (pMyActionBar.isArActionbar()) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {

            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    /**
     * Same level and orientation handling as restoreActionBar, but the custom view is a search
     * field, and neither the menu type nor the share text is changed.
     */
    public void restoreActionBarSearch(MyActionBar pMyActionBar) {

        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            mSecondLevel = false;
        } else {
            mSecondLevel = true;
        }

        View v = getLayoutInflater().inflate(R.layout.actionbar_search, null);

        final EditText text_field = (EditText) v.findViewById(R.id.text_field);
        text_field.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Index 2 of getCompoundDrawables is the right-hand drawable, used as a clear
                    // icon; with no such drawable a tap never clears.
                    if (text_field.getCompoundDrawables()[2] != null ) {
                        // The tap counts as on the icon when x lies past width minus right padding
                        // minus icon width: for width 400, padding 16 and icon 48 the limit is
                        // 336, so a tap at x 350 clears the text and one at 300 does not.
                        if (event.getX() > v.getWidth() - v.getPaddingRight() - text_field.getCompoundDrawables()[2].getIntrinsicWidth()) {
                            if (text_field != null) {
                                text_field.setText("");
                            }
                            mSearchString = "";
                        }
                    }
                }

                // Refocuses the field and forces the keyboard up on every touch; returning false
                // still lets the EditText handle the touch itself, for example to place the
                // cursor.
                v.clearFocus();
                v.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromInputMethod(v.getWindowToken(), 0);
                imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

                return false;
            }
        });
        text_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps mSearchString equal to the field's text after every edit, including the
                // empty string after a clear.
                mSearchString = s.toString();

            }
        });

        text_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the keyboard's search action submits; the keyboard is hidden at once and
                // again on the next loop pass in case it was still opening, then the latest text
                // is posted as SearchInList.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    text_field.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(text_field.getWindowToken(), 0);
                        }
                    });
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(text_field.getWindowToken(), 0);

                    EventBus.getDefault().post(new SearchInList(mSearchString));
                    // Returning true consumes the search action; other editor actions return false
                    // and keep their default behaviour.
                    handled = true;
                }

                return handled;
            }
        });


        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(v);

        if (pMyActionBar.isArActionbar()) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {

            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }


    /**
     * Stores the menu type and asks for the options menu to be rebuilt, which re-runs
     * onPrepareOptionsMenu against the new value.
     */
    public void setOptionMenu(final int pMenuType) {


        mCurrentMenu = pMenuType;

        supportInvalidateOptionsMenu();


    }

    /** Retrieves the listener for managing changes in the back stack */
    private FragmentManager.OnBackStackChangedListener getListener()
    {
        // Runs after each back stack change; it restores the action bar and resumes the fragment
        // now on top, but only when a back press caused the change, then clears the flag so a
        // later change does not repeat it.
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener()
        {
            public void onBackStackChanged()
            {
                FragmentManager manager = getSupportFragmentManager();

                if (manager != null)
                {

                    try {
                        // The cast assumes the fragment in content_frame is a BaseFragment; any
                        // failure, including a wrong type, is printed and the change is otherwise
                        // ignored.
                        BaseFragment currFrag = (BaseFragment) manager.findFragmentById(R.id.content_frame);
                        if(currFrag != null && mIsBackPressed) {
                            mIsBackPressed = false;
                            restoreActionBar(currFrag.getFragmentActionBar());
                            currFrag.onFragmentResume();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        };


        return result;
    }


    @Override
    public void onBackPressed() {

        // The flag must be set before super.onBackPressed, because the pop it triggers is what
        // fires the back stack listener that reads it.
        mIsBackPressed = true;


        super.onBackPressed();

    }

    /**
     * Makes the fragment the new root: every back stack entry is popped, the fragment replaces the
     * frame without its own back stack entry, and the drawer closes one second later.
     */
    public void switchContent(BaseFragment pFragment) {
        mContent = pFragment;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count does not drop during the loop and one pop is
        // queued per entry; with three entries, three pops run before the replace commits.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
        transaction.replace(R.id.content_frame, pFragment);
        transaction.commit();
        // Restored here directly, because the pops above happen with mIsBackPressed false and the
        // listener skips them.
        restoreActionBar(pFragment.getFragmentActionBar());

        // Close the drawer
        Handler mWaitingHandler = new Handler();
        // mDrawerLayout is dereferenced without a check one second after the call, so a subclass
        // must have set it by then.
        mWaitingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                mDrawerLayout.closeDrawers();

            }
        }, 1000);
    }

    /**
     * Swaps the top fragment for a new one at the same depth: the pop and the add are queued in
     * order, so the stack size stays the same.
     */
    public void refreshContent(BaseFragment pFragment) {
        getSupportFragmentManager().popBackStack();
        addContent(pFragment);
    }

    /**
     * Same clearing and root replacement as switchContent, but the action bar shows the search
     * field instead of a title.
     */
    public void switchContentSearch(BaseFragment pFragment) {
        mContent = pFragment;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
        transaction.replace(R.id.content_frame, pFragment);
        transaction.commit();
        restoreActionBarSearch(pFragment.getFragmentActionBar());

        // Close the drawer
        Handler mWaitingHandler = new Handler();
        mWaitingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                mDrawerLayout.closeDrawers();

            }
        }, 1000);


    }


    /**
     * Pushes the fragment on top of the current one, which stays in the frame underneath; a back
     * press removes it and the listener restores the previous action bar.
     */
    public void addContent(BaseFragment pFragment) {

        mContent = pFragment;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, mContent);
        ft.addToBackStack(null);
        ft.commit();


        restoreActionBar(pFragment.getFragmentActionBar());
    }

    /**
     * Like addContent but the previous fragment is removed from the frame; it returns when the
     * entry is popped.
     */
    public void replaceContent(BaseFragment pFragment) {
        mContent = pFragment;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, mContent);
        ft.addToBackStack(null);
        ft.commit();


        restoreActionBar(pFragment.getFragmentActionBar());


    }

    /**
     * Reapplies the visible fragment's action bar, because the menu type is static and may have
     * been changed while the activity was away.
     */
    @Override
    protected void onResume() {
        super.onResume();


        FragmentManager manager = getSupportFragmentManager();
        if (manager != null)
        {

            try {
                BaseFragment currFrag = (BaseFragment) manager.findFragmentById(R.id.content_frame);
                if(currFrag != null) {
                    restoreActionBar(currFrag.getFragmentActionBar());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Saved lists are discarded on each resume so they are reloaded rather than reused.
        mSavedMacroCategories = null;
        mSavedBanners = null;

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Target view passed in ChangeOfferViewType when the map or list menu item is chosen.
     */
    public enum OfferViewType {
        MAP,
        LIST
    }

    /**
     * Target view passed in ChangeDealerViewType when the dealer map or list item is chosen.
     */
    public enum DealerViewType {
        MAP,
        LIST
    }

    /**
     * Sort order passed in ChangeCouponSortType; each value matches one sort menu item.
     */
    public enum CouponSortType {
        NAME_ASC,
        NAME_DESC,
        DATE_ASC,
        DATE_DESC
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {


            // The home button toggles the drawer, open when closed and closed when open, and is
            // then still handed to the superclass; without a drawer nothing opens.
            case android.R.id.home:

                if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawers();
                } else {
                    if (mDrawerLayout != null) {
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                }

                result = super.onOptionsItemSelected(item);
                break;
            // Each remaining known item posts its own event for the visible fragment and consumes
            // the click; unknown ids go to the superclass.
            case R.id.menu_open_map:
                EventBus.getDefault().post(new ChangeOfferViewType(OfferViewType.MAP));
                result = true;
                break;
            case R.id.menu_open_list:
                EventBus.getDefault().post(new ChangeOfferViewType(OfferViewType.LIST));
                result = true;
                break;
            case R.id.dealer_menu_open_map:
                EventBus.getDefault().post(new ChangeDealerViewType(DealerViewType.MAP));
                result = true;
                break;
            case R.id.dealer_menu_open_list:
                EventBus.getDefault().post(new ChangeDealerViewType(DealerViewType.LIST));
                result = true;
                break;
            case R.id.menu_sort_item_date_desc:
                EventBus.getDefault().post(new ChangeCouponSortType(CouponSortType.DATE_DESC));
                result = true;
                break;
            case R.id.menu_sort_item_date_asc:
                EventBus.getDefault().post(new ChangeCouponSortType(CouponSortType.DATE_ASC));
                result = true;
                break;
            case R.id.menu_sort_item_name_desc:
                EventBus.getDefault().post(new ChangeCouponSortType(CouponSortType.NAME_DESC));
                result = true;
                break;
            case R.id.menu_sort_item_name_asc:
                EventBus.getDefault().post(new ChangeCouponSortType(CouponSortType.NAME_ASC));
                result = true;
                break;

            case R.id.coupon_dealer_menu_open_detail:
                EventBus.getDefault().post(new OpenDealerDetail());
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);

        }

        return result;
    }


    // Builds the intent used by the share action provider
    private Intent getDefaultShareIntent() {
        // Built afresh each time a share menu is prepared, so it carries the share text current at
        // that moment.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, mShareText);
        return intent;
    }

    /**
     * Only stores the text; the share intent picks it up the next time the menu is prepared.
     */
    public void setShareText(String pShareText) {
        mShareText = pShareText;
    }


    @Override protected void onPostCreate(Bundle savedInstanceState) {
        // The toggle is synced only if a subclass assigned one; doing it after state restore keeps
        // the drawer indicator matching the drawer's restored state.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onStop() {
        // Disconnecting also clears the connected flag, so servicesConnected returns false until
        // onConnected runs again after the next onStart.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        mIsLocationServiceConnected = false;
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (googleApiClient != null) {
            googleApiClient.connect();
        }


    }

    /**
     * Refreshes the cached location from the fused provider when the client is connected and at
     * least one of fine or coarse location is granted; if both are denied, the cached value is
     * returned unchanged. If services are not connected the cache is returned as is, and it may be
     * null.
     */
    public Location getMyLocationAndUpdateit() {
        if (servicesConnected() && googleApiClient != null) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return mMyCurrentLocation;
            }
            mMyCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
        return getMyLocation();
    }

    /**
     * Returns true only when Play services report success and the client has connected; otherwise
     * it also shows the Play services error dialog if one is available for the result code.
     */
    public boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode =  GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);


        if (resultCode == ConnectionResult.SUCCESS && mIsLocationServiceConnected) {

            return true;

        } else {

            // When services are available but the client has not yet connected, the code is
            // success and no dialog is expected, so nothing is shown and the method just returns
            // false.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(getSupportFragmentManager(), "WUT");
            }

            return false;
        }
    }

    /**
     * Returns the last cached location without querying the provider; null until a successful
     * update.
     */
    public Location getMyLocation() {
        return mMyCurrentLocation;

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure starts the resolution flow with request code 9000; any other
        // failure shows the Play services error dialog for its code.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(
                        this,
                        9000);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {


            showErrorDialog(connectionResult.getErrorCode());

        }
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * Holds a dialog built elsewhere; onCreateDialog hands this same instance to the fragment.
         */
        private Dialog mDialog = null;
        /* Creates a dialog for an error message */
        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }

        /* Set the dialog to display */
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        /* Return a Dialog to the DialogFragment. */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Returns the dialog passed to setDialog, or null if none was set.
            return mDialog;
        }
    }


    @Override
    public void onConnected(Bundle arg0) {

        // Marks the client usable and then notifies the visible fragment: map-style screens are
        // told to centre on the user, detail screens to refresh their content.
        mIsLocationServiceConnected = true;


        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
            try {
                // Each check looks up the content frame again; at most one branch matches because
                // they test different fragment types.
                if (manager.findFragmentById(R.id.content_frame) instanceof OffersFragment) {
                    EventBus.getDefault().post(new CenterPinOnMyLocation());
                }

                if (manager.findFragmentById(R.id.content_frame) instanceof HomeFragment) {
                    EventBus.getDefault().post(new CenterPinOnMyLocation());
                }

                if (manager.findFragmentById(R.id.content_frame) instanceof DealerDetailFragment) {
                    EventBus.getDefault().post(new PushReceivedRefershContentDealer());
                }
                if (manager.findFragmentById(R.id.content_frame) instanceof DealDetailFragment) {
                    EventBus.getDefault().post(new PushReceivedRefershContentDeal());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    /**
     * Shows the Play services error dialog for a connection failure code, wrapped in the fragment
     * under the same fixed tag as in servicesConnected; no dialog means nothing is shown.
     */
    private void showErrorDialog(int errorCode) {
        // Get the error dialog from Google Play services
        Dialog errorDialog =
                GooglePlayServicesUtil.getErrorDialog(
                        errorCode,
                        this,
                        9000);

        if (errorDialog != null) {
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog(errorDialog);
            errorFragment.show(getSupportFragmentManager(), "WUT");
        }
    }


    /**
     * Clears both the field, when one exists, and the cached string, so the next search submit
     * sends an empty query.
     */
    public void clearSearchText() {
        if (mEditText != null) {
            mEditText.setText("");
        }
        mSearchString = "";
    }


    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is cleared and rebuilt from mCurrentMenu on every prepare, so items from the
        // previous screen never remain.
        menu.clear();

        switch (mCurrentMenu) {
            case MENU_NONE: {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_none, menu);
                break;
            }

            // Inflates the collapsible search item and wires its expand and collapse handling,
            // clear icon, text tracking and search submit to the field inside its action view.
            case MENU_SEARCH: {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.search, menu);


                searchItem = menu.findItem(R.id.menu_search);
                searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                // The listener uses mEditText only when the item expands or collapses, which
                // happens after mEditText is assigned further down.
                searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(final MenuItem item) {
                        // Do something when expanded
                        mEditText.post(new Runnable() {
                            @Override
                            public void run() {

                                mEditText.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);

                            }
                        });

                        return true; // Return true to expand action view
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Do something when collapsed

                        mEditText.post(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                            }
                        });

                        // Collapsing hides the keyboard now and again on the next pass, then posts
                        // BackToList so the list can leave search mode.
                        InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm2.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                        EventBus.getDefault().post(new BackToList());

                        return true; // Return true to collapse action view
                    }

                });

                mEditText = (EditText)searchItem.getActionView().findViewById(R.id.text_field);
                mEditText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            // Same right-drawable hit test as in restoreActionBarSearch, but
                            // clearing goes through clearSearchText so mEditText and mSearchString
                            // are reset together.
                            if (mEditText.getCompoundDrawables()[2] != null) {

                                if (event.getX() > v.getWidth() - v.getPaddingRight() - mEditText.getCompoundDrawables()[2].getIntrinsicWidth()) {
                                    // Clear text
                                    clearSearchText();
                                }
                            }
                        }

                        v.clearFocus();
                        v.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromInputMethod(v.getWindowToken(), 0);
                        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

                        return false;
                    }
                });


                mEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(final CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        mSearchString = s.toString();
                    }
                });

                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;

                        // Submitting hides the keyboard twice, as on collapse, and posts the
                        // tracked text as SearchInList.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            mEditText.post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                                }
                            });
                            InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm2.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                            EventBus.getDefault().post(new SearchInList(mSearchString));
                            handled = true;
                        }

                        return handled;
                    }
                });



                break;
            }

            // The main menu adds no items of its own; the result comes from the superclass after
            // the menu was cleared above.
            case MENU_MAIN: {
                return super.onPrepareOptionsMenu(menu);
            }

            case MENU_MAP: {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.map_menu, menu);
                break;
            }

            case MENU_MAP_DEALER: {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.dealer_map_menu, menu);
                break;
            }
            case MENU_LIST: {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.list_menu, menu);
                break;
            }
            case MENU_LIST_DEALER: {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.dealer_list_menu, menu);
                break;
            }
            // Both share cases inflate their detail menu and attach an ACTION_SEND text intent
            // built from mShareText to the item's ShareActionProvider.
            case MENU_DEAL_SHARE: {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.deal_detail, menu);
                // Locate MenuItem with ShareActionProvider
                MenuItem item = menu.findItem(R.id.menu_deal_share);

                // Fetch and store ShareActionProvider
                ShareActionProvider shareActionProviderDealer = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
                // Set intent for ShareActionProvider
                Intent intentDealer = getDefaultShareIntent();
                if (intentDealer != null) {
                    shareActionProviderDealer.setShareIntent(intentDealer);
                }
                break;
            }
            case MENU_DEALER_SHARE : {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.dealer_detail, menu);
                // Locate MenuItem with ShareActionProvider
                MenuItem item = menu.findItem(R.id.menu_dealer_share);

                // Fetch and store ShareActionProvider
                ShareActionProvider shareActionProviderDealer = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
                // Set intent for ShareActionProvider
                Intent intentDealer = getDefaultShareIntent();
                if (intentDealer != null) {
                    shareActionProviderDealer.setShareIntent(intentDealer);
                }
                break;
            }
            // The select item posts CouponSelect on click and returns false, so normal menu
            // dispatch to onOptionsItemSelected still follows.
            case MENU_COUPON_SELECT: {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.coupon_select, menu);

                MenuItem menuItemSelect = menu.findItem(R.id.menu_select);
                menuItemSelect.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        EventBus.getDefault().post(new CouponSelect());


                        return false;
                    }
                });
                break;
            }
            case MENU_MY_COUPON_SELECT: {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.my_coupon_select, menu);

                MenuItem menuMyItemSelect = menu.findItem(R.id.menu_select);
                menuMyItemSelect.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        EventBus.getDefault().post(new CouponSelect());


                        return false;
                    }
                });
                break;
            }
            // Discard and delete each post their own event and, returning false, still let normal
            // dispatch run.
            case MENU_COUPON_CANCEL: {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.coupon_cancel, menu);

                MenuItem menuItemDiscard = menu.findItem(R.id.menu_discard);
                menuItemDiscard.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        EventBus.getDefault().post(new CouponDiscard());


                        return false;
                    }
                });

                MenuItem menuItemDelete = menu.findItem(R.id.menu_delete);
                menuItemDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        EventBus.getDefault().post(new CouponDelete());


                        return false;
                    }
                });
                break;
            }
            case MENU_COUPON_SORT: {

                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.coupon_sort, menu);
                break;
            }

            case MENU_COUPON_DEALER: {

                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.coupon_dealer_menu, menu);
                break;
            }
            // Unknown menu types behave like MENU_MAIN.
            default:
                return super.onPrepareOptionsMenu(menu);
        }




        // Returning true makes the rebuilt menu visible.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the phone permission request is handled; once CALL_PHONE is granted, the call
        // starts only if a dealer detail fragment is still shown in the content frame.
        if (requestCode == PHONE_PERMISSION_REQUEST) {

            int len = permissions.length;
            for (int i = 0; i < len; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                }
            }


            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                FragmentManager manager = getSupportFragmentManager();
                if(manager.findFragmentById(R.id.content_frame) instanceof DealerDetailFragment) {
                    ((DealerDetailFragment)manager.findFragmentById(R.id.content_frame)).startCall();
                }

            }



        }
    }

    /**
     * Posted on the default EventBus when the client connects while an offers or home fragment is
     * shown; it carries no data. All event types here are inner classes, so each instance holds a
     * reference to the activity that created it.
     */
    public class CenterPinOnMyLocation {

    }

    /**
     * Posted from the map and list menu items; carries the offer view to switch to.
     */
    public class ChangeOfferViewType {
        public OfferViewType offerViewType;

        public ChangeOfferViewType(OfferViewType pOfferViewType) {
            offerViewType = pOfferViewType;
        }
    }

    /**
     * Posted from the dealer map and list menu items; carries the dealer view to switch to.
     */
    public class ChangeDealerViewType {
            public DealerViewType dealerViewType;

        public ChangeDealerViewType(DealerViewType pDealerViewType) {
            dealerViewType = pDealerViewType;
        }
    }

    /**
     * Posted when the search item collapses.
     */
    public class BackToList {

    }

    /**
     * Posted when the keyboard's search action is used; carries the text held in mSearchString at
     * that moment, which may be empty.
     */
    public class SearchInList {
        public String searchString;

        public SearchInList(String pSearchString) {
            searchString = pSearchString;
        }
    }

    /**
     * Posted from the coupon sort items with the chosen order.
     */
    public class ChangeCouponSortType {

        public CouponSortType couponSortType;

        public ChangeCouponSortType(CouponSortType pCouponSortType) {
            couponSortType = pCouponSortType;
        }
    }

    /**
     * Posted by the select item in both the coupon and my coupon select menus.
     */
    public class CouponSelect {

    }
    /**
     * Posted by the discard item of the coupon cancel menu.
     */
    public class CouponDiscard {

    }

    /**
     * Posted by the delete item of the coupon cancel menu.
     */
    public class CouponDelete {

    }

    /**
     * Posted on connect while a deal detail fragment is shown.
     */
    public class PushReceivedRefershContentDeal {

    }

    /**
     * Posted on connect while a dealer detail fragment is shown.
     */
    public class PushReceivedRefershContentDealer {

    }

    /**
     * Posted by the coupon dealer menu's detail item.
     */
    public class OpenDealerDetail {

    }


}
