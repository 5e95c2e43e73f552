package it.calbenia.audia.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;

import it.calbenia.audia.R;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.SearchResult;

import java.util.ArrayList;

/**
 * Search hits in the order given, under a sticky header per result type (dealers, deals). The
 * fragments read clicks from their own list by position, so nothing is sorted or filtered here.
 */
public class SearchResultAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	Context mContext;
	LayoutInflater inflater;
	ArrayList<SearchResult> mSearchResults;

	public SearchResultAdapter(Context pContext) {
		mContext = pContext;
		inflater = LayoutInflater.from(pContext);
		mSearchResults = new ArrayList<SearchResult>();
	}

	@Override
	public int getCount() {
		return mSearchResults.size();
	}

	@Override
	public Object getItem(int position) {
		return mSearchResults.get(position);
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
			convertView = inflater.inflate(R.layout.search_result_list_row, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SearchResult searchResult = (SearchResult) getItem(position);

		if (searchResult.searchResultType == SearchResult.SearchResultType.DEALER) {
			holder.title.setText(searchResult.dealer.title);
			holder.text.setText(Utility.getDealerAddress(searchResult.dealer));
		} else {
			// A deal hit carries no dealer, so its description stands in for the address.
			holder.title.setText(searchResult.deal.title);
			String infos = searchResult.deal.infos;
			holder.text.setText(TextUtils.isEmpty(infos) ? "" : Html.fromHtml(infos));
		}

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

		SearchResult searchResult = (SearchResult) getItem(position);
		if (searchResult.searchResultType == SearchResult.SearchResultType.DEALER) {
			holder.text1.setText(R.string.lbl_dealers);
		} else {
			holder.text1.setText(R.string.lbl_deals);
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Dealers come first and deals after them, so each type forms one section.
		return ((SearchResult) getItem(position)).searchResultType.ordinal();
	}

	public void setSearchResults(ArrayList<SearchResult> pSearchResults) {
		// A copy, so a later change to the caller's list cannot alter the rows before the next
		// notify.
		mSearchResults = pSearchResults == null ? new ArrayList<SearchResult>()
				: new ArrayList<SearchResult>(pSearchResults);
		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView title;
		TextView text;
	}

	class HeaderViewHolder {
		TextView text1;
	}
}
