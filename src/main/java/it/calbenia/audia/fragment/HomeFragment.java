/*
 * Drives the home screen: a scrolling list of macro categories with their offers, a map of dealers
 * for one chosen category, and a rotating banner. loadData picks a search center, either the
 * device location or one saved in preferences, and runs LoadDataTask, which loads or reuses the
 * category list and then starts one LoadOffersTask per category. The task for the last index
 * starts LoadBannersTask, which filters banners by priority and starts the timer-driven rotation.
 * EventBus events, received only between onResume and onPause, switch between list and map and
 * open offers. The map side uses CenterLocationOnMap to fetch dealers for the selected category
 * and place markers with a downloaded pin icon. The center, radius, category list and the
 * isLoading and isMapOpen flags are fields shared by all these tasks.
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
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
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
import com.parse.ParseInstallation;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.adapter.HomeAdapter;
import it.calbenia.audia.adapter.MacroCategoryAbsAdapter;
import it.calbenia.audia.adapter.OfferPagerAdapter;
import it.calbenia.audia.analytics.AnalyticsCore;
import it.calbenia.audia.components.CustomListView;
import it.calbenia.audia.components.CustomTouchListener;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Banner;
import it.calbenia.audia.model.Dealer;
import it.calbenia.audia.model.MacroCategory;
import it.calbenia.audia.model.Offer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements CustomTouchListener so that pressing and releasing on the category list pauses and
 * resumes the slides in the adapter rows.
 */
public class HomeFragment extends BaseFragment implements CustomTouchListener {
	
	private HomeAdapter mHomeAdapter;
	private ArrayList<MacroCategory> mMacroCategories;
	/**
	 * Set to true in LoadDataTask.onPreExecute and back to false only when a non-empty category
	 * list arrives; loadData does nothing while it is true, and view switches use it to decide
	 * whether the progress bar is shown.
	 */
	private boolean isLoading = false;
	/**
	 * Tracks which view is in front; onResume and onFragmentResume use it to restore the matching
	 * menu type, and LoadDataTask uses it to skip the progress bar and to re-center the map.
	 */
	private boolean isMapOpen = false;
	private Context mContext;
	
	Bundle mBundle;
	MapView mMapView;
	/**
	 * When set on SDKs older than Honeycomb, onFragmentResume makes it the live map view again and
	 * re-adds it to mMapContainer.
	 */
	MapView mMapViewSaved;
	GoogleMap mMap;
	
	private CustomListView mCategoryList;
	private ProgressBar mProgressBar;
	private TextView mTxtNotFound;	
	ImageView mImgPinMacrocategory;
	
	RelativeLayout mListCategoryContainer;
	RelativeLayout mMapContainer;
	RelativeLayout mBannerContainer;
	ImageView mBannerImage;
	
	private BaseActivity mBaseActivity;
	
	/**
	 * Initial search center and radius, used only until loadData replaces them with the device
	 * location or the saved preference values.
	 */
	double mCenterLatitude = 40.717366;
	double mCenterLongitude = -74.003627;
	double mDefaulRadius = 100.0;
	/**
	 * Every Utility query receives this radius together with mCenterPoint.
	 */
	double mCenterPointRadius = mDefaulRadius;
	ParseGeoPoint mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
	
	/**
	 * Holds every marker placed on the map so removeAllMarkers can take them all off before
	 * another category is drawn.
	 */
	ArrayList<Marker> mAllMarkers = new ArrayList<Marker>();	
	
	Bitmap mMapPinMacroCategory;
	
	/**
	 * Maps a marker id to its dealer so the info window click can open that dealer; loadMarkers
	 * builds a new map each time it runs.
	 */
	Map<String, Dealer> dealerMarkers;
	
	/**
	 * mMacroCategoryInLine is the category chosen for the map (the first one after loading, or the
	 * one picked in the navigation list); mMacroCategoryMap is the one whose markers are already
	 * drawn, and comparing the two avoids redrawing the same category.
	 */
	MacroCategory mMacroCategoryInLine = null;
	MacroCategory mMacroCategoryMap = null;
	
	/**
	 * Makes the CenterPinOnMyLocation event trigger loadData at most once, and not at all if
	 * onCreateView has already started the load.
	 */
	Boolean mCenterMyLocationFirstTime = true;
	
	//Banners
	ArrayList<Banner> mBanners;
	/**
	 * Non-null only while the rotation runs; refreshBanner schedules the next banner only while
	 * this is set, so cancelling it and clearing it to null ends the chain.
	 */
	Timer bannerTimer = null;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	Banner mInLineBanner;
	AnimateDisplayListener mAnimateListener;
	/**
	 * Banners are kept only when their priorityType lies in this range, with both ends included.
	 */
	int mMinSectionBannerPriorityType = Banner.PRIORITY_BASIC;
	int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;
	
	public HomeFragment(){
		
	}

	/**
	 * Sets up the context, the shared image loader and its display options before the fragment is
	 * attached; a fragment built through the no-argument constructor gets none of these.
	 */
	public static HomeFragment newInstance(Context pContext) {
		HomeFragment fragment = new HomeFragment();
		fragment.mContext = pContext;
		
		fragment.getFragmentActionBar().setTitle(pContext.getString(R.string.lbl_home));
 
		fragment.mImageLoader = ImageLoader.getInstance();
		
		// Images are cached in memory and on disk, decoded as RGB_565 (two bytes per pixel instead
		// of four) and scaled exactly to the target view.
		fragment.uilOptions  = new DisplayImageOptions.Builder() 
		.cacheInMemory(true) 
		.cacheOnDisc(true) 
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)		
		.build(); 
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// mContext stays null when the fragment was not built through newInstance, so the
		// application context is used instead.
		if(mContext == null){
			mContext = getActivity().getApplicationContext();
		}
		
		//Analytics
		AnalyticsCore.trackHome(mContext);		
		
		// Inflated without a parent, so the root layout params from the XML are not applied
		// against the container.
		View view = inflater.inflate(R.layout.home, null);
		//Riferimento alla BaseActivity		
		mBaseActivity = (BaseActivity) getActivity();
		mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
		//Setting custom action bar
		getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		//Lista
		mCategoryList = (CustomListView) view.findViewById(R.id.categoryList);
		mHomeAdapter = new HomeAdapter(mContext, mBaseActivity);
		mCategoryList.setAdapter(mHomeAdapter);		
		mCategoryList.setCustomListViewTouchListener(this);
		//Mappa		
		mMapView = (MapView) view.findViewById(R.id.map);
		mMapContainer = (RelativeLayout) view.findViewById(R.id.mapContainer);
		//MapView 
		try {
		    // MapView needs onCreate before its map is requested in setUpMapIfNeeded; failures are
		    // only printed, and the fragment carries on without a working map.
		    mMapView.onCreate(mBundle);
		}catch(Exception e){
			e.printStackTrace();
		}
		setUpMapIfNeeded(view);
		
		mImgPinMacrocategory = (ImageView) view.findViewById(R.id.imgPinMacrocategory);	
		mTxtNotFound = (TextView) view.findViewById(R.id.txtNotFound);
		//Banner
		mBannerContainer = (RelativeLayout) view.findViewById(R.id.bannerContainer);
		// Reads mInLineBanner, the banner currently displayed, after a 100 ms delay: an empty
		// targetURL opens the target dealer's detail, otherwise the URL is opened; either way the
		// click is tracked.
		mBannerContainer.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
				     public void run() {
				    	 if(TextUtils.isEmpty(mInLineBanner.targetURL)){
				    		 mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, mInLineBanner.targetDealer.getObjectId()));
				    		 //Track banner to dealer
				    		 AnalyticsCore.trackBanner(mContext, mInLineBanner.targetDealer.getObjectId());
				    	 }else{
				    		 Utility.clickOnWebsite(mContext, mInLineBanner.targetURL);
				    		 //Track banner website
				    		 AnalyticsCore.trackBanner(mContext, mInLineBanner.targetURL);
				    	 }				    	 
				     }                        
				    }, 100); 				
			}			
		});
		// Stays hidden until startLoopBanners finds at least one banner.
		mBannerContainer.setVisibility(View.GONE);
		mBannerImage = (ImageView) view.findViewById(R.id.bannerImage);
		mAnimateListener = new AnimateDisplayListener();
		mListCategoryContainer  = (RelativeLayout) view.findViewById(R.id.listCategoryContainer);
		
		//Load data if the location services are connected
		if(mBaseActivity.servicesConnected()){
			mCenterMyLocationFirstTime = false;
			loadData();
		}
		
		return view;
	}
	
	/**
	 * EventBus delivers events to methods named onEvent while the fragment is registered, which is
	 * only between onResume and onPause.
	 */
	public void onEvent(BaseActivity.CenterPinOnMyLocation event) {
		if(mCenterMyLocationFirstTime){
			loadData();
			mCenterMyLocationFirstTime = false;
		}		
	}
	
	public void onEvent(OfferPagerAdapter.LoadOfferEvent event) {
		// Dealer offers push the dealer detail screen; any other reference type opens the deal
		// detail as a dialog tagged "dealDetail".
		if(event.offer.referenceObjectType == Offer.OBJECT_TYPE_DEALER){
			mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, event.offer.referenceObjectId));	
		}else{
			DealDetailFragment dealDetailFragment =  DealDetailFragment.newInstance(mContext, event.offer.referenceObjectId, true);
			FragmentManager fragmentManager = mBaseActivity.getSupportFragmentManager();
			dealDetailFragment.show(fragmentManager, "dealDetail");		
		}			
	}
	
	public void onEvent(BaseActivity.ChangeOfferViewType event) {
		// Ignored until a non-empty category list has loaded, because the map's navigation list is
		// built from it.
		if(mMacroCategories != null && mMacroCategories.size() > 0){
			switch(event.offerViewType) {
				case MAP:
					showMap();
					break;
				case LIST:
					showList();
					break;
				default:
					break;
			}
		}		
	}
	
	 /**
     * Method that shows the map view and slides down the category list
     */
	public void showMap() {
		//Pause video and slide image
		mHomeAdapter.pauseAllSlideList();
		// Slides are paused first so video and image rotation stop while the list is off screen.
		isMapOpen = true;
		//Set menu
		mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);
		getFragmentActionBar().setTitle("");
		mBaseActivity.restoreActionBar(getFragmentActionBar());
		
		MacroCategoryAbsAdapter macroCategoryAbsAdapter = new MacroCategoryAbsAdapter(mContext);
		macroCategoryAbsAdapter.setCategories(mMacroCategories);
		mBaseActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Turns the action bar into a category dropdown; picking an item sets mMacroCategoryInLine
		// and re-runs CenterLocationOnMap, and returning false reports the event as not handled.
		mBaseActivity.getSupportActionBar().setListNavigationCallbacks(macroCategoryAbsAdapter, new ActionBar.OnNavigationListener()    {
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					mMacroCategoryInLine = mMacroCategories.get(itemPosition);
					new CenterLocationOnMap().execute();
					return false;
				}
			}
		);
		//Animate
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Moves the list down by its own height over 700 ms so it slides off the bottom and
			// uncovers the map behind it; SDKs older than Honeycomb just hide it.
			ObjectAnimator animDown = ObjectAnimator.ofFloat(mListCategoryContainer, "translationY", 0, mListCategoryContainer.getHeight()).setDuration(700);
			animDown.setInterpolator(new DecelerateInterpolator(2f));
			animDown.start();
		}else{
			//Hide list
			mListCategoryContainer.setVisibility(View.GONE);
		}		
		//Map Show
		mMapView.setVisibility(View.VISIBLE);		
		//Hide progressbar if is loading categoryList
		if(isLoading){
			// The progress bar belongs to the list, so it is hidden while the map covers it.
			mProgressBar.setVisibility(View.GONE);
		}	
		
		//Center map on current category
		new CenterLocationOnMap().execute();
	}
	
	
	/**
	 * Reverses showMap: slides resume, the menu and title return to list mode, and the dropdown
	 * navigation is turned off.
	 */
	public void showList() {
		//Start video and slide image
		mHomeAdapter.resumeAllSlideList();
		isMapOpen = false;
		//Set menu
		mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);
		getFragmentActionBar().setTitle(mContext.getString(R.string.lbl_home));
		
		mBaseActivity.restoreActionBar(getFragmentActionBar());

		mBaseActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		//Slideup list
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// The list slides back up from its full height to 0 over 700 ms; the map is hidden
			// only when the animation ends so it stays visible under the moving list.
			ObjectAnimator animUp = ObjectAnimator.ofFloat(mListCategoryContainer, "translationY", mListCategoryContainer.getHeight(), 0).setDuration(700);
			animUp.setInterpolator(new DecelerateInterpolator(3f));
			animUp.start();
			//Hide MapView delayed time animation 
			animUp.addListener(new Animator.AnimatorListener(){
				@Override
				public void onAnimationStart(Animator animation) {					
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					//Hide mapView
					mMapView.setVisibility(View.GONE);
					//show progressbar if is loading categoryList
					if(isLoading){
						// A load that started while the map was open never showed the progress
						// bar, so it is shown here once the list is back.
						mProgressBar.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
				
			});
		}else{
			//Show list
			mListCategoryContainer.setVisibility(View.VISIBLE);
		}
	}
	
			
	private void loadData(){

		// Skipped while a LoadDataTask is running, so repeated triggers do not start parallel
		// loads.
		if(!isLoading){
			SharedPreferences pref = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);	
			boolean myLocationPreference = pref.getBoolean("myLocationPreference", false);
			if(myLocationPreference){
				// With the location preference on, the device position replaces the center; if no
				// position is available the previous center is kept and loading still runs.
				updateMyLocation();
			} else {
				// Saved values are stored as strings; a missing key yields "0", so the center
				// becomes 0.0, 0.0 with radius 0.0.
				mCenterLatitude = Double.valueOf(pref.getString("mCenterLatitude", "0"));
				mCenterLongitude = Double.valueOf(pref.getString("mCenterLongitude", "0"));
				mCenterPointRadius = Double.valueOf(pref.getString("mCenterPointRadius", "0"));
				mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
			}

			new LoadDataTask().execute();
		}
	}

	/**
	 * Also stores the coordinates on the Parse installation so the server side knows the device
	 * position; the save runs in the background and its result is not checked.
	 */
	private void updateMyLocation(){
		Location location = mBaseActivity.getMyLocationAndUpdateit();			
		if(location != null){				
			mCenterLatitude = location.getLatitude();
			mCenterLongitude = location.getLongitude();
			// A device location always searches with the default radius, dropping any radius saved
			// in preferences.
			mCenterPointRadius = mDefaulRadius;
			mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
				
			// Save current latitude and longitude in the parse Installation
			ParseInstallation parseInst = ParseInstallation.getCurrentInstallation();
				
			// Existing keys are removed before put, then the new values are written.
			if(parseInst.containsKey("latitude")) {
			        parseInst.remove("latitude");
			}
				
			if(parseInst.containsKey("longitude")) {
				parseInst.remove("longitude");
			}
							
			parseInst.put("latitude", mCenterLatitude);
			parseInst.put("longitude", mCenterLongitude);
					
			parseInst.saveInBackground();
		}
	}
	
	
	@Override
	public void onPause() {		
		super.onPause();		
		mMapView.onPause();
		// Unregistering here pairs with register in onResume, so events reach the fragment only
		// while it is resumed.
		EventBus.getDefault().unregister(this);
		//Pause video and slide image
		mHomeAdapter.pauseAllSlideList();
		//HOME BANNER
		stopLoopBanners();
	}

	@Override
	public void onResume() {
		super.onResume();
		Utility.log("ON RESUME DI OFFERS");
		mMapView.onResume();
		// Registers for events before banners restart; startLoopBanners begins again from the
		// first banner.
		EventBus.getDefault().register(this);
		
		
		if(isMapOpen){
			mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);
		}else{
			mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);			
		}
		
		if(mHomeAdapter != null){
			//Start video and slide image
			mHomeAdapter.resumeAllSlideList();
		}
		//HOME BANNER
		startLoopBanners();
	}

	/**
	 * Does the same resume work as onResume for a fragment brought back to the front, and first
	 * re-attaches a saved MapView on SDKs older than Honeycomb.
	 */
	@Override
	public void onFragmentResume(){
		super.onFragmentResume();		
		mHomeAdapter.resumeAllSlideList();
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && mMapViewSaved != null){
			mMapView = mMapViewSaved;
			mMapContainer.addView(mMapView);
			mMapViewSaved = null;
		}
		mMapView.onResume();
		if(isMapOpen){
			mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);
		}else{
			mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);			
		}
	}
	
	@Override
	public void onDestroy() {
		// MapView needs its lifecycle calls forwarded; this one releases the map, and the adapter
		// stops all its slides.
		mMapView.onDestroy();
		//Stop video playing and slide image
		mHomeAdapter.stopAllSlideList();
		super.onDestroy();
	}
	
	//Home Banner
	public void startLoopBanners(){
		// stopLoopBanners runs first so only one timer ever drives the rotation; the first banner
		// is shown immediately and each one schedules the next.
		if (mBanners != null && mBanners.size() > 0){
			stopLoopBanners();
			bannerTimer = new Timer();
			refreshBanner(0);
			mBannerContainer.setVisibility(View.VISIBLE);
		} else {
			mBannerContainer.setVisibility(View.GONE);
		};
	}
	
	/**
	 * Synchronized because the timer thread calls refreshBanner while the UI thread may stop the
	 * loop.
	 */
	public synchronized void stopLoopBanners() {
		if(bannerTimer != null ){
			bannerTimer.cancel();
			bannerTimer = null;
		}
	}
	
	public synchronized void refreshBanner(final int position) {
	
		// Returns for an empty list or an index past its end, so a shortened list cannot cause an
		// out-of-range get.
		if (mBanners == null || mBanners.size() == 0 || position >= mBanners.size())
			return;
	
		final Banner banner = mBanners.get(position);
		// refreshBanner also runs on the timer thread, so the image is displayed on the UI thread;
		// mInLineBanner is updated there, so a click always uses the banner last displayed.
		mBaseActivity.runOnUiThread(new Runnable() {
			   @Override
			public void run() {
				   Log.d("DEV_BANNER", "url: " + banner.imageFile.getUrl());
				   mImageLoader.displayImage(banner.imageFile.getUrl(), mBannerImage, uilOptions, mAnimateListener); 
				   mInLineBanner = banner;
			  }
			});

			// The next banner follows after rotationPeriod seconds, for example 5 gives 5000 ms;
			// with 3 banners, position 2 gives nextPosition 3, which equals the size and wraps to
			// 0.
			if (bannerTimer != null){
				bannerTimer.schedule(new TimerTask() { 
	                @Override 
	                public void run() { 
	                	int nextPosition = position + 1;
	                	if (nextPosition == mBanners.size())
	                		nextPosition = 0;
	                	refreshBanner(nextPosition);
	                } 
	            }, banner.rotationPeriod * 1000); 
		}
	}
	
	
	/**
	 * Static so it holds no reference to the fragment; it fades the banner in over 1000 ms and
	 * sets the view height to keep the bitmap's aspect ratio at the view's width.
	 */
	private static class AnimateDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			ImageView imageView = (ImageView) view;
			if(loadedImage != null){
				FadeInBitmapDisplayer.animate(imageView, 1000);
				// For example a 720 px wide view and a 360x100 bitmap give a ratio of 2.0 and a
				// height of 200 px.
				double viewWidthToBitmapWidthRatio = (double) imageView.getWidth() / (double) loadedImage.getWidth();
			    imageView.getLayoutParams().height = (int) (loadedImage.getHeight() * viewWidthToBitmapWidthRatio);
			}
			
		}
	}
	
	/**
	 * Default map configuration
	 */
	private void setUpMapIfNeeded(View inflatedView) {
	   // Do a null check to confirm that we have not already instantiated the map.
	    if (mMap == null) {
	        // Try to obtain the map from the MapView.
	    	mMap = ((MapView)inflatedView.findViewById(R.id.map)).getMap();
	        
	        // MapsInitializer prepares the Maps factory classes such as BitmapDescriptorFactory
	        // and CameraUpdateFactory for use; exceptions are only printed.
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
	            // getMap returns null when the map cannot be created, so setUpMap is skipped and
	            // checkReady stays false, which makes CenterLocationOnMap do nothing.
	            setUpMap();
	        }
	    }
	}
	
	private void setUpMap() {		
		// Starts from an empty map of normal type before any markers are added.
		mMap.clear();
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		//Listener onClicInfoMarker
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()  {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Looks the dealer up by marker id in the map built by loadMarkers.
				Dealer dealer = dealerMarkers.get(marker.getId());
				mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, dealer.objectId));
			}
		});
		
		// wait for map to finish sizing
		if(mMapView.getViewTreeObserver().isAlive()){
			// The listener removes itself on the first layout pass; before API 16 only
			// removeGlobalOnLayoutListener exists, hence the SDK check.
			mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@SuppressLint("NewApi") // We check which build version we are using.
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT < 16 ) {
						mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}		
	}
	
	//check if map is ready
	private boolean checkReady() {
		// True once setUpMapIfNeeded has obtained a GoogleMap; each map operation in the tasks is
		// guarded by it.
		return mMap != null;
	}

	private void removeAllMarkers(){		
		Marker m;
		for(int i=0; i < mAllMarkers.size(); i++){					
			m = mAllMarkers.get(i);
			m.remove();
		}	
		// The list is replaced after every marker is removed; dealerMarkers is left as is and
		// replaced on the next loadMarkers.
		mAllMarkers = new ArrayList<Marker>();
	}
	
	private void loadMarkersHttp(final MacroCategory pMacroCategory){
		// Downloads the category's pin icon into mImgPinMacrocategory and draws markers only when
		// it completes; on failure or cancel no markers are placed.
		mImageLoader.displayImage(pMacroCategory.macroCategoryFiles.mapPinIcon, mImgPinMacrocategory, uilOptions, new ImageLoadingListener(){		
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}	
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}	
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mMapPinMacroCategory = loadedImage;
				loadMarkers(pMacroCategory, mMapPinMacroCategory);
			}	
			@Override
			public void onLoadingCancelled(String imageUri, View view) {					
			}
		});
	}
	
	/**
	 * Method that load dealers markers on Map
	 * @param pMacroCategoryInLine
	 * @param pPin 
	 */
	private void loadMarkers(MacroCategory pMacroCategoryInLine, Bitmap pPin){
		// Dealers with no location are skipped; each placed marker is recorded both in
		// dealerMarkers, for clicks, and in mAllMarkers, for removal.
		dealerMarkers = new HashMap<String, Dealer>();
		
		// The same descriptor is shared by every marker of the category.
		BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(pPin);	
		if(pMacroCategoryInLine != null) {
			for(Dealer dealer : pMacroCategoryInLine.dealers){
				if(dealer.location != null){						
					String dealerAddress = Utility.getDealerAddress(dealer);
					Marker m = mMap.addMarker(new MarkerOptions().position(new LatLng(dealer.location.getLatitude(), dealer.location.getLongitude())).title(dealer.title).snippet(dealerAddress).icon(bd));
					dealerMarkers.put(m.getId(), dealer);
					mAllMarkers.add(m);
				}
			}
		}	
	}	
		
	@Override
	public void onActionDown() {
		Log.d("MotionEvent - Lista", "Action Down");
		// Touch down on the list pauses the slides, and touch up in onActionUp resumes them.
		mHomeAdapter.pauseAllSlideList();
	}

	@Override
	public void onActionUp() {
		Log.d("MotionEvent - Lista", "Action Up");
		mHomeAdapter.resumeAllSlideList();
	}
	
	/**
     * Centra la mappa sulla categoria in lista
     */
    class CenterLocationOnMap extends AsyncTask<Void, String, Boolean>{
    	
    	/**
    	 * Set to false when the dealer fetch throws, which stops onPostExecute from drawing
    	 * markers.
    	 */
    	Boolean result = true;
		
		public CenterLocationOnMap () {
			super();
		}
		
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			//Se sto ricaricando la stessa categoria non rimuovo i marker
			if(mMacroCategoryMap == null || !mMacroCategoryMap.equals(mMacroCategoryInLine)){
				removeAllMarkers();
			}		
			// Centers on the search point, not on the dealers, at zoom 13 with tilt 0 and bearing
			// 0.
			CameraPosition cp = new CameraPosition(new LatLng(mCenterLatitude, mCenterLongitude), (float) 13, 0, 0);
			if(checkReady()){
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
			}
		}

		@Override
	    protected Boolean doInBackground(Void... unused) {
			try {
				if(checkReady()){
					// Dealers are fetched once per category and stored on the category object, so
					// reselecting it uses the stored list without a new query.
					if(mMacroCategoryInLine.dealers == null){
						mMacroCategoryInLine.dealers = Utility.getDealerByMacrocategory(mMacroCategoryInLine, mCenterPoint, mCenterPointRadius);
					}
				}				
			} catch (Exception e) {
				result = false;
			}			
			return result;
	    }	

		@Override
	    protected void onPostExecute(Boolean pResult) {
			if(pResult && checkReady()){									
				try{
					//Update map
					if(mMacroCategoryMap == null || !mMacroCategoryMap.equals(mMacroCategoryInLine)){								
						// mMacroCategoryMap is set right after the pin download starts, so a
						// second run for the same category does not start it again; exceptions are
						// ignored.
						loadMarkersHttp(mMacroCategoryInLine);
						mMacroCategoryMap = mMacroCategoryInLine;
					}
				}catch(Exception e){
				}
			}
	    }
	}
    
 
	
	/**
	 * Task load Macrocategories
	 *
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Boolean>  {

		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			Utility.log(LoadDataTask.class.getSimpleName() + " onPreExecute 1");
			// The list and "not found" text are hidden while loading; the progress bar is shown
			// only when the list view is in front.
			isLoading = true;
			//Hide list and not Found and progressbar show
			mCategoryList.setVisibility(View.GONE);
			mTxtNotFound.setVisibility(View.GONE);
			if(!isMapOpen){
				mProgressBar.setVisibility(View.VISIBLE);
			}
			Utility.log(LoadDataTask.class.getSimpleName() + " onPreExecute 2");
		}

		@Override
	    protected Boolean doInBackground(Void... params) {
			Utility.log(LoadDataTask.class.getSimpleName() + " doInBackground 1");
			Boolean returnValue = true;
			// Categories cached on the activity are reused, so a later load with a new center
			// keeps the list fetched for the first center.
			if(mBaseActivity.mSavedMacroCategories != null){
				mMacroCategories = mBaseActivity.mSavedMacroCategories;
			} else {
				mMacroCategories = Utility.getOnlyMacrocategories(mCenterPoint, mCenterPointRadius);
				mBaseActivity.mSavedMacroCategories = mMacroCategories;
			}
			Utility.log(LoadDataTask.class.getSimpleName() + " doInBackground 2");
			return returnValue;
	    }

		@Override
	    protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 1");
			if(result){				
				if(mMacroCategories != null && mMacroCategories.size() > 0){		
					Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 2");
					//Set default map category
					mMacroCategoryInLine = mMacroCategories.get(0);
					//Set Adapter and show list
					mHomeAdapter.setCategories(mMacroCategories);
					mCategoryList.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
					isLoading = false;
					// A map opened during loading had nothing to show, so it is centered again
					// now.
					if(isMapOpen){
						new CenterLocationOnMap().execute();
					}
				} else {					
					//Show txtFound and hide list
					mTxtNotFound.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
				}
			}
			Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 3");
			//Recupera le offerte
			if(mMacroCategories != null){
				for(int i=0; i< mMacroCategories.size(); i++){
					new LoadOffersTask(i).execute();
				}
			}
		}
	}

	/**
	 * Task load Offers for each MacroCategory
	 *
	 */
	private class LoadOffersTask extends AsyncTask<Void, Void, Boolean>  {
		/**
		 * Index into mMacroCategories of the category this task fills with offers.
		 */
		int mIndex = 0;
		MacroCategory macroCategoryTemp;
		
		public LoadOffersTask() {
		}
		
		public LoadOffersTask(int pIndex) {
			mIndex = pIndex;
		}

		@Override
	    protected Boolean doInBackground(Void... params) {
			Utility.log(LoadOffersTask.class.getSimpleName() + " doInBackground 1");
			Boolean returnValue = true;
			// Fetches a version of the category with its offers for the current center and radius.
			macroCategoryTemp = Utility.getOffersByMacroCategory(mCenterPoint, mCenterPointRadius, mMacroCategories.get(mIndex));
			Utility.log(LoadOffersTask.class.getSimpleName() + " doInBackground 2");
			return returnValue;
	    }

		@Override
	    protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Utility.log(LoadOffersTask.class.getSimpleName() + " onPostExecute 1");
			if(result){	
				//Add category to list
				mMacroCategories.set(mIndex, macroCategoryTemp);
				//Refresh adapter
				mHomeAdapter.setCategories(mMacroCategories);
				
				// The task for the last index triggers the banner load.
				if(mIndex == mMacroCategories.size()-1){
					new LoadBannersTask().execute();
				}
			}
		}
	}
	
	

	/**
	 * Task load Banners filtered by section priority
	 *
	 */
	private class LoadBannersTask extends AsyncTask<Void, Void, Boolean>  {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list is created fresh on the UI thread before the background step fills it.
			mBanners= new ArrayList<Banner>();			
		}
	
		@Override
	    protected Boolean doInBackground(Void... params) {
			Boolean returnValue = true;
			//Carico i banner solo se non ci sono record in memoria
			ArrayList<Banner> allBanners;
			// Banners cached on the activity are reused; only the first load queries the server
			// and fills the cache.
			if(mBaseActivity.mSavedBanners != null){
				allBanners = mBaseActivity.mSavedBanners;
			} else {
				allBanners = Utility.getBanners(mCenterPoint, mCenterPointRadius);
				mBaseActivity.mSavedBanners = allBanners;
			}
			for(Banner banner : allBanners){
				// With the range set from PRIORITY_BASIC to PRIORITY_GOLD, banners at either bound
				// and any value between them are kept, and all others are dropped.
				if(banner.priorityType >= mMinSectionBannerPriorityType && banner.priorityType <= mMaxSectionBannerPriorityType){
					mBanners.add(banner);
				}				
			}
			
			return returnValue;
	    }

		@Override
	    protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){	
				//Start banners
				startLoopBanners();
			}
		}
	}
	
}
