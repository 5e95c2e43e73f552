/*
 * Shows coupons in a sticky-header list, grouped into sections by each coupon's extLabelType.
 * setCoupons stores the list and precomputes two parallel arrays: the starting position of each
 * section and the label shown in its header. The header, section and position lookups needed by
 * StickyListHeadersAdapter and SectionIndexer all work from those arrays. Each row shows the deal
 * title and its infos rendered from HTML, and tapping a row opens the deal detail dialog.
 */
package it.calbenia.audia.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.fragment.DealDetailFragment;
import it.calbenia.audia.model.Coupon;

import java.util.ArrayList;

public class CouponNotActiveAdapter extends BaseAdapter implements StickyListHeadersAdapter,
        SectionIndexer {

    LayoutInflater inflater;

    private BaseActivity mBaseActivity = null;

    /**
     * Null until setCoupons; getCount reads it directly, so setCoupons must come first.
     */
    private ArrayList<Coupon> listCoupon = null;

    private Context mContext;

    private String[] sectionsStrings;
    /**
     * Ascending start positions of each section. Entry 0 is always 0, and sectionsStrings holds
     * the matching header labels.
     */
    private int[] sectionIndices;

    public CouponNotActiveAdapter(Context pContext, BaseActivity mBaseActivity) {
        mContext = pContext;
        this.mBaseActivity = mBaseActivity;
        inflater = LayoutInflater.from(pContext);
    }

    private String[] getStartingLetters() {
        // Takes the label of the first coupon in each section. For example, with indices [0,2,5]
        // and labels A,A,B,B,B,A, the result is [A,B,A].
        String[] sections = new String[sectionIndices.length];

        for (int i = 0; i < sectionIndices.length; i++) {
            sections[i] = listCoupon.get(sectionIndices[i]).extLabelType;
        }

        return sections;
    }

    private int[] getSectionIndices() {
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();

        // Reads index 0 without a size check, so the list given to setCoupons must hold at least
        // one coupon.
        String lastFirstString = listCoupon.get(0).extLabelType;
        sectionIndices.add(0);
        for (int i = 1; i < listCoupon.size(); i++) {
            String inLineSection = listCoupon.get(i).extLabelType;
            // Only neighbouring items are compared, so the list must already be sorted by label.
            // Otherwise a label that appears again later starts a second section with the same
            // text.
            if (!TextUtils.equals(inLineSection, lastFirstString)) {
                lastFirstString = inLineSection;
                sectionIndices.add(i);
            }
        }

        int[] sections = new int[sectionIndices.size()];

        for (int i = 0; i < sectionIndices.size(); i++) {
            sections[i] = sectionIndices.get(i);
        }

        return sections;
    }

    @Override
    public int getCount() {
        return listCoupon.size();
    }

    @Override
    public Object getItem(int position) {
        Coupon coupon = null;
        try {
            coupon = listCoupon.get(position);
        } catch (Exception e) {
        }

        return coupon;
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
            convertView = inflater.inflate(R.layout.coupon_list_row, parent, false);

            holder.couponRow = convertView.findViewById(R.id.couponRow);
            holder.couponTitle = (TextView) convertView.findViewById(R.id.couponTitle);
            holder.couponInfos = (TextView) convertView.findViewById(R.id.couponInfos);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Coupon coupon = (Coupon)getItem(position);
        holder.couponTitle.setText(coupon.deal.title);
        // The deal infos are parsed as HTML, so markup in them is rendered as styled text rather
        // than shown literally.
        holder.couponInfos.setText(Html.fromHtml(coupon.deal.infos));

        holder.couponRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DealDetailFragment dealDetailFragment = DealDetailFragment.newInstance(mContext, coupon.deal.objectId, true);
                // Uses the activity passed in the constructor for the fragment manager, so the
                // context itself need not be an activity.
                FragmentManager fragmentManager = mBaseActivity.getSupportFragmentManager();
                dealDetailFragment.show(fragmentManager, "dealDetail");
            }
        });

        return convertView;
    }

    public void setCoupons(ArrayList<Coupon> listCoupon) {
        this.listCoupon = listCoupon;
        // Indices must be built before the labels, because getStartingLetters reads
        // sectionIndices.
        this.sectionIndices = getSectionIndices();
        this.sectionsStrings = getStartingLetters();

        notifyDataSetChanged();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.coupon_list_row_header, parent, false);
            holder.text1 = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        
        // Header text comes from the section that holds this position, so every row in a section
        // shows the same header.
        String headerText = sectionsStrings[getSectionForPosition(position)]; 
        holder.text1.setText(String.valueOf(headerText));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Returning the section index gives all rows in a section the same id, which tells the
        // sticky list where headers change.
        return getSectionForPosition(position);
    }

    @Override
    public int getPositionForSection(int section) {
        // Clamps out-of-range sections to the first or last one instead of throwing.
        if (section >= sectionIndices.length) {
            section = sectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }

        return sectionIndices[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Finds the first start that lies beyond the position, and the section before it owns the
        // position. With indices [0,3,5], position 4 returns 1 and position 6 falls through to 2.
        for (int i = 0; i < sectionIndices.length; i++) {
            if (position < sectionIndices[i]) {
                return i - 1;
            }
        }

        return sectionIndices.length - 1;
    }

    @Override
    public Object[] getSections() {
        return sectionsStrings;
    }

    public int getSectionStart(int itemPosition) {
        // Maps a position to the first position of its section; with indices [0,3,5], position 4
        // gives 3.
        return getPositionForSection(getSectionForPosition(itemPosition));
    }

    class ViewHolder {
        TextView couponTitle;
        TextView couponInfos;
        View couponRow;
    }

    class HeaderViewHolder {
        TextView text1;
    }
}
