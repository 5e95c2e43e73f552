/*
 * Turns a list of macro categories into list rows, each with a background colour, a title, an
 * icon, a placeholder drawable and a horizontal pager of that category's offers that advances by
 * itself. A row with more than one offer gets its own java.util.Timer, registered in hstTimer
 * under the row's pager. That timer's task wakes on the timer thread, picks the next page with
 * wraparound, hands the move to the UI thread through movePager and then reschedules itself.
 * Touching any pager sets one shared pause flag that stops every row from advancing, and releasing
 * the finger clears the flag two seconds later. Tapping a row opens a DealListFragment for its
 * category, and stopAllSlideList cancels every timer still registered.
 */
package it.calbenia.audia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.components.CustomTouchListener;
import it.calbenia.audia.components.CustomViewPager;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.fragment.DealListFragment;
import it.calbenia.audia.model.MacroCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<MacroCategory> mMacroCategory;
    
	LayoutInflater inflater;
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	AnimateDisplayListener mAnimateListener;

	/**
	 * One timer per row's pager. Each bind cancels the pager's timer and starts one for the
	 * category the row now shows; stopAllSlideList cancels them all.
	 */
	private Hashtable<ViewPager, Timer> hstTimer = null;
	/**
	 * Volatile because it is written on the UI thread and read by every timer thread; one flag
	 * pauses all rows at once.
	 */
	private volatile boolean bTimersPause = false;

	/**
	 * Supplies the UI thread for page moves and hosts the fragment opened when a row is tapped.
	 */
	private BaseActivity mBaseActivity = null;

	public HomeAdapter(Context pContext, BaseActivity mBaseActivity) {
		this.mContext = pContext;
		this.mBaseActivity = mBaseActivity;
		inflater = LayoutInflater.from(pContext);
		mMacroCategory = new ArrayList<MacroCategory>();
		mImageLoader = ImageLoader.getInstance();
		// Memory cache only, with no disk cache; the stub tile shows while an image loads.
		uilOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(false)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).showStubImage(R.drawable.bkg_tile_fake)
				.build();
		mAnimateListener = new AnimateDisplayListener();
		hstTimer = new Hashtable<ViewPager, Timer>();
		hstTimer.clear();
	}

	@Override
	public int getCount() {
		return mMacroCategory.size();
	}

	@Override
	public Object getItem(int position) {
		Object macrocategory = null;
		int pos = position;
		// Any failure of get, such as an index outside the list, is swallowed and yields null,
		// which getView renders as an emptied row.
		try {
			macrocategory = mMacroCategory.get(pos);
		} catch (Exception e) {
		}
		return macrocategory;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row view has its children looked up once and stored in a ViewHolder tag; recycled
		// rows reuse that holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.home_list_row, parent, false);
			holder.row = (RelativeLayout) convertView.findViewById(R.id.row);
			holder.txtCategory = (TextView) convertView.findViewById(R.id.txtCategory);
			holder.carouselIcon = (ImageView) convertView.findViewById(R.id.carouselIcon);
			holder.category_offers = (RelativeLayout) convertView.findViewById(R.id.category_offers);
			holder.placeholderMacrocategory = (ImageView) convertView.findViewById(R.id.placeholderMacrocategory);
			holder.offerPager = (CustomViewPager)convertView.findViewById(R.id.pager);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row may still carry the timer of the category it showed before. Removing and
		// cancelling that timer first keeps it from moving the pager with the old category's offer
		// count.
		Timer oldTimer = hstTimer.remove(holder.offerPager);
		if (oldTimer != null) {
			oldTimer.cancel();
		}

		final MacroCategory macroCategory = (MacroCategory) this.getItem(position);

		// Only the title and icon are reset here; the background, placeholder, pager and click
		// listener keep whatever the recycled row had.
		if (macroCategory == null) {
			holder.txtCategory.setText("");
			mImageLoader.displayImage("", holder.carouselIcon, uilOptions);
		} else {

			String color = macroCategory.color;
			// Color.parseColor accepts strings such as "#FF0000" or "#80FF0000" and throws
			// IllegalArgumentException on unknown formats. Without a colour the row gets the
			// layout's background back.
			if (color != null) {
				holder.row.setBackgroundColor(Color.parseColor(color));
			} else {
				holder.row.setBackgroundResource(R.color.menu_background);
			}

			String category = macroCategory.title;
			holder.txtCategory.setText(category);

			// macroCategoryFiles is dereferenced without a check, so every category must carry it.
			String imageUriCategory = macroCategory.macroCategoryFiles.imageIcon;
			mImageLoader.displayImage(imageUriCategory, holder.carouselIcon, uilOptions);
			
			holder.row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Captures the category bound at this moment; the next bind of the row
					// replaces this listener.
					mBaseActivity.addContent(DealListFragment.newInstance(mContext, macroCategory));				
				}
			});
			
			if (macroCategory.macroCategoryFiles.defaultImage != null) {
				String imageName = macroCategory.macroCategoryFiles.defaultImage.replace(".png", "");
				String imageUriOffer = "drawable://" + mContext.getResources().getIdentifier(imageName, "drawable", mContext.getPackageName());
				mImageLoader.displayImage(imageUriOffer, holder.placeholderMacrocategory, uilOptions, mAnimateListener);
			}

			// A fresh adapter on each bind means the pager never shows offers of a category that
			// the recycled row held earlier.
			final OfferPagerAdapter offerPagerAdapter = new OfferPagerAdapter(mContext, macroCategory);
			holder.offerPager.setAdapter(offerPagerAdapter);
			offerPagerAdapter.setOffers(macroCategory.offers);

			if (macroCategory.offers != null && macroCategory.offers.size() > 0) {
				
				// Pressing the pager pauses all slideshows, and lifting the finger starts the
				// delayed resume.
				holder.offerPager.setCustomTouchListener(new CustomTouchListener() {
					
					@Override
					public void onActionUp() {
						resumeAllSlideList();						
					}
					
					@Override
					public void onActionDown() {
						pauseAllSlideList();
					}
				});
				
				holder.category_offers.setVisibility(View.VISIBLE);

				// Returns to the first offer, since a recycled pager may have been left on any
				// page.
				holder.offerPager.setCurrentItem(0);

				// A single offer never slides.
				if (macroCategory.offers.size() > 1) {
					Timer slideshowTimer = new Timer();
					hstTimer.put(holder.offerPager, slideshowTimer);
					slideList(slideshowTimer, macroCategory, holder.offerPager);
				}
			} else {
				holder.offerPager.setCustomTouchListener(null);
				holder.category_offers.setVisibility(View.GONE);
			}

		}

		return convertView;
	}

	// per far scorrere le offerte
	public void slideList(final Timer slideshowTimer, final MacroCategory macroCategory, final ViewPager offerPager) {
		// Delay in milliseconds before each move; it is doubled to 7000 below API level 11.
		int timerTime = 3500;

		if (android.os.Build.VERSION.SDK_INT < 11) {
			timerTime = 7000;
		}

		// A one-shot task that schedules the next one itself at the end of run, so moves come one
		// delay apart and cancelling the timer ends the chain.
		slideshowTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				// In debug mode the task returns without rescheduling, so the row never slides.
				if (!Utility.isDebugMode()) {
					int pagerPosition = offerPager.getCurrentItem();
					// While paused, the move is skipped but the chain still reschedules, so
					// sliding picks up at the first tick after the pause flag clears.
					if (!bTimersPause) {
						pagerPosition++;
						// Example: with 3 offers and the pager on page 2, the next position 3
						// reaches the size and wraps to 0.
						if (pagerPosition >= macroCategory.offers.size()) {
							pagerPosition = 0;
						}

						movePager(offerPager, pagerPosition);
					}
					slideList(slideshowTimer, macroCategory, offerPager);
				}
			}
		}, timerTime);
	}

	public void movePager(final ViewPager offerPager, final int position) {
		// The task runs on the timer's own thread, so the page change is posted to the UI thread.
		mBaseActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				offerPager.setCurrentItem(position, true); // with animation
			}
		});
	}
	
	public void stopAllSlideList() {

		// Cancelling stops each timer's pending task while the pagers stay on their current page;
		// clearing the table lets later binds register new timers.
		Enumeration<Timer> enumTimer = hstTimer.elements();

		while (enumTimer.hasMoreElements()) {
			Timer timer = enumTimer.nextElement();
			timer.cancel();
		}

		hstTimer.clear();
	}

	public void pauseAllSlideList() {
		bTimersPause = true;
	}

	public void resumeAllSlideList() {

		// The Handler binds to the calling thread's looper, so this must run on a looper thread,
		// such as the UI thread that delivers touch callbacks.
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				bTimersPause = false;
			}
		};

		// Example: a finger lifted at time t clears the pause at t + 2 s, and each row then moves
		// at its next tick.
		handler.postDelayed(r, 2000);
	}

	public void setCategories(ArrayList<MacroCategory> pMacroCategory) {
		// Kept by reference, and must not be null because getCount calls size() without a check.
		// Running timers are not reset here.
		mMacroCategory = pMacroCategory;
		// Visible rows are bound again, and each bind restarts the timer for the category that row
		// now shows.
		notifyDataSetChanged();
	}

	/**
	 * Cached on each row view through setTag, so getView skips the findViewById lookups when a row
	 * is reused.
	 */
	class ViewHolder {
		RelativeLayout row;
		TextView txtCategory;
		ImageView carouselIcon;
		RelativeLayout category_offers;
		ImageView placeholderMacrocategory;
		CustomViewPager offerPager;
	}

	private static class AnimateDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so every instance of this adapter shares one list of URIs that have already
		 * faded in; entries stay for the life of the process.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Example: the first completed load of a placeholder URI fades in over 500 ms and
				// is recorded; later rows showing the same drawable display it at once.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Carries a selected page index, which is zero unless another value is passed to the
	 * constructor.
	 */
	public class ChangePageEvent {
		public int pageSelected = 0;
		public ChangePageEvent(int pPageSelected) {
			pageSelected = pPageSelected;
		}
	}

}
