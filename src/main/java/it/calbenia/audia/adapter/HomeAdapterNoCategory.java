/*
 * Binds each macro category to a list row that shows its colour, title, icon, placeholder drawable
 * and an offers pager that advances automatically. Every row with at least two offers owns a
 * java.util.Timer, stored in hstTimer under that row's pager. Its task runs on the timer thread,
 * computes the next page with wraparound, posts the move to the UI thread via movePager and
 * schedules the following run. A touch on any pager raises one shared pause flag for all rows,
 * which is lowered two seconds after the finger lifts. A row tap opens a SearchFragment built from
 * the category's title and the category itself, and stopAllSlideList cancels whatever timers
 * remain registered.
 */
package it.calbenia.audia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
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
import it.calbenia.audia.fragment.SearchFragment;
import it.calbenia.audia.model.MacroCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeAdapterNoCategory extends BaseAdapter {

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
	 * Shared by all rows and volatile, since the UI thread sets it and the timer threads read it.
	 */
	private volatile boolean bTimersPause = false;

	/**
	 * Used to run page moves on the UI thread and to open the search fragment when a row is
	 * tapped.
	 */
	private BaseActivity mBaseActivity = null;

	public HomeAdapterNoCategory(Context pContext, BaseActivity mBaseActivity) {
		this.mContext = pContext;
		this.mBaseActivity = mBaseActivity;
		inflater = LayoutInflater.from(pContext);
		mMacroCategory = new ArrayList<MacroCategory>();
		mImageLoader = ImageLoader.getInstance();
		// Images are cached in memory but not on disk, and the bkg_tile_fake stub is shown while
		// each one loads.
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
		// An index outside the list, or any other failure of get, is swallowed here and yields
		// null, which getView shows as a blank row.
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
		// Children are found once for a new row and kept in its ViewHolder tag; recycled rows read
		// the holder back.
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
		// The recycled pager may still be driven by the timer of its previous category; cancelling
		// it before rebinding stops that timer from advancing the pager with a stale offer count.
		Timer oldTimer = hstTimer.remove(holder.offerPager);
		if (oldTimer != null) {
			oldTimer.cancel();
		}

		final MacroCategory macroCategory = (MacroCategory) this.getItem(position);

		// Only the title and icon are cleared; the colour, placeholder, pager and click listener
		// stay as the recycled row left them.
		if (macroCategory == null) {
			holder.txtCategory.setText("");
			mImageLoader.displayImage("", holder.carouselIcon, uilOptions);
		} else {

			String color = macroCategory.color;
			// Needs a format Color.parseColor knows, e.g. "#00FF00", or it throws. If the colour
			// is null, the row gets the layout's background back.
			if (color != null) {
				holder.row.setBackgroundColor(Color.parseColor(color));
			} else {
				holder.row.setBackgroundResource(R.color.menu_background);
			}

			String category = macroCategory.title;
			holder.txtCategory.setText(category);

			// macroCategoryFiles is used without a null check, so each category must provide it.
			String imageUriCategory = macroCategory.macroCategoryFiles.imageIcon;
			mImageLoader.displayImage(imageUriCategory, holder.carouselIcon, uilOptions);
			
			holder.row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The category is captured when bound; rebinding the row installs a new
					// listener.
					mBaseActivity.addContent(SearchFragment.newInstance(mContext, macroCategory.title, macroCategory));				
				}
			});
			
			if (macroCategory.macroCategoryFiles.defaultImage != null) {
				String imageName = macroCategory.macroCategoryFiles.defaultImage.replace(".png", "");
				String imageUriOffer = "drawable://" + mContext.getResources().getIdentifier(imageName, "drawable", mContext.getPackageName());
				mImageLoader.displayImage(imageUriOffer, holder.placeholderMacrocategory, uilOptions, mAnimateListener);
			}

			// A new pager adapter per bind keeps a recycled row from showing the offers of the
			// category it held before.
			final OfferPagerAdapter offerPagerAdapter = new OfferPagerAdapter(mContext, macroCategory);
			holder.offerPager.setAdapter(offerPagerAdapter);
			offerPagerAdapter.setOffers(macroCategory.offers);

			if (macroCategory.offers != null && macroCategory.offers.size() > 0) {
				
				// Touch down pauses every slideshow, and touch up schedules the resume.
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

				// Resets the pager to the first offer, since a recycled pager can be on any page.
				holder.offerPager.setCurrentItem(0);

				// More than one offer is needed to slide.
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
		// Milliseconds between moves, raised to 7000 on devices below API level 11.
		int timerTime = 3500;

		if (android.os.Build.VERSION.SDK_INT < 11) {
			timerTime = 7000;
		}

		// Each scheduled task runs once and queues the next at its end, so moves are spaced one
		// delay apart and cancelling the timer breaks the chain.
		slideshowTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				// When debug mode is on, the task ends without rescheduling, so this row stops
				// after the first delay.
				if (!Utility.isDebugMode()) {
					int pagerPosition = offerPager.getCurrentItem();
					// A paused tick skips the move but still reschedules, so sliding resumes at
					// the first tick after the flag clears.
					if (!bTimersPause) {
						pagerPosition++;
						// Example: with 4 offers on page 3, position 4 equals the size and wraps
						// to 0.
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
		// The timer thread cannot change the pager itself, so the move is posted to the UI thread.
		mBaseActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				offerPager.setCurrentItem(position, true); // with animation
			}
		});
	}
	
	public void stopAllSlideList() {

		// Each registered timer is cancelled so its pending task never runs, pagers keep their
		// current page, and the emptied table lets later binds register afresh.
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

		// The Handler uses the calling thread's looper, so callers must be on a looper thread such
		// as the UI thread that delivers the touch event.
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				bTimersPause = false;
			}
		};

		// Example: lifting the finger at time t clears the pause at t + 2 s, and each row moves
		// again at its next tick.
		handler.postDelayed(r, 2000);
	}

	/**
	 * The list is kept by reference and must not be null, since getCount calls size() unchecked;
	 * the rebinds this triggers restart the timers of the visible rows.
	 */
	public void setCategories(ArrayList<MacroCategory> pMacroCategory) {
		mMacroCategory = pMacroCategory;
		notifyDataSetChanged();
	}

	/**
	 * Attached to each row view through setTag, so reused rows avoid repeated findViewById
	 * lookups.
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
		 * Static, so all instances of this adapter share one list of URIs already faded in;
		 * nothing is ever removed from it.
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
				// Example: the first completed load of a drawable URI fades in over 500 ms and is
				// recorded; any later row with the same URI shows it without a fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Holds a selected page index, which defaults to zero until the constructor sets it.
	 */
	public class ChangePageEvent {
		public int pageSelected = 0;
		public ChangePageEvent(int pPageSelected) {
			pageSelected = pPageSelected;
		}
	}
	
	/**
	 * Its background step returns true without doing any work.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return true;
	    }
	}

}
