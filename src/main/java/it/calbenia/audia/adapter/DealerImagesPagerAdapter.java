/*
 * Shows one remote image per URL as the pages of a ViewPager, and also acts as that pager's
 * page-change listener. Each page is inflated from the dealer_image layout. Its image is loaded
 * asynchronously by the shared Universal Image Loader instance, with a stub tile and both memory
 * and disk caching, and a shared listener fades an image in the first time its URL finishes
 * loading. setImagesUrl swaps the list, and because getItemPosition reports every page as gone,
 * the pager then rebuilds all pages. Scroll and selection events reach an UnderlinePageIndicator
 * only after setViewPager has supplied one.
 */
package it.calbenia.audia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.UnderlinePageIndicator;

import it.calbenia.audia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class DealerImagesPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

	Context mContext;
	LayoutInflater mInflater;
	ArrayList<String> mImagesUrl;
	com.nostra13.universalimageloader.core.ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	ImageLoadingListener mAnimateFirstListener;
	/**
	 * Null until setViewPager is called; page events that arrive before then are dropped.
	 */
	UnderlinePageIndicator mUnderlinePageIndicator = null;

	public DealerImagesPagerAdapter() {
	}

	/**
	 * Only this constructor sets mContext, which instantiateItem needs in order to get its
	 * inflater.
	 */
	public DealerImagesPagerAdapter(Context pContext) {
		mContext = pContext;
		mImagesUrl = new ArrayList<String>();
		mImageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		// RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, at the cost of
		// alpha. The bkg_tile_fake stub shows until the image arrives.
		uilOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).showStubImage(R.drawable.bkg_tile_fake)
				.cacheOnDisc(true).cacheInMemory(true)
				.build();

		mAnimateFirstListener = new AnimateFirstDisplayListener();
	}

	public void setViewPager(UnderlinePageIndicator pUnderlinePageIndicator) {
		mUnderlinePageIndicator = pUnderlinePageIndicator;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and recreate
		// all pages, so a new URL list never leaves old images on screen.
		return POSITION_NONE;
	}
	
	/**
	 * The list is kept by reference; a null list gives zero pages through getCount.
	 */
	public void setImagesUrl(ArrayList<String> pUrls) {
		mImagesUrl = pUrls;
		notifyDataSetChanged();
	}

	@Override
    public Object instantiateItem(ViewGroup container, int position) {
		if(mInflater == null) 
			mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		// Inflated without a parent, so the page is attached by the explicit addView below.
		View layout = mInflater.inflate(R.layout.dealer_image, null);
		
		String url = mImagesUrl.get(position);
		ImageView imgDealer = (ImageView) layout.findViewById(R.id.imgDealer);
		mImageLoader.displayImage(url, imgDealer, uilOptions, mAnimateFirstListener);
		
		container.addView(layout);
		// The page view itself is the key object, which is why isViewFromObject compares by
		// identity and destroyItem can cast it back to a View.
		return layout;
	}

	@Override
	public int getCount() {
		return mImagesUrl == null ? 0 : mImagesUrl.size();
	}

	@Override
    public void destroyItem(View container, int position, Object object) {
	    ((ViewGroup) container).removeView((View) object);
    }
	
	@Override
    public boolean isViewFromObject(View view, Object object) {
	    return view == object;
    }
	
	@Override
	public android.os.Parcelable saveState() {
	    // No pager state is saved.
	    return null;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {  	
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if(mUnderlinePageIndicator != null) {
			mUnderlinePageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}	

	@Override
	public void onPageSelected(int position) {
		if(mUnderlinePageIndicator != null) {
			mUnderlinePageIndicator.onPageSelected(position);
		}
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so every adapter instance shares one record of the URLs that have already faded
		 * in. Entries are never removed, and contains scans the list linearly.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			ImageView imageView = (ImageView) view;
			if (loadedImage != null) {
				// Example: the first completed load of a URL fades in over 500 ms and records the
				// URL. When the page is recreated and the same URL completes again, the image
				// appears without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
