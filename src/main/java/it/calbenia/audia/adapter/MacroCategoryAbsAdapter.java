package it.calbenia.audia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import it.calbenia.audia.model.MacroCategory;

import java.util.ArrayList;

/**
 * Shows each macro category exactly once, one row per list entry, unlike the carousel adapter that
 * repeats the list.
 */
public class MacroCategoryAbsAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<MacroCategory> mMacroCategory;
	
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	
	public MacroCategoryAbsAdapter(Context pContext) {
		mContext = pContext;
		inflater = LayoutInflater.from(pContext);
		mMacroCategory = new ArrayList<MacroCategory>();
		mImageLoader = ImageLoader.getInstance();
		// Icons are cached in memory only, never on disk. RGB_565 uses 2 bytes per pixel instead
		// of 4, so a 100x100 icon takes 20,000 bytes. The stub tile shows while loading.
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
		return mMacroCategory.size();
	}

	@Override
	public Object getItem(int position) {
		return mMacroCategory.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so ids are not stable across setCategories calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			// Inflate the layout for each list row
			holder = new ViewHolder();

			// find the category row
			convertView = inflater.inflate(R.layout.macrocategory_list_row_abs,
					parent, false);
			holder.txtCategory = (TextView) convertView.findViewById(R.id.txtCategory);
			holder.carouselIcon = (ImageView) convertView.findViewById(R.id.carouselIcon);

			// cache the views into the tag of the convertView
			convertView.setTag(holder);
		} else {
			// get the holder back, saving us from re-finding views
			holder = (ViewHolder) convertView.getTag();
		}
		// Get the macro category for the current row
		MacroCategory macroCategory = (MacroCategory) getItem(position);

		
			String category = macroCategory.title;
			holder.txtCategory.setText(category);
			
			// Every category must have non-null macroCategoryFiles, or this line throws.
			String imageUri = macroCategory.macroCategoryFiles.imageIcon;
			mImageLoader.displayImage(imageUri, holder.carouselIcon,
					uilOptions);
		
		return convertView;
	}

	public void setCategories(ArrayList<MacroCategory> pMacroCategory) {
		// The caller's list is kept by reference, not copied. A null list makes getCount throw.
		mMacroCategory = pMacroCategory;
		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView txtCategory;
		ImageView carouselIcon;
	}
}
