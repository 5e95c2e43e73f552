/*
 * Drives a search screen with four parts: a category list grouped by macro category, a text-search
 * results list, a sliding panel of places that sets the search center, and a rotating banner.
 * newInstance fixes the starting macro categories. onCreateView wires the views and starts loading
 * places, then loadData resolves the center point and radius and starts the banner and category
 * tasks. When LoadDataTask finishes, LoadMainDealerTask starts LoadDealerTask, which fetches
 * dealers and keeps only categories that have some. The tasks share the center fields,
 * mMacroCategories and the activity-level caches mSavedMacroCategories and mSavedBanners, and
 * EventBus events received while resumed trigger reloads and searches.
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

/**
 * One item-click listener serves the categories, results and places lists, and onItemClick tells
 * them apart by comparing the parent view.
 */
public class SearchFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	Context mContext;
	SlidingUpPanelLayout mSlidingUpPanelLayout;
	StickyListHeadersListView mResultsList;
	SearchResultAdapter mSearchResultAdapter;
	/**
	 * SearchDataTask replaces this list wholesale from the background thread, and onItemClick
	 * indexes it by the clicked row position.
	 */
	ArrayList<SearchResult> mSearchResuls;
	boolean mCenterMyLocationFirstTime = true;
	/**
	 * LoadDataTask and SearchDataTask set this flag in onPreExecute and clear it in onPostExecute;
	 * while it is true, loadData starts nothing.
	 */
	boolean isLoading = false;
	StickyListHeadersListView mCategoriesList;
	ProgressBar mProgressBarCategory;
	CategoryAdapter mCategoryAdapter;
	TextView mTxtCategorySearchNotFound;
	ArrayList<Category> mCategories;
	/**
	 * The center point and radius come from loadData, updateMyLocation or a place click, and every
	 * Parse helper call and DealerListFragment receive them.
	 */
	ParseGeoPoint mCenterPoint;
	double mCenterLatitude;
	double mCenterLongitude;
	double mCenterPointRadius;
	/**
	 * This radius is used whenever the center is the device location instead of a stored place.
	 */
	double mDefaulRadius = 100;
	String mFragmentTitle;
	ProgressBar mProgressBarResults;
	TextView mTxtResultsSearchNotFound;
	String mSearchString = "";
	RelativeLayout mBannerContainer;
	ImageLoader mImageLoader;
	AnimateDisplayListener mAnimateListener;
	DisplayImageOptions uilOptions;
	ImageView mBannerImage;
	RelativeLayout mListOfCategoryContainer;
	RelativeLayout mListOfResultsContainer;
	/**
	 * This is the banner on screen; refreshBanner sets it on the UI thread and the banner click
	 * handler reads it.
	 */
	Banner mInLineBanner;
	StickyListHeadersListView mPlacesList;
	/**
	 * The places list has a header row at position 0, so a place at list position n is
	 * mPlaces.get(n - 1).
	 */
	ArrayList<Place> mPlaces = new ArrayList<Place>();
	PlaceAdapter mPlaceAdapter;
	/**
	 * With CACHE_ELSE_NETWORK, the Parse query returns cached results when present and goes to the
	 * network otherwise.
	 */
	ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
	/**
	 * Holds only banners inside the section priority range; it stays null until the first
	 * LoadBannersTask finishes.
	 */
	ArrayList<Banner> mBanners;
	/**
	 * This timer is null whenever rotation is stopped, and refreshBanner schedules the next banner
	 * only while it is non-null.
	 */
	Timer bannerTimer = null;
	TextView mLocationTitle;
	BaseActivity mBaseActivity;
	/**
	 * Both bounds are inclusive in the LoadBannersTask filter.
	 */
	int mMinSectionBannerPriorityType = Banner.PRIORITY_SILVER;
	int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;
	/**
	 * An empty list means the generic search screen, and LoadDataTask then fills it from the
	 * activity cache or the network.
	 */
	ArrayList<MacroCategory> mMacroCategories;
	/**
	 * This is false while dealers load, so category taps are ignored until LoadDealerTask has
	 * replaced mCategories with the list the adapter shows.
	 */
	boolean mEnableOnClick = false;

	public static SearchFragment newInstance(Context context, String fragmentTitle, ArrayList<MacroCategory> macroCategories) {
		return newInstance(context, fragmentTitle, macroCategories, null);
	}

	public static SearchFragment newInstance(Context context, String fragmentTitle, MacroCategory macroCategory) {
		return newInstance(context, fragmentTitle, null, macroCategory);
	}

	public static SearchFragment newInstance(Context context, String fragmentTitle) {
		return newInstance(context, fragmentTitle, null, null);
	}

	/**
	 * When a list is passed, that same list object is kept rather than copied, and a single macro
	 * category goes into a fresh list. With no argument, the list stays empty, which selects
	 * search mode. The image options cache in memory and on disk, decode as RGB_565, scale exactly
	 * and show a stub drawable while loading.
	 */
	private static SearchFragment newInstance(Context context, String fragmentTitle, ArrayList<MacroCategory> macroCategories, MacroCategory macroCategory) {
		SearchFragment sf = new SearchFragment();
		sf.mContext = context;
		sf.mFragmentTitle = fragmentTitle;
		sf.mMacroCategories = new ArrayList<MacroCategory>();
		if (macroCategories != null) {
			sf.mMacroCategories = macroCategories;
		}
		if (macroCategory != null) {
			sf.mMacroCategories.add(macroCategory);
		}
		sf.getFragmentActionBar().setTitle(sf.mFragmentTitle);
		
		sf.mSearchResuls = new ArrayList<SearchResult>();
		sf.mImageLoader = ImageLoader.getInstance();
		sf.uilOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).showStubImage(R.drawable.bkg_tile_fake).build(); // l'immagine in cache di default
		return sf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search, null);
		// Fields that newInstance sets are absent when the fragment is created any other way, so
		// the application context and an empty title are used instead.
		if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}
		if (mFragmentTitle == null) {
			mFragmentTitle = "";
		}
		//Per google analtyics, devo distinguere se entro dalla search o da una categoria specifica (in tal caso inserisco il suo nome)
		if(mMacroCategories==null || mMacroCategories.size()==0){
			AnalyticsCore.trackSearch(mContext);
		}else{
			// Only the first macro category's title is reported, even when several were passed.
			if(mMacroCategories.get(0)!=null){
				AnalyticsCore.trackMacrocategory(mContext, mMacroCategories.get(0).title);
			}
		}
		// The host activity must be a BaseActivity, or this cast throws ClassCastException.
		mBaseActivity = ((BaseActivity) this.getActivity());

		// The menu is MENU_SEARCH when the title matches the search label ignoring case, otherwise MENU_NONE;
		// onFragmentResume and onResume repeat this choice.
		if (mFragmentTitle.equalsIgnoreCase(mContext.getString(R.string.lbl_search))) {
			mBaseActivity.setOptionMenu(BaseActivity.MENU_SEARCH);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_SEARCH);
		} else {
			mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
		}

		// Categorie
		mCategoriesList = (StickyListHeadersListView) v.findViewById(R.id.categoriesList);
		mCategoryAdapter = new CategoryAdapter(mContext);
		mCategoriesList.setAdapter(mCategoryAdapter);
		mCategoriesList.setOnItemClickListener(this);
		mListOfCategoryContainer = (RelativeLayout) v.findViewById(R.id.listOfCategoryContainer);
		mProgressBarCategory = (ProgressBar) v.findViewById(R.id.progressBarCategory);
		mTxtCategorySearchNotFound = (TextView) v.findViewById(R.id.txtCategorySearchNotFound);

		// Risultati
		mSearchResultAdapter = new SearchResultAdapter(mContext);
		mListOfResultsContainer = (RelativeLayout) v.findViewById(R.id.listOfResultsContainer);
		mProgressBarResults = (ProgressBar) v.findViewById(R.id.progressBarResults);
		mResultsList = (StickyListHeadersListView) v.findViewById(R.id.resultsList);
		mResultsList.setAdapter(mSearchResultAdapter);
		mResultsList.setOnItemClickListener(this);
		mTxtResultsSearchNotFound = (TextView) v.findViewById(R.id.txtResultsSearchNotFound);

		// Places
		mSlidingUpPanelLayout = (SlidingUpPanelLayout) v.findViewById(R.id.sliding_layout);
		mSlidingUpPanelLayout.setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow));
		RelativeLayout dragArea = (RelativeLayout) v.findViewById(R.id.dragArea);
		
		// Only the search screen gets a draggable 48 dp panel; category screens hide the panel and
		// disable sliding.
		if (mFragmentTitle.equalsIgnoreCase(mContext.getString(R.string.lbl_search))) {
			mSlidingUpPanelLayout.setDragView(dragArea);
			mSlidingUpPanelLayout.setPanelHeight(Utility.ConvertDpToPx(mContext, 48));
		} else {
			mSlidingUpPanelLayout.setPanelHeight(0);
			mSlidingUpPanelLayout.setSlidingEnabled(false);
		}
		mPlacesList = (StickyListHeadersListView) v.findViewById(R.id.placesList);
		// The inflated header is the "my position" row at position 0, handled by the else branch
		// of the places click code.
		mPlacesList.addHeaderView(inflater.inflate(R.layout.place_list_header, null));
		mPlacesList.setOnItemClickListener(this);
		mPlaceAdapter = new PlaceAdapter(mContext);
		mPlacesList.setEmptyView(v.findViewById(R.id.empty));
		mPlacesList.setAdapter(mPlaceAdapter);
		mLocationTitle = (TextView) v.findViewById(R.id.locationTitle);

		// Banner operations
		mBannerContainer = (RelativeLayout) v.findViewById(R.id.bannerContainer);
		// The click acts after 100 ms. An empty targetURL opens the target dealer's detail, and
		// any other value opens that URL.
		mBannerContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if(TextUtils.isEmpty(mInLineBanner.targetURL)){
							mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, mInLineBanner.targetDealer.getObjectId()));
						}else{
							Utility.clickOnWebsite(mContext, mInLineBanner.targetURL);
						}
					}
				}, 100);
			}
		});
		mBannerContainer.setVisibility(View.GONE);
		mBannerImage = (ImageView) v.findViewById(R.id.bannerImage);
		mAnimateListener = new AnimateDisplayListener();

		// Places load on every view creation, into a new list; categories load here only when the
		// activity reports services connected, and the CenterPinOnMyLocation event also calls loadData.
		mPlaces = new ArrayList<Place>();
		new LoadPlaceTask().execute();
		if(mBaseActivity.servicesConnected()){
			loadData();
		}
		return v;
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		if (mFragmentTitle.equalsIgnoreCase(mContext.getString(R.string.lbl_search))) {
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
		getFragmentActionBar().setTitle(mFragmentTitle);
		if (mFragmentTitle.equalsIgnoreCase(mContext.getString(R.string.lbl_search))) {
			mBaseActivity.setOptionMenu(BaseActivity.MENU_SEARCH);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_SEARCH);
		} else {
			mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
		}

		// Registering here and unregistering in onPause limits event delivery to the resumed state
		// and keeps the register and unregister calls paired.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		// Rotation restarts only when a later LoadBannersTask completes, that is, after loadData
		// or a place click.
		stopLoopBanners();
	}

	public void onEvent(BaseActivity.CenterPinOnMyLocation event) {
		Utility.log("Ricevo Evento CenterPinOnMyLocation");
		loadData();
	}

	public void onEvent(BaseActivity.BackToList event) {
		// This only swaps the visible containers; a running SearchDataTask still fills the results
		// list when it ends.
		mListOfCategoryContainer.setVisibility(View.VISIBLE);
		mListOfResultsContainer.setVisibility(View.GONE);
	}

	public void onEvent(BaseActivity.SearchInList event) {
		// A null search string becomes empty, and the search uses whatever center and radius are
		// current.
		mSearchString = event.searchString == null ? "" : event.searchString;
		new SearchDataTask().execute();
	}

	/**
	 * The center is the activity's current location with the default radius; for example, latitude
	 * 45.0 and longitude 9.0 give the point (45.0, 9.0) with radius 100.
	 */
	private void updateMyLocation() {
		Location location = mBaseActivity.getMyLocationAndUpdateit();
		mCenterLatitude = location.getLatitude();
		mCenterLongitude = location.getLongitude();
		mCenterPointRadius = mDefaulRadius;
		mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);

	}

	/**
	 * The center comes from the multi-process "userPreferences" file. With myLocationPreference
	 * true, the device location is used. Otherwise the strings saved by the places click are
	 * parsed, so "45.46" becomes 45.46. With nothing saved, the defaults of "0" give the point (0,
	 * 0) and radius 0.
	 */
	private void loadData() {
		if (!isLoading) {
			Utility.log("lancio loading");
			SharedPreferences pref = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
			boolean myLocationPreference = pref.getBoolean("myLocationPreference", false);

			if (myLocationPreference) {
				mLocationTitle.setText(mContext.getResources().getString(R.string.lbl_my_position));				
				updateMyLocation();
			} else {
				mLocationTitle.setText(pref.getString("mLocationTitle", ""));
				mCenterLatitude = Double.valueOf(pref.getString("mCenterLatitude", "0"));
				mCenterLongitude = Double.valueOf(pref.getString("mCenterLongitude", "0"));
				mCenterPointRadius = Double.valueOf(pref.getString("mCenterPointRadius", "0"));
				mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
			}
			// The banner task does not touch isLoading, so only the category load holds the guard.
			new LoadBannersTask().execute();
			new LoadDataTask().execute();
			Utility.log("fine lancio loading");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		if (parent == mCategoriesList) {
			// This guard drops taps made while dealers are still being fetched and the category
			// positions may still change.
			if(mEnableOnClick==true){
				Category selectedCategory = mCategories.get(position);
				// capitalizeFully lowercases each word before capitalizing it, so "PIZZA
				// NAPOLETANA" becomes "Pizza Napoletana".
				mBaseActivity.addContent(DealerListFragment.newInstance(mContext, WordUtils.capitalizeFully(selectedCategory.title), selectedCategory, mCenterPoint));
			}
		}else if(parent == mResultsList){
			SearchResult mSearchResult= mSearchResuls.get(position);
			// Dealers open as pushed content, and any other result type opens its deal as a dialog
			// fragment.
			if(mSearchResult.searchResultType==SearchResult.SearchResultType.DEALER){
				mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, mSearchResult.dealer.objectId));
			}
			else{
				DealDetailFragment newFragment = DealDetailFragment.newInstance(mContext, mSearchResult.deal.objectId, true);
				FragmentManager fragmentManager = mBaseActivity.getSupportFragmentManager();
				newFragment.show(fragmentManager, "dealDetail");
			}
		}
		else {
			SharedPreferences pref = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
			// Position 0 is the header row, which switches back to the device location.
			if (position > 0) {
				Place target = mPlaces.get(position - 1);
				mCenterLatitude = target.location.getLatitude();
				mCenterLongitude = target.location.getLongitude();
				mCenterPointRadius = target.radius;
				mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
				// Each value is committed on its own. Coordinates are stored as strings from
				// String.valueOf, which loadData parses back with Double.valueOf.
				pref.edit().putBoolean("myLocationPreference", false).commit();

				pref.edit().putString("mCenterLatitude", String.valueOf(mCenterLatitude)).commit();
				pref.edit().putString("mCenterLongitude", String.valueOf(mCenterLongitude)).commit();
				pref.edit().putString("mCenterPointRadius", String.valueOf(mCenterPointRadius)).commit();
				pref.edit().putString("mLocationTitle", target.title).commit();

				// The installation's latitude and longitude are replaced with the new center and
				// saved in the background.
				ParseInstallation parseInst = ParseInstallation.getCurrentInstallation();
				if (parseInst.containsKey("latitude")) {
					parseInst.remove("latitude");
				}
				if (parseInst.containsKey("longitude")) {
					parseInst.remove("longitude");
				}
				parseInst.put("latitude", mCenterLatitude);
				parseInst.put("longitude", mCenterLongitude);
				parseInst.saveInBackground();

				mLocationTitle.setText(target.title);				
				mSlidingUpPanelLayout.collapsePane();
			} else {
				pref.edit().putBoolean("myLocationPreference", true).commit();				
				updateMyLocation();
				mLocationTitle.setText(mContext.getResources().getString(R.string.lbl_my_position));				
				mSlidingUpPanelLayout.collapsePane();
			}			
			// Emptying the list makes LoadDataTask fetch every macro category, even on a screen
			// opened for one category. Clearing both activity caches makes the category and banner
			// fetches query for the new center. These tasks start directly, so the isLoading guard
			// in loadData does not apply.
			mMacroCategories = new ArrayList<MacroCategory>();
			mBaseActivity.mSavedMacroCategories=null;
			mBaseActivity.mSavedBanners=null;			
			stopLoopBanners();
			new LoadBannersTask().execute();
			new LoadDataTask().execute();
		}
	}

	// BANNERS
	public void startLoopBanners() {
		Utility.log("banner start 1");
		stopLoopBanners();
		if (mBanners.size() > 0) {
			Utility.log("banner start 2");
			bannerTimer = new Timer();
			refreshBanner(0);
			mBannerContainer.setVisibility(View.VISIBLE);
		} else {
			Utility.log("banner start 3");
			mBannerContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * This is synchronized with refreshBanner, which the timer thread calls, so a cancel cannot
	 * fall between the null check and schedule there. Scheduling on a cancelled Timer throws
	 * IllegalStateException.
	 */
	public synchronized void stopLoopBanners() {
		Utility.log("banner stop");
		if (bannerTimer != null) {
			bannerTimer.cancel();
			bannerTimer = null;
		}
	}

	/**
	 * The first call runs on the UI thread and later calls run on the timer thread, so the image
	 * display is posted to the UI thread. The rotation period is in seconds, hence the
	 * multiplication by 1000.
	 */
	public synchronized void refreshBanner(final int position) {
		if (mBanners != null) {
			final Banner banner = mBanners.get(position);
			mBaseActivity.runOnUiThread(new Runnable() {
				public void run() {
					mImageLoader.displayImage(banner.imageFile.getUrl(), mBannerImage, uilOptions, mAnimateListener);
					mInLineBanner = banner;
				}
			});
			Utility.log("Visualizzo banner id: " + position + " per " + banner.rotationPeriod + "sec");			
			if (bannerTimer != null) {				
				bannerTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						int i = position + 1;
						// The index wraps to 0: with three banners and rotationPeriod 5, the order
						// is 0, 1, 2, 0, each shown for 5000 ms.
						if (i == mBanners.size()) {
							i = 0;
						}
						refreshBanner(i);

					}
				}, banner.rotationPeriod * 1000);
			}

		}

	}

	/**
	 * Loads the banners once per activity cache and keeps those whose priority falls inside the
	 * section range. doInBackground always returns true, so onPostExecute always swaps in the new
	 * list and restarts rotation.
	 */
	private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> {
		ArrayList<Banner> banners;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The task fills its own list, so banners from a previous location are dropped, and
			// mBanners, which the rotation reads, is replaced only in onPostExecute.
			banners = new ArrayList<Banner>();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean returnValue = true;		
			ArrayList<Banner> allBanners;
			//Check if mSavedBanners ha valori
			if(mBaseActivity.mSavedBanners!=null){
				allBanners = mBaseActivity.mSavedBanners;
			}else{
				allBanners=Utility.getBanners(mCenterPoint, mCenterPointRadius);
				mBaseActivity.mSavedBanners=allBanners;
			}
			for (Banner banner : allBanners) {
				if (banner.priorityType >= mMinSectionBannerPriorityType && banner.priorityType <= mMaxSectionBannerPriorityType) {
					banners.add(banner);
				}
			}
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
	 * The class is static, so it holds no reference to the fragment. onLoadingFailed only defers
	 * to the base class.
	 */
	private static class AnimateDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			final ImageView imageView = (ImageView) view;
			if (loadedImage != null) {
				// The image fades in over 1000 ms, and its height is scaled to keep the bitmap's
				// aspect ratio at the view's width. A 720 px view and a 480x120 bitmap give a
				// ratio of 1.5 and a height of 180.
				FadeInBitmapDisplayer.animate(imageView, 1000);

				double viewWidthToBitmapWidthRatio = (double) imageView.getWidth() / (double) loadedImage.getWidth();				
				imageView.getLayoutParams().height = (int) (loadedImage.getHeight() * viewWidthToBitmapWidthRatio);
			}
		}
	}

	// Places loading
	private class LoadPlaceTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean returnValue = true;
			try {
				ParseQuery<ParseObject> queryPlace = new ParseQuery<ParseObject>("Place");
				queryPlace.setCachePolicy(mCachePolicy);
				queryPlace.setMaxCacheAge(Utility.mMaxCacheAge);				
				List<ParseObject> places = queryPlace.find();
				for (ParseObject place : places) {
					Place modelPlace = Place.newInstance((String) place.get("title"), (ParseGeoPoint) place.get("location"), ((Integer) place
							.get("radius")).doubleValue());
					mPlaces.add(modelPlace);
				}
				Collections.sort(mPlaces);
			} catch (ParseException e) {
				Utility.log("errore: " + e.getMessage());
			}

			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				mPlaceAdapter.setPlaces(mPlaces);
			}
		}
	}

	/**
	 * Turns category clicks off on the UI thread and then only starts LoadDealerTask from its
	 * background step. Clicks come back when LoadDealerTask posts its result, and this task's own
	 * onPostExecute does nothing.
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
	 * For each macro category, one dealer query at the current center and radius is bucketed by
	 * the objectId of the dealer's "category" pointer. A dealer whose construction throws is
	 * skipped. For example, categories A and B with two dealers pointing at A leave A with two
	 * dealers and B dropped.
	 */
	private class LoadDealerTask extends AsyncTask<Void, Void, Boolean> {
		
		 ArrayList<Category> myCategories= new ArrayList<Category>();//Il risultato salvato temporaneamente in background. In caso di DAta ok, in onpost lo salvo in this.mCategories
		boolean refreshList=false;

		public LoadDealerTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean returnValue = true;
			for (MacroCategory macroCategory : mMacroCategories) {
				List<ParseObject> dealers = Utility.getParseDealerByMacrocategory(macroCategory, mCenterPoint, mCenterPointRadius);
				for (Category category : macroCategory.categories) {
					ArrayList<Dealer> modelDealers = new ArrayList<Dealer>();
					for (ParseObject dealer : dealers) {
						if (((ParseObject) dealer.get("category")).getObjectId().equals(category.objectId)) {
							try {
								modelDealers.add(Dealer.newInstance(dealer.getObjectId(),
										dealer.getString("title"), (ParseGeoPoint) dealer.get("pfLocation"),
										dealer.getString("city"), dealer.getString("address"), dealer.getString("streetNumber"),
										dealer.getString("email"), dealer.getString("infos"), dealer.getString("phoneNumber"),
										dealer.getString("webAddress"), (ArrayList) dealer.get("images"),
										Utility.checkStringForNull(dealer.get("Icona")), (ArrayList) dealer.get("deals")));
								refreshList=true;
							} catch (Exception e) {
								
							}
						}
					}
					category.dealers = modelDealers;
				}
				ArrayList<Category> onlyWithDealers = new ArrayList<Category>();
				for (Category category : macroCategory.categories) {
					if (category.dealers != null && category.dealers.size() > 0) {
						onlyWithDealers.add(category);
					}
				}
				// This mutates the shared MacroCategory objects, possibly the activity's cached
				// ones. Because LoadDataTask rebuilds categories only when they are null, the
				// filtered list persists on them.
				macroCategory.categories = onlyWithDealers;
			}
			for(MacroCategory macroCategory : mMacroCategories){
				myCategories.addAll(macroCategory.categories);
			}
			
			
			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// After this, mCategories matches the adapter's rows, which the category click
				// relies on.
				mCategories = myCategories;
				if(myCategories.size()>0){
					mCategoryAdapter.setCategories(myCategories);
				}else{
					mTxtCategorySearchNotFound.setVisibility(View.VISIBLE);
					mCategoriesList.setVisibility(View.GONE);
				}
				mEnableOnClick = true;
			}
		}
	}
	

	/**
	 * Sets isLoading so loadData is ignored during a search, shows only the results container with
	 * its spinner, and treats a null result like an empty one.
	 */
	private class SearchDataTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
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
			mSearchResuls = Utility.getSearchResult(mCenterPoint, mCenterPointRadius, mSearchString);
			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				isLoading = false;
				mProgressBarResults.setVisibility(View.GONE);
				if (mSearchResuls != null && mSearchResuls.size()>0) {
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
	 * Resets mCategories and shows the category spinner. Each macro category's categories are
	 * built only once, from its subcategories with nulls removed, skipping any that fail and
	 * sorting the rest. A non-empty list is shown at once and then narrowed by the dealer load.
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
			mCategories = new ArrayList<Category>();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean returnValue = true;
			// Nel caso sia da search vado a recuperare le macrocategorie
			if (mMacroCategories.size() == 0) {				
				//Check if macrocategory are loaded
				if(mBaseActivity.mSavedMacroCategories!=null){
					mMacroCategories=mBaseActivity.mSavedMacroCategories;
				}else{
					mMacroCategories = Utility.getMacrocategoriesAndOffers(mCenterPoint, mCenterPointRadius);
					mBaseActivity.mSavedMacroCategories=mMacroCategories;
				}
			}
			for (MacroCategory macroCategory : mMacroCategories) {
				if (macroCategory.categories == null) {					
					ArrayList<ParseObject> categories = Utility.removeNullElements(macroCategory.subCategories);					
					ArrayList<Category> modelCategories = new ArrayList<Category>();
					for (ParseObject category : categories) {
						try {							
							Category modelCategory = Category.newInstance(category.getObjectId(), category.getString("title"), macroCategory.title,
									macroCategory.objectId, macroCategory.macroCategoryFiles);
							modelCategories.add(modelCategory);
						} catch (Exception e) {
							
						}
					}					
					Collections.sort(modelCategories);											
					macroCategory.categories = modelCategories;
				}
				// This runs for every macro category, including ones whose categories were built
				// or filtered earlier.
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
				if (mCategories != null && mCategories.size() > 0) {
					mTxtCategorySearchNotFound.setVisibility(View.GONE);
					mCategoriesList.setVisibility(View.VISIBLE);
					mCategoryAdapter.setCategories(mCategories);
					new LoadMainDealerTask().execute();
				} else {
					mTxtCategorySearchNotFound.setVisibility(View.VISIBLE);
					mCategoriesList.setVisibility(View.GONE);
				}
			}
		}
	}
}
