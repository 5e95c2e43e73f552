/*
 * Shows the deals of one category or macro category near a centre point, as a list or on a map,
 * with a rotating banner strip above. The factories store the inputs in fields. onCreateView
 * builds the views and the map, then loadData picks the centre from stored preferences or the
 * device location and starts LoadBannersTask and LoadDataTask. LoadDataTask fetches dealers off
 * the UI thread and flattens their visible deals into the adapter. EventBus events switch between
 * list and map. Opening the map recentres the camera and rebuilds one marker per located dealer
 * from a downloaded pin image. Banners rotate on a Timer that refreshBanner reschedules; onPause
 * stops it.
 */
package it.calbenia.audia.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.adapter.DealAdapter;
import it.calbenia.audia.analytics.AnalyticsCore;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Banner;
import it.calbenia.audia.model.Category;
import it.calbenia.audia.model.Deal;
import it.calbenia.audia.model.Dealer;
import it.calbenia.audia.model.MacroCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Row clicks on the deal list arrive through onItemClick. View-type events arrive only between
 * onResume, which registers on EventBus, and onPause, which unregisters.
 */
public class DealListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Last pin bitmap downloaded in loadMarkersHttp; every marker built from it shares one
     * descriptor.
     */
    Bitmap mMapPinMacroCategory;
    /**
     * Target view for the pin download; the bitmap used for markers comes from the loader's
     * completion callback.
     */
    ImageView mImgPinMacrocategory;
    boolean mCenterMyLocationFirstTime = true;
    DealAdapter mAdapter;
    ListView mDealerList;
    /**
     * Written by LoadDataTask on its background thread and read on the UI thread afterwards; null
     * until a load finishes, or when the fetch yields null.
     */
    private ArrayList<Dealer> dealers;
    /**
     * Rebuilt by every loadMarkers call and read by the info window click listener to find a
     * marker's dealer.
     */
    Map<String, Dealer> dealerMarkers;
    /**
     * Flattened non-hidden deals in the order given to the adapter, so a list position indexes
     * straight into it.
     */
    private ArrayList<Deal> deals;
    TextView mTxtNotFound;
    ProgressBar mProgressBar;
    RelativeLayout mListOfDealerContainer;
    /**
     * Blocks loadData from starting a second load while one is running; LoadDataTask sets it in
     * onPreExecute and clears it in onPostExecute.
     */
    boolean isLoading = false;
    /**
     * Radius used when the centre comes from the device location instead of preferences.
     */
    double mDefaulRadius = 100;
    /**
     * Decides which menu onResume and onFragmentResume restore: the list menu while the map is
     * showing, the map menu otherwise.
     */
    boolean isMapOpen = false;
    /**
     * Markers currently on the map, kept so removeAllMarkers can take them off before a reload.
     */
    ArrayList<Marker> mAllMarkers = new ArrayList<Marker>();
    RelativeLayout mBannerContainer;
    ImageView mBannerImage;
    ArrayList<Banner> mBanners;
    /**
     * Non-null only while rotation runs; refreshBanner schedules the next step only when it is
     * set, so clearing it ends the chain.
     */
    Timer bannerTimer = null;
    /**
     * Banner currently displayed, set on the UI thread by refreshBanner and read by the banner
     * click handler.
     */
    Banner mInLineBanner;
    /**
     * Banners whose priorityType lies in this range, both ends included, are kept for the strip.
     */
    int mMinSectionBannerPriorityType = Banner.PRIORITY_SILVER;
    int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;
    DisplayImageOptions uilOptions;
    ImageLoader mImageLoader;
    AnimateDisplayListener mAnimateListener;
    GoogleMap mMap;
    MapView mMapView;
    MacroCategory macroCategory;

    Bundle mBundle;
    String mFragmentTitle;
    // dati in ingresso
    ParseGeoPoint mCenterPoint;
    Category mCategory;
    Context mContext;

    // defaultLocation
    double mCenterLatitude;
    double mCenterLongitude;
    /**
     * Comes from preferences, or from mDefaulRadius when the device location is used.
     */
    double mCenterPointRadius;
    BaseActivity mBaseActivity;

    /**
     * Builds a fragment for a category. Inputs go straight into fields, and the action bar title
     * is set at once. Images are cached in memory and on disc, decoded as RGB_565 and scaled
     * exactly.
     */
    public static DealListFragment newInstance(Context pContext, String pTitle, Category pCategory,
                                               ParseGeoPoint pCenterGeoPoint) {

        DealListFragment fragment = new DealListFragment();
        fragment.mContext = pContext;
        fragment.mFragmentTitle = pTitle;
        fragment.mCategory = pCategory;
        fragment.mCenterPoint = pCenterGeoPoint;
        fragment.getFragmentActionBar().setTitle(fragment.mFragmentTitle);

        // Load opzioni libreria per caricare le immagini
        fragment.mImageLoader = ImageLoader.getInstance();

        fragment.uilOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY).build();

        return fragment;
    }

    /**
     * Builds a fragment for a macro category. mCategory stays null, so LoadDataTask queries
     * dealers by macro category and the map pin comes from this object.
     */
    public static DealListFragment newInstance(Context pContext, MacroCategory macroCategory) {

        DealListFragment fragment = new DealListFragment();
        fragment.mContext = pContext;
        fragment.macroCategory = macroCategory;
        fragment.mFragmentTitle = macroCategory.title;
        fragment.getFragmentActionBar().setTitle(fragment.mFragmentTitle);

        // Load opzioni libreria per caricare le immagini
        fragment.mImageLoader = ImageLoader.getInstance();

        fragment.uilOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY).build();

        return fragment;
    }

    /**
     * Create the top fragment view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dealer_list, null);

        // The factories may pass a null context; the application context stands in so later calls
        // have one.
        if (mContext == null) {
            mContext = getActivity().getApplicationContext();
        }

        // Googe Analytics
        if (mCategory != null) {
            // Only the category path is tracked; a macro category opening sends no event.
            AnalyticsCore.trackCategory(mContext, mCategory.title);
        }

        // The host activity must be a BaseActivity; menus, navigation, location and the banner
        // cache all go through it.
        mBaseActivity = ((BaseActivity) getActivity());
        mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP_DEALER);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP_DEALER);

        // lista dealers
        mDealerList = (ListView) view.findViewById(R.id.dealerList);
        mAdapter = new DealAdapter(mContext);
        mDealerList.setAdapter(mAdapter);
        mDealerList.setOnItemClickListener(this);

        // Container lista dealers
        mListOfDealerContainer = (RelativeLayout) view.findViewById(R.id.listOfDealerContainer);

        // progress bar
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Non ho trovato categorie
        mTxtNotFound = (TextView) view.findViewById(R.id.txtNotFound);

        // Se disponibile mostro la MAPPA
        mMapView = (MapView) view.findViewById(R.id.map);
        // MapView needs onCreate before other map calls. A failure is only printed, so the rest of
        // the screen still builds.
        try {
            mMapView.onCreate(mBundle);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        setUpMapIfNeeded(view);
        mImgPinMacrocategory = (ImageView) view.findViewById(R.id.imgPinMacrocategory);

        // Banner container
        mBannerContainer = (RelativeLayout) view.findViewById(R.id.bannerContainer);
        // The banner container is only visible after startLoopBanners has found banners, and by
        // then refreshBanner has posted the mInLineBanner assignment.
        mBannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The Handler is made on the UI thread, so the action runs there after 100 ms. An
                // empty targetURL opens the target dealer's detail; any other value is opened as a
                // website.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (TextUtils.isEmpty(mInLineBanner.targetURL)) {

                            mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext,
                                    mInLineBanner.targetDealer.getObjectId()));

                        } else {
                            Utility.clickOnWebsite(mContext, mInLineBanner.targetURL);
                        }
                    }
                }, 100L);

            }
        });
        // Hidden until LoadBannersTask has found at least one banner.
        mBannerContainer.setVisibility(View.GONE);
        mBannerImage = (ImageView) view.findViewById(R.id.bannerImage);

        // One listener is shared by every banner image load.
        mAnimateListener = new AnimateDisplayListener();

        // controllo preventivo del play service
        if (mBaseActivity.servicesConnected()) {
            // carico i dati
            loadData();
        }

        return view;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        if (isMapOpen) {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST_DEALER);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST_DEALER);
        } else {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP_DEALER);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP_DEALER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // MapView has to receive the fragment's lifecycle calls; onPause and onDestroy forward
        // theirs too.
        mMapView.onResume();

        getFragmentActionBar().setTitle(mFragmentTitle);

        if (isMapOpen) {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST_DEALER);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST_DEALER);
        } else {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP_DEALER);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP_DEALER);
        }

        // Paired with the unregister in onPause, so events are received only while resumed.
        EventBus.getDefault().register(this);

        // Restarts banner rotation, which onPause stopped. After the first fetch the activity's
        // saved banners are reused, so this does not query again.
        new LoadBannersTask().execute();
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        mMapView.onPause();

        // UI Bus
        EventBus.getDefault().unregister(this);

        // Fermo la rotazione dei banner
        stopLoopBanners();

    }

    /**
     * Takes the current location from the activity and replaces the centre with it, using the
     * default radius.
     */
    private void updateMyLocation() {
        // Trovo la posizione corrente dell'utente
        Location location = mBaseActivity.getMyLocationAndUpdateit();

        mCenterLatitude = location.getLatitude();
        mCenterLongitude = location.getLongitude();

        mCenterPointRadius = mDefaulRadius;
        mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
    }

    /**
     * Chooses the centre and starts both tasks. With myLocationPreference off, the centre comes
     * from three stored strings, each defaulting to "0". For example "45.5", "9.2" and "30" give a
     * centre of (45.5, 9.2) with radius 30. A non-numeric string makes Double.valueOf throw. Both
     * tasks read mCenterPoint, so it must be set before they execute.
     */
    private void loadData() {
        // controllo evento doppio
        if (isLoading == false) {

            SharedPreferences pref = mContext.getSharedPreferences("userPreferences",
                    Context.MODE_MULTI_PROCESS);
            boolean myLocationPreference = pref.getBoolean("myLocationPreference", false);

            if (myLocationPreference) {
                updateMyLocation();
            } else {
                String latitude = pref.getString("mCenterLatitude", "0");
                String longitude = pref.getString("mCenterLongitude", "0");
                String radius = pref.getString("mCenterPointRadius", "0");

                mCenterLatitude = Double.valueOf(latitude);
                mCenterLongitude = Double.valueOf(longitude);
                mCenterPointRadius = Double.valueOf(radius);
                mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
            }

            // With the default serial AsyncTask executor on API 11 and later, the banner task runs
            // before the data task.
            new LoadBannersTask().execute();

            new LoadDataTask().execute();
        }
    }

    // BUS
    public void onEvent(BaseActivity.ChangeDealerViewType event) {
        // Each event runs the full switch, so a repeated MAP event recentres the map and reloads
        // the markers again.
        switch (event.dealerViewType) {
            case MAP:
                showMap();
                break;
            case LIST:
                showList();
                break;
        }

    }

    /**
     * Slides the list container down by its own height over 700 ms so the map beneath shows; below
     * API 11 the container is just hidden. Each call recentres the camera and rebuilds the
     * markers.
     */
    public void showMap() {

        isMapOpen = true;
        mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST_DEALER);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST_DEALER);

        if (Build.VERSION.SDK_INT >= 11) {
            /** ANIMATION */
            ObjectAnimator animDown = ObjectAnimator
                    .ofFloat(mListOfDealerContainer, "translationY", 0,
                            mListOfDealerContainer.getHeight())
                    .setDuration(700L);

            animDown.setInterpolator(new DecelerateInterpolator(2));
            animDown.start();
        } else {
            mListOfDealerContainer.setVisibility(View.GONE);
        }

        new CenterLocationOnMap().execute();
    }

    public void showList() {

        isMapOpen = false;
        mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP_DEALER);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP_DEALER);

        // Reverses showMap: the container slides from its height back to 0, or is made visible
        // again below API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            ObjectAnimator animUp = ObjectAnimator
                    .ofFloat(mListOfDealerContainer, "translationY",
                            mListOfDealerContainer.getHeight(), 0)
                    .setDuration(700L);

            animUp.setInterpolator(new DecelerateInterpolator(3));
            animUp.start();
            animUp.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        } else {
            mListOfDealerContainer.setVisibility(View.VISIBLE);
        }
    }

    // ---------------CARICAMENTO MAPPA---------------------
    @SuppressWarnings("deprecation")
    private void setUpMapIfNeeded(View inflatedView) {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            // Try to obtain the map from the MapView.
            mMap = ((MapView) inflatedView.findViewById(R.id.map)).getMap();
            try {

                GoogleMapOptions op = new GoogleMapOptions();
                op.zOrderOnTop(true);
                SupportMapFragment.newInstance(op);

                MapsInitializer.initialize(mContext);
            } catch (Exception e) {

                e.printStackTrace();
            }

            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Clears the map, sets the normal map type and installs the info window click handler. The
     * layout listener unregisters on its first call, using the older method name below API 16.
     */
    private void setUpMap() {

        mMap.clear();

        // SETUP tipo di mappa
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                // Markers are only added in loadMarkers, which records each id here.
                Dealer dealer = dealerMarkers.get(marker.getId());

                mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext,
                        dealer.objectId));
            }

        });

        // il listener di layout si rimuove alla prima chiamata
        if (mMapView.getViewTreeObserver().isAlive()) {

            mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                }
            });
        }
    }

    /**
     * CenterLocationOnMap uses this to skip recentring when no map was obtained.
     */
    private boolean checkReady() {
        if (mMap == null) {
            return false;
        }
        return true;
    }

    /**
     * Takes each marker off the map, then starts a fresh list so stale references are not removed
     * twice.
     */
    private void removeAllMarkers() {

        for (int i = 0; i < mAllMarkers.size(); i++) {
            Marker m = mAllMarkers.get(i);
            m.remove();
        }

        mAllMarkers = new ArrayList<Marker>();
    }

    /**
     * Downloads the macro category's pin icon into the hidden image view. Markers are added only
     * from onLoadingComplete; on failure or cancel the event is logged and the map stays without
     * markers.
     */
    private void loadMarkersHttp(final MacroCategory pMacroCategory) {

        Utility.log("***** Scarico il pin: " + pMacroCategory.macroCategoryFiles.mapPinIcon);

        mImageLoader.displayImage(pMacroCategory.macroCategoryFiles.mapPinIcon,
                mImgPinMacrocategory, uilOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        Utility.log("***** immagine onLoadingStarted");
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Utility.log("***** immagine onLoadingFailed");

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Utility.log("***** immagine onLoadingComplete");

                        mMapPinMacroCategory = loadedImage;

                        loadMarkers(pMacroCategory, mMapPinMacroCategory);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Utility.log("***** immagine onLoadingCancelled");
                    }
                });
    }

    /**
     * With no dealers loaded (null) no marker is added. Dealers without a location get no marker.
     * One descriptor is shared by all pins.
     */
    private void loadMarkers(MacroCategory pMacroCategory, Bitmap pPin) {

        // Rebuilt before the null check, so ids of earlier markers no longer resolve to dealers.
        dealerMarkers = new HashMap<String, Dealer>();

        BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(pPin);

        if (dealers == null) return;
        for (Dealer dealer : dealers) {

            if (dealer.location != null) {

                String dealerAddress = Utility.getDealerAddress(dealer);

                Marker m = mMap.addMarker(new MarkerOptions()
                        .position(
                                new LatLng(dealer.location.getLatitude(), dealer.location
                                        .getLongitude())).title(dealer.title).snippet(dealerAddress)
                        .icon(bd));

                dealerMarkers.put(m.getId(), dealer);

                mAllMarkers.add(m);
            }
        }
    }

    // -------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position indexes deals, whose order matches the adapter's since both come from the
        // same list. The detail opens as a dialog under the tag "dealDetail".
        DealDetailFragment dealDetailFragment = DealDetailFragment.newInstance(mContext,
                deals.get(position), true);

        FragmentManager fragmentManager = mBaseActivity.getSupportFragmentManager();

        dealDetailFragment.show(fragmentManager, "dealDetail");
    }

    // -------- BANNER INLINE --------

    private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each run fills its own list; onPostExecute swaps it into mBanners.
         */
        ArrayList<Banner> banners;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A list of the task's own, made on the UI thread before doInBackground fills it; it
            // replaces mBanners in onPostExecute, so banners from an earlier run are dropped.
            banners = new ArrayList<Banner>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Nothing sets this to false, so onPostExecute always applies the result.
            Boolean returnValue = true;

            ArrayList<Banner> allBanners;

            // Recupero tutti i Banner dalla Cloud solo una volta
            if (mBaseActivity.mSavedBanners != null) {

                allBanners = mBaseActivity.mSavedBanners;

            } else {

                // Network query using the centre and radius that loadData set, run on the
                // background thread.
                allBanners = Utility.getBanners(mCenterPoint, mCenterPointRadius);

                // salvo l'array locale
                mBaseActivity.mSavedBanners = allBanners;
            }

            // Keeps only banners inside the section's priority range; a banner at exactly either
            // bound is included.
            for (Banner banner : allBanners) {
                if (banner.priorityType >= mMinSectionBannerPriorityType
                        && banner.priorityType <= mMaxSectionBannerPriorityType) {
                    banners.add(banner);
                }
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {

                // Replacing mBanners before the restart means refreshBanner indexes only the new
                // list.
                mBanners = banners;
                startLoopBanners();

            }
        }
    }

    /**
     * Static, so it holds no fragment reference. On success it fades the image in over 1000 ms and
     * sets the view height so the bitmap keeps its aspect at the view's width. For example, a 720
     * px wide view and a 360×100 bitmap give a ratio of 2.0 and a height of 200. A view not yet
     * measured has width 0 and gets height 0.
     */
    private static class AnimateDisplayListener extends SimpleImageLoadingListener {
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            ImageView imageView = (ImageView) view;

            if (loadedImage != null) {
                FadeInBitmapDisplayer.animate(imageView, 1000);

                double viewWidthToBitmapWidthRatio = (double) imageView.getWidth()
                        / (double) loadedImage.getWidth();
                imageView.getLayoutParams().height = (int) (loadedImage.getHeight() * viewWidthToBitmapWidthRatio);
            }
        }
    }

    /**
     * mBanners must already be set, which LoadBannersTask does before calling this. Stopping first
     * ensures only one Timer drives rotation. An empty list hides the strip.
     */
    public void startLoopBanners() {
        stopLoopBanners();
        if (mBanners.size() > 0) {
            bannerTimer = new Timer();

            refreshBanner(0);

            // visualizzo il banner
            mBannerContainer.setVisibility(View.VISIBLE);

        } else {
            // altrimenti lo nascondo
            mBannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronized with refreshBanner, which also runs on the Timer thread. Cancelling the Timer
     * discards its scheduled step.
     */
    public synchronized void stopLoopBanners() {
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }

    }

    /**
     * Runs on the UI thread first and on the Timer thread after that. A position past the end
     * wraps to 0. The image load and the mInLineBanner update are posted to the UI thread. The
     * next step is scheduled after rotationPeriod seconds; for example, a period of 5 gives 5000
     * ms.
     */
    public synchronized void refreshBanner(int position) {

        if (mBanners != null) {

            if (mBanners.size() <= position) {
                position = 0;
            }

            // Final so the posted Runnable can capture it.
            final Banner banner = mBanners.get(position);

            mBaseActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    mImageLoader.displayImage(banner.imageFile.getUrl(), mBannerImage, uilOptions,
                            mAnimateListener);

                    mInLineBanner = banner;

                }
            });

            // After stopLoopBanners clears the Timer, no further step is scheduled and rotation
            // ends.
            if (bannerTimer != null) {
                final int tempPosition = position;
                bannerTimer.schedule(new TimerTask() {
                    public void run() {

                        int nextPosition = tempPosition + 1;

                        // With 3 banners, position 2 gives 3, which wraps to 0. refreshBanner's
                        // own bound check also covers a list that has shrunk.
                        if (nextPosition == mBanners.size()) {
                            nextPosition = 0;
                        }

                        refreshBanner(nextPosition);
                    }
                }, banner.rotationPeriod * 1000);

            }
        }

    }

    // -------- CENTRO LA MAPPA --------

    /**
     * Centro la mappa sul punto scelto e carico i pin dei dealer
     */
    class CenterLocationOnMap extends AsyncTask<Void, String, Boolean> {

        Boolean result = true;

        public CenterLocationOnMap() {
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            try {
                if (!checkReady()) {
                    result = false;
                    return result;
                }
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean pResult) {
            if (pResult) {
                try {
                    // Zoom 13, tilt 0 and bearing 0 on the chosen centre.
                    CameraPosition cp = new CameraPosition(new LatLng(mCenterPoint.getLatitude(),
                            mCenterPoint.getLongitude()), 13, 0, 0);
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

                    removeAllMarkers();

                    // A macro category is used as it is. A category builds one from its macro
                    // category title and files. Any exception here is swallowed.
                    loadMarkersHttp(macroCategory != null ? macroCategory
                            : MacroCategory.newInstance(mCategory.macroCategoryTitle, mCategory.macroCategoryFiles));
                } catch (Exception e) {
                    // gli errori di centratura vengono ignorati
                }
            }
        }
    }

    // -------- CATEGORY OPEN, LOAD VIEW --------

    /**
     * Carico i dealer in modo asincrono e ne estraggo i deal visibili
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set on the UI thread before the background step, so a loadData call made during the
            // fetch does nothing.
            isLoading = true;

            // progress bar
            mListOfDealerContainer.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mTxtNotFound.setVisibility(View.GONE);
            mDealerList.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean returnValue = true;

            // This network call runs off the UI thread. It may return null, and the post-step
            // checks for that. A category arrives with the dealers found for it around the centre.
            dealers = mCategory != null ? mCategory.dealers
                    : Utility.getDealerByMacrocategory(macroCategory, mCenterPoint, mCenterPointRadius);

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {

                // Cleared only on a true result, which doInBackground always returns.
                isLoading = false;

                // progress bar
                mProgressBar.setVisibility(View.GONE);

                // For each dealer with deals, every element that is a non-hidden ParseObject
                // becomes a Deal linked back to its dealer. For example, a dealer with 3 deals,
                // one hidden, adds 2 entries. Entries keep dealer order, then deal order.
                if (dealers != null && dealers.size() > 0) {

                    // ho trovato dealers
                    deals = new ArrayList<Deal>();

                    for (int i = 0; i < dealers.size(); i++) {

                        if (dealers != null && dealers.get(i).deals != null
                                && dealers.get(i).deals.size() != 0) {

                            for (int y = 0; y < dealers.get(i).deals.size(); y++) {

                                if (dealers.get(i).deals.get(y) != null
                                        && dealers.get(i).deals.get(y) instanceof ParseObject) {

                                    ParseObject dealParseOj = dealers.get(i).deals.get(y);

                                    // Parse's getBoolean returns false for a missing key, so a
                                    // deal without the field counts as visible.
                                    Boolean hidden = dealParseOj.getBoolean("hidden");
                                    if (!hidden) {

                                        Deal deal = Deal
                                                .newInstance(
                                                        dealParseOj.getObjectId(),
                                                        dealers.get(i).deals.get(y)
                                                                .getString("title"),
                                                        dealParseOj.getString("infos"),
                                                        (ArrayList) dealParseOj
                                                                .get("images"),
                                                        dealParseOj.getString("Locandina"),
                                                        dealParseOj.getDate("availabilityStartDate"),
                                                        dealParseOj.getDate("availabilityEndDate"),
                                                        dealParseOj.getInt("couponAvailabilityNumber"),
                                                        dealParseOj.getInt("maxCouponsPerUser"),
                                                        dealParseOj,
                                                        dealParseOj.getDouble("price"),
                                                        dealParseOj.getString("paypalURLString"));

                                        deal.dealer = dealers.get(i);

                                        deals.add(deal);
                                    }
                                }
                            }
                        }
                    }

                    mAdapter.setDeals(deals);
                }

                // If no dealers were found, deals keeps whatever it held before this load, and
                // that value decides what is shown.
                if (deals == null || deals.size() == 0) {
                    mTxtNotFound.setVisibility(View.VISIBLE);
                    mDealerList.setVisibility(View.GONE);
                } else {
                    mTxtNotFound.setVisibility(View.GONE);
                    mDealerList.setVisibility(View.VISIBLE);
                }

            }
        }
    }

}
