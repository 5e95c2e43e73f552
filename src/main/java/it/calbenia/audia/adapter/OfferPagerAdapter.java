/*
 * Builds one ViewPager page per Offer, inflating each page fresh with a title tinted by the macro
 * category's colour, the address, an image loaded through Universal Image Loader, optional
 * discount text and a badge chosen from badgeType. Tapping a page lays a coloured overlay on it
 * for 100 ms, then removes it and posts a LoadOfferEvent on the default EventBus. The adapter is
 * also a page-change listener, and forwards scroll and selection to an UnderlinePageIndicator when
 * setViewPager has supplied one. Because getItemPosition answers POSITION_NONE, each setOffers
 * call makes the pager drop and rebuild all its pages.
 */
package it.calbenia.audia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.UnderlinePageIndicator;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.model.MacroCategory;
import it.calbenia.audia.model.Offer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class OfferPagerAdapter extends android.support.v4.view.PagerAdapter implements ViewPager.OnPageChangeListener {

	/**
	 * These are compared with Offer.badgeType. Any other non-zero value leaves imageName empty
	 * below.
	 */
	public static final int BADGE_TYPE_NONE = 0;
	public static final int BADGE_TYPE_TIMED = 1;
	public static final int BADGE_TYPE_MOBILE = 2;
	public static final int BADGE_TYPE_WEB = 3;
	public static final int BADGE_TYPE_JUST_TODAY = 4;
	
	UnderlinePageIndicator mUnderlinePageIndicator = null;
	Context mContext;
	ArrayList<Offer> mOffers;
	LayoutInflater mInflater;
	
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	ImageLoadingListener mAnimateFirstListener;

	MacroCategory mMacroCategory;
	
	
	/**
	 * Leaves every field null; getCount copes with this by returning 0.
	 */
	public OfferPagerAdapter() {}
	
	public OfferPagerAdapter(Context pContext, MacroCategory pMacroCategory) {

		mContext = pContext;
		mOffers = new ArrayList<Offer>();
		
		mImageLoader = ImageLoader.getInstance();
		
		/*
		 * Opzioni per il binding delle immagini
		 */
		uilOptions = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565) 
			.imageScaleType(ImageScaleType.EXACTLY)
			.showStubImage(R.drawable.bkg_tile_fake) 
			.cacheOnDisc(true)
			.cacheInMemory(true) 
			.build();
		
		// A single listener serves the offer image and the badge, so each one fades in the first
		// time its URI is shown.
		mAnimateFirstListener = new AnimateFirstDisplayListener();
		
		mMacroCategory = pMacroCategory;
	}

	
    /**
     * Until this is called, onPageScrolled and onPageSelected do nothing.
     */
    public void setViewPager(UnderlinePageIndicator pUnderlinePageIndicator) {
        mUnderlinePageIndicator = pUnderlinePageIndicator;
    }	
	
	public void setOffers(ArrayList<Offer> pOffers) {
		mOffers = pOffers;
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Il layout della singola pagina
		if(mInflater==null)
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated with no parent, so the root's layout attributes are not applied here; the view
		// is attached to the container just before it is returned.
		View layout = mInflater.inflate(R.layout.single_offer, null);
		
		/*
		 * Titolo centrale
		 */
		final Offer offer = mOffers.get(position);
		TextView titleOffer = (TextView)layout.findViewById(R.id.titleOffer);
		String color = mMacroCategory.color;
		// Accepts strings such as "#RRGGBB". A null colour keeps the layout's default text colour.
		if(color!=null) {
			titleOffer.setTextColor(Color.parseColor(color));
		}
		titleOffer.setText(offer.title);
		
		/*
		 * Indirizzo Deal
		 */
		TextView offerAddress = (TextView)layout.findViewById(R.id.offerAddress);
		offerAddress.setText(offer.address);
		
		/*
		 * Inserimento immagine
		 */
		ImageView imgOffer = (ImageView)layout.findViewById(R.id.imgOffer);
		// When the offer has no image, an empty string goes to the loader instead of a URL.
		String url = "";
		if(offer.offerImage!=null)
			url = offer.offerImage.getUrl();
		mImageLoader.displayImage(url, imgOffer, uilOptions, mAnimateFirstListener);		
		
		
		/*
		 * Descrizione Sconto correlata all'immagine
		 */
		TextView discountDescription = 
								(TextView)layout.findViewById(R.id.txtDiscountDescription);
		// isEmpty is true for both null and "", and either one hides the view.
		if(TextUtils.isEmpty(offer.discountDescription)) {
			discountDescription.setVisibility(View.GONE);
		}
		else {
			discountDescription.setVisibility(View.VISIBLE);
			discountDescription.setText(offer.discountDescription);
		}
		
		/*
		 * Webservice restituisce questa info come in crementale da 0 a 4.
		 * 0 - Nessuna preferenza: non visualizzo il badge
		 * 1 - Acquistabile fino ... visualizzo il badge time
		 * 2 - Solo telefonico ... visualizzo il badge phone
		 * 3 - Solo on line	... visualizzo il badge pc
		 * 4 - A consumare solo oggi ... visualizzo il badge today
		 */
		ImageView imgBadgeType = (ImageView)layout.findViewById(R.id.imgBadgeType);
		if(offer.badgeType==BADGE_TYPE_NONE) {
			// INVISIBLE rather than GONE, so the badge's space is kept and the layout does not
			// shift.
			imgBadgeType.setVisibility(View.INVISIBLE);
		}
		else {
			imgBadgeType.setVisibility(View.VISIBLE);
			String imageName="";
			switch(offer.badgeType) {
				case BADGE_TYPE_TIMED: 
						imageName = "deal_badge_time";
						break;
				case BADGE_TYPE_MOBILE: 
						imageName = "deal_badge_phone";
						break;
				case BADGE_TYPE_WEB: 
						imageName = "deal_badge_pc";
						break;
				case BADGE_TYPE_JUST_TODAY: 
						imageName = "deal_badge_today_only";
						break;
			}					
			String badgeTypeUrl = 
					"drawable://" 
					+mContext.getResources().getIdentifier(imageName,"drawable",mContext.getPackageName());
			mImageLoader.displayImage(badgeTypeUrl, 
									  imgBadgeType, 
									  uilOptions, 
									  mAnimateFirstListener);
		}

		
		RelativeLayout offerContainer = (RelativeLayout)layout.findViewById(R.id.offerContainer);
		// The listener keeps the position, not the offer. The offer is looked up on the click, so
		// the one tapped is sent even if setOffers runs during the delay.
		offerContainer.setOnClickListener(new CustomOnClickListener(position));
		
	    // The returned layout is the page key, and isViewFromObject and destroyItem rely on it
	    // being this same view.
	    container.addView(layout);
	    
	    return layout;
	}	
	
	
	@SuppressLint("NewApi")
	private class CustomOnClickListener implements View.OnClickListener {

		int clickPosition;
		
		public CustomOnClickListener(int position) {
			clickPosition =  position;
		}
		
		@Override
		public void onClick(View v) {
		
			// The listener is attached only to offerContainer, so v is always that RelativeLayout.
			final RelativeLayout r = (RelativeLayout)v;
			// The overlay fills the container with the selector colour as press feedback until the
			// delayed runnable removes it.
			final RelativeLayout r1 = new RelativeLayout(v.getContext());
			r1.setBackgroundColor(mContext.getResources().getColor(R.color.selector));
			
			RelativeLayout.LayoutParams params = 
									new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,	
								    RelativeLayout.LayoutParams.MATCH_PARENT);
			
			r1.setLayoutParams(params);
			r.addView(r1);
			
			final Offer offer = mOffers.get(clickPosition);
			// A Handler built in onClick is bound to the UI thread's looper, so the runnable may
			// touch the views.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			    public void run() {
					r.removeView(r1);
					EventBus.getDefault().post(new LoadOfferEvent(offer));
			    }
			}, 100);
		}
	}
	
	@Override
	public int getCount() {
		// Guards the no-argument constructor, where mOffers stays null.
		return mOffers==null? 0 : mOffers.size();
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
	public Parcelable saveState() {
		// Returning null means the pager saves no adapter state.
		return null;
	}	
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   		if(mUnderlinePageIndicator!=null)
   			mUnderlinePageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
		
	}

	@Override
	public void onPageSelected(int position) {
   		if(mUnderlinePageIndicator!=null)
   			mUnderlinePageIndicator.onPageSelected(position);
		
	}

	// Always recreate pages when the data set changes
	@Override
	public int getItemPosition(Object object) {
		// Since every page is rebuilt, images are requested from the loader again, and with memory
		// and disc caching they normally come from the cache.
		return POSITION_NONE;
	}

	/**
	 * Subscribers on the default EventBus receive this with the offer that was tapped.
	 */
	public class LoadOfferEvent {
    	public Offer offer;
    
    	public LoadOfferEvent(Offer pOffer) 
    	{
    		offer = pOffer;
    	}
	}	
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every adapter instance and grows by one entry per distinct
		 * URI. The synchronized wrapper guards calls that arrive from more than one thread.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			ImageView imageView = (ImageView) view;
			// Only the first successful load of a URI fades in over 500 ms; later displays of the
			// same URI appear at once.
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay && loadedImage!=null) {
				FadeInBitmapDisplayer.animate(imageView, 500);
				displayedImages.add(imageUri);
			}
		}
	}	
}
