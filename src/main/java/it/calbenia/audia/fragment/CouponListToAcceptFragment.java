/*
 * Lists the active, in-date coupons of one deal so they can be accepted, and lets the user select
 * some and mark them rejected. The static factory filters the given coupons once, up front, so
 * onCreateView only has to choose between the list and a message. Select, discard and delete
 * requests arrive as EventBus events, which reach the fragment only between onResume and onPause.
 * Each of them switches the adapter's select mode and sets the same menu type on both the activity
 * and the fragment's action bar.
 */
package it.calbenia.audia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.activity.FirstLevelActivity;
import it.calbenia.audia.adapter.MerchantCouponListAdapter;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Coupon;
import it.calbenia.audia.model.Deal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CouponListToAcceptFragment extends CouponListFragment
{
	/**
	 * Holds the fragment most recently built by getInstance; each call replaces it.
	 */
	private static CouponListToAcceptFragment 	mCouponListToAcceptFragment;
	
	private Context	mContext;
	
	private Deal deal = null;
	
	private TextView 		couponMessage			= null;
	private ListView 		couponList				= null;
	private ProgressBar 	couponProgressBar 		= null;
	
	private BaseActivity mBaseActivity;

	public static CouponListToAcceptFragment getInstance(Context context, int coupon_list_message_resid,  Deal deal, ArrayList<Coupon> listCouponParam)
	{
		mCouponListToAcceptFragment = newInstance(context, coupon_list_message_resid, deal, listCouponParam);
		return mCouponListToAcceptFragment;
	}
	
	private static CouponListToAcceptFragment newInstance(Context context, int coupon_list_message_resid, Deal deal, ArrayList<Coupon> listCouponParam)
	{
		CouponListToAcceptFragment fragment = new CouponListToAcceptFragment();
		fragment.mContext 						= context;
		// Kept in the arguments, which the system restores when it recreates the fragment.
		Bundle arguments = new Bundle();
		arguments.putInt("coupon_list_message_resid", coupon_list_message_resid);
		fragment.setArguments(arguments);
		fragment.deal							= deal;
		// listCoupon and mAdapter are not declared in this class, so they come from
		// CouponListFragment.
		fragment.listCoupon						= new ArrayList<Coupon>();
		
		Iterator<Coupon> iterCoupon = listCouponParam.iterator();
		while(iterCoupon.hasNext())
		{
			Coupon coupon = iterCoupon.next();
			// A coupon is kept only if it is active and not out of date; from one rejected, one
			// expired active and one current active coupon, only the last is kept.
			if(coupon.statusNumber == Coupon.kCouponStatus_Active && ! coupon.isOutOfDate()) 
				fragment.listCoupon.add(coupon);
		}
		
		Utility.log(CouponListToAcceptFragment.class.getSimpleName() + " - fragment.listCoupon: " + fragment.listCoupon.size());
			
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.coupon_list, null);
		
		if(mContext == null) mContext = getActivity().getApplicationContext();
		
		mBaseActivity = (BaseActivity) getActivity();
		
		couponMessage 			= (TextView)		view.findViewById(R.id.couponMessage);
		couponMessage.setText(getArguments().getInt("coupon_list_message_resid"));
		
		couponList 				= (ListView)		view.findViewById(R.id.couponList);
		couponProgressBar 		= (ProgressBar)		view.findViewById(R.id.couponProgressBar); 
		
		// An empty filtered list shows the message instead of the list. The progress bar is hidden
		// either way, since the coupons were already filtered when the fragment was built.
		if(listCoupon != null && listCoupon.size() > 0)
		{
			Utility.log(CouponListToAcceptFragment.class.getSimpleName() + " onPostExecute 2");
			
			mAdapter = new MerchantCouponListAdapter(mContext, mBaseActivity, deal);
			mAdapter.setbAccept(true);
			
			mAdapter.setCoupons(listCoupon);
			
			couponList.setAdapter(mAdapter);
			
			couponMessage.setVisibility(View.GONE);
			couponList.setVisibility(View.VISIBLE);
			couponProgressBar.setVisibility(View.GONE);
		}else{
			couponMessage.setVisibility(View.VISIBLE);
			couponList.setVisibility(View.GONE);
			couponProgressBar.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Unregistering here balances the registration made in onResume, so no event handler runs
		// while the fragment is paused.
		EventBus.getDefault().unregister(this);
	}
 
	@Override
	public void onResume()
	{    	
		super.onResume();
		EventBus.getDefault().register(this);
	}
	
	public void onEvent(BaseActivity.CouponSelect couponSelect)
	{
	  	// Select mode is entered only when there is at least one coupon, so an empty list keeps
	  	// its current menu.
	  	if(listCoupon != null && listCoupon.size() > 0)
		{
	  		showSelect(true);
	  		mBaseActivity.setOptionMenu(BaseActivity.MENU_COUPON_CANCEL);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_COUPON_CANCEL);
		}
	}
	  
    public void onEvent(BaseActivity.CouponDiscard couponDiscard)
	{
	  	showSelect(false);
		mBaseActivity.setOptionMenu(BaseActivity.MENU_COUPON_SELECT);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_COUPON_SELECT);
	}
	
	public void onEvent(BaseActivity.CouponDelete couponDelete)
	{
		HashMap<String, Boolean> selectedCoupon;
	
		if(mAdapter != null)
		{
			// Only the map's keys are read here; every key is updated, whatever its Boolean value.
			selectedCoupon = mAdapter.getSelectedCoupon();
			Set<String> set = selectedCoupon.keySet();
			Iterator<String> iterKey = set.iterator();
			while(iterKey.hasNext())
			{
				// Every selected coupon key is updated as rejected before any navigation
				// happens.
				Utility.updateCoupon(iterKey.next(), Coupon.kCouponStatus_Rejected);
			}
			
			// When at least one coupon was rejected and the host is a FirstLevelActivity, the
			// screen is replaced by the deal's coupon pager and the method returns early, skipping
			// the reset below. In every other case the list stays on screen and leaves select
			// mode.
			if(set.size() > 0)
			{
			  	MerchantCouponPagerFragment newContent = MerchantCouponPagerFragment.newInstance(mContext, deal);
				if(getActivity() instanceof FirstLevelActivity)
				{
					FirstLevelActivity na = (FirstLevelActivity)getActivity();
					na.switchContent(newContent);
					return;
				}
			}
			
			mAdapter.resetItems();
		}
	  	
		showSelect(false);
	  	mBaseActivity.setOptionMenu(BaseActivity.MENU_COUPON_SELECT);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_COUPON_SELECT);	
	}
	
    /**
     * Clears the adapter's item state before switching the select flag, then redraws the rows. It
     * does nothing when no adapter was built, as happens with an empty list.
     */
    private void showSelect(boolean bSelect)
    {
		if(mAdapter != null)
		{
			mAdapter.resetItems();
			mAdapter.setbSelect(bSelect);
			mAdapter.notifyDataSetChanged();
		}
    }	
}
