/*
 * Shows the categories of local businesses around a chosen center, with a rotating banner above
 * them, a sliding panel of saved places that changes the center, and a list of search results.
 * onCreateView builds the views, starts LoadPlaceTask, and calls loadData when the activity's
 * services are connected. loadData picks the center and radius from preferences or the device
 * location, then starts LoadBannersTask and LoadDataTask. LoadDataTask fills the category list
 * and, when any category exists, starts LoadMainDealerTask, which starts LoadDealerTask to attach
 * dealers and drop empty categories. The center, the macrocategory list and the banner and
 * macrocategory copies kept on BaseActivity are shared by all these tasks. EventBus events arrive
 * only between onResume and onPause.
 */
package it.calbenia.audia.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.adapter.CategoryAdapter;
import it.calbenia.audia.adapter.PlaceAdapter;
import it.calbenia.audia.adapter.SearchResultAdapter;
import it.calbenia.audia.analytics.AnalyticsCore;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Banner;
import it.calbenia.audia.model.Category;
import it.calbenia.audia.model.Dealer;
import it.calbenia.audia.model.MacroCategory;
import it.calbenia.audia.model.Place;
import it.calbenia.audia.model.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.text.WordUtils;

public class AroundFragment extends BaseFragment implements
        AdapterView.OnItemClickListener {

    // Util
    Context mContext;
    // Variabili
    String mFragmentTitle;
    // Dati
    ParseGeoPoint mCenterPoint;
    /**
     * Center and radius passed to every banner, category, dealer and search query. They are set by
     * updateMyLocation, read back from preferences in loadData, or taken from a clicked place.
     */
    double mCenterLatitude;
    double mCenterLongitude;
    double mCenterPointRadius;
    boolean mCenterMyLocationFirstTime = true;
    /**
     * Set to true in the onPreExecute of LoadDataTask and SearchDataTask and back to false in
     * their onPostExecute. While it is true, loadData does nothing.
     */
    boolean isLoading = false;
    /**
     * Radius used whenever the center is the device location rather than a saved place.
     */
    double mDefaulRadius = 100;
    /**
     * Last text received from a SearchInList event. It is stored as "" rather than null.
     */
    String mSearchString = "";

    /**
     * When empty, LoadDataTask fills it with every macrocategory, taken from the activity's saved
     * copy or fetched for the current center.
     */
    ArrayList<MacroCategory> mMacroCategories;

    /**
     * Replaced by each SearchDataTask. onItemClick reads it by the clicked row's position in
     * mResultsList.
     */
    ArrayList<SearchResult> mSearchResuls;

    // Dati
    ArrayList<Place> mPlaces = new ArrayList<Place>();

    // header view
    TextView mLocationTitle;

    // list
    StickyListHeadersListView mCategoriesList;
    CategoryAdapter mCategoryAdapter;
    /**
     * Read by position when a category row is clicked, so it must stay in the same order as the
     * adapter's list.
     */
    ArrayList<Category> mCategories;

    // list view
    RelativeLayout mListOfCategoryContainer;
    ProgressBar mProgressBarCategory;
    TextView mTxtCategorySearchNotFound;

    // list
    StickyListHeadersListView mResultsList;
    SearchResultAdapter mSearchResultAdapter;

    // list view
    RelativeLayout mListOfResultsContainer;
    ProgressBar mProgressBarResults;
    TextView mTxtResultsSearchNotFound;

    // sliding panel
    SlidingUpPanelLayout mSlidingUpPanelLayout;

    // list
    StickyListHeadersListView mPlacesList;
    /**
     * Fed by LoadPlaceTask. Row 0 of mPlacesList is the header view, not a place.
     */
    PlaceAdapter mPlaceAdapter;

    // Banner
    ImageLoader mImageLoader;
    /**
     * Image options built only in newInstance; a fragment re-created through the empty constructor
     * keeps them null.
     */
    DisplayImageOptions uilOptions;
    AnimateDisplayListener mAnimateListener;
    RelativeLayout mBannerContainer;
    ImageView mBannerImage;

    /**
     * Banners whose priority lies in the section range. LoadBannersTask replaces this list in
     * onPreExecute and fills it in the background.
     */
    ArrayList<Banner> mBanners;

    /**
     * CACHE_ELSE_NETWORK makes the Place query answer from Parse's local cache when a cached
     * result exists and go to the network otherwise.
     */
    ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;

    BaseActivity mBaseActivity;

    /**
     * Non-null only while a rotation runs. refreshBanner schedules the next banner only while this
     * is set, so nulling it ends the chain.
     */
    Timer bannerTimer = null;

    /**
     * Banner currently on screen; the banner click reads it to decide where to go.
     */
    Banner mInLineBanner;

    /**
     * Inclusive priority range a banner must fall in to be shown in this section.
     */
    int mMinSectionBannerPriorityType = Banner.PRIORITY_SILVER;
    int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;

    /**
     * False from LoadMainDealerTask's onPreExecute until LoadDealerTask finishes. Until then,
     * category clicks are ignored, because the dealers are not yet attached.
     */
    boolean mEnableOnClick = false;

    public static AroundFragment newInstance(Context pContext,
                                                 String pTitle) {
        // Entry used when no macrocategory is given. The fragment then lists every macrocategory.
        return newInstance(pContext, pTitle, null, null);
    }

    /**
     * The title is also stored in the arguments bundle. A fragment re-created by the system can
     * read it back there, while the other fields set here are lost.
     */
    private static AroundFragment newInstance(Context pContext,
                                                  String pTitle, ArrayList<MacroCategory> pMacroCategories,
                                                  MacroCategory pMacroCategory) {

        AroundFragment searchFragment = new AroundFragment();

        searchFragment.mContext = pContext;

        searchFragment.mFragmentTitle = pTitle;
        Bundle arguments = new Bundle();
        arguments.putString("title", pTitle);
        searchFragment.setArguments(arguments);

        // When a list is passed, that same list object is used and a single macrocategory, if
        // given, is appended to it.
        searchFragment.mMacroCategories = new ArrayList<MacroCategory>();

        // PER RICERCA PAGINA INIZIALE
        if (pMacroCategories != null) {
            searchFragment.mMacroCategories = pMacroCategories;
        }

        if (pMacroCategory != null) {
            searchFragment.mMacroCategories.add(pMacroCategory);
        }

        searchFragment.getFragmentActionBar()
                .setTitle(searchFragment.mFragmentTitle);

        searchFragment.mSearchResuls = new ArrayList<SearchResult>();

        searchFragment.mImageLoader = ImageLoader.getInstance();
        // Banner images are cached in memory and on disk, decoded as RGB_565 and scaled exactly to
        // the view.
        searchFragment.uilOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY).build();

        return searchFragment;
    }

    public AroundFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.categories, null);

        // PREPARE VAR UTIL :
        // CONTEXT
        if (mContext == null) {
            // A fragment re-created through the empty constructor has none of what newInstance
            // sets, so the application context, the title kept in its arguments, an empty
            // macrocategory list and the image loader are set here.
            mContext = getActivity().getApplicationContext();
            mFragmentTitle = getArguments().getString("title");
            mMacroCategories = new ArrayList<MacroCategory>();
            mImageLoader = ImageLoader.getInstance();
        }

        // An empty macrocategory list is tracked as a search; otherwise the first macrocategory's
        // title is tracked.
        if (mMacroCategories != null && mMacroCategories.size() == 0) {
            AnalyticsCore.trackSearch(mContext);
        } else if (mMacroCategories.get(0) != null) {
            AnalyticsCore.trackMacrocategory(mContext,
                    mMacroCategories.get(0).title);
        }

        // Kept so the tasks and listeners can reach the activity's menus, fragment stack and
        // shared caches.
        mBaseActivity = (BaseActivity) getActivity();

        // The search section uses MENU_SEARCH and every other section MENU_NONE. The same check runs
        // again in onFragmentResume and onResume.
        if (mFragmentTitle.equalsIgnoreCase(mContext
                .getString(R.string.lbl_search))) {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_SEARCH);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_SEARCH);
        } else {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
        }

        // PREPARE VAR:
        mCategoriesList = (StickyListHeadersListView) view
                .findViewById(R.id.categoriesList);

        // One click listener serves the category, result and place lists. onItemClick tells them
        // apart by the parent view.
        mCategoryAdapter = new CategoryAdapter(mContext);

        mCategoriesList.setAdapter(mCategoryAdapter);

        mCategoriesList.setOnItemClickListener(this);

        // inizializzo gestione per Search List
        mListOfCategoryContainer = (RelativeLayout) view
                .findViewById(R.id.listOfCategoryContainer);
        mProgressBarCategory = (ProgressBar) view
                .findViewById(R.id.progressBarCategory);
        mTxtCategorySearchNotFound = (TextView) view
                .findViewById(R.id.txtCategorySearchNotFound);

        // Inizializzo per risultati di Ricerca
        mSearchResultAdapter = new SearchResultAdapter(mContext);

        mListOfResultsContainer = (RelativeLayout) view
                .findViewById(R.id.listOfResultsContainer);
        mProgressBarResults = (ProgressBar) view
                .findViewById(R.id.progressBarResults);

        mResultsList = (StickyListHeadersListView) view
                .findViewById(R.id.resultsList);

        mResultsList.setAdapter(mSearchResultAdapter);

        mResultsList.setOnItemClickListener(this);

        mTxtResultsSearchNotFound = (TextView) view
                .findViewById(R.id.txtResultsSearchNotFound);

        // Inizializzo la gestione dello slider del panel place
        mSlidingUpPanelLayout = (SlidingUpPanelLayout) view
                .findViewById(R.id.sliding_layout);

        // The sliding panel holds the saved places list that changes the search center.
        mSlidingUpPanelLayout.setShadowDrawable(getResources().getDrawable(
                R.drawable.above_shadow));

        // enable trigger on draw pane
        RelativeLayout dragArea = (RelativeLayout) view
                .findViewById(R.id.dragArea);

        if (mFragmentTitle.equalsIgnoreCase(mContext
                .getString(R.string.lbl_search))) {
            // the draw trigger area set for drag is only available for search
            // section
            mSlidingUpPanelLayout.setDragView(dragArea);

            // set the height of maximized view
            mSlidingUpPanelLayout
                    .setPanelHeight(Utility.ConvertDpToPx(mContext, 48));
        } else {
            // set the height of maximized view
            mSlidingUpPanelLayout.setPanelHeight(0);
            mSlidingUpPanelLayout.setSlidingEnabled(false);
        }

        mPlacesList = (StickyListHeadersListView) view
                .findViewById(R.id.placesList);

        // The header is added before setAdapter and occupies position 0. Place rows therefore
        // start at position 1, which onItemClick offsets by one.
        mPlacesList.addHeaderView(inflater.inflate(R.layout.place_list_header,
                null));

        // configuro touch per header gestito come curretn position
        mPlacesList.setOnItemClickListener(this);

        mPlaceAdapter = new PlaceAdapter(mContext);

        mPlacesList.setEmptyView(view.findViewById(R.id.empty));

        mPlacesList.setAdapter(mPlaceAdapter);

        // title of current position
        mLocationTitle = (TextView) view.findViewById(R.id.locationTitle);

        // classes for banner
        mBannerContainer = (RelativeLayout) view
                .findViewById(R.id.bannerContainer);

        // The banner's target is read from mInLineBanner 100 ms after the click, not at click
        // time. With no target URL, the banner's dealer detail opens; otherwise its website opens.
        mBannerContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (TextUtils.isEmpty(mInLineBanner.targetURL)) {
                            mBaseActivity.addContent(DealerDetailFragment
                                    .newInstance(mContext,
                                            mInLineBanner.targetDealer
                                                    .getObjectId()));
                        } else {
                            Utility.clickOnWebsite(mContext,
                                    mInLineBanner.targetURL);
                        }

                    }
                }, 100L);
            }
        });

        // Stays hidden until startLoopBanners finds at least one banner.
        mBannerContainer.setVisibility(View.GONE);

        mBannerImage = (ImageView) view.findViewById(R.id.bannerImage);

        mAnimateListener = new AnimateDisplayListener();

        // Places come from Parse alone, so they are loaded even when loadData is skipped below.
        new LoadPlaceTask().execute();

        // When services are not connected, nothing is loaded here. A later CenterPinOnMyLocation
        // event calls loadData.
        if (mBaseActivity.servicesConnected()) {

            // eseguo LoadData quando avvio la pagina solo sea riesco a
            // connettere
            loadData();

        }

        return view;

    }

    @Override
    public void onFragmentResume() {
        // A fragment shown again from the back stack gets its menu type set back for its section.
        super.onFragmentResume();

        if (mFragmentTitle.equalsIgnoreCase(mContext
                .getString(R.string.lbl_search))) {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_SEARCH);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_SEARCH);
        } else {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores this section's title, because other fragments may have changed the shared
        // action bar.
        getFragmentActionBar().setTitle(mFragmentTitle);

        if (mFragmentTitle.equalsIgnoreCase(mContext
                .getString(R.string.lbl_search))) {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_SEARCH);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_SEARCH);
        } else {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
        }

        // Paired with the unregister in onPause, so the onEvent handlers below run only while the
        // fragment is resumed.
        EventBus.getDefault().register(this);

        // On the first resume, LoadBannersTask has usually not finished, so the banner stays
        // hidden until its onPostExecute restarts the loop.
        startLoopBanners();

    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);

        // Banner rotation stops while paused. onResume starts it again.
        stopLoopBanners();

    }

    // IN ASCOLTO SUGLI EVENTI
    public void onEvent(BaseActivity.CenterPinOnMyLocation event) {

        Utility.log("Ricevo Evento CenterPinOnMyLocation");

        // Reloads the center, banners and categories from the stored preference. Nothing happens
        // while a load or a search is running.
        loadData();

    }

    /**
     * Leaves search mode by showing the categories again. The last search results stay in the
     * hidden list.
     */
    public void onEvent(BaseActivity.BackToList event) {

        mListOfCategoryContainer.setVisibility(View.VISIBLE);
        mListOfResultsContainer.setVisibility(View.GONE);

    }

    public void onEvent(BaseActivity.SearchInList event) {

        mSearchString = event.searchString == null ? "" : event.searchString;

        // The search uses the center and radius already in effect; it does not reload them.
        new SearchDataTask().execute();

    }

    private void updateMyLocation() {

        // The activity's location is used as returned. The radius falls back to mDefaulRadius
        // whatever the previous place radius was.
        Location location = mBaseActivity.getMyLocationAndUpdateit();

        mCenterLatitude = location.getLatitude();
        mCenterLongitude = location.getLongitude();

        mCenterPointRadius = mDefaulRadius;

        mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);

    }

    private void loadData() {

        // AsyncTask.execute runs onPreExecute at once on the calling thread. LoadDataTask has
        // therefore already set isLoading when this method returns, and a second call right away
        // is skipped.
        if (!isLoading) {

            Utility.log("lancio loading");

            // Same preference file that onItemClick writes when the user picks a place or the
            // current position.
            SharedPreferences pref = mContext.getSharedPreferences(
                    "userPreferences", Context.MODE_MULTI_PROCESS);

            boolean myLocationPreference = pref.getBoolean(
                    "myLocationPreference", false);

            // With no stored choice the default is false, so the stored place center is used.
            if (myLocationPreference) {

                mLocationTitle.setText(mContext.getResources().getString(
                        R.string.lbl_my_position));

                updateMyLocation();

            } else {

                mLocationTitle.setText(pref.getString("mLocationTitle", ""));

                // recupro dalle preferenze l'ultima locazione
                mCenterLatitude = Double.valueOf(pref.getString(
                        "mCenterLatitude", "0"));
                mCenterLongitude = Double.valueOf(pref.getString(
                        "mCenterLongitude", "0"));
                mCenterPointRadius = Double.valueOf(pref.getString(
                        "mCenterPointRadius", "0"));

                mCenterPoint = new ParseGeoPoint(mCenterLatitude,
                        mCenterLongitude);

            }

            // The old rotation is stopped before LoadBannersTask replaces mBanners, so no timer
            // keeps cycling the previous list.
            stopLoopBanners();

            new LoadBannersTask().execute();

            new LoadDataTask().execute();

            Utility.log("fine lancio loading");

        }
    }

    // //////////////////////
    // CLICK ON ITEM //
    // /////////////////////

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Three lists share this listener; the parent view picks the branch.
        if (parent == mCategoriesList) {

            // selected search data

            if (mEnableOnClick) {

                // Skipped until LoadDealerTask has attached dealers and enabled clicks.
                Category category = mCategories.get(position);

                // capitalizeFully lowercases the title and capitalizes each word, so "PIZZA AL
                // TAGLIO" is shown as "Pizza Al Taglio".
                mBaseActivity.addContent(DealerListFragment.newInstance(mContext,
                        WordUtils.capitalizeFully(category.title), category,
                        mCenterPoint));
            }

        } else if (parent == mResultsList) {

            // Dealer results open the dealer detail page. Every other result type is treated as a
            // deal and shown in a dialog.
            SearchResult searchResult = mSearchResuls.get(position);

            if (searchResult.searchResultType == SearchResult.SearchResultType.DEALER) {

                // seleziona Dealer
                mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext,
                        searchResult.dealer.objectId));

            } else {

                // SE DEAL VISUALIZZ DETTAGLIO IN DIALOG

                DealDetailFragment dealDetailFragment = DealDetailFragment
                        .newInstance(mContext, searchResult.deal.objectId,
                                true);

                FragmentManager fragmentManager = mBaseActivity
                        .getSupportFragmentManager();

                dealDetailFragment.show(fragmentManager, "dealDetail");

            }

        } else {

            SharedPreferences pref = mContext.getSharedPreferences(
                    "userPreferences", Context.MODE_MULTI_PROCESS);

            // Position 0 is the "current position" header. Place rows map to mPlaces with an
            // offset of one, so position 3 reads mPlaces.get(2).
            if (position > 0) {
                // position - 1 for header of PlaceList -> current position

                Place place = mPlaces.get(position - 1);

                mCenterLatitude = place.location.getLatitude();
                mCenterLongitude = place.location.getLongitude();

                mCenterPointRadius = place.radius;

                mCenterPoint = new ParseGeoPoint(mCenterLatitude,
                        mCenterLongitude);

                // Each value is committed separately so that loadData can later rebuild this
                // center from the same keys.
                pref.edit().putBoolean("myLocationPreference", false).commit();

                pref.edit()
                        .putString("mCenterLatitude",
                                String.valueOf(mCenterLatitude)).commit();
                pref.edit()
                        .putString("mCenterLongitude",
                                String.valueOf(mCenterLongitude)).commit();
                pref.edit()
                        .putString("mCenterPointRadius",
                                String.valueOf(mCenterPointRadius)).commit();

                pref.edit().putString("mLocationTitle", place.title).commit();

                // REWRITE ON PARSE IL GEOPOINT
                ParseInstallation parseInst = ParseInstallation
                        .getCurrentInstallation();

                // The installation's latitude and longitude are replaced with the new center and
                // saved in the background without waiting.
                if (parseInst.containsKey("latitude")) {
                    parseInst.remove("latitude");
                }
                if (parseInst.containsKey("longitude")) {
                    parseInst.remove("longitude");
                }

                parseInst.put("latitude", mCenterLatitude);
                parseInst.put("longitude", mCenterLongitude);

                parseInst.saveInBackground();

                mLocationTitle.setText(place.title);

                mSlidingUpPanelLayout.collapsePane();

            } else {

                // Choosing the header stores the device-location preference and takes the center
                // from the device at once.
                pref.edit().putBoolean("myLocationPreference", true).commit();

                updateMyLocation();

                mLocationTitle.setText(mContext.getResources().getString(
                        R.string.lbl_my_position));

                mSlidingUpPanelLayout.collapsePane();

            }

            // Clearing the macrocategories and the activity's saved copies makes both tasks query
            // again for the new center. The fragment then lists every macrocategory, even if it
            // was created for one.
            mMacroCategories = new ArrayList<MacroCategory>();

            mBaseActivity.mSavedMacroCategories = null;
            mBaseActivity.mSavedBanners = null;

            // Unlike loadData, this path does not check isLoading before starting new tasks.
            stopLoopBanners();

            new LoadBannersTask().execute();
            new LoadDataTask().execute();

        }

    }

    /**
     * Rotation always restarts from the first banner on a new Timer. With no banners, the
     * container is hidden instead.
     */
    public void startLoopBanners() {

        Utility.log("banner start 1");

        // mBanners is filled by LoadBannersTask; before that, or without banners, the banner is
        // hidden.
        if (mBanners != null && mBanners.size() > 0) {

            Utility.log("banner start 2");

            // Cancelling first keeps a single rotation chain running.
            stopLoopBanners();
            bannerTimer = new Timer();

            refreshBanner(0);

            mBannerContainer.setVisibility(View.VISIBLE);

        } else {

            Utility.log("banner start 3");

            mBannerContainer.setVisibility(View.GONE);

        }

    }

    /**
     * Synchronized with refreshBanner, which runs on the Timer thread, so the timer cannot be
     * cleared halfway through scheduling.
     */
    public synchronized void stopLoopBanners() {

        Utility.log("banner stop");

        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }

    }

    /**
     * Shows the banner at the given index on the UI thread, then schedules itself for the next
     * index after rotationPeriod seconds, multiplied by 1000 for milliseconds. With three banners,
     * index 2 computes 3, which equals the size, so it wraps to 0.
     */
    public synchronized void refreshBanner(final int position) {
        if (mBanners != null) {

            final Banner banner = mBanners.get(position);

            mBaseActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    mImageLoader.displayImage(banner.imageFile.getUrl(),
                            mBannerImage, uilOptions, mAnimateListener);

                    // recupero riferimento del campo attivo
                    mInLineBanner = banner;

                }
            });

            Utility.log("Visualizzo banner id: " + position + " per "
                    + banner.rotationPeriod + "sec");

            // Once stopLoopBanners has cleared the timer, no further banner is scheduled and the
            // chain ends.
            if (bannerTimer != null) {
                bannerTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        // run on loop
                        int nextPosition = position + 1;

                        if (nextPosition == mBanners.size()) {
                            nextPosition = 0;
                        }

                        refreshBanner(nextPosition);

                    }
                }, banner.rotationPeriod * 1000);
            }
        }
    }

    /**
     * When an image finishes loading, it fades it in and sets the view height to keep the bitmap's
     * aspect ratio at the view's current width. A 720 px wide view with a 360x100 bitmap gives a
     * ratio of 2.0 and a height of 200.
     */
    private static class AnimateDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {

            super.onLoadingFailed(imageUri, view, failReason);

        }

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {

            ImageView imageView = (ImageView) view;

            if (loadedImage != null) {

                FadeInBitmapDisplayer.animate(imageView, 1000);

                double viewWidthToBitmapWidthRatio = (double) imageView
                        .getWidth() / loadedImage.getWidth();

                // set imageview bounds to match bitmap
                imageView.getLayoutParams().height = (int) (loadedImage
                        .getHeight() * viewWidthToBitmapWidthRatio);

            }

        }
    }

    // /////////////////////////////
    // INIZIO ELEMENTI ASYNC TASK //
    // ////////////////////////////
    private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh empty list is set here, so startLoopBanners hides the banner if it runs
            // before the background work ends.
            mBanners = new ArrayList<Banner>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean returnValue = true;

            ArrayList<Banner> allBanners;

            // The activity's saved banners are reused across fragments. They are fetched for the
            // current center only when none are saved, and then stored for the next fragment.
            if (mBaseActivity.mSavedBanners != null) {

                // recupero dai dati inline
                allBanners = mBaseActivity.mSavedBanners;

            } else {

                allBanners = Utility.getBanners(mCenterPoint,
                        mCenterPointRadius);

                mBaseActivity.mSavedBanners = allBanners;

            }

            // filter per mostrare i banner del livello ALPHA di sezioni
            for (Banner banner : allBanners) {
                // Both bounds are inclusive, so banners from silver to gold priority are kept.
                if (banner.priorityType >= mMinSectionBannerPriorityType
                        && banner.priorityType <= mMaxSectionBannerPriorityType) {
                    mBanners.add(banner);
                }
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                startLoopBanners();
            }

        }
    }

    private class LoadPlaceTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The task builds its own list and swaps it into mPlaces only on the UI thread in
         * onPostExecute.
         */
        ArrayList<Place> myPlaces = new ArrayList<Place>();

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean returnValue = true;

            try {

                ParseQuery<ParseObject> queryPlace = new ParseQuery<ParseObject>(
                        "Place");

                // The cache policy and maximum age let repeated openings reuse the cached Place
                // query.
                queryPlace.setCachePolicy(mCachePolicy);
                queryPlace.setMaxCacheAge(Utility.mMaxCacheAge);

                List<ParseObject> places = queryPlace.find();

                for (ParseObject place : places) {

                    // The radius is read as an Integer from Parse and widened to double for the
                    // queries.
                    Place modelPlace = Place.newInstance(
                            (String) place.get("title"),
                            (ParseGeoPoint) place.get("location"),
                            ((Integer) place.get("radius")).doubleValue());

                    myPlaces.add(modelPlace);

                }

                // order Places in myPlaces
                Collections.sort(myPlaces);

            } catch (ParseException e) {

                // The error is only logged. The task still returns true, so the adapter receives
                // whatever was collected, which is empty when the query itself fails.
                Utility.log("errore: " + e.getMessage());
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {

                mPlaces = myPlaces;
                mPlaceAdapter.setPlaces(mPlaces);

            }

        }
    }

    /**
     * Turns off category clicks, then hands the dealer loading to LoadDealerTask, started from its
     * background method.
     */
    private class LoadMainDealerTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            mEnableOnClick = false;

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean returnValue = true;

            // parse dealers

            new LoadDealerTask().execute();

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {

            }

        }
    }

    /**
     * For each macrocategory, fetches the dealers within the radius once. It gives each category
     * the dealers whose category pointer has that category's object id, then keeps only categories
     * with at least one dealer. Categories A and B with dealers only in A leave just A.
     */
    private class LoadDealerTask extends AsyncTask<Void, Void, Boolean> {

        ArrayList<Category> myCategories = new ArrayList<Category>();

        boolean refreshList = false;

        public LoadDealerTask() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean returnValue = true;

            for (MacroCategory macroCategory : mMacroCategories) {

                List<ParseObject> dealers;

                dealers = Utility.getParseDealerByMacrocategory(macroCategory,
                        mCenterPoint, mCenterPointRadius);

                for (Category category : macroCategory.categories) {

                    ArrayList<Dealer> modelDealers = new ArrayList<Dealer>();

                    for (ParseObject dealer : dealers) {

                        // riconcilio category
                        if (((ParseObject) dealer.get("category"))
                                .getObjectId().equals(category.objectId)) {

                            // A dealer that fails to convert is logged and left out; the other
                            // dealers of the category are still added.
                            try {

                                modelDealers
                                        .add(Dealer
                                                .newInstance(
                                                        dealer.getObjectId(),
                                                        dealer.getString("title"),
                                                        (ParseGeoPoint) dealer
                                                                .get("pfLocation"),
                                                        dealer.getString("city"),
                                                        dealer.getString("address"),
                                                        dealer.getString("streetNumber"),
                                                        dealer.getString("email"),
                                                        dealer.getString("infos"),
                                                        dealer.getString("phoneNumber"),
                                                        dealer.getString("webAddress"),
                                                        (ArrayList) dealer
                                                                .get("images"),
                                                        Utility.checkStringForNull(dealer
                                                                .get("Icona")),
                                                        (ArrayList) dealer
                                                                .get("deals")));

                                refreshList = true;

                            } catch (Exception e) {
                                Utility.log("errore: " + e.getMessage());
                            }

                        }

                    }

                    category.dealers = modelDealers;

                }

                // aggiorno categoria di macroCategory solo con quelle con
                // dealer
                ArrayList<Category> onlyWithDealers = new ArrayList<Category>();
                for (Category category : macroCategory.categories) {
                    if (category.dealers != null && category.dealers.size() > 0) {
                        onlyWithDealers.add(category);
                    }
                }

                macroCategory.categories = onlyWithDealers;

            }

            // The categories are flattened in macrocategory order, giving the list that the
            // adapter and onItemClick both index.
            for (MacroCategory macroCategory : mMacroCategories) {

                myCategories.addAll(macroCategory.categories);

            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {

                // mCategories is replaced with the filtered list, so click positions match the
                // rows the adapter now shows.
                mCategories = myCategories;

                if (myCategories.size() > 0) {
                    mCategoryAdapter.setCategories(myCategories);
                } else {
                    // When no category has dealers, the not-found text replaces the list.
                    mTxtCategorySearchNotFound.setVisibility(View.VISIBLE);
                    mCategoriesList.setVisibility(View.GONE);
                }

                mEnableOnClick = true;

            }

        }
    }

    /**
     * Switches the screen to search mode with a spinner, queries results for the current center,
     * radius and search text, then shows them or the not-found text.
     */
    private class SearchDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Blocks loadData until the search finishes.
            isLoading = true;

            mListOfCategoryContainer.setVisibility(View.GONE);
            mListOfResultsContainer.setVisibility(View.VISIBLE);

            mProgressBarResults.setVisibility(View.VISIBLE);

            mTxtResultsSearchNotFound.setVisibility(View.GONE);
            mResultsList.setVisibility(View.GONE);

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean returnValue = true;

            mSearchResuls = Utility.getSearchResult(mCenterPoint,
                    mCenterPointRadius, mSearchString);

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {

                isLoading = false;

                mProgressBarResults.setVisibility(View.GONE);

                // test if there are search results
                if (mSearchResuls != null && mSearchResuls.size() > 0) {

                    mTxtResultsSearchNotFound.setVisibility(View.GONE);
                    mResultsList.setVisibility(View.VISIBLE);

                    mSearchResultAdapter.setSearchResults(mSearchResuls);

                } else {
                    mTxtResultsSearchNotFound.setVisibility(View.VISIBLE);
                    mResultsList.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Builds the flat category list for the current macrocategories, shows it, and starts the
     * dealer loading when it is not empty.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            isLoading = true;

            mListOfCategoryContainer.setVisibility(View.VISIBLE);
            mListOfResultsContainer.setVisibility(View.GONE);

            mProgressBarCategory.setVisibility(View.VISIBLE);
            mTxtCategorySearchNotFound.setVisibility(View.GONE);
            mCategoriesList.setVisibility(View.GONE);

            // Emptied here so that categories from a previous run are not shown twice.
            mCategories = new ArrayList<Category>();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean returnValue = true;

            // prepare categories list
            if (mMacroCategories.size() == 0) {

                if (mBaseActivity.mSavedMacroCategories != null) {

                    // recupero dai dati inline
                    mMacroCategories = mBaseActivity.mSavedMacroCategories;

                } else {

                    mMacroCategories = Utility.getMacrocategoriesAndOffers(
                            mCenterPoint, mCenterPointRadius);

                    mBaseActivity.mSavedMacroCategories = mMacroCategories;

                }
            }

            for (MacroCategory macroCategory : mMacroCategories) {

                // le macroCategorie hanno mia variabile categories, le
                // subCategories le ottengo se è null

                if (macroCategory.categories == null) {

                    ArrayList<ParseObject> categories = Utility
                            .removeNullElements(macroCategory.subCategories);

                    ArrayList<Category> modelCategories = new ArrayList<Category>();

                    Category modelCategory;

                    for (ParseObject category : categories) {

                        // A subcategory that fails to convert is logged and skipped.
                        try {
                            modelCategory = Category.newInstance(
                                    category.getObjectId(),
                                    category.getString("title"),
                                    macroCategory.title,
                                    macroCategory.objectId,
                                    macroCategory.macroCategoryFiles);

                            modelCategories.add(modelCategory);
                        } catch (Exception e) {
                            Utility.log("errore: " + e.getMessage());
                        }

                    }

                    // Sorted with Category's own ordering within each macrocategory; the
                    // macrocategory order is kept.
                    Collections.sort(modelCategories);

                    macroCategory.categories = modelCategories;

                }

                mCategories.addAll(macroCategory.categories);

            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {

                isLoading = false;

                mProgressBarCategory.setVisibility(View.GONE);

                // test is there are business categories
                if (mCategories != null && mCategories.size() > 0) {

                    mTxtCategorySearchNotFound.setVisibility(View.GONE);
                    mCategoriesList.setVisibility(View.VISIBLE);

                    mCategoryAdapter.setCategories(mCategories);

                    // Dealer loading runs only when categories exist. Otherwise mEnableOnClick
                    // keeps its previous value.
                    new LoadMainDealerTask().execute();

                } else {
                    mTxtCategorySearchNotFound.setVisibility(View.VISIBLE);
                    mCategoriesList.setVisibility(View.GONE);
                }

            }
        }
    }
}
