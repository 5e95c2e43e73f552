/*
 * Lists deals as rows showing the title followed by the coupon count in brackets. Tapping a row
 * asks the given BaseActivity to show a MerchantCouponPagerFragment for that deal. The list can be
 * replaced at any time through setDeals.
 */
package it.calbenia.audia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.fragment.MerchantCouponPagerFragment;
import it.calbenia.audia.model.Deal;

import java.util.ArrayList;
import java.util.List;

public class CouponDealListAdapter extends BaseAdapter {

    private BaseActivity mBaseActivity = null;
    /**
     * Starts as an empty list, so getCount returns 0 before setDeals is called.
     */
    private List<Deal> listDeal = null;
    private Context mContext;
    LayoutInflater inflater;

    public CouponDealListAdapter(Context pContext, BaseActivity mBaseActivity) {
        mContext = pContext;
        // Kept for the row click handler, which navigates through this activity rather than the
        // plain context.
        this.mBaseActivity = mBaseActivity;
        listDeal = new ArrayList<Deal>();
        inflater = LayoutInflater.from(pContext);
    }
    
    @Override
    public int getCount() {
        return listDeal.size();
    }

    @Override
    public Object getItem(int position) {
        Deal deal = null;
        try {
            // Out-of-range positions are caught and give null instead of throwing.
            deal = listDeal.get(position);
        } catch (Exception e) {
        }

        return deal;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids change when the deal list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.coupon_deal_list_row, parent, false);

            holder.couponRow = convertView.findViewById(R.id.couponRow);
            holder.couponTitle = (TextView) convertView.findViewById(R.id.couponTitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Deal deal = (Deal)getItem(position);
        
        // For example, a deal titled "Pizza" with numberOfCoupons 3 shows "Pizza (3)".
        holder.couponTitle.setText(deal.title + " (" + deal.numberOfCoupons + ")");

        // A new listener is set on each bind so a recycled row always opens the deal it currently
        // shows.
        holder.couponRow.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Utility.log(CouponDealListAdapter.class.getSimpleName() + " onClick deal");
                mBaseActivity.addContent(MerchantCouponPagerFragment.newInstance(mContext, deal));
            }
        });
        
        return convertView;
    }
    
    public void setDeals(List<Deal> listDeal) {
        // Keeps the caller's list reference rather than copying it, so later changes to that list
        // appear after the next notifyDataSetChanged.
        this.listDeal = listDeal;

        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView couponTitle;
        View couponRow;
    }

}
