/*
 * Shows nearby offers grouped by macro category in an endlessly wrapping category list, with a
 * synchronized pager list above it. A map shows dealer markers for the category currently in view,
 * a sliding panel lists selectable places, and a banner strip rotates. loadData picks a center
 * point from shared preferences or the device location, then LoadDataTask fetches the categories.
 * One LoadOffersTask per category fills in offers, and the one for the last index starts
 * LoadPlaceTask and LoadBannersTask. The center fields feed every query, and the activity keeps
 * cached categories and banners until a new place is chosen. Two java.util.Timer chains drive the
 * offer slideshow and the banner rotation; they start in onResume and stop in onPause.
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
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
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
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.adapter.MacroCategoryAdapter;
import it.calbenia.audia.adapter.OfferPagerAdapter;
import it.calbenia.audia.adapter.PagerAdapter;
import it.calbenia.audia.adapter.PlaceAdapter;
import it.calbenia.audia.analytics.AnalyticsCore;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Banner;
import it.calbenia.audia.model.Dealer;
import it.calbenia.audia.model.MacroCategory;
import it.calbenia.audia.model.Offer;
import it.calbenia.audia.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OffersFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	ListView mCategoryList;
	MacroCategoryAdapter mCategoryAdapter;
	/**
	 * Categories shared by both lists and the map; list rows map onto it by position modulo its
	 * size, so it must be non-empty before any scroll or click handler indexes it.
	 */
	ArrayList<MacroCategory> mMacroCategories;

	ListView mPagerList;
	PagerAdapter mPagerAdapter;

	StickyListHeadersListView mPlacesList;
	PlaceAdapter mPlaceAdapter;
	/**
	 * Rows of the places list after its header; row n shows element n - 1.
	 */
	ArrayList<Place> mPlaces = new ArrayList<Place>();

	ProgressBar mProgressBar;

	RelativeLayout mMapContainer;
	TextView mTxtMacroCategory;
	/**
	 * Set by newInstance; when the system recreates the fragment without it, onCreateView falls
	 * back to the application context.
	 */
	Context mContext;

	BaseActivity mBaseActivity;
	SlidingUpPanelLayout mSlidingUpPanelLayout;
	TextView mLocationTitle;

	private ImageLoader mImageLoader;
	private DisplayImageOptions uilOptions;

	/**
	 * Category whose title is shown under the category list, kept current by the scroll listener;
	 * CenterLocationOnMap loads markers for it.
	 */
	MacroCategory mMacroCategoryInLine = null;
	/**
	 * Category whose markers are currently on the map; compared with mMacroCategoryInLine so
	 * markers are rebuilt only when the category in view has changed.
	 */
	MacroCategory mMacroCategoryMap = null;

	/**
	 * Place queries read the local cache first and go to the network only on a cache miss, within
	 * Utility.mMaxCacheAge.
	 */
	ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;

	/**
	 * True from LoadDataTask.onPreExecute until its results are shown; loadData will not start a
	 * second load meanwhile, and the map and list toggles use it to decide whether the progress
	 * bar should be visible.
	 */
	boolean isLoading = false;

	/**
	 * Current display mode; onResume and onFragmentResume use it to restore the matching menu and
	 * to decide whether the slideshow restarts.
	 */
	boolean isMapOpen = false;

	GoogleMap mMap;
	com.google.android.gms.maps.MapView mMapView;
	/**
	 * Holds the detached map view on older platforms between onItemClick and onFragmentResume.
	 */
	com.google.android.gms.maps.MapView mMapViewSaved;

	Bitmap mMapPinMacroCategory;

	ImageView mImgPinMacrocategory;

	TextView mTxtNotFound;

	boolean mCenterMyLocationFirstTime = true;

	double mCenterLatitude = 40.717366;
	double mCenterLongitude = -74.003627;
	double mDefaulRadius = 100; // km
	/**
	 * Search radius in km used by all queries; it becomes the chosen place's radius or falls back
	 * to mDefaulRadius when the device location is used.
	 */
	double mCenterPointRadius = mDefaulRadius; // km
	/**
	 * The point passed to every query; each code path that changes the latitude or longitude
	 * rebuilds it right after, so the two never drift apart.
	 */
	ParseGeoPoint mCenterPoint = new ParseGeoPoint(mCenterLatitude,
			mCenterLongitude);

	/**
	 * Every marker currently placed, so removeAllMarkers can take them off the map.
	 */
	ArrayList<Marker> mAllMarkers = new ArrayList<Marker>();

	/**
	 * Non-null only while the offer slideshow runs; slideList stops rescheduling once it is null.
	 */
	Timer slideshowTimer = null;
	/**
	 * Index of the offer page shown for the current category; the slideshow advances it and page
	 * swipes set it through ChangePageEvent.
	 */
	int savedPagerPosition = 0;

	// Banner
	ArrayList<Banner> mBanners;
	AnimateDisplayListener mAnimateListener;
	RelativeLayout mBannerContainer;
	ImageView mBannerImage;
	Banner mInLineBanner;
	Timer bannerTimer = null;
	/**
	 * Only banners whose priority lies in this inclusive range are shown in this section.
	 */
	int mMinSectionBannerPriorityType = Banner.PRIORITY_BASIC;
	int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;

	// Sliding Panel
	RelativeLayout mListCategoryContainer;

	/**
	 * Builds the fragment with the caller's context, the action bar title and one set of image
	 * options shared by the map pin and the banner images.
	 */
	public static OffersFragment newInstance(Context pContext) {
		OffersFragment offersFragment = new OffersFragment();
		offersFragment.mContext = pContext;
		offersFragment.getFragmentActionBar().setTitle(
				pContext.getString(R.string.lbl_offers));
		offersFragment.mImageLoader = ImageLoader.getInstance();
		offersFragment.uilOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.showStubImage(R.drawable.bkg_tile_fake).build();
		return offersFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Needed because the system can create the fragment without newInstance, leaving mContext
		// unset.
		if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}

		// -------------- TRACK -------------------------------
		AnalyticsCore.trackHome(mContext);

		View view = inflater.inflate(R.layout.offers, null);

		mBaseActivity = (BaseActivity) getActivity();
		mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);

		mSlidingUpPanelLayout = (SlidingUpPanelLayout) view
				.findViewById(R.id.sliding_layout);
		mSlidingUpPanelLayout.setShadowDrawable(getResources().getDrawable(
				R.drawable.above_shadow));
		RelativeLayout dragArea = (RelativeLayout) view
				.findViewById(R.id.dragArea);
		mSlidingUpPanelLayout.setDragView(dragArea);
		// Height of the collapsed sliding panel, converted from 48 dp to pixels for the current
		// screen.
		mSlidingUpPanelLayout.setPanelHeight(Utility.ConvertDpToPx(mContext, 48));

		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		mPagerList = (ListView) view.findViewById(R.id.pagerList);
		// Touches handled by the pager list's own listener are consumed, so it is not scrolled by
		// hand; its position is driven from the category list's scroll listener.
		mPagerList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});

		mCategoryList = (ListView) view.findViewById(R.id.categoryList);
		mCategoryAdapter = new MacroCategoryAdapter(mContext);
		mCategoryList.setAdapter(mCategoryAdapter);
		mCategoryList.setOnItemClickListener(this);

		mPagerAdapter = new PagerAdapter(mContext);
		mPagerList.setAdapter(mPagerAdapter);

		mTxtMacroCategory = (TextView) view.findViewById(R.id.txtMacroCategory);
		mCategoryList.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Last row the list settled on, used to snap back after a manual scroll.
			int currentVisibleElement;
			int visibleItemTop = 0;

			Timer autoScrollTimer = null;
			boolean enableAutoScroll = false;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// onScroll can fire before the adapter has produced any row; without this guard
				// the modulo below could run on an empty or missing category list.
				if (mCategoryList != null
						&& mCategoryList.getChildAt(0) != null) {

					View v = view.getChildAt(0);
					int top = (v == null) ? 0 : v.getTop(); // position della
															// lista
					int itemToShow = firstVisibleItem;

					// Keeps the category list away from its ends: once the first visible row is 7
					// or lower or 210 or higher, it jumps back to the row next to 140 that shows the
					// same category, at the same pixel offset. Rows map to categories by position
					// modulo the category count, so the jump is not visible as a change of category.
					if (firstVisibleItem <= 7 || firstVisibleItem >= 210) {
						// With 6 categories and row 212 at the top, this gives 140 - 2 + 2 = 140,
						// and both 212 and 140 leave remainder 2 when divided by 6.
						itemToShow = 140 - 140 % mMacroCategories.size() + firstVisibleItem % mMacroCategories.size();
						mCategoryList.setSelectionFromTop(itemToShow, top);
					}

					currentVisibleElement = itemToShow;
					visibleItemTop = top;
					// The pager list stays one row behind the category list and moves three pixels
					// for each pixel of category offset, so both scroll together.
					mPagerList.setSelectionFromTop(itemToShow - 1, top * 3);
					// The title shown is that of the pager row, not the category row: with 5
					// categories and row 96 at the top, the pager shows row 95 and category 95 % 5
					// = 0.
					int pos = (itemToShow - 1) % mMacroCategories.size();
					mTxtMacroCategory
							.setText(mMacroCategories.get(pos).title);
					mMacroCategoryInLine = mMacroCategories.get(pos);

				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

					// Set only by a finger-driven scroll, so scrolls started by code do not
					// trigger snapping or restart the slideshow.
					if (enableAutoScroll) {

						autoScrollTimer = new Timer();
						// After 300 ms the list is smoothly scrolled to the row recorded last,
						// aligning it to a whole row; the task runs on the timer thread and so
						// posts the UI work.
						autoScrollTimer.schedule(new TimerTask() {
							@Override
							public void run() {

								// Older platforms lack the smooth scroll used here, so both lists
								// jump to the recorded rows instead.
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

									mCategoryList.post(new Runnable() {
										@Override
										public void run() {
											mCategoryList
													.smoothScrollToPosition(currentVisibleElement);
										}
									});

								} else {

									mBaseActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mPagerList
													.setSelection(currentVisibleElement - 1);
											mCategoryList
													.setSelection(currentVisibleElement);
										}
									});

								}

							}
						}, 300);

						enableAutoScroll = false;

						// The slideshow resumes only after a manual scroll has settled, having
						// been stopped when the touch began.
						startSlideList();
					}

				}
				// A touch starts: the slideshow stops and any pending snap is cancelled so it
				// cannot fight the user's finger.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
				{

					enableAutoScroll = true;
					stopSlideList();

					if (autoScrollTimer != null) {
						autoScrollTimer.cancel();
						autoScrollTimer = null;
					}
				}

			}

		});

		mPlacesList = (StickyListHeadersListView) view
				.findViewById(R.id.placesList);
		// The header takes position 0 in the places list, which onItemClick treats as the device
		// location entry.
		mPlacesList.addHeaderView(inflater.inflate(R.layout.place_list_header,
				null));
		mPlacesList.setOnItemClickListener(this);
		mPlaceAdapter = new PlaceAdapter(mContext);

		mPlacesList.setEmptyView(view.findViewById(R.id.empty));
		mPlacesList.setAdapter(mPlaceAdapter);

		mLocationTitle = (TextView) view.findViewById(R.id.locationTitle);

		// Gets to GoogleMap from the MapView
		mMapView = (com.google.android.gms.maps.MapView) view
				.findViewById(R.id.map);
		mMapContainer = (RelativeLayout) view.findViewById(R.id.mapContainer);

		try {
			// MapView needs its lifecycle calls forwarded; the state saved in onCreate is passed
			// on, and failures are only logged.
			mMapView.onCreate(mBundle);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setUpMapIfNeeded(view);

		mImgPinMacrocategory = (ImageView) view
				.findViewById(R.id.imgPinMacrocategory);

		mTxtNotFound = (TextView) view.findViewById(R.id.txtNotFound);

		// Banner
		mBannerContainer = (RelativeLayout) view
				.findViewById(R.id.bannerContainer);
		// Opens the banner's target after 100 ms: a dealer detail screen when the banner has no
		// URL, otherwise the website, tracking the click in both cases.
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
							AnalyticsCore.trackBanner(mContext,
									mInLineBanner.targetDealer.getObjectId());
						} else {
							Utility.clickOnWebsite(mContext,
									mInLineBanner.targetURL);
							AnalyticsCore.trackBanner(mContext,
									mInLineBanner.targetURL);
						}
					}
				}, 100);

			}
		});
		// Stays hidden until startLoopBanners finds at least one banner to show.
		mBannerContainer.setVisibility(View.GONE);
		mBannerImage = (ImageView) view.findViewById(R.id.bannerImage);
		mAnimateListener = new AnimateDisplayListener();

		mListCategoryContainer = (RelativeLayout) view
				.findViewById(R.id.listCategoryContainer);

		// panelState turns each expand and collapse into one transition, so the cities view is
		// tracked once per opening and not on repeated expanded callbacks.
		mSlidingUpPanelLayout
				.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

					@Override
					public void onPanelSlide(View panel, float slideOffset) {

					}

					@Override
					public void onPanelExpanded(View panel) {
						if (panelState == PanelState.CLOSED) {
							panelState = PanelState.OPEN;
							AnalyticsCore.trackCities(mContext);
						}
					}

					@Override
					public void onPanelCollapsed(View panel) {
						if (panelState == PanelState.OPEN) {
							panelState = PanelState.CLOSED;
						}
					}
				});

		// Loading starts only when the activity reports its services connected; otherwise a later
		// CenterPinOnMyLocation event triggers loadData.
		if (mBaseActivity.servicesConnected()) {
			loadData();
		}

		return view;
	}

	@Override
	public void onPause() {

		super.onPause();

		mMapView.onPause();
		// Pairs with the register in onResume, so events are received only while the fragment is
		// resumed.
		EventBus.getDefault().unregister(this);

		// Both timer chains are stopped so no slideshow or banner task fires while the fragment is
		// paused.
		stopSlideList();
		stopLoopBanners();
	}

	@Override
	public void onResume() {

		super.onResume();

		Utility.log("ON RESUME DI OFFERS");

		mMapView.onResume();
		EventBus.getDefault().register(this);

		if (isMapOpen) {

			mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);
		} else {

			mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);
			// The slideshow restarts only in list mode, because showMap stops it; banners restart
			// in both modes.
			startSlideList();
		}
		startLoopBanners();
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// On older platforms the map view was removed from its container when a category was
		// opened; it is re-attached here before being resumed.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (mMapViewSaved != null) {
				mMapView = mMapViewSaved;

				mMapContainer.addView(mMapView);
				mMapViewSaved = null;
			}
		}

		mMapView.onResume();

		if (isMapOpen) {
			mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);
		} else {
			mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);
		}
	}

	@Override
	public void onDestroy() {

		// The map view is destroyed before the fragment itself, matching the order of the
		// lifecycle calls forwarded to it.
		mMapView.onDestroy();
		super.onDestroy();
	}

	public void showMap() {

		stopSlideList();

		isMapOpen = true;

		mBaseActivity.setOptionMenu(BaseActivity.MENU_LIST);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_LIST);

		// The pager list slides up and the category container slides down by their own heights
		// over 200 ms, uncovering the map; older platforms hide both at once.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ObjectAnimator animUp = ObjectAnimator.ofFloat(mPagerList,
					"translationY", 0, mPagerList.getHeight() * -1)
					.setDuration(200);
			animUp.setInterpolator(new DecelerateInterpolator(0.6f));
			animUp.start();

			ObjectAnimator animDown = ObjectAnimator.ofFloat(
					mListCategoryContainer, "translationY", 0,
					mListCategoryContainer.getHeight()).setDuration(200);
			animDown.setInterpolator(new DecelerateInterpolator(0.6f));
			animDown.start();

		} else {
			mPagerList.setVisibility(View.GONE);
			mListCategoryContainer.setVisibility(View.GONE);
		}

		mMapView.setVisibility(View.VISIBLE);
		// In map mode a running load keeps the progress bar hidden so it does not cover the map;
		// showList shows it again.
		if (isLoading) {
			mProgressBar.setVisibility(View.GONE);
		}

		// Moves the camera to the current center and loads markers for the category that was in
		// view.
		new CenterLocationOnMap().execute();
	}

	public void showList() {

		// Restarting the slideshow first ensures it runs again once the list is back.
		startSlideList();

		isMapOpen = false;

		mBaseActivity.setOptionMenu(BaseActivity.MENU_MAP);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_MAP);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ObjectAnimator animDown = ObjectAnimator.ofFloat(mPagerList,
					"translationY", mPagerList.getHeight() * -1, 0)
					.setDuration(200);
			animDown.setInterpolator(new DecelerateInterpolator(0.6f));
			animDown.start();

			final ObjectAnimator animUp = ObjectAnimator.ofFloat(
					mListCategoryContainer, "translationY",
					mListCategoryContainer.getHeight(), 0).setDuration(200);
			animUp.setInterpolator(new DecelerateInterpolator(0.6f));
			animUp.start();
			animUp.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				// The map view is hidden only after the panels have slid back, so the map stays
				// visible while they move over it.
				@Override
				public void onAnimationEnd(Animator animation) {

					mMapView.setVisibility(View.GONE);

					if (isLoading) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
		} else {
			mPagerList.setVisibility(View.VISIBLE);
			mListCategoryContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saved instance state captured in onCreate, which runs before onCreateView, for forwarding to
	 * MapView.onCreate.
	 */
	private Bundle mBundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mBundle = savedInstanceState;
	}

	/**
	 * Obtains the GoogleMap from the layout's MapView only once and configures it only when one
	 * was returned.
	 */
	private void setUpMapIfNeeded(View inflatedView) {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the MapView.
			mMap = ((com.google.android.gms.maps.MapView) inflatedView
					.findViewById(R.id.map)).getMap();

			try {

				GoogleMapOptions options = new GoogleMapOptions();
				options = options.zOrderOnTop(true);
				SupportMapFragment.newInstance(options);
				// Initializes the maps library so the camera and bitmap descriptor factories used
				// later can be called; errors are only logged.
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
	 * Clears the map, sets normal tiles and opens the dealer detail screen when a marker's info
	 * window is tapped.
	 */
	private void setUpMap() {

		mMap.clear();
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				// The marker id is the key loadMarkers stored, which maps back to the dealer it
				// was placed for.
				Dealer dealer = dealerMarkers.get(marker.getId());
				mBaseActivity.addContent(DealerDetailFragment.newInstance(
						mContext, dealer.objectId));
			}
		});

		// The listener removes itself on the first layout pass, using the removal method the
		// platform provides: the older name below API 16, the newer one from 16 on.
		if (mMapView.getViewTreeObserver().isAlive()) {
			mMapView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressLint("NewApi")
						// We check which build version we are using.
						@Override
						public void onGlobalLayout() {
							if (Build.VERSION.SDK_INT < 16) {
								mMapView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								mMapView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}

						}
					});
		}

	}

	/** Returns true when the map is available **/
	private boolean checkReady() {

		if (mMap == null) {
			return false;
		}

		return true;
	}

	/** Remove all markers */
	private void removeAllMarkers() {
		for (int i = 0; i < mAllMarkers.size(); i++) {
			Marker marker = mAllMarkers.get(i);
			marker.remove();
		}
		// A new list replaces the old one after every marker is removed from the map.
		mAllMarkers = new ArrayList<Marker>();
	}

	/**
	 * Markers need the category's pin bitmap, so they are added only once the image loader
	 * delivers it; if loading fails or is cancelled, no markers are placed.
	 */
	private void loadMarkersHttp(final MacroCategory pMacroCategory) {

		mImageLoader.displayImage(
				pMacroCategory.macroCategoryFiles.mapPinIcon,
				mImgPinMacrocategory, uilOptions, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

						// Keeps the decoded pin so the markers can be built from it.
						mMapPinMacroCategory = loadedImage;
						loadMarkers(pMacroCategory, mMapPinMacroCategory);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

	}

	/**
	 * Dealers keyed by map marker id, rebuilt on each loadMarkers call and read by the info window
	 * click handler.
	 */
	Map<String, Dealer> dealerMarkers;

	/**
	 * Places one marker per dealer of the category, titled with the dealer name, with the address
	 * as snippet and the shared pin icon.
	 */
	private void loadMarkers(MacroCategory pMacroCategory, Bitmap pPin) {
		dealerMarkers = new HashMap<String, Dealer>();

		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
				.fromBitmap(pPin);

		if (pMacroCategory != null) {
			for (Dealer dealer : pMacroCategory.dealers) {

				// Dealers without a location get no marker and no entry in dealerMarkers.
				if (dealer.location != null) {
					String dealerAddress = Utility.getDealerAddress(dealer);

					Marker marker = mMap.addMarker(new MarkerOptions()
							.position(
									new LatLng(
											dealer.location.getLatitude(),
											dealer.location.getLongitude()))
							.title(dealer.title).snippet(dealerAddress)
							.icon(bitmapDescriptor));

					dealerMarkers.put(marker.getId(), dealer);
					mAllMarkers.add(marker);
				}
			}
		}
	}

	/** Handles clicks on the category list and on the places list. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Category rows wrap, so the row position is reduced modulo the category count before the
		// search screen opens for that category.
		if (parent == mCategoryList) {

			// On older platforms the map view is detached and kept in mMapViewSaved while the next
			// screen is shown.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				mMapViewSaved = mMapView;

				mMapContainer.removeView(mMapView);
			}

			int pos = position % mMacroCategories.size();
			MacroCategory macroCategory = mMacroCategories.get(pos);
			mBaseActivity.addContent(SearchFragment.newInstance(mContext,
					macroCategory.title, macroCategory));
		} else {

			SharedPreferences pref = mContext.getSharedPreferences(
					"userPreferences", Context.MODE_MULTI_PROCESS);

			// Any row after the header is a stored place whose center and radius become the new
			// search area; the header means the device location.
			if (position > 0) {
				Place place = mPlaces.get(position - 1);

				mCenterLatitude = place.location.getLatitude();
				mCenterLongitude = place.location.getLongitude();
				mCenterPointRadius = place.radius;
				mCenterPoint = new ParseGeoPoint(mCenterLatitude,
						mCenterLongitude);
				// Each commit writes synchronously, so loadData finds the chosen place in
				// preferences the next time it runs.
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

				// The installation's coordinates are replaced with the new center and saved in the
				// background.
				ParseInstallation parseInst = ParseInstallation
						.getCurrentInstallation();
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

				// The panel closes after a choice in both branches.
				mSlidingUpPanelLayout.collapsePane();

			} else {

				pref.edit().putBoolean("myLocationPreference", true).commit();

				updateMyLocation();

				mLocationTitle.setText(mContext.getResources().getString(
						R.string.lbl_my_position));

				mSlidingUpPanelLayout.collapsePane();
			}

			// The camera moves to the new center at zoom 13 with no tilt or bearing.
			CameraPosition cp = new CameraPosition(new LatLng(mCenterLatitude,
					mCenterLongitude), 13.0f, 0.0f, 0.0f);

			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

			// Clearing the activity caches makes the reload tasks below query again for the new
			// area instead of reusing results from the old one.
			mBaseActivity.mSavedMacroCategories = null;
			mBaseActivity.mSavedBanners = null;

			// Timers stop and the offer page resets because the list is about to be rebuilt.
			stopSlideList();
			stopLoopBanners();

			savedPagerPosition = 0;

			// Banners and categories both reload for the new center; each of these tasks runs
			// regardless of isLoading.
			new LoadBannersTask().execute();
			new LoadDataTask(mCategoryList.getFirstVisiblePosition()).execute();
		}
	}

	/**
	 * Takes the device location from the activity, resets the radius to the default and publishes
	 * the coordinates to the installation.
	 */
	private void updateMyLocation() {

		Location location = mBaseActivity.getMyLocationAndUpdateit();

		mCenterLatitude = location.getLatitude();
		mCenterLongitude = location.getLongitude();
		mCenterPointRadius = mDefaulRadius;
		mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);

		ParseInstallation parseInst = ParseInstallation
				.getCurrentInstallation();
		if (parseInst.containsKey("latitude")) {
			parseInst.remove("latitude");
		}
		if (parseInst.containsKey("longitude")) {
			parseInst.remove("longitude");
		}
		parseInst.put("latitude", (double) mCenterLatitude);
		parseInst.put("longitude", (double) mCenterLongitude);
		parseInst.saveInBackground();
	}

	/**
	 * Reloads around the current location when the activity asks for it; ignored while a load is
	 * already running.
	 */
	public void onEvent(BaseActivity.CenterPinOnMyLocation event) {
		loadData();
	}

	// Private methods

	private void loadData() {

		// Prevents overlapping loads; the flag is cleared in LoadDataTask.onPostExecute once
		// categories have been shown or none were found.
		if (isLoading == false) {

			SharedPreferences pref = mContext.getSharedPreferences(
					"userPreferences", Context.MODE_MULTI_PROCESS);

			boolean myLocationPreference = pref.getBoolean(
					"myLocationPreference", false);
			if (myLocationPreference) {

				mLocationTitle.setText(mContext.getResources().getString(
						R.string.lbl_my_position));

				updateMyLocation();
			} else {
				// With nothing stored, the "0" defaults parse to 0.0, giving a center at 0,0 with
				// radius 0.
				mCenterLatitude = Double.valueOf(pref.getString(
						"mCenterLatitude", "0"));
				mCenterLongitude = Double.valueOf(pref.getString(
						"mCenterLongitude", "0"));
				mCenterPointRadius = Double.valueOf(pref.getString(
						"mCenterPointRadius", "0"));
				mCenterPoint = new ParseGeoPoint(mCenterLatitude,
						mCenterLongitude);

				mLocationTitle.setText(pref.getString("mLocationTitle", ""));
			}

			// The slideshow starts from the first offer page of the reloaded data.
			savedPagerPosition = 0;

			new LoadDataTask().execute();
		}

	}

	/**
	 * Fetches the categories for the current center, shows them in both lists positioned well away
	 * from the wrap points, then starts one offer load per category.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

		int mReselectListAtPosition = 140;

		public LoadDataTask() {
		}

		public LoadDataTask(int pReselectListAtPosition) {

			mReselectListAtPosition = pReselectListAtPosition;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			Utility.log("onPreExecute 1");

			// The lists are hidden and the not-found message cleared while loading; the progress
			// bar shows only in list mode.
			isLoading = true;

			mPagerList.setVisibility(View.INVISIBLE);
			mCategoryList.setVisibility(View.GONE);

			mTxtNotFound.setVisibility(View.GONE);

			if (isMapOpen == false) {
				mProgressBar.setVisibility(View.VISIBLE);
			}

			Utility.log("onPreExecute 2");

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean returnValue = true;

			Utility.log("INIZIO");

			// Categories cached on the activity are reused, so returning to this screen does not
			// query again until onItemClick clears the cache.
			if (mBaseActivity.mSavedMacroCategories != null) {

				mMacroCategories = mBaseActivity.mSavedMacroCategories;

			} else {
				mMacroCategories = Utility.getOnlyMacrocategories(mCenterPoint,
						mCenterPointRadius);

				mBaseActivity.mSavedMacroCategories = mMacroCategories;
			}

			Utility.log("FINE");

			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);

			Utility.log("onPostExecute 1");

			if (result) {
				if (mMacroCategories != null && mMacroCategories.size() > 0) {

					Utility.log("onPostExecute 2");

					mMacroCategoryInLine = mMacroCategories.get(0);

					mCategoryAdapter.setCategories(mMacroCategories);
					mPagerAdapter.setCategories(mMacroCategories);

					// Starts far enough from both wrap thresholds and on the first category: with
					// 5 categories this gives 100 - 5 + 1 = 96, and the pager row 95 leaves 95 % 5
					// = 0.
					mReselectListAtPosition = (mMacroCategories.size() * 20)
							- mMacroCategories.size() + 1;
					mCategoryList.setSelection(mReselectListAtPosition);

					mPagerList.setVisibility(View.VISIBLE);
					mCategoryList.setVisibility(View.VISIBLE);

					mProgressBar.setVisibility(View.GONE);
					isLoading = false;

					// In map mode the markers are refreshed for the category now in view.
					if (isMapOpen) {
						new CenterLocationOnMap().execute();
					}
					startSlideList();
				} else {

					mTxtNotFound.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
					isLoading = false;
				}
			}

			Utility.log("onPostExecute 3");

			// One task per index replaces that category with its offers; LoadOffersTask relies on
			// the index being valid in mMacroCategories.
			if (mMacroCategories != null) {
				for (int i = 0; i < mMacroCategories.size(); i++) {
					new LoadOffersTask(i).execute();
				}
			}

		}
	}

	/**
	 * Loads all places from the "Place" class, builds the models and sorts them before handing
	 * them to the panel's adapter.
	 */
	private class LoadPlaceTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean returnValue = true;

			Utility.log("sto per prelevare le location");

			try {
				ParseQuery<ParseObject> queryPlace = new ParseQuery<ParseObject>(
						"Place");
				queryPlace.setCachePolicy(mCachePolicy);
				queryPlace.setMaxCacheAge(Utility.mMaxCacheAge);
				List<ParseObject> places = queryPlace.find();

				Utility.log("location prelevate");

				mPlaces = new ArrayList<Place>();
				for (ParseObject place : places) {
					// The radius is stored as an integer and converted to double for the model.
					Place modelPlace = Place.newInstance(
							(String) place.get("title"),
							(ParseGeoPoint) place.get("location"),
							((Integer) place.get("radius")).doubleValue());

					mPlaces.add(modelPlace);
				}
				// Sorted by Place's natural ordering before display.
				Collections.sort(mPlaces);

			} catch (ParseException e) {
				// On a query error the error is logged and mPlaces keeps whatever it held, and the
				// adapter is still given that list.
				Utility.log("errore: " + e.getMessage());
			}

			Utility.log("location prelevate");

			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);

			Utility.log("location assegno step 1");

			if (result) {

				Utility.log("location assegno step 2");

				mPlaceAdapter.setPlaces(mPlaces);
			}
		}
	}

	/**
	 * Fetches the offers of the category at mIndex and swaps the enriched category into the shared
	 * list.
	 */
	private class LoadOffersTask extends AsyncTask<Void, Void, Boolean> {

		int mIndex = 0;
		public LoadOffersTask() {
		}
		public LoadOffersTask(int pIndex) {

			mIndex = pIndex;
		}

		MacroCategory macroCategoryTemp;

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean returnValue = true;

			// Runs off the UI thread, reading the shared center fields and the category at mIndex.
			macroCategoryTemp = Utility.getOffersByMacroCategory(mCenterPoint,
					mCenterPointRadius, mMacroCategories.get(mIndex));

			return returnValue;

		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);

			if (result) {

				// Both adapters get the updated list after each replacement, so offers appear
				// category by category.
				mMacroCategories.set(mIndex,macroCategoryTemp);
				mCategoryAdapter.setCategories(mMacroCategories);
				mPagerAdapter.setCategories(mMacroCategories);

				// The task for the last index starts the place and banner loads.
				if (mIndex == mMacroCategories.size() - 1) {
					new LoadPlaceTask().execute();

					// Banner
					new LoadBannersTask().execute();
				}
			}
		}
	}

	/**
	 * Centers the camera on the search area, fetches dealers for the category in view when they
	 * are missing and places their markers.
	 */
	class CenterLocationOnMap extends AsyncTask<Void, String, Boolean> {

		Boolean result = true;

		public CenterLocationOnMap() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Old markers are cleared only when the category in view differs from the one already
			// on the map; otherwise they stay.
			if (mMacroCategoryMap == null
					|| mMacroCategoryMap.equals(mMacroCategoryInLine) == false) {
				// Remove all markers
				removeAllMarkers();
			}

			CameraPosition cp = new CameraPosition(new LatLng(
					mCenterLatitude, mCenterLongitude), 13.0f, 0.0f, 0.0f);

			// The camera moves only if a GoogleMap was obtained.
			if (checkReady()) {
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
			}

		}

		@Override
		protected Boolean doInBackground(Void... unused) {

			try {

				MacroCategory macroCategory = mMacroCategoryInLine;
				// Dealers are fetched once per category object and kept on it for later map
				// openings; any exception makes the result false.
				if (checkReady() && macroCategory.dealers == null) {
					macroCategory.dealers = Utility.getDealerByMacrocategory(
							macroCategory, mCenterPoint,
							mCenterPointRadius);
				}

			} catch (Exception e) {
				result = false;
			}

			return result;

		}

		@Override
		protected void onPostExecute(Boolean pResult) {

			if (pResult && checkReady()) {

				try {

					// mMacroCategoryMap is recorded as soon as the pin download starts, so a
					// second run for the same category does not add markers again.
					if (mMacroCategoryMap == null
							|| mMacroCategoryMap.equals(mMacroCategoryInLine) == false) {
						loadMarkersHttp(mMacroCategoryInLine);
						mMacroCategoryMap = mMacroCategoryInLine;
					}

				} catch (Exception e) {

				}
			}
		}

	}

	// Banner

	private static class AnimateDisplayListener extends
			SimpleImageLoadingListener {
		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {

			// Fades the banner in over 1000 ms and sets the view height so the image keeps its
			// aspect ratio at the view's width: a 480x120 bitmap in a 720-pixel-wide view gives
			// ratio 1.5 and a height of 180.
			ImageView imageView = (ImageView) view;
			if (loadedImage != null) {
				FadeInBitmapDisplayer.animate(imageView, 1000);

				double viewWidthToBitmapWidthRatio = (double) imageView
						.getWidth() / (double) loadedImage.getWidth();
				imageView.getLayoutParams().height = (int) (loadedImage
						.getHeight() * viewWidthToBitmapWidthRatio);
			}
		}
	}

	/**
	 * Opens a tapped offer: a dealer reference opens the dealer detail screen as content, any
	 * other reference opens the deal detail as a dialog.
	 */
	public void onEvent(OfferPagerAdapter.LoadOfferEvent event) {

		if (event.offer.referenceObjectType == Offer.OBJECT_TYPE_DEALER) {
			mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext,
					event.offer.referenceObjectId));
		} else {
			DealDetailFragment dealDetailFragment = DealDetailFragment
					.newInstance(mContext, event.offer.referenceObjectId, true);

			FragmentManager fragmentManager = mBaseActivity
					.getSupportFragmentManager();
			dealDetailFragment.show(fragmentManager, "dealDetail");
		}
	}

	/**
	 * Stopping first cancels any running chain, so only one slideshow timer exists at a time.
	 */
	public void startSlideList() {

		stopSlideList();
		slideshowTimer = new Timer();

		slideList();

	}

	/**
	 * Also resets the offer page, so a restarted slideshow begins from the first offer.
	 */
	public void stopSlideList() {

		savedPagerPosition = 0;

		if (slideshowTimer != null) {
			slideshowTimer.cancel();
			slideshowTimer = null;
		}
	}

	/**
	 * Schedules one slideshow step, every 3500 ms or 7000 ms below API 11; each step schedules the
	 * next while the timer is still set.
	 */
	public void slideList() {

		int timerTime = 3500;
		if (android.os.Build.VERSION.SDK_INT < 11) {
			timerTime = 7000;
		}

		if (slideshowTimer != null) {

			slideshowTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					// Uses the row the pager list shows, which is one above the first visible
					// category row.
					int position = mCategoryList.getFirstVisiblePosition() - 1;
					MacroCategory macroCategory = (MacroCategory) mCategoryAdapter
							.getItem(position);

					if (macroCategory != null) {

						// A category without offers is skipped by scrolling the category list to
						// that row.
						if (macroCategory.offers == null
								|| (macroCategory.offers != null && macroCategory.offers
										.size() == 0)) {

							savedPagerPosition = 0;
							moveList(position);

						} else {

							// For a category with 3 offers, ticks show pages 1 and 2, and on the
							// third tick the page index reaches 3, resets to 0 and the list moves
							// on; each category stays for three ticks.
							savedPagerPosition++;

							if (savedPagerPosition < macroCategory.offers
									.size()) {
								movePager(savedPagerPosition);
							} else {
								savedPagerPosition = 0;
								moveList(position);
							}
						}

						// The chain ends if the adapter returns no category for the position.
						slideList();
					}

				}
			}, timerTime);
		}

	}

	/**
	 * Scrolls the category list to the given row on the UI thread; the slideshow calls it from its
	 * timer thread.
	 */
	public void moveList(final int position) {

		mCategoryList.post(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					// Scrolls smoothly over 2000 ms with the row aligned to the top; older
					// platforms jump to it.
					mCategoryList.smoothScrollToPositionFromTop(position, 0,
							2000);
				} else {
					mCategoryList.setSelection(position);
				}

			}
		});

	}

	/**
	 * Changes the offer page on the UI thread, posting through the category list.
	 */
	public void movePager(final int position) {

		mCategoryList.post(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {

				// Takes the last visible child of the pager list, whose ViewPager shows the
				// current category's offers.
				View v = mPagerList.getChildAt(mPagerList
						.getLastVisiblePosition()
						- mPagerList.getFirstVisiblePosition());
				ViewPager vp = (ViewPager) v.findViewById(R.id.pager);
				vp.setCurrentItem(position, true);

			}
		});

	}

	/**
	 * Rotation starts from the first banner only when there are banners; otherwise the strip is
	 * hidden.
	 */
	public void startLoopBanners() {

		if (mBanners != null && mBanners.size() > 0) {
			stopLoopBanners();
			bannerTimer = new Timer();
			refreshBanner(0);

			mBannerContainer.setVisibility(View.VISIBLE);
		} else {
			mBannerContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Synchronized with refreshBanner so a banner step cannot schedule onto a timer that is being
	 * cancelled.
	 */
	public synchronized void stopLoopBanners() {

		if (bannerTimer != null) {

			bannerTimer.cancel();
			bannerTimer = null;
		}
	}

	/**
	 * Shows the banner at position on the UI thread, records it for the click handler and
	 * schedules the next one after its own rotation period.
	 */
	public synchronized void refreshBanner(final int position) {

		if (mBanners != null && mBanners.size() != 0
				&& position < mBanners.size()) {

			final Banner banner = mBanners.get(position);

			mBaseActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					mImageLoader.displayImage(banner.imageFile.getUrl(),
							mBannerImage, uilOptions, mAnimateListener);

					mInLineBanner = banner;
				}
			});

			if (bannerTimer != null) {
				bannerTimer.schedule(new TimerTask() {
					@Override
					public void run() {

						// Wraps to the first banner after the last: with 3 banners, position 2
						// gives 3, which becomes 0.
						int nextPosition = position + 1;
						if (nextPosition == mBanners.size())
							nextPosition = 0;

						refreshBanner(nextPosition);
					}
				}, banner.rotationPeriod * 1000);
			}
		}
	}

	/**
	 * Loads the banners for the current center, keeps only those in this section's priority range
	 * and starts their rotation.
	 */
	private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// The list is replaced on the UI thread before the background step fills it.
			mBanners = new ArrayList<Banner>();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean returnValue = true;

			ArrayList<Banner> allBanners;
			// Reuses the activity's cached banners unless onItemClick cleared them for a new area.
			if (mBaseActivity.mSavedBanners != null) {

				allBanners = mBaseActivity.mSavedBanners;

			} else {

				allBanners = Utility.getBanners(mCenterPoint,
						mCenterPointRadius);
				mBaseActivity.mSavedBanners = allBanners;
			}

			for (Banner banner : allBanners) {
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

	/**
	 * Syncs the slideshow's page index with the page the user swiped to, so the slideshow
	 * continues from there.
	 */
	public void onEvent(PagerAdapter.ChangePageEvent event) {
		savedPagerPosition = event.pageSelected;
	}

	/**
	 * Switches between map and list only after categories have loaded.
	 */
	public void onEvent(BaseActivity.ChangeOfferViewType event) {
		if (mMacroCategories != null && mMacroCategories.size() > 0) {
			switch (event.offerViewType) {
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
	 * Sliding panel state kept by the panel listener, so an opening is tracked only once.
	 */
	private enum PanelState {
		OPEN, CLOSED
	}

	PanelState panelState = PanelState.CLOSED;
}
