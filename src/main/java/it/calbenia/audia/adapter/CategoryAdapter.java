/*
 * Backs a sticky-header list of categories. setCategories copies the list, precomputes one section
 * number per position and notifies; getHeaderId returns that number, so rows with the same number
 * share one header. getView reuses rows through a view holder and loads each category's icon
 * through the shared ImageLoader singleton.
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

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.calbenia.audia.R;
import it.calbenia.audia.model.Category;

import java.util.ArrayList;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Categories in the order given, under a sticky header per macro category. The fragments append
 * the categories macro category by macro category, so each one forms a single run.
 */
public class CategoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Replaced as a whole by setCategories and never changed in place, so it always has the same
	 * length as mSectionOfPosition.
	 */
	ArrayList<Category> mCategories;
	/** Index of the run of equal macro category titles that each position belongs to. */
	int[] mSectionOfPosition;

	ImageLoader mImageLoader;
	/**
	 * Memory cache only, RGB_565 to use less memory per pixel, and a stub tile while an image
	 * loads.
	 */
	DisplayImageOptions uilOptions;

	public CategoryAdapter(Context pContext) {
		mContext = pContext;
		inflater = LayoutInflater.from(pContext);
		mCategories = new ArrayList<Category>();
		// An empty array to match the empty list, so the two sizes agree before the first
		// setCategories.
		mSectionOfPosition = new int[0];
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
		return mCategories.size();
	}

	@Override
	public Object getItem(int position) {
		return mCategories.get(position);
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
			// Inflated against the parent for its layout params, but not attached, as the list
			// attaches rows itself.
			convertView = inflater.inflate(R.layout.category_list_row, parent, false);
			holder.carouselIcon = (ImageView) convertView.findViewById(R.id.carouselIcon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The title is set on every call, reused rows included, so a recycled view never keeps
		// another category's title.
		Category category = (Category) getItem(position);
		// Shown as the next screen's title will be.
		holder.title.setText(WordUtils.capitalizeFully(category.title));

		String imageUri = "";
		if (category.macroCategoryFiles != null && category.macroCategoryFiles.imageIcon != null) {
			// imageIcon is used as given, while the deal and dealer adapters add img_base_url in
			// front of their file names.
			imageUri = category.macroCategoryFiles.imageIcon;
		}
		// Called for every row, so a recycled view's old picture is replaced and does not show
		// under the wrong category.
		mImageLoader.displayImage(imageUri, holder.carouselIcon, uilOptions);

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.dealer_list_row_header, parent, false);
			holder.text1 = (TextView) convertView.findViewById(R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// The header shows the title of the row at this position; all rows in a run share it.
		holder.text1.setText(((Category) getItem(position)).macroCategoryTitle);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Reads the precomputed table instead of comparing titles on each call.
		return mSectionOfPosition[position];
	}

	public void setCategories(ArrayList<Category> pCategories) {
		// A copy, so a later change to the caller's list cannot alter the rows before the next
		// notify.
		mCategories = pCategories == null ? new ArrayList<Category>()
				: new ArrayList<Category>(pCategories);

		// For macro category titles A,A,B,B,B the sections are 0,0,1,1,1.
		mSectionOfPosition = new int[mCategories.size()];
		// Starts at 1 because position 0 keeps the array's initial section 0.
		for (int i = 1; i < mCategories.size(); i++) {
			// TextUtils.equals treats two null titles as equal, so untitled neighbours share a
			// section.
			boolean sameMacroCategory = TextUtils.equals(mCategories.get(i).macroCategoryTitle,
					mCategories.get(i - 1).macroCategoryTitle);
			// Titles that are equal but not adjacent, such as A,B,A, get separate sections 0,1,2
			// and so separate headers.
			mSectionOfPosition[i] = mSectionOfPosition[i - 1] + (sameMacroCategory ? 0 : 1);
		}

		notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView carouselIcon;
		TextView title;
	}

	class HeaderViewHolder {
		TextView text1;
	}
}
