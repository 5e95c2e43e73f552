package it.calbenia.audia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;

import it.calbenia.audia.R;
import it.calbenia.audia.model.Place;

import java.util.ArrayList;

/**
 * Places in the order given (the fragments sort them by title), under a sticky header per first
 * letter. The "my position" row is not part of this adapter: the fragments add it as the list's
 * header view, so list position n shows item n - 1.
 */
public class PlaceAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<Place> mPlaces;

	public PlaceAdapter(Context pContext) {
		mContext = pContext;
		inflater = LayoutInflater.from(pContext);
		mPlaces = new ArrayList<Place>();
	}

	@Override
	public int getCount() {
		return mPlaces.size();
	}

	@Override
	public Object getItem(int position) {
		return mPlaces.get(position);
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
			convertView = inflater.inflate(R.layout.place_list_row, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(((Place) getItem(position)).title);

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

		holder.text1.setText(String.valueOf(getInitial(position)));
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		return getInitial(position);
	}

	/**
	 * The upper-case first letter of the place's title, or a blank for an empty title.
	 */
	private char getInitial(int position) {
		String title = ((Place) getItem(position)).title;
		if (TextUtils.isEmpty(title)) {
			return ' ';
		}
		return Character.toUpperCase(title.charAt(0));
	}

	public void setPlaces(ArrayList<Place> pPlaces) {
		// A copy: SearchFragment keeps adding to its list off the UI thread, and the rows must not
		// change before the next notify.
		mPlaces = pPlaces == null ? new ArrayList<Place>() : new ArrayList<Place>(pPlaces);
		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView title;
	}

	class HeaderViewHolder {
		TextView text1;
	}
}
