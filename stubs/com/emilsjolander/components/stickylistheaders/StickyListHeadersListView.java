// Stand-in for the StickyListHeaders library's list (old package
// com.emilsjolander.components.stickylistheaders): a plain ListView that shows each section's
// header view above the first row of that section. Positions, header and footer views, the empty
// view and click listeners are ListView's own.
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Unlike the library's list, which keeps the current section's header pinned at the top while rows
 * scroll beneath it, this stub draws no floating header: a header appears only above its section's
 * first row and scrolls away with it.
 */
public class StickyListHeadersListView extends ListView {

	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof StickyListHeadersAdapter) {
			adapter = new SectionAdapter((StickyListHeadersAdapter) adapter);
		}
		super.setAdapter(adapter);
	}

	/** A row as shown: the section header (only on a section's first row) above the adapter's row. */
	private static class RowWrapper extends LinearLayout {
		View header;
		View row;

		RowWrapper(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}

		void setRow(View view) {
			if (view == row) {
				return;
			}
			if (row != null) {
				removeView(row);
			}
			detach(view);
			addView(view);
			row = view;
		}

		void setHeader(View view) {
			if (view != header) {
				if (header != null) {
					removeView(header);
				}
				detach(view);
				addView(view, 0);
				header = view;
			}
			header.setVisibility(VISIBLE);
		}

		void hideHeader() {
			if (header != null) {
				header.setVisibility(GONE);
			}
		}

		private static void detach(View view) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
	}

	/** Hands the adapter's rows out inside RowWrappers; everything else goes to the adapter. */
	private static class SectionAdapter implements ListAdapter {
		private final StickyListHeadersAdapter mAdapter;

		SectionAdapter(StickyListHeadersAdapter adapter) {
			mAdapter = adapter;
		}

		private boolean startsSection(int position) {
			return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowWrapper wrapper = convertView instanceof RowWrapper
					? (RowWrapper) convertView : new RowWrapper(parent.getContext());
			wrapper.setRow(mAdapter.getView(position, wrapper.row, wrapper));
			if (startsSection(position)) {
				wrapper.setHeader(mAdapter.getHeaderView(position, wrapper.header, wrapper));
			} else {
				wrapper.hideHeader();
			}
			return wrapper;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}
	}
}
