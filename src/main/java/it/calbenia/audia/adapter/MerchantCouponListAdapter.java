/*
 * Binds one deal's coupons into rows that show the coupon owner's full name and creation time,
 * with the two flags bSelect and bAccept deciding which controls each row shows. In accept mode
 * (bAccept set, bSelect clear) a button marks the coupon burned through Utility and asks a
 * FirstLevelActivity host to show a fresh MerchantCouponPagerFragment for the same deal. In select
 * mode a checkbox appears, and its state is kept in hstSelectedCoupon keyed by coupon objectId, so
 * ticks survive row recycling. setCoupons supplies the list that getCount and getView read.
 */
package it.calbenia.audia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.activity.FirstLevelActivity;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.fragment.MerchantCouponPagerFragment;
import it.calbenia.audia.model.Coupon;
import it.calbenia.audia.model.Deal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MerchantCouponListAdapter extends BaseAdapter {
	private BaseActivity mBaseActivity = null;
	private Deal deal = null; 
	
	public ArrayList<Coupon> listCoupon = null; 
	private boolean bSelect = false;
	private boolean bAccept = false;
	/**
	 * Only ticked coupons are stored, each mapped to true. Unticking removes the key, so the key
	 * set is the whole selection.
	 */
	private HashMap<String,Boolean> hstSelectedCoupon = new HashMap<String,Boolean>();
	
	private Context mContext;
	LayoutInflater inflater;
	
	public MerchantCouponListAdapter(Context pContext, BaseActivity mBaseActivity, Deal deal) {
		mContext = pContext;
		this.mBaseActivity = mBaseActivity;
		this.deal = deal;
		inflater = LayoutInflater.from(pContext);
	}
	
	/**
	 * Returns the live map, not a copy, so later ticks and resetItems show up in what the caller
	 * holds.
	 */
	public HashMap<String,Boolean> getSelectedCoupon() {
		return hstSelectedCoupon;
	}
	public void setbSelect(boolean bSelect) {
		this.bSelect = bSelect;
	}
	public void setbAccept(boolean bAccept) {
		this.bAccept = bAccept;
	}
	
	@Override
	public int getCount() {
		return listCoupon.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position yields null instead of an exception, because the catch swallows
		// the failed list lookup.
		Coupon coupon = null;
		try {
			int pos = position;
			coupon = listCoupon.get(pos);
		}
		catch(Exception e) {}
		return coupon;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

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

			// find the coupon row
			convertView = inflater.inflate(R.layout.merchant_coupon_list_row,parent, false);
			holder.couponRow = convertView.findViewById(R.id.couponRow);
			holder.couponCheckbox = (CheckBox)convertView.findViewById(R.id.couponCheckbox);
			holder.couponUser = (TextView)convertView.findViewById(R.id.couponUser);
			holder.couponCreatedAt = (TextView)convertView.findViewById(R.id.couponCreatedAt);
			holder.couponButtonAccept = (Button)convertView.findViewById(R.id.couponButtonAccept);
			

			// cache the views into the tag of the convertView
			convertView.setTag(holder);
		} else {
			// get the holder back, saving us from re-finding views
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Get the coupon for the current row
		final Coupon coupon = (Coupon) getItem(position);
		
		// The tag lets the checkbox listener read whichever coupon the recycled row currently
		// shows, instead of the one it was first bound to.
		holder.couponCheckbox.setTag(coupon);
		// Detaching the old listener first stops the setChecked calls below from firing it and
		// writing the previous coupon's state into the map.
		holder.couponCheckbox.setOnCheckedChangeListener(null);
		/*
		 * Pulsante di accettazione coupon
		 */
		if(bAccept && !bSelect) {
			holder.couponButtonAccept.setVisibility(View.VISIBLE);
			holder.couponButtonAccept.setOnClickListener(
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The row is refreshed only by building a new pager fragment. If the
							// activity is not a FirstLevelActivity, the coupon is still updated
							// but nothing on screen changes.
							Utility.updateCoupon(coupon.objectId,Coupon.kCouponStatus_Burned);
							MerchantCouponPagerFragment newContent = 
							        					MerchantCouponPagerFragment.newInstance(
						        							mContext, deal);
							if(mBaseActivity instanceof FirstLevelActivity) {
								FirstLevelActivity na = (FirstLevelActivity)mBaseActivity;
								na.refreshContent(newContent);
							}
						}
					}
			);
		}
		else {
			// Hiding the button is enough; a listener left from an earlier binding stays attached
			// but cannot be tapped while the button is GONE.
			holder.couponButtonAccept.setVisibility(View.GONE);
		}
		
		/*
		 * Checkbox di selezione diffusione coupon
		 */
		if(bSelect) { 
			holder.couponCheckbox.setVisibility(View.VISIBLE);
			Boolean isChecked = hstSelectedCoupon.get(coupon.objectId);
			// Set to false first because unticked coupons have no map entry, and a recycled
			// checkbox may still be ticked from another row.
			holder.couponCheckbox.setChecked(false);
			if(isChecked!=null) 
				holder.couponCheckbox.setChecked(isChecked);
			
			holder.couponCheckbox.setOnCheckedChangeListener
				(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
						Coupon couponItem = (Coupon)buttonView.getTag();
						if (isChecked) {
							hstSelectedCoupon.put(couponItem.objectId, true);
						}
						else {
							hstSelectedCoupon.remove(couponItem.objectId);
						}
						// Rebinds every visible row, so every checkbox reflects the map again.
						MerchantCouponListAdapter.this.notifyDataSetChanged();
					}
				});
		}
		else 
			holder.couponCheckbox.setVisibility(View.GONE);
		
		
		// SimpleDateFormat formats in the device's default time zone, and a new one is built per
		// row.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ITALY);
		holder.couponUser.setText(coupon.user.firstName+" "+coupon.user.lastName);
		holder.couponCreatedAt.setText(sdf.format(coupon.createdAt));
		// Attaching any listener makes the row clickable, so it takes taps itself even though the
		// handler does nothing.
		holder.couponRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		return convertView;
	}

	public void setCoupons(ArrayList<Coupon> listCoupon) {
		this.listCoupon = listCoupon;
		notifyDataSetChanged();
	}

	/**
	 * Only the map is cleared; visible checkboxes keep their ticks until the list is rebound, for
	 * example through setCoupons.
	 */
	public void resetItems() {
    	hstSelectedCoupon.clear();
    }
	
	class ViewHolder {
		View couponRow;
		CheckBox couponCheckbox; 
		TextView couponUser;
		TextView couponCreatedAt;
		Button couponButtonAccept;
	}
}
