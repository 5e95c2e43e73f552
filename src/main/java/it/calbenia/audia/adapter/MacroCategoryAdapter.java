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

public class MacroCategoryAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<MacroCategory> mMacroCategory;
	
	ImageLoader mImageLoader;
	DisplayImageOptions uilOptions;
	
	public MacroCategoryAdapter(Context pContext) {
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
	
	// The list repeats the categories 50 times so it can be scrolled like a carousel
	@Override
	public int getCount() {
		// Worked example: 4 categories give 200 rows, and row 137 shows category 137 % 4 = 1. An
		// empty list gives 0 rows.
		return mMacroCategory.size()*50;
	}

	@Override
	public Object getItem(int position) {
		Object macrocategory = null;
		try {
			// The modulo maps a carousel position back to a real index. With an empty list, % 0
			// throws ArithmeticException. That exception and any other are swallowed, and null is
			// returned.
			int pos = position%mMacroCategory.size();
			macrocategory = mMacroCategory.get(pos);
		}
		catch(Exception e) {
		}
		return macrocategory;
	}

	@Override
	public long getItemId(int position) {
		// The id is the carousel position, so the repeats of one category have different ids.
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
			convertView = inflater.inflate(R.layout.macrocategory_list_row, parent, false);
			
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

		// A null category still resets the recycled row. Otherwise it would keep the previous
		// category's text, and its icon would not be handed to the loader again.
		if(macroCategory==null) {
			holder.txtCategory.setText("");
			mImageLoader.displayImage("", holder.carouselIcon, uilOptions);
		}
		else {
			String category = macroCategory.title;
			holder.txtCategory.setText(category);
			
			String imageUri = macroCategory.macroCategoryFiles.imageIcon;
			mImageLoader.displayImage(imageUri, holder.carouselIcon,uilOptions);
		}
		return convertView;
	}

	public void setCategories(ArrayList<MacroCategory> pMacroCategory) {
		mMacroCategory = pMacroCategory;
		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView txtCategory;
		ImageView carouselIcon;
	}
}
