// Stand-in for the StickyListHeaders library's adapter interface (old package
// com.emilsjolander.components.stickylistheaders): rows that carry a section header.
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

	/** The header view of the section that holds the row at this position. */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/** Rows next to each other with the same id share one header. */
	long getHeaderId(int position);
}
