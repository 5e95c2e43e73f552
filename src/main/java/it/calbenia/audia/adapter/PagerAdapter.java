package it.calbenia.audia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.model.MacroCategory;

import java.util.ArrayList;

/**
 * The offers list beside the macro category carousel: one row per carousel row, each a pager of
 * that macro category's offers. It repeats the categories 50 times with the same indexing as
 * MacroCategoryAdapter, so both lists can be driven with the same row numbers. It runs no timer
 * of its own: OffersFragment moves the rows and their pagers.
 */
public class PagerAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<MacroCategory> mMacroCategory;

	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;

	public PagerAdapter(Context pContext) {
		mContext = pContext;
		inflater = LayoutInflater.from(pContext);
		mMacroCategory = new ArrayList<MacroCategory>();
		mImageLoader = ImageLoader.getInstance();
		uilOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.showStubImage(R.drawable.bkg_tile_fake)
			.build();
	}

	@Override
	public int getCount() {
		// 4 categories give 200 rows, and row 137 shows category 137 % 4 = 1.
		return mMacroCategory.size() * 50;
	}

	@Override
	public Object getItem(int position) {
		if (mMacroCategory.size() == 0 || position < 0) {
			return null;
		}
		return mMacroCategory.get(position % mMacroCategory.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.pager_list_row, parent, false);
			holder.placeholderMacrocategory = (ImageView) convertView.findViewById(R.id.placeholderMacrocategory);
			holder.offerPager = (ViewPager) convertView.findViewById(R.id.pager);
			// Tells OffersFragment the page shown, so its slideshow goes on from there.
			holder.offerPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

				@Override
				public void onPageSelected(int pageSelected) {
					EventBus.getDefault().post(new ChangePageEvent(pageSelected));
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MacroCategory macroCategory = (MacroCategory) getItem(position);

		// Behind the offers, and alone when the category has none, the category's default image.
		String placeholderUri = "";
		if (macroCategory.macroCategoryFiles != null && macroCategory.macroCategoryFiles.defaultImage != null) {
			String imageName = macroCategory.macroCategoryFiles.defaultImage.replace(".png", "");
			placeholderUri = "drawable://" + mContext.getResources().getIdentifier(imageName, "drawable", mContext.getPackageName());
		}
		mImageLoader.displayImage(placeholderUri, holder.placeholderMacrocategory, uilOptions);

		// Taps on a page post OfferPagerAdapter.LoadOfferEvent, which OffersFragment handles.
		OfferPagerAdapter offerPagerAdapter = new OfferPagerAdapter(mContext, macroCategory);
		holder.offerPager.setAdapter(offerPagerAdapter);
		offerPagerAdapter.setOffers(macroCategory.offers);

		return convertView;
	}

	public void setCategories(ArrayList<MacroCategory> pMacroCategory) {
		mMacroCategory = pMacroCategory == null ? new ArrayList<MacroCategory>()
				: new ArrayList<MacroCategory>(pMacroCategory);
		notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView placeholderMacrocategory;
		ViewPager offerPager;
	}

	/**
	 * Posted on the default EventBus when a row's pager shows another page.
	 */
	public class ChangePageEvent {
		public int pageSelected = 0;

		public ChangePageEvent(int pPageSelected) {
			pageSelected = pPageSelected;
		}
	}
}
