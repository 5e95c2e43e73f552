/*
 * Backs a list of coupons where each row shows the deal title and a code line built from the
 * coupon's objectId. When select mode is on, each row also shows a checkbox, and its state is kept
 * in a map keyed by objectId. That map, not the recycled views, holds the selection, so each
 * redraw rebuilds checkbox state from it. Tapping a row opens the deal's detail dialog on top of
 * the hosting activity.
 */
package it.calbenia.audia.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.fragment.DealDetailFragment;
import it.calbenia.audia.model.Coupon;

import java.util.ArrayList;
import java.util.HashMap;

public class CouponAdapter extends BaseAdapter {

    LayoutInflater inflater;

    /**
     * Stays null until setCoupons is called, and getCount reads it directly, so setCoupons must
     * run before the adapter is attached to a list.
     */
    private ArrayList<Coupon> listCoupon = null;

    private Context mContext;

    /**
     * Read on every getView, so a change made through setbSelect shows only once the rows are
     * redrawn; setbSelect does not call notifyDataSetChanged itself.
     */
    private boolean bSelect = false;
    
    /**
     * Only true values are ever stored, because unchecking removes the key. A missing key
     * therefore means "not selected" and the key set is the selection.
     */
    private HashMap<String, Boolean> hstSelectedCoupon = new HashMap<String, Boolean>();

    public CouponAdapter(Context pContext, BaseActivity mBaseActivity) {
        mContext = pContext;
        inflater = LayoutInflater.from(pContext);
    }

    /**
     * @return the hstSelectedCoupon
     */
    public HashMap<String, Boolean> getSelectedCoupon() {
        // Hands out the adapter's own map, so callers see later changes and any change they make
        // alters what the rows show.
        return hstSelectedCoupon;
    }

    public void setbSelect(boolean bSelect) {
        this.bSelect = bSelect;
    }

    @Override
    public int getCount() {
        return listCoupon.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position is swallowed by the catch and yields null instead of throwing.
        Coupon coupon = null;
        try {
            coupon = listCoupon.get(position);
        } catch (Exception e) {
        }

        return coupon;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable when the coupon list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.coupon_list_row, parent, false);

            // Looked up once per inflated row and cached in the holder, so recycled rows skip
            // findViewById.
            holder.couponRow = convertView.findViewById(R.id.couponRow);
            holder.couponCheckbox = (CheckBox) convertView.findViewById(R.id.couponCheckbox);
            holder.couponTitle = (TextView) convertView.findViewById(R.id.couponTitle);
            holder.couponInfos = (TextView) convertView.findViewById(R.id.couponInfos);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Coupon coupon = (Coupon)getItem(position);
        // The listener reads the coupon from this tag rather than from the captured variable, so
        // it always acts on the coupon currently bound to the row.
        holder.couponCheckbox.setTag(coupon);
        // Removing the old listener first keeps the setChecked calls below from firing it, which
        // would change the map for whichever coupon the recycled row showed before.
        holder.couponCheckbox.setOnCheckedChangeListener(null);
        
        if(bSelect == true) {
            holder.couponCheckbox.setVisibility(View.VISIBLE);
            
            Boolean isChecked = hstSelectedCoupon.get(coupon.objectId);
            
            // Resetting to false first stops a recycled checkbox from keeping the previous
            // coupon's tick when this coupon has no entry.
            holder.couponCheckbox.setChecked(false);
            if(isChecked != null) {
                holder.couponCheckbox.setChecked(isChecked);
            } 
            
            holder.couponCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Coupon couponItem = (Coupon)buttonView.getTag();

                    if (isChecked) {
                        hstSelectedCoupon.put(couponItem.objectId, true);
                        
                    } else {
                        hstSelectedCoupon.remove(couponItem.objectId);
                    }   
                    
                    // Redraws all rows so every visible checkbox matches the map again.
                    notifyDataSetChanged();
                }
            });
        } else {
            holder.couponCheckbox.setVisibility(View.GONE);
        }

        holder.couponTitle.setText(coupon.deal.title);
        holder.couponInfos.setText(mContext.getString(R.string.coupon_code, coupon.objectId));
    
        holder.couponRow.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                DealDetailFragment dealDetailFragment = DealDetailFragment.newInstance(mContext, coupon.deal.objectId, true);
                // The click handler casts the context, so this adapter must be built with a
                // context that is an AppCompatActivity.
                FragmentManager fragmentManager = ((AppCompatActivity)mContext).getSupportFragmentManager();
                dealDetailFragment.show(fragmentManager, "dealDetail");
            }
        });
        
        return convertView;
    }
    
    public void setCoupons(ArrayList<Coupon> listCoupon) {
        this.listCoupon = listCoupon;

        notifyDataSetChanged();
    }
    
    public void resetItems() {
        // Does not call notifyDataSetChanged, so visible checkboxes keep their ticks until the
        // rows are next redrawn.
        hstSelectedCoupon.clear();
    }

    class ViewHolder {
        TextView couponTitle;
        TextView couponInfos;
        CheckBox couponCheckbox;
        View couponRow;
    }
}
