/*
 * Shows a list of search results around a geographic center, filtered by a text string, with a
 * rotating banner strip above it. newInstance stores the title, categories and image options;
 * onCreateView builds the views, tracks analytics and calls loadData when the activity reports
 * services connected. loadData takes the center from the device location or from saved preferences
 * and starts LoadBannersTask, whose priority-filtered banners become mBanners and are cycled by a
 * Timer. EventBus events, received only between onResume and onPause, reload the center, run a
 * text search through SearchDataTask or pop the back stack. isLoading is set by SearchDataTask and
 * makes loadData do nothing while it is true.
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
import android.support.v4.app.FragmentTransaction;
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
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.adapter.SearchResultAdapter;
import it.calbenia.audia.analytics.AnalyticsCore;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Banner;
import it.calbenia.audia.model.MacroCategory;
import it.calbenia.audia.model.SearchResult;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchWithoutCategoriesFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	
	private View view = null;
	
	ProgressBar mProgressBarResults;
	RelativeLayout mListOfResultsContainer;
	StickyListHeadersListView mResultsList;
	SearchResultAdapter mSearchResultAdapter;
	TextView mTxtResultsSearchNotFound;
	
	RelativeLayout mBannerContainer;
	ImageView mBannerImage;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	AnimateDisplayListener mAnimateListener;
	
	Context mContext;
	
	/**
	 * The center fields are filled by updateMyLocation or from preferences in loadData, and are
	 * passed as is to the search and banner queries.
	 */
	double mCenterLatitude;
	double mCenterLongitude;
	ParseGeoPoint mCenterPoint;
	double mCenterPointRadius;
	boolean mCenterMyLocationFirstTime = true;
	/**
	 * True from SearchDataTask.onPreExecute until its onPostExecute; loadData skips all work while
	 * it is set.
	 */
	boolean isLoading = false;
	/**
	 * Radius applied only when the center comes from the device location.
	 */
	double mDefaulRadius = 100;
	String mSearchString = "";
	
	ParseQuery.CachePolicy mCachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK;
	
	ArrayList<MacroCategory> mMacroCategories;
	ArrayList<Banner> mBanners;
	/**
	 * Replaced wholesale on a background thread by SearchDataTask; onItemClick indexes it by list
	 * position.
	 */
	ArrayList<SearchResult> mSearchResuls;
	/**
	 * Non-null only while a banner loop runs. refreshBanner schedules the next banner only when
	 * this is set, so nulling it in stopLoopBanners ends the chain.
	 */
	Timer bannerTimer = null;
	Banner mInLineBanner;
	
	String mFragmentTitle;
	
	BaseActivity mBaseActivity;
	
	/**
	 * Inclusive priority range a banner must fall in to be shown here.
	 */
	int mMinSectionBannerPriorityType = Banner.PRIORITY_SILVER;
	int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;
	
	boolean mEnableOnClick = false;

	public static SearchWithoutCategoriesFragment newInstance(Context pContext, String pTitle, ArrayList<MacroCategory> pMacroCategories) {
		return newInstance(pContext, pTitle, pMacroCategories, null);
	}
	public static SearchWithoutCategoriesFragment newInstance(Context pContext, String pTitle, MacroCategory pMacroCategory) {
		return newInstance(pContext, pTitle, null, pMacroCategory);
	}
	
	public static SearchWithoutCategoriesFragment newInstance(Context pContext, String pTitle) {
		return newInstance(pContext, pTitle, null, null);
	}
	
	/**
	 * The public overloads pass at most one of the two category arguments, so the list ends up as
	 * the given list, a single category, or empty.
	 */
	private static SearchWithoutCategoriesFragment newInstance(Context pContext, String pTitle, ArrayList<MacroCategory> pMacroCategories, MacroCategory pMacroCategory) {
		SearchWithoutCategoriesFragment searchFragment = new SearchWithoutCategoriesFragment();
		
		searchFragment.mContext = pContext;
		searchFragment.mFragmentTitle = pTitle;
		
		searchFragment.mMacroCategories = new ArrayList<MacroCategory>();
		if (pMacroCategories != null)
			searchFragment.mMacroCategories = pMacroCategories;
		if (pMacroCategory != null)
			searchFragment.mMacroCategories.add(pMacroCategory);
		
		searchFragment.getFragmentActionBar().setTitle(searchFragment.mFragmentTitle);
		
		searchFragment.mSearchResuls = new ArrayList<SearchResult>();
		
		searchFragment.mImageLoader = ImageLoader.getInstance();
		// Banner images are cached in memory and on disk, decoded as RGB_565 and show a tile stub
		// while loading.
		searchFragment.uilOptions = new DisplayImageOptions.Builder()
	         .cacheInMemory(true)
	         .cacheOnDisc(true)
	         .bitmapConfig(Bitmap.Config.RGB_565)
	         .imageScaleType(ImageScaleType.EXACTLY)
	         .showStubImage(R.drawable.bkg_tile_fake)
	         .build();
		
		return searchFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated without a parent; the framework attaches the returned view.
		view = inflater.inflate(R.layout.search_without_categories, null);
		
		// Falls back to the application context when the fragment was built without newInstance,
		// such as after a system restore.
		if (mContext == null)
			mContext = this.getActivity().getApplicationContext();

		// An empty or missing category list counts as a plain search. Otherwise only the first
		// category's title is tracked.
		if (mMacroCategories == null || mMacroCategories.size() == 0)
			AnalyticsCore.trackSearch(mContext);
		else {
			if (mMacroCategories.get(0) != null)
				AnalyticsCore.trackMacrocategory(mContext, mMacroCategories.get(0).title);
		}
		
		// The host activity must be a BaseActivity or this cast throws.
		mBaseActivity = (BaseActivity) getActivity();
		mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
		this.getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
		
		mSearchResultAdapter = new SearchResultAdapter(mContext);
		
		mListOfResultsContainer = (RelativeLayout) view.findViewById(R.id.listOfResultsContainer);
		mProgressBarResults = (ProgressBar) view.findViewById(R.id.progressBarResults);

		mResultsList = (StickyListHeadersListView) view.findViewById(R.id.resultsList);
		
		mResultsList.setAdapter(mSearchResultAdapter);
		mResultsList.setOnItemClickListener(this); 
		
		mTxtResultsSearchNotFound = (TextView) view.findViewById(R.id.txtResultsSearchNotFound);
		
		mBannerContainer = (RelativeLayout) view.findViewById(R.id.bannerContainer);
		// A tap acts on whichever banner refreshBanner last displayed, after a 100 ms delay. A
		// banner with no target URL opens its dealer's detail; otherwise the URL is opened.
		mBannerContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler handler = new Handler();
				
				handler.postDelayed(new Runnable() {
		            @Override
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
		// Stays hidden until startLoopBanners finds at least one banner.
		mBannerContainer.setVisibility(View.GONE);
		mBannerImage = (ImageView) view.findViewById(R.id.bannerImage);
		
	    mAnimateListener = new AnimateDisplayListener();
	    
	    // When services are not connected nothing loads here; a later CenterPinOnMyLocation event
	    // also calls loadData.
	    if (mBaseActivity.servicesConnected()) {
			loadData();
		}

		return view;
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
		this.getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
		
		mBaseActivity.restoreActionBarSearch(this.getFragmentActionBar());
	}
	
	@Override
	public void onResume() {
		super.onResume();

		mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
		this.getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
		
		mBaseActivity.restoreActionBarSearch(this.getFragmentActionBar());
		// Paired with unregister in onPause, so events arrive only while the fragment is resumed.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		
		stopLoopBanners();
	}
	
	/**
	 * Recomputes the center and reloads banners; the result list is not searched again here.
	 */
	public void onEvent(BaseActivity.CenterPinOnMyLocation event){
		Utility.log("Ricevo Evento CenterPinOnMyLocation");
		
		loadData();
	}
	
	/**
	 * Hides the results and pops the top back-stack entry, if there is one; the transaction itself
	 * carries no operations.
	 */
	public void onEvent(BaseActivity.BackToList event){
		mListOfResultsContainer.setVisibility(View.GONE);
		
		FragmentTransaction transaction = mBaseActivity.getSupportFragmentManager().beginTransaction();
		FragmentManager fm = mBaseActivity.getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		}
		transaction.commit();
	}
	
	/**
	 * A null search string is treated as empty, and the search uses whatever center is current.
	 */
	public void onEvent(BaseActivity.SearchInList event){
		mSearchString = event.searchString == null ? "" : event.searchString;
		new SearchDataTask().execute();
	}
	
	/**
	 * If no location is available the previous center and radius are kept, and mCenterPoint stays
	 * null if it was never set.
	 */
	private void updateMyLocation() {
		    Location location = mBaseActivity.getMyLocationAndUpdateit();
		    if (location != null) {
		     mCenterLatitude = location.getLatitude();
		     mCenterLongitude = location.getLongitude();
		     mCenterPointRadius = mDefaulRadius;
		     
		     mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
		    }
	}
	
	private void loadData() {
		  if (!isLoading) {
				Utility.log("lancio loading");
			  
				// The saved center is stored as strings; a missing key defaults to "0", which
				// parses to 0.0.
				SharedPreferences pref = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
				boolean myLocationPreference = pref.getBoolean("myLocationPreference", false);
				if (myLocationPreference) {
					updateMyLocation();
				} else {
					// Use the center saved in the preferences
					mCenterLatitude = Double.valueOf(pref.getString("mCenterLatitude", "0"));
					mCenterLongitude = Double.valueOf(pref.getString("mCenterLongitude", "0"));
					mCenterPointRadius = Double.valueOf(pref.getString("mCenterPointRadius", "0"));
				    
					mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);				
				}

		  		// Only banners are fetched here; results are fetched only on a SearchInList event.
		  		new LoadBannersTask().execute();
		  		
				Utility.log("fine lancio loading");
		  }
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		
		// The click position indexes mSearchResuls directly, which matches the adapter only while
		// both hold the same list.
		SearchResult searchResult = mSearchResuls.get(arg2);
		
		if (searchResult.searchResultType == SearchResult.SearchResultType.DEALER) {
			mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, searchResult.dealer.objectId));
		} else {
			// Deals open as a separate fragment shown under the tag "dealDetail" instead of being
			// added as content.
			DealDetailFragment dealDetailFragment = DealDetailFragment.newInstance(mContext, searchResult.deal.objectId, true);
	        FragmentManager fragmentManager = mBaseActivity.getSupportFragmentManager(); 
	        dealDetailFragment.show(fragmentManager, "dealDetail");
		}
		
		
	}
	
	/**
	 * Stops any running loop first, so only one timer ever drives the banners. mBanners must
	 * already be set, which LoadBannersTask does just before calling this.
	 */
	public void startLoopBanners() {
		Utility.log("banner start 1");
		stopLoopBanners();
		if (mBanners.size() > 0) {
			Utility.log("banner start 2");
			bannerTimer = new Timer();
			// Shows the first banner on the calling thread and schedules the rest on the timer
			// thread.
			refreshBanner(0);
			
			mBannerContainer.setVisibility(View.VISIBLE);
		} else {
			Utility.log("banner start 3");
			mBannerContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Synchronized with refreshBanner because the timer thread calls refreshBanner while the UI
	 * thread may stop the loop.
	 */
	public synchronized void stopLoopBanners() {
		Utility.log("banner stop");
		
		if (bannerTimer != null) {
			bannerTimer.cancel();
			bannerTimer = null;
		}
	}
	
	/**
	 * Runs on the UI thread for the first banner and on the timer thread after that. The image and
	 * mInLineBanner are therefore set through runOnUiThread.
	 */
	public synchronized void refreshBanner(int id) {
		final int position = id;
		if (mBanners != null){
			final Banner banner = mBanners.get(position);
			
			mBaseActivity.runOnUiThread(new Runnable() {

			    @Override
			    public void run() {
			    	mImageLoader.displayImage(banner.imageFile.getUrl(), mBannerImage, uilOptions, mAnimateListener);
			    	mInLineBanner = banner;
			    }
			});
			
			// rotationPeriod is in seconds; the schedule below converts it to milliseconds, so 5
			// becomes 5000 ms.
			Utility.log("Visualizzo banner id: " + position + " per " + banner.rotationPeriod + "sec");
			
			if (bannerTimer != null) {
				// Show the next banner (wrapping around) after this one's rotation period
				bannerTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						int id = position + 1;
						// Wraps to the start: with 3 banners, after position 2 the id becomes 3,
						// equal to the size, so it resets to 0.
						if (id == mBanners.size()) {
							id = 0;
						}
						refreshBanner(id);
					}
				}, (banner.rotationPeriod * 1000));
			}
		}
	}
	
	/**
	 * On a successful load, fades the image in over 1000 ms and sets the view height so the bitmap
	 * keeps its aspect ratio at the view's current width. For example, a 720-wide view and a
	 * 360x100 bitmap give a ratio of 2.0 and a height of 200.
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
                
                double viewWidthToBitmapWidthRatio = (double) imageView.getWidth() / (double)loadedImage.getWidth();

                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.height = (int) ((double)loadedImage.getHeight() * viewWidthToBitmapWidthRatio);
            }
        }
    }
	
	/**
	 * Shows the progress bar while searching, then shows either the list or the not-found text.
	 * doInBackground always returns true.
	 */
	private class SearchDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
			
			mListOfResultsContainer.setVisibility(View.VISIBLE);
			mProgressBarResults.setVisibility(View.VISIBLE);
			mTxtResultsSearchNotFound.setVisibility(View.GONE);
			mResultsList.setVisibility(View.GONE);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			Boolean returnValue = true;
			
			// Runs off the UI thread using the current center, radius and search string.
			mSearchResuls = Utility.getSearchResult(mCenterPoint, mCenterPointRadius, mSearchString);

			return returnValue;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				isLoading = false;
				mProgressBarResults.setVisibility(View.GONE);

				// On null or empty results the adapter is left unchanged and only hidden behind
				// the not-found text.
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
	 * Builds a filtered banner list in the background and hands it to the banner loop on the UI
	 * thread.
	 */
	private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> {
		ArrayList<Banner> banners;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The task's own list, created on the UI thread before the background fill. It becomes
			// mBanners and the loop starts only in onPostExecute.
			banners = new ArrayList<Banner>();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean returnValue = true;
			ArrayList<Banner> mAllBanners;
			
			// Reuse the banners already loaded by the activity, if any
			if (mBaseActivity.mSavedBanners != null)
				mAllBanners = mBaseActivity.mSavedBanners;
			else {
				// The fetched list is stored on the activity, so later tasks reuse it whatever
				// center they have.
				mAllBanners = Utility.getBanners(mCenterPoint, mCenterPointRadius);
				mBaseActivity.mSavedBanners = mAllBanners;
			}
			
			for (Banner banner : mAllBanners ) {
				// Keeps only banners whose priority lies between the section minimum and maximum,
				// both ends included.
				if (banner.priorityType >= mMinSectionBannerPriorityType && banner.priorityType <= mMaxSectionBannerPriorityType)
					banners.add(banner);
			}
			
		    return returnValue;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Assigned on the UI thread before startLoopBanners reads it.
				mBanners = banners;
				startLoopBanners();
			}
		}
	}
}
