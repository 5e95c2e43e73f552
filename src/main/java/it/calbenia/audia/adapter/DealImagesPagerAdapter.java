/*
 * Pages through a deal's images in a ViewPager, one page per URL, using Universal Image Loader to
 * fetch, cache and display each image. The same object also listens for page changes and forwards
 * them to an optional UnderlinePageIndicator, so the indicator follows the pager. Replacing the
 * URL list with setImagesUrl rebuilds every page, because getItemPosition reports each page as
 * gone. A shared static list of already shown URIs makes only the first display of each image fade
 * in.
 */
package it.calbenia.audia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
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
public class DealImagesPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{

	LayoutInflater mInflater;
	UnderlinePageIndicator mUnderlinePageIndicator = null;
	Context mContext;
	ArrayList<String> mImagesUrl;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	ImageLoadingListener mAnimateFirstListener;
	
	/**
	 * Leaves the context, loader and URL list unset; getCount then returns 0 because the list is
	 * null.
	 */
	public DealImagesPagerAdapter() {
	}
	
	public DealImagesPagerAdapter(Context pContext) {
		mContext = pContext;
		
		mImagesUrl = new ArrayList<String>();
		
		mImageLoader = ImageLoader.getInstance();
		// RGB_565 uses 2 bytes per pixel instead of 4. The stub drawable shows while the image
		// loads, and images are cached both in memory and on disk.
		uilOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.showStubImage(R.drawable.bkg_tile_fake)
		.cacheOnDisc(true)
        .cacheInMemory(true)
		.build(); 

		mAnimateFirstListener = new AnimateFirstDisplayListener();
	}
	
	public void setViewPager(UnderlinePageIndicator pUnderlinePageIndicator) {
		// The indicator is only fed the scroll and selection events forwarded below; nothing here
		// attaches the pager to it.
		mUnderlinePageIndicator = pUnderlinePageIndicator;
	}
	
	public void setImagesUrl(ArrayList<String> pUrls) {
		mImagesUrl = pUrls; 
		notifyDataSetChanged();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflate a new layout from our resources
		
		if(mInflater == null) {
			 // Created on first use and then reused for every later page.
			 mInflater = (LayoutInflater)mContext.getSystemService(
					 Context.LAYOUT_INFLATER_SERVICE);
		} 
		
		// Inflated without a parent because the view is added to the container by hand just below.
		View layout = mInflater.inflate(R.layout.deal_image, null);
		
		String url = mImagesUrl.get(position);
		
		ImageView imgDeal = (ImageView) layout.findViewById(R.id.imgDeal); 
		// Loading is asynchronous: the stub shows first and the listener runs once the bitmap
		// arrives.
		mImageLoader.displayImage(url, imgDeal, uilOptions, mAnimateFirstListener);
		
		// Add the newly created View to the ViewPager
		container.addView(layout);
		
		return layout;
	}

	@Override
	public int getCount() {
		// return the number of pages
		// protection for null object
		return mImagesUrl == null ? 0 : mImagesUrl.size();
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewGroup) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// return if the object (second parameter) is associated with the view (first parameter)
		return view == object;
	}

	@Override
	 public Parcelable saveState() {
	  // Nothing is saved, so pages are rebuilt from the current URL list after a restore.
	  return null;
	 }

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// if underline is set, do action on it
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
	
	@Override
	public int getItemPosition(Object object) {
	    // Makes the ViewPager discard and recreate every page on notifyDataSetChanged, so a new
	    // URL list is always shown even when positions match.
	    return POSITION_NONE;
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and shared by every adapter instance, so an image that has faded in once shows
         * without animation in later pagers too; the list is synchronized because all instances
         * share it.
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
                // The fade of 500 ms runs only for a URI not seen before. For example, loading the
                // same URL a second time skips the animation.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri); 
                }
            }
        }
	}
}
