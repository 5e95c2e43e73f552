/*
 * Backs a plain list of deals. setDeals copies the given list and notifies, and getView reuses
 * rows through a view holder, showing the title, the dealer's title and one picture. The picture's
 * address is worked out per row and loaded through the ImageLoader singleton with memory-only
 * caching.
 */
package it.calbenia.audia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.calbenia.audia.R;
import it.calbenia.audia.model.Deal;

import java.util.ArrayList;

/**
 * Deals in the order given: title, dealer and picture. DealListFragment reads clicks from its own
 * list by position, so nothing is sorted or filtered here.
 */
public class DealAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Replaced as a whole by setDeals, never changed in place, so positions stay stable between
	 * notifications.
	 */
	ArrayList<Deal> mDeals;

	ImageLoader mImageLoader;
	/**
	 * The same memory-only, RGB_565 options with a stub tile that the other image adapters use.
	 */
	DisplayImageOptions uilOptions;

	public DealAdapter(Context pContext) {
		mContext = pContext;
		inflater = LayoutInflater.from(pContext);
		mDeals = new ArrayList<Deal>();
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
		return mDeals.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeals.get(position);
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
			// Inflated against the parent for its layout params, but not attached; the list
			// attaches the row.
			convertView = inflater.inflate(R.layout.deal_list_row, parent, false);
			holder.imgDeal = (ImageView) convertView.findViewById(R.id.imgDeal);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Deal deal = (Deal) getItem(position);
		holder.title.setText(deal.title);
		// A deal without a dealer gets empty text, so a recycled row does not keep an earlier
		// dealer's name.
		holder.text.setText(deal.dealer == null ? "" : deal.dealer.title);

		// The first image, else the poster, as the deal detail shows them.
		String imageUri = "";
		// Any exception while reading the images leaves the address as it was, and the load below
		// still runs for the row.
		try {
			if (deal.images != null && deal.images.size() > 0) {
				// A gallery entry gives a full URL through getUrl, while locandina is a file name
				// that needs img_base_url in front.
				imageUri = deal.images.get(0).getUrl();
			} else if (!TextUtils.isEmpty(deal.locandina)) {
				imageUri = mContext.getString(R.string.img_base_url) + deal.locandina;
			}
		} catch (Exception e) {
		}
		mImageLoader.displayImage(imageUri, holder.imgDeal, uilOptions);

		return convertView;
	}

	public void setDeals(ArrayList<Deal> pDeals) {
		// A null list becomes empty; a copy, so later changes to the caller's list do not reach
		// the rows before the next notify.
		mDeals = pDeals == null ? new ArrayList<Deal>() : new ArrayList<Deal>(pDeals);
		notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView imgDeal;
		TextView title;
		TextView text;
	}
}
