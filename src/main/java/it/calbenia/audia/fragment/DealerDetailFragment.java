/*
 * Shows one dealer's detail screen: its deals and contact rows in a sticky-header list, an image
 * pager, a category placeholder icon and a rotating banner strip. onCreateView reads the
 * arguments, builds the views and calls loadData, which picks a center point from preferences or
 * the current location and starts LoadDataTask. That task fetches the dealer and its deals off the
 * UI thread, then fills the views and starts LoadBannersTask, whose filtered list drives a
 * Timer-based rotation through startLoopBanners and refreshBanner. The UI thread and background
 * threads share mDealer, mCategory, mDealerDetailInfo, mBanners and the isLoading flag. The
 * EventBus registration made in onResume is undone in onPause, and a push event between the two
 * reloads the data.
 */
package it.calbenia.audia.fragment;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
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
import com.viewpagerindicator.UnderlinePageIndicator;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.adapter.DealerDetailAdapter;
import it.calbenia.audia.adapter.DealerImagesPagerAdapter;
import it.calbenia.audia.analytics.AnalyticsCore;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Banner;
import it.calbenia.audia.model.Category;
import it.calbenia.audia.model.Deal;
import it.calbenia.audia.model.Dealer;
import it.calbenia.audia.model.DealerDetailInfo;
import it.calbenia.audia.model.OfferDealer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DealerDetailFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Argument keys: newInstance sets only P_OBJECT_ID, while DEALER_KEY and CATEGORY_KEY are read
	 * in onCreateView only when both are present.
	 */
	private static final String P_OBJECT_ID = "pObjectId";
	private static final String DEALER_KEY = "dealer_key";
	private static final String CATEGORY_KEY = "category_key";
	
	/**
	 * Set by newInstance or, when null, by onCreateView from the activity's application context.
	 */
	Context mContext;
	BaseActivity mBaseActivity;
	
	StickyListHeadersListView mDealerDetailList;
	DealerDetailAdapter mAdapter;

	TextView mDealerInfos;
	ImageView mDealerPlaceholderMacrocategory;
	ViewPager mPager;
	UnderlinePageIndicator mPagerIndicator;	
	DealerImagesPagerAdapter mDealerImagesPagerAdapter;
	RelativeLayout mBannerContainer;
	ImageView mBannerImage;
	
	String mDealerObjectId;
	String mFragmentTitle;
	
	Dealer mDealer;
	Category mCategory;
	
	/**
	 * Rows fed to mAdapter. Because the list has one header view, row i sits at list position i+1,
	 * which onItemClick relies on.
	 */
	ArrayList<DealerDetailInfo> mDealerDetailInfo;
	ArrayList<Banner> mBanners;
	Banner mInLineBanner;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;	
	
	AnimateDisplayListener mAnimateListener;
	
	/**
	 * Non-null only while a rotation is running; refreshBanner schedules the next step only when
	 * this is non-null, so nulling it in stopLoopBanners ends the loop.
	 */
	Timer bannerTimer = null; 	
	/**
	 * Inclusive priority range for LoadBannersTask; with both ends equal only gold banners pass.
	 */
	int mMinSectionBannerPriorityType = Banner.PRIORITY_GOLD;
	int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;
	
	LoadDataTask mLoadDataTask;
	
	ProgressBar mProgressBar;
	 
	/**
	 * Center and radius passed to Utility.getBanners when the activity holds no cached banners.
	 */
	double mCenterLatitude;
	double mCenterLongitude;
	double mCenterPointRadius;
	ParseGeoPoint mCenterPoint;
	boolean mCenterMyLocationFirstTime = true;	

	/**
	 * Set in LoadDataTask.onPreExecute and checked by loadData, so a second load cannot start
	 * while one is in flight.
	 */
	boolean isLoading = false;
	double mDefaulRadius = 100d;
	 	
	/**
	 * The context is stored directly on the instance and only the object id goes into the
	 * arguments, so a fragment recreated by the system falls back to the application context.
	 */
	public static DealerDetailFragment newInstance(Context pContext, String pObjectId){
		DealerDetailFragment myFragment = new DealerDetailFragment();
		myFragment.mContext = pContext;
        Bundle args = new Bundle();
        args.putString(P_OBJECT_ID, pObjectId);
        myFragment.setArguments(args);
        
        return myFragment;
    } 
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dealer_detail, null);
		if (mContext==null){
			mContext = getActivity().getApplicationContext();
		}
		
        if (getArguments() != null) {
        	// Loading by id clears any dealer and category so LoadDataTask fetches them; the title
        	// stays empty until onPostExecute sets it.
        	if (getArguments().containsKey(P_OBJECT_ID)){
				mDealerObjectId = getArguments().getString(P_OBJECT_ID);		
				mDealer = null;
				mCategory = null;
				mDealerDetailInfo = new ArrayList<DealerDetailInfo>();
				
				mFragmentTitle = "";
				getFragmentActionBar().setTitle(mFragmentTitle);				
	        }     
        	
    		// When both keys are present they supply the dealer and category and the title at
    		// once; if an object id is also present, LoadDataTask still refetches and overwrites
    		// them.
    		if (getArguments().containsKey(DEALER_KEY) && getArguments().containsKey(CATEGORY_KEY)){
    			mDealer = (Dealer) getArguments().getSerializable(DEALER_KEY);
    			mCategory = (Category) getArguments().getSerializable(CATEGORY_KEY);
    			mDealerDetailInfo = new ArrayList<DealerDetailInfo>();	
    			
				if (mDealer!=null) {
					mFragmentTitle = TextUtils.isEmpty(mDealer.title) ? "" : mDealer.title ;
				} else {
					mFragmentTitle = "";
				}					
								
				getFragmentActionBar().setTitle(mFragmentTitle);
				
    		}
        }
        
		mBaseActivity = (BaseActivity)getActivity();
		// Builds the share text only once mDealer is known; on the id path it runs again in
		// LoadDataTask.onPostExecute.
		refreshOptionMenu();
 
		mImageLoader = ImageLoader.getInstance();
		uilOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();

		mAnimateListener = new AnimateDisplayListener();
		
		mDealerDetailList = (StickyListHeadersListView) view.findViewById(R.id.dealerDetailList);
		// This header view shifts every adapter position by one; see onItemClick.
		mDealerDetailList.addHeaderView(inflater.inflate(R.layout.dealer_detail_header, null));
		mDealerDetailList.addFooterView(inflater.inflate(R.layout.dealer_detail_footer, null));
		mDealerDetailList.setOnItemClickListener(this);
		mAdapter = new DealerDetailAdapter(mContext);
		mDealerDetailList.setAdapter(mAdapter);
		
		mDealerInfos		 		= 	(TextView)view.findViewById(R.id.dealerInfos);
		mDealerPlaceholderMacrocategory	= (ImageView)view.findViewById(R.id.dealerPlaceholderMacrocategory);
		
		mPager 						= 	(ViewPager)view.findViewById(R.id.pager);
		mPagerIndicator 			= 	(UnderlinePageIndicator) view.findViewById(R.id.indicator);		
		mDealerImagesPagerAdapter 	= 	new DealerImagesPagerAdapter(mContext);
		mPager.setAdapter(mDealerImagesPagerAdapter);
		mPagerIndicator.setViewPager(mPager);

		mBannerContainer = (RelativeLayout)view.findViewById(R.id.bannerContainer);
		mBannerContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
		    	// Runs 100 ms after the click and reads mInLineBanner at that moment, so it acts
		    	// on whichever banner refreshBanner last showed. A non-empty targetURL wins over
		    	// targetDealer; with neither, nothing happens.
		    	Handler handler = new Handler();
		    	handler.postDelayed( new Runnable() {
		    	    public void run() {			
				        if (TextUtils.isEmpty(mInLineBanner.targetURL)){
				        	if (mInLineBanner.targetDealer!=null){            		
				            	mBaseActivity.addContent((BaseFragment) DealerDetailFragment.newInstance(mContext, mInLineBanner.targetDealer.getObjectId()));
				        	}
				        }
				        else{
				        	Utility.clickOnWebsite(mContext, mInLineBanner.targetURL);
				        }
		    	    }
		    	}, 100L);
			}
		});
		// Hidden until startLoopBanners finds at least one banner.
		mBannerContainer.setVisibility(View.GONE);
		
		mBannerImage = (ImageView)view.findViewById(R.id.bannerImage); 
		mAnimateListener = new AnimateDisplayListener();
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		
    	// Without connected services no load starts here; the push event handler checks the same
    	// condition.
    	if (mBaseActivity.servicesConnected()){
    		loadData();
    	}		
		
		return view;
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
    	mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_SHARE);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_SHARE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		EventBus.getDefault().register(this);
		getFragmentActionBar().setTitle(mFragmentTitle);
		mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_SHARE);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_SHARE);
		// Runs on every resume, restarting the rotation that onPause stopped; the activity-level
		// cache keeps this from refetching after the first time.
		new LoadBannersTask().execute();
	}	
	
	private void updateMyLocation(){
		Location location = mBaseActivity.getMyLocationAndUpdateit();
    	mCenterLatitude = location.getLatitude();
    	mCenterLongitude = location.getLongitude();
		// The location path always uses the 100 default radius, while the preference path reads a
		// stored radius.
		mCenterPointRadius = mDefaulRadius;
    	mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
	}
	
	private void loadData(){
		
		if (!isLoading){
	
			SharedPreferences pref = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
			boolean myLocationPreference = pref.getBoolean("myLocationPreference", false);		
			if (myLocationPreference){			
				updateMyLocation();
				
			}else{
				 // Coordinates are stored as strings; a missing key parses "0" to 0.0, and a
				 // non-numeric value makes Double.valueOf throw NumberFormatException.
				 mCenterLatitude = Double.valueOf(pref.getString("mCenterLatitude", "0"));
				 mCenterLongitude = Double.valueOf(pref.getString("mCenterLongitude", "0"));		
				 mCenterPointRadius = Double.valueOf(pref.getString("mCenterPointRadius", "0"));
				 mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
			}	
			
			mLoadDataTask = new LoadDataTask();
			mLoadDataTask.execute();
		}
		
	}
	
	private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
		
		ArrayList<Deal> deals = new ArrayList<Deal>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
			isLoading = true;
		}

		@Override
		protected Boolean doInBackground(Void... pParam) {
			
			Boolean returnValue = true;
			Utility.log("Dealer - prelevo i dati - 1");
			// With an object id the fetched dealer replaces any dealer taken from the arguments.
			if (!TextUtils.isEmpty(mDealerObjectId)){
				Utility.log("Dealer - prima di getOfferDealerById");
				OfferDealer offerDealer = Utility.getOfferDealerById(mDealerObjectId);
				Utility.log("Dealer - dopo getOfferDealerById");
				mDealer = offerDealer.dealer;
				mCategory = offerDealer.category;
			}
			
			// A false result with a null dealer leads onPostExecute to the network error path.
			if (mDealer==null) {
				returnValue = false;
	        } else {
				Utility.log("Dealer - prima di getDealsByDealer");
				deals = Utility.getDealsByDealer(mDealer);
				Utility.log("Dealer - dopo getDealsByDealer");
				// Checked after the deal fetch; a cancelled task leaves mDealerDetailInfo
				// untouched and returns false.
				if (isCancelled()) {
					returnValue = false;
				} else {
					// Rows go in a fixed order: every deal first, then address, phone, web and
					// email, each only when non-empty. For example two deals and a phone give
					// DEAL, DEAL, PHONE at list positions 1 to 3.
					mDealerDetailInfo = new ArrayList<DealerDetailInfo>();
					for (Deal deal : deals) {
						mDealerDetailInfo.add(DealerDetailInfo.newInstance(DealerDetailInfo.KeyTypeEnum.DEAL,	null, deal));
					}
					
					if (!TextUtils.isEmpty(Utility.getDealerAddress(mDealer))){
						mDealerDetailInfo.add(DealerDetailInfo.newInstance(DealerDetailInfo.KeyTypeEnum.ADDRESS,	Utility.getDealerAddress(mDealer), null));
					}
					if (!TextUtils.isEmpty(mDealer.phone)){
						mDealerDetailInfo.add(DealerDetailInfo.newInstance(DealerDetailInfo.KeyTypeEnum.PHONE, mDealer.phone, null));
					}
					if (!TextUtils.isEmpty(mDealer.webSite)){
						mDealerDetailInfo.add(DealerDetailInfo.newInstance(DealerDetailInfo.KeyTypeEnum.WEB, mDealer.webSite,	null));
					}
					if (!TextUtils.isEmpty(mDealer.email)){
						mDealerDetailInfo.add(DealerDetailInfo.newInstance(DealerDetailInfo.KeyTypeEnum.EMAIL, mDealer.email, null));
					}
					
					Utility.log("Dealer - prelevo i dati - 2");
				}
	        }

			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Utility.log("Dealer - post prelevo i dati - 1");
			// A false result with a dealer present (a cancelled task) skips all view updates and
			// leaves isLoading set, but still starts LoadBannersTask below.
			if (result || mDealer==null){
				
				Utility.log("Dealer - post prelevo i dati - 2");
				// isLoading is cleared on a true result and when the dealer could not be fetched,
				// which shows the error below, so later loadData calls load again.
				isLoading = false;
				if (mDealer==null) {
					Utility.showMessageForNetworkError(mContext);
					mProgressBar.setVisibility(View.GONE);
					Utility.log("Dealer - post prelevo i dati - 3");
					return;
				} else {
					Utility.log("Dealer - ARRIVA IL TASK 1");
					// Only the id path needs the title and share text refreshed; the argument path
					// set them in onCreateView.
					if (!TextUtils.isEmpty(mDealerObjectId)){
						if (mContext==null){
							Utility.log("mContext nullo");
						}else{
							Utility.log("mContext valido");
						}
						Utility.log("Dealer - ARRIVA IL TASK 2");
						refreshOptionMenu();
						
						mFragmentTitle  = mDealer.title;
						getFragmentActionBar().setTitle(mFragmentTitle);
						mBaseActivity.restoreActionBar(getFragmentActionBar());
					}
					Utility.log("Dealer - ARRIVA IL TASK 3");
					if (!TextUtils.isEmpty(mDealer.infos)){
						mDealerInfos.setText(mDealer.infos);
					}
					
					if (mCategory!=null && mCategory.macroCategoryFiles!=null){
					String imageName;
						if (mCategory.macroCategoryFiles.defaultImage!=null){
							 imageName = mCategory.macroCategoryFiles.defaultImage.replace(".png", "");
						}else{
							imageName = mCategory.macroCategoryFiles.imageIcon.replace(".png", "");
						}
						String imageUri = "drawable://" + mContext.getResources().getIdentifier(imageName, "drawable", mContext.getPackageName());
						mImageLoader.displayImage(imageUri, mDealerPlaceholderMacrocategory, uilOptions, mAnimateListener);						
					}
					
					mAdapter.setDealerDetailInfos(mDealerDetailInfo);
					
					ArrayList<String> urls = new ArrayList<String>();
					
					// Each image whose getUrl throws is skipped; a dealer with no images gets one
					// URL made from img_base_url plus icona.
					if (mDealer.images != null && mDealer.images.size()>0){
						for (int i = 0; i < mDealer.images.size(); i++) {
							try {
								String url = mDealer.images.get(i).getUrl();
								urls.add(url);
							} catch (Exception e) {}
						}	
					} else{
						urls.add(mContext.getString(R.string.img_base_url) + mDealer.icona);						
					}
					
					
					mDealerImagesPagerAdapter.setImagesUrl(urls);
					// The indicator is shown only when there is more than one page to swipe.
					if (urls.size()>1){
						mPagerIndicator.setVisibility(View.VISIBLE);
						mPagerIndicator.setSelectedColor(mContext.getResources().getColor(R.color.highlighted_text));
						mPagerIndicator.setFades(false);	
					}else{
						mPagerIndicator.setVisibility(View.GONE);
					}
					mPager.setCurrentItem(0);
					mPagerIndicator.setCurrentItem(0);
					
					mProgressBar.setVisibility(View.GONE);
					
					AnalyticsCore.trackDealer(mContext, mDealer.title);
				}
				
			}
			
			Utility.log("Dealer - post prelevo i dati - 4");
			// Reached by every path except the early return for a missing dealer.
			new LoadBannersTask().execute();
		}

	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		
		// Position 0 is the header and size+1 the footer, so only 1 to size map to rows at arg2-1;
		// with three rows, positions 1 to 3 act and 4 is ignored.
		if (arg2>0 && arg2<=mDealerDetailInfo.size() ){			
			DealerDetailInfo dealerDetailInfo = mDealerDetailInfo.get(arg2-1);
			
			if (dealerDetailInfo.key==DealerDetailInfo.KeyTypeEnum.DEAL){
				
				// Deals open in a dialog fragment rather than replacing this content.
				DealDetailFragment dealDetailFragment = DealDetailFragment.newInstance(mContext, mCategory, mDealer, dealerDetailInfo.deal, false);
				FragmentManager fragmentManager = mBaseActivity.getSupportFragmentManager();
				
				dealDetailFragment.show(fragmentManager, "dealDetail");

			} else  {
				
				switch (dealerDetailInfo.key) {
					case PHONE:

						boolean granted = true;

						// From API 23 the call permission is checked at runtime; when missing it
						// is requested and no call starts on this click.
						if (Build.VERSION.SDK_INT >= 23) {

							if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
									!= PackageManager.PERMISSION_GRANTED) {
								granted = false;
								ActivityCompat.requestPermissions(getActivity(),
										new String[]{Manifest.permission.CALL_PHONE},
										BaseActivity.PHONE_PERMISSION_REQUEST);
							}
						}

						if (granted){
							startCall();
						}



						break;

					case ADDRESS:
						Utility.clickOnAddress(mContext, mDealer.location.getLatitude(), mDealer.location.getLongitude());
						break;
						
					case WEB:
						String url = "";
						if (!mDealer.webSite.contains("http://") && !mDealer.webSite.contains("https://")){
							url = "http://";
						}
						url += mDealer.webSite;
						Utility.clickOnWebsite(mContext, url);
						break;
	
					case EMAIL:
						Utility.clickOnMail(mContext, mDealer.email);
						break;
						
					default:
						break;
				}		
			}
		}
	}	

	/**
	 * Fills the share template's #1# to #4# with the title, the address and the two store strings.
	 */
	private void refreshOptionMenu(){
		
		if (mDealer != null) {
			String shareString = mContext.getString(R.string.share_string_dealer);
			shareString = shareString.replace("#1#", mDealer.title);
			shareString = shareString.replace("#2#", Utility.getDealerAddress(mDealer));
			shareString = shareString.replace("#3#", mContext.getString(R.string.wut_on_playstore));
			shareString = shareString.replace("#4#", mContext.getString(R.string.wut_on_appstore));
			mBaseActivity.setShareText(shareString);
			getFragmentActionBar().setShareText(shareString);
		}
		mBaseActivity.setOptionMenu(BaseActivity.MENU_DEALER_SHARE);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_DEALER_SHARE);
    }	
	
	public void startLoopBanners(){
		// Cancels any running timer first so two rotations never run at once; mBanners must
		// already be set by LoadBannersTask.
		stopLoopBanners();
		if (mBanners.size()>0){
			bannerTimer = new Timer();
			refreshBanner(0);
			mBannerContainer.setVisibility(View.VISIBLE);
		}	
		else{
			mBannerContainer.setVisibility(View.GONE);
		}
	}
	
	public synchronized void stopLoopBanners(){	
		if (bannerTimer!=null){
			bannerTimer.cancel();
			bannerTimer = null;
		}
	}	
	
	/**
	 * First called on the UI thread, then from the Timer thread, so the image update is posted to
	 * the UI thread. Synchronization with stopLoopBanners keeps a cancel from racing the schedule.
	 * The next step comes after rotationPeriod seconds and wraps at the end: with three banners,
	 * position 2 is followed by 0.
	 */
	public synchronized void refreshBanner(final int position){
		
		if (mBanners!=null){

			final Banner banner = mBanners.get(position);
			
			mBaseActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mImageLoader.displayImage(banner.imageFile.getUrl(), mBannerImage, uilOptions, mAnimateListener);
					mInLineBanner = banner;
				}			
			});
			
			if (bannerTimer!=null){
				bannerTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						int nextPosition = position + 1;
						if (nextPosition==mBanners.size()){
							nextPosition = 0;	
						}					
						refreshBanner(nextPosition);					
					}
				}, banner.rotationPeriod * 1000);
			}
		}
	}
	
	private class LoadBannersTask extends AsyncTask<Void, Void, Boolean> {
		ArrayList<Banner> banners;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
			// Created on the UI thread before doInBackground fills it. Each run (onResume and after
			// LoadDataTask) starts from an empty list of its own, which replaces mBanners in
			// onPostExecute.
			banners = new ArrayList<Banner>();
		}

		@Override
		protected Boolean doInBackground(Void... pParam) {
			Boolean returnValue = true;
			ArrayList<Banner> allBanners;
			
			// The activity-level cache is filled by the first fetch and reused afterwards whatever
			// the current center point.
			if (mBaseActivity.mSavedBanners!=null){
				allBanners = mBaseActivity.mSavedBanners;
			} else {
				allBanners = Utility.getBanners(mCenterPoint, mCenterPointRadius);
				mBaseActivity.mSavedBanners = allBanners;
			}
			
			for (Banner banner : allBanners) {
				// Both bounds are inclusive.
				if (banner.priorityType >= mMinSectionBannerPriorityType && banner.priorityType <= mMaxSectionBannerPriorityType){
					banners.add(banner);
				}
			}
			
			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// doInBackground always returns true, so the rotation always restarts.
			if (result) {
				mBanners = banners;
				startLoopBanners();
			} 
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// cancel(true) interrupts the worker; doInBackground notices only at its isCancelled
			// check after the deal fetch.
			if (mLoadDataTask!=null) mLoadDataTask.cancel(true);
		} catch (Exception e) {}
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		stopLoopBanners();
		
		EventBus.getDefault().unregister(this);
	}
	
    /**
     * Delivered by EventBus only while registered, between onResume and onPause; loadData ignores
     * the event if a load is already running.
     */
    public void onEvent(BaseActivity.PushReceivedRefershContentDealer pEvent){
    	if (mBaseActivity.servicesConnected()){
    		loadData();
    	}
    }
	
	/**
	 * Fades the loaded bitmap in over 1000 ms and sets the view height to keep the bitmap's aspect
	 * ratio at the view's width: a 720-wide view showing a 360x200 bitmap gets ratio 2.0 and
	 * height 400.
	 */
	private static class AnimateDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			ImageView imageView = (ImageView)view;
			if (loadedImage!=null){
				FadeInBitmapDisplayer.animate(imageView, 1000);
				
	            double viewWidToBitmapWidRatio = (double)imageView.getWidth() / (double)loadedImage.getWidth();
	            imageView.getLayoutParams().height = (int)(loadedImage.getHeight() * viewWidToBitmapWidRatio);
			}
		}
	}
	
	public void startCall(){
		// Needs mDealer set, as it always is once a PHONE row exists.
		Utility.clickOnPhone(mContext, mDealer.phone);
	}
}
