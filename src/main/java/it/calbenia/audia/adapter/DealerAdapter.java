/*
 * Backs a plain list of dealers. setDealers copies the list and notifies, and getView fills each
 * reused row with the title, an address built by Utility.getDealerAddress and one picture. The
 * picture is the first gallery image, else the icon file under img_base_url, and it is loaded
 * through the ImageLoader singleton with memory-only caching and a stub tile.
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
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Dealer;

import java.util.ArrayList;

/**
 * Dealers in the order given: title, address and picture. DealerListFragment reads clicks from
 * its own list by position, so nothing is sorted or filtered here.
 */
public class DealerAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Replaced as a whole by setDealers, never mutated here, so getItem positions match what the
	 * list last drew.
	 */
	ArrayList<Dealer> mDealers;

	ImageLoader mImageLoader;
	/**
	 * Shared display options: cached in memory but not on disk, decoded as RGB_565, with the stub
	 * tile while loading.
	 */
	DisplayImageOptions uilOptions;

	public DealerAdapter(Context pContext) {
		mContext = pContext;
		inflater = LayoutInflater.from(pContext);
		mDealers = new ArrayList<Dealer>();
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
		return mDealers.size();
	}

	@Override
	public Object getItem(int position) {
		return mDealers.get(position);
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
			// Inflated with the parent for its layout params, without attaching it, since the list
			// attaches rows itself.
			convertView = inflater.inflate(R.layout.dealer_list_row, parent, false);
			holder.imgDealer = (ImageView) convertView.findViewById(R.id.imgDealer);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Dealer dealer = (Dealer) getItem(position);
		holder.title.setText(dealer.title);
		// The address text comes from Utility, so this row matches other screens that show the
		// same address.
		holder.text.setText(Utility.getDealerAddress(dealer));

		// The first gallery image, else the icon, as the dealer detail shows them.
		String imageUri = "";
		// Any exception while reading the gallery or the icon leaves the address as it was, and
		// the row still asks for an image.
		try {
			if (dealer.images != null && dealer.images.size() > 0) {
				imageUri = dealer.images.get(0).getUrl();
			} else if (!TextUtils.isEmpty(dealer.icona)) {
				// icona is a file name, so it is appended to the img_base_url string; gallery
				// entries already carry a full URL.
				imageUri = mContext.getString(R.string.img_base_url) + dealer.icona;
			}
		} catch (Exception e) {
		}
		mImageLoader.displayImage(imageUri, holder.imgDealer, uilOptions);

		return convertView;
	}

	public void setDealers(ArrayList<Dealer> pDealers) {
		// A null list becomes empty, and any other list is copied, so the caller's later changes
		// do not reach the adapter.
		mDealers = pDealers == null ? new ArrayList<Dealer>() : new ArrayList<Dealer>(pDealers);
		notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView imgDealer;
		TextView title;
		TextView text;
	}
}
