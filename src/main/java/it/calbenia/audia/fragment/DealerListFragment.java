/*
 * Shows the dealers of one category or macro-category as a list that can slide away to show a map
 * with one pin per dealer, with a rotating banner strip on top. onCreateView wires the views and
 * the map, then loadData picks a centre point and radius and starts LoadDataTask, which fills the
 * list, and LoadBannersTask, which filters banners by priority and starts a Timer-driven rotation
 * in refreshBanner. EventBus ChangeDealerViewType events switch between showMap and showList.
 * showMap runs CenterLocationOnMap, which centres the camera, clears old markers, downloads the
 * pin image and then builds markers from the loaded dealers. The MapView receives the fragment's
 * lifecycle calls, and EventBus registration and the banner timer follow onResume and onPause.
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

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.adapter.DealerAdapter;
import it.calbenia.audia.analytics.AnalyticsCore;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Banner;
import it.calbenia.audia.model.Category;
import it.calbenia.audia.model.Dealer;
import it.calbenia.audia.model.MacroCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the list's item-click listener, so tapping a row opens the detail of the dealer at that
 * row's position.
 */
public class DealerListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    Context mContext;

    String mFragmentTitle;

    ListView mDealerList;
    TextView mTxtNotFound;

    BaseActivity mBaseActivity;
    Bundle mBundle;

    DealerAdapter mAdapter;

    /**
     * Centre and radius of the search, set by loadData and passed to the banner and dealer
     * queries.
     */
    double mCenterLatitude, mCenterLongitude, mCenterPointRadius;
    ParseGeoPoint mCenterPoint;

    boolean mCenterMyLocationFirstTime = true;

    /**
     * Written on LoadDataTask's background thread and read by row clicks and loadMarkers; null
     * until the first load finishes.
     */
    private ArrayList<Dealer> dealers;
    ProgressBar mProgressBar;

    /**
     * Stops loadData from starting a second load while one runs; set in LoadDataTask.onPreExecute
     * and cleared only when that task reports a true result.
     */
    boolean isLoading = false;

    Category mCategory;
    MacroCategory macroCategory;

    /**
     * Radius used whenever the centre comes from the device location rather than from saved
     * preferences.
     */
    double mDefaulRadius = 100.0;

    RelativeLayout mListOfDealerContainer;

    GoogleMap mMap;
    MapView mMapView;
    ImageView mImgPinMacrocategory;
    Bitmap mMapPinMacroCategory;

    /**
     * Tells onResume and onFragmentResume which menu type to restore: the list menu while the map
     * is shown, the map menu otherwise.
     */
    boolean isMapOpen = false;
    /**
     * Markers now on the map, kept so removeAllMarkers can take them off before a redraw.
     */
    ArrayList<Marker> mAllMarkers = new ArrayList<Marker>();

    /**
     * Maps a marker id to its dealer so an info-window click can open that dealer; rebuilt by each
     * loadMarkers call.
     */
    Map<String, Dealer> dealerMarkers;

    /**
     * Non-null only while a rotation is running; stopLoopBanners cancels it and sets it back to
     * null.
     */
    Timer bannerTimer = null;
    RelativeLayout mBannerContainer;
    ImageView mBannerImage;
    ArrayList<Banner> mBanners;

    /**
     * Banner now on screen, read by the banner click handler to choose between a dealer page and a
     * web link.
     */
    Banner mInLineBanner;

    /**
     * Inclusive priority bounds; LoadBannersTask keeps only banners whose priorityType lies
     * between these two values.
     */
    int mMinSectionBannerPriorityType = Banner.PRIORITY_SILVER;
    int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;

    ImageLoader mImageLoader;

    DisplayImageOptions uilOptions;

    AnimateDisplayListener mAnimateListener;


    /**
     * Builds the screen for a category, storing the context, title, category and a starting centre
     * point that loadData later replaces. The image options cache in memory and on disk and decode
     * as RGB_565 (two bytes per pixel), scaled exactly to the target view.
     */
    public static DealerListFragment newInstance(Context pContext, String pTitle, Category pCategory, ParseGeoPoint pCenterGeoPoint) {
        DealerListFragment fragment = new DealerListFragment();
        fragment.mContext = pContext;
        fragment.mFragmentTitle = pTitle;
        fragment.mCategory = pCategory;
        fragment.mCenterPoint = pCenterGeoPoint;

        fragment.getFragmentActionBar().setTitle(fragment.mFragmentTitle);

        fragment.mImageLoader = ImageLoader.getInstance();

        fragment.uilOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        return fragment;
    }

    /**
     * Builds the screen for a macro-category, taking the title from it. mCategory stays null here,
     * so LoadDataTask queries dealers by macro-category and CenterLocationOnMap uses this object
     * directly.
     */
    public static DealerListFragment newInstance(Context pContext, MacroCategory macroCategory) {
        DealerListFragment fragment = new DealerListFragment();
        fragment.mContext = pContext;
        fragment.macroCategory = macroCategory;
        fragment.mFragmentTitle = macroCategory.title;

        fragment.getFragmentActionBar().setTitle(fragment.mFragmentTitle);

        fragment.mImageLoader = ImageLoader.getInstance();

        fragment.uilOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so no layout params from the container are applied to the
        // root.
        View view = inflater.inflate(R.layout.dealer_list, null);

        // Falls back to the application context when no factory supplied one, such as when the
        // fragment is created by its no-argument constructor.
        if (mContext == null) mContext = getActivity().getApplicationContext();

        if (mCategory != null) {
            AnalyticsCore.trackCategory(mContext, mCategory.title);
        }

        mBaseActivity = (BaseActivity) getActivity();

        //Imposta il menu laterale mimetizzato col pulsante VISTA
        mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP_DEALER);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP_DEALER);

        mDealerList = (ListView) view.findViewById(R.id.dealerList);
        // The adapter starts empty and is filled in LoadDataTask.onPostExecute.
        mAdapter = new DealerAdapter(mContext);
        mDealerList.setAdapter(mAdapter);
        mDealerList.setOnItemClickListener(this);

        mListOfDealerContainer = (RelativeLayout) view.findViewById(R.id.listOfDealerContainer);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        mTxtNotFound = (TextView) view.findViewById(R.id.txtNotFound);


        mMapView = (MapView) view.findViewById(R.id.map);

        // The MapView must get onCreate before it is used; a failure is printed and ignored so the
        // rest of the screen still builds.
        try {
            mMapView.onCreate(mBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after onCreate so the MapView can hand out its GoogleMap.
        setUpMapIfNeeded(view); // For setting up the MapFragment


        mImgPinMacrocategory = (ImageView) view.findViewById(R.id.imgPinMacrocategory);

        mBannerContainer = (RelativeLayout) view.findViewById(R.id.bannerContainer);
        mBannerContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Ritarda l'effettiva chiamata per far vedere l'effetto click
                Handler handler = new Handler();
                // When the banner has no target URL it opens the detail of its target dealer;
                // otherwise the URL is opened. It reads mInLineBanner, which refreshBanner sets
                // each time it shows a banner.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (TextUtils.isEmpty(mInLineBanner.targetURL)) {
                            mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, mInLineBanner.targetDealer.getObjectId()));
                        } else {
                            Utility.clickOnWebsite(mContext, mInLineBanner.targetURL);
                        }
                    }
                }, 100);
            }
        });
        // Hidden until startLoopBanners finds at least one banner.
        mBannerContainer.setVisibility(View.GONE);

        mBannerImage = (ImageView) view.findViewById(R.id.bannerImage);

        mAnimateListener = new AnimateDisplayListener();

        // Data loads only when the activity reports its services connected; otherwise the list
        // stays empty.
        if (mBaseActivity.servicesConnected()) {
            loadData();
        }

        return view;
    }

    /**
     * Restores the menu type matching the view that is on screen when the fragment comes back to
     * the front.
     */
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
        // The MapView must receive onResume, onPause and onDestroy from its host to keep its state
        // in step.
        mMapView.onResume();

        getFragmentActionBar().setTitle(mFragmentTitle);

        //Imposto il menu del Fragment in tutta la lista di fragment
        if (isMapOpen) {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST_DEALER);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST_DEALER);
        } else {
            mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP_DEALER);
            getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP_DEALER);
        }

        // Register "this" (the Fragment) for the events thrown by the Activity
        EventBus.getDefault().register(this);

        // Restarts the banner rotation on each resume. After the first fetch the task reuses the
        // activity's saved list, so this does not query again.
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

        // Unregister "this" (the Fragment) for the events thrown by the Activity
        EventBus.getDefault().unregister(this);

        // Cancels the timer so no further rotation steps run while the fragment is paused.
        stopLoopBanners();
    }

    /**
     * Takes the current device location as the new centre and resets the radius to mDefaulRadius.
     */
    private void updateMyLocation() {
        Location mMyLocation = mBaseActivity.getMyLocationAndUpdateit();

        mCenterLatitude = mMyLocation.getLatitude();
        mCenterLongitude = mMyLocation.getLongitude();
        mCenterPointRadius = mDefaulRadius;
        mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
    }

    /**
     * Picks the centre: if the preference myLocationPreference is true the device location is
     * used, otherwise centre and radius are read as strings from userPreferences. Each missing
     * value defaults to "0", giving point (0, 0) and radius 0; a non-numeric string would make
     * Double.valueOf throw NumberFormatException. The banner and dealer tasks are then started
     * together and run independently.
     */
    private void loadData() {
        if (!isLoading) {
            SharedPreferences pref = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);

            boolean myLocationPreference = pref.getBoolean("myLocationPreference", false);
            if (myLocationPreference) {
                updateMyLocation();
            } else {
                mCenterLatitude = Double.valueOf(pref.getString("mCenterLatitude", "0"));
                mCenterLongitude = Double.valueOf(pref.getString("mCenterLongitude", "0"));
                mCenterPointRadius = Double.valueOf(pref.getString("mCenterPointRadius", "0"));
                mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
            }

            new LoadBannersTask().execute();
            new LoadDataTask().execute();
        }
    }

    /**
     * EventBus finds this method by its name and parameter type and calls it for each
     * ChangeDealerViewType the activity posts while the fragment is registered.
     */
    public void onEvent(BaseActivity.ChangeDealerViewType event) {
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
     * Slides the list container down by its own height over 700 ms, e.g. a 900-pixel container
     * moves from 0 to 900 pixels lower, out of its own area; before Honeycomb it is hidden
     * instead. The menu switches to the list type so the button offers the way back. Each call
     * recentres the map and rebuilds the markers.
     */
    public void showMap() {

        isMapOpen = true;

        //Imposta il menu laterale mimetizzato col pulsante MAPPA
        mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST_DEALER);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST_DEALER);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            ObjectAnimator animDown = ObjectAnimator.ofFloat(mListOfDealerContainer, "translationY", 0, mListOfDealerContainer.getHeight()).setDuration(700L);
            animDown.setInterpolator(new DecelerateInterpolator(2));
            animDown.start();

        } else {
            mListOfDealerContainer.setVisibility(View.GONE);
        }

        new CenterLocationOnMap().execute();

    }

    /**
     * Reverses showMap, sliding the container from its height back to 0, with a stronger
     * deceleration factor of 3; before Honeycomb it becomes visible again. The animator listener
     * leaves every callback empty.
     */
    public void showList() {

        isMapOpen = false;

        //Imposta il menu laterale mimetizzato col pulsante VISTA
        mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP_DEALER);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP_DEALER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator animUp = ObjectAnimator.ofFloat(mListOfDealerContainer, "translationY", mListOfDealerContainer.getHeight(), 0).setDuration(700L);
            animUp.setInterpolator(new DecelerateInterpolator(3));
            animUp.start();
            animUp.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }
            });
        } else {
            mListOfDealerContainer.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Asks the MapView for its GoogleMap, which can be null when the map cannot be created; then
     * initializes the Maps library, which CameraUpdateFactory and BitmapDescriptorFactory need
     * before use.
     */
    private void setUpMapIfNeeded(View inflatedView) {
        if (mMap == null) {
            MapView mMapView = (((MapView) inflatedView.findViewById(R.id.map)));
            mMap = mMapView.getMap();

            try {
                GoogleMapOptions op = new GoogleMapOptions();
                op.zOrderOnTop(true);
                SupportMapFragment.newInstance(op);

                MapsInitializer.initialize(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When no map was obtained, mMap stays null and checkReady later keeps
            // CenterLocationOnMap from touching it.
            if (mMap != null) {
                setUpMap();
            }


        }
    }

    /**
     * Clears the map, sets the normal type and opens a dealer's detail when its marker's info
     * window is tapped, looking the dealer up in dealerMarkers by marker id.
     */
    private void setUpMap() {
        mMap.clear();

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        //Al click sull'infoWindow di un marker apre il dettaglio del dealer associato
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Dealer dealer = dealerMarkers.get(marker.getId());
                mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, dealer.objectId));
            }
        });


        // The layout listener only removes itself on the first layout pass;
        // removeOnGlobalLayoutListener exists from API 16, so older versions use the deprecated
        // name.
        if (mMapView.getViewTreeObserver().isAlive()) {
            mMapView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressLint("NewApi")
                        // We check which build version we are using.
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT < 16) {
                                mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }

                    });
        }
    }

    /**
     * Does a null check on mmap.
     *
     * @return true if not null.
     */
    private boolean checkReady() {
        if (mMap == null) {
            return false;
        }
        return true;
    }

    /**
     * Removes each marker from the map, then starts a fresh list so references to removed markers
     * are dropped. dealerMarkers is not touched here; loadMarkers rebuilds it.
     */
    private void removeAllMarkers() {
        for (int i = 0; i < mAllMarkers.size(); i++) {
            Marker m = mAllMarkers.get(i);
            m.remove();
        }
        mAllMarkers = new ArrayList<Marker>();
    }

    /**
     * Downloads the macro-category's pin through the image loader into mImgPinMacrocategory,
     * sharing the cached options so later map openings can reuse the image. Markers are drawn only
     * in onLoadingComplete; on failure or cancel the map stays without markers, and loading is
     * asynchronous, so markers can appear after the camera has started moving.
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
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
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
                }
        );
    }

    /**
     * One bitmap descriptor serves every marker. dealerMarkers is replaced before the null check,
     * so an early return leaves it empty rather than null. Dealers without a location get no
     * marker.
     */
    private void loadMarkers(MacroCategory pMacroCategory, Bitmap pPin) {
        dealerMarkers = new HashMap<String, Dealer>();

        BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(pPin);

        if (this.dealers == null) return;
        for (Dealer dealer : this.dealers) {
            if (dealer.location != null) {
                String dealerAddress = Utility.getDealerAddress(dealer);
                Marker m = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(dealer.location.getLatitude(), dealer.location.getLongitude()))
                        .title(dealer.title)
                        .snippet(dealerAddress)
                        .icon(bd));

                dealerMarkers.put(m.getId(), dealer);
                mAllMarkers.add(m);
            }
        }
    }


    /**
     * doInBackground only checks that mMap exists; the map calls themselves run in onPostExecute,
     * on the UI thread. Any exception there is swallowed, leaving the map as it was.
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

                    // Centramento
                    CameraPosition cp = new CameraPosition(new LatLng(mCenterPoint.getLatitude(), mCenterPoint.getLongitude()), 13, 0, 0);
                    // Targets mCenterPoint from loadData at zoom 13, with tilt 0 and bearing 0, so
                    // north is up.
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

                    // Cancellazione dei marker
                    removeAllMarkers();

                    // Load dei nuovi Marker
                    loadMarkersHttp(macroCategory != null ? macroCategory
                            : MacroCategory.newInstance(mCategory.macroCategoryTitle, mCategory.macroCategoryFiles));

                } catch (Exception e) {

                }
            }
        }

    }


    /**
     * Indexes dealers directly by row position, relying on the rows following the order of the
     * list given to the adapter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, dealers.get(position).objectId));
    }

    /**
     * Stops any running rotation first so only one timer chain exists; with banners it creates a
     * new Timer and shows the first one straight away.
     */
    public void startLoopBanners() {
        stopLoopBanners();
        if (mBanners.size() > 0) {
            bannerTimer = new Timer();
            refreshBanner(0);
            mBannerContainer.setVisibility(View.VISIBLE);
        } else {
            mBannerContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Synchronized with refreshBanner, so refreshBanner's null check and its schedule call cannot
     * straddle a cancel; after this runs, refreshBanner sees null and schedules nothing more.
     */
    public synchronized void stopLoopBanners() {
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
    }

    /**
     * First called from startLoopBanners on the UI thread, then from timer threads, so the image
     * display is posted to the UI thread. The next step is scheduled after rotationPeriod seconds,
     * e.g. a period of 5 gives 5000 ms.
     */
    public synchronized void refreshBanner(final int position) {

        if (mBanners != null) {
            final Banner banner = mBanners.get(position);

            mBaseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageLoader.displayImage(banner.imageFile.getUrl(), mBannerImage, uilOptions, mAnimateListener);
                    mInLineBanner = banner;	//Serve per gestire il click sul banner
                }
            });

            if (bannerTimer != null) {
                bannerTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        int nextPosition = position + 1;
                        // Wraps to the start: with 3 banners, position 2 leads to 3, which equals
                        // the size, so 0 is shown next.
                        if (nextPosition == mBanners.size()) nextPosition = 0;
                        refreshBanner(nextPosition);
                    }
                }, banner.rotationPeriod * 1000);
            }
        }
    }

    /**
     * The first fetch is stored on the activity as mSavedBanners and reused by every later run, so
     * a changed centre or radius does not fetch again.
     */
    private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> {
        ArrayList<Banner> banners;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The task's own list is made on the UI thread before doInBackground fills it. It
            // replaces mBanners in onPostExecute, after the fill has finished.
            banners = new ArrayList<Banner>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean returnValue = true;

            ArrayList<Banner> allBanners;

            if (mBaseActivity.mSavedBanners != null) {
                allBanners = mBaseActivity.mSavedBanners;
            } else {
                allBanners = Utility.getBanners(mCenterPoint, mCenterPointRadius);
                mBaseActivity.mSavedBanners = allBanners;
            }

            for (Banner banner : allBanners) {
                // Example: with bounds SILVER to GOLD, a banner whose priorityType is either bound
                // or lies between them is kept, and any other is dropped.
                if (banner.priorityType >= mMinSectionBannerPriorityType && banner.priorityType <= mMaxSectionBannerPriorityType) {
                    banners.add(banner);
                }
            }

            // returnValue is never changed, so onPostExecute applies the filtered list after each
            // run.
            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                mBanners = banners;
                startLoopBanners();
            }
        }
    }

    /**
     * Shows the container with a spinner while loading, then shows either the list or the
     * not-found text.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work starts, so a loadData call made
            // meanwhile sees it and does nothing.
            isLoading = true;

            mListOfDealerContainer.setVisibility(View.VISIBLE);

            mProgressBar.setVisibility(View.VISIBLE);
            mTxtNotFound.setVisibility(View.GONE);
            mDealerList.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean returnValue = true;

            // Runs off the UI thread. dealers is only read afterwards, in onPostExecute.
            // A category arrives with the dealers found for it around the centre.
            dealers = mCategory != null ? mCategory.dealers
                    : Utility.getDealerByMacrocategory(macroCategory, mCenterPoint, mCenterPointRadius);

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                isLoading = false;
                mProgressBar.setVisibility(View.GONE);
                // A null or empty result shows the not-found text and hides the list.
                if (dealers != null && dealers.size() > 0) {
                    mTxtNotFound.setVisibility(View.GONE);
                    mDealerList.setVisibility(View.VISIBLE);
                    mAdapter.setDealers(dealers);
                } else {
                    mTxtNotFound.setVisibility(View.VISIBLE);
                    mDealerList.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment. It fades each loaded image in over 1000 ms
     * and sets the view's height to keep the bitmap's aspect ratio at the view's current width.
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

                // Calcola l'aspect ratio
                double viewWidthToBitmapWidthRatio = ((double) imageView.getWidth() / loadedImage.getWidth());
                // Example: a view 720 pixels wide and a 480×120 bitmap give ratio 1.5 and height
                // 180. A view not yet laid out has width 0, which gives height 0.
                imageView.getLayoutParams().height = (int) (loadedImage.getHeight() * viewWidthToBitmapWidthRatio);
            }
        }
    }
}
