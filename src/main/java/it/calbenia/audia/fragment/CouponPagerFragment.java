/*
 * Shows the current Parse user's coupons in two tabs, one titled active and one inactive.
 * onCreateView finds the views and starts LoadDataTask. The task hides the pager behind a progress
 * bar, fetches the coupons off the main thread into listCoupon, and then builds the pager adapter,
 * whose pages each receive that list. The options menu follows the tab on screen: the first tab
 * uses MENU_MY_COUPON_SELECT and the second MENU_NONE, set both when a page is selected and on
 * resume.
 */
package it.calbenia.audia.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.parse.ParseUser;
import com.viewpagerindicator.TabPageIndicator;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Coupon;

import java.util.ArrayList;

public class CouponPagerFragment extends BaseFragment
{
	private Context				mContext;
	
	/**
	 * Holds the tab titles, filled in onCreateView; its length of two sets the page count and
	 * bounds getPageTitle.
	 */
	private String[] 					CONTENT 				= null;
	
	private View 						couponLinearPager		= null;
	private ProgressBar 				couponProgressBar 		= null;
	
	private ViewPager 					pager					= null;
	private TabPageIndicator 			indicator				= null;
	private FragmentPagerAdapter 		adapter					= null;
	
	/**
	 * Written by doInBackground on a worker thread, and read on the main thread only once
	 * onPostExecute builds the adapter.
	 */
	private ArrayList<Coupon> 			listCoupon 				= null;
	
	BaseActivity mBaseActivity;
	String mFragmentTitle;
	
	public static CouponPagerFragment newInstance(Context context)
	{
		CouponPagerFragment loginFragment = new CouponPagerFragment();
		loginFragment.mContext = context;
		loginFragment.mFragmentTitle = context.getString(R.string.lbl_my_coupon);
		// The title is also kept in mFragmentTitle, so onResume can apply it again each time the
		// fragment comes back.
		loginFragment.getFragmentActionBar().setTitle(loginFragment.mFragmentTitle);
		return loginFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.coupon_pager, null);
		
		if(mContext == null) mContext = getActivity().getApplicationContext();
		
		mBaseActivity = (BaseActivity) getActivity();
		
		String coupon_title_active = mContext.getString(R.string.coupon_title_active);
		String coupon_title_inactive = mContext.getString(R.string.coupon_title_inactive);
		
		CONTENT = new String[] { coupon_title_active, coupon_title_inactive };

		couponLinearPager 	= 	(View)				view.findViewById(R.id.couponLinearPager);
		couponProgressBar 	= 	(ProgressBar)		view.findViewById(R.id.couponProgressBar); 
		pager 				= 	(ViewPager)			view.findViewById(R.id.pager);
		indicator 			= 	(TabPageIndicator)	view.findViewById(R.id.indicator);

		// Each creation of the view starts a new load, so coming back to this fragment fetches the
		// coupons again.
		loadData();
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		getFragmentActionBar().setTitle(mFragmentTitle);
		// The menu is the one the page listener sets for the tab shown.
		mBaseActivity.setOptionMenu(pager.getCurrentItem() == 0 ? BaseActivity.MENU_MY_COUPON_SELECT : BaseActivity.MENU_NONE);
		// pager is assigned in onCreateView, which runs before onResume. While no adapter is set,
		// getCurrentItem returns 0, so the select menu is used.
		getFragmentActionBar().setMenuType(pager.getCurrentItem() == 0 ? BaseActivity.MENU_MY_COUPON_SELECT : BaseActivity.MENU_NONE);
	}
	
	private void loadData()
	{
		new LoadDataTask().execute();
	}
	
	private class LoadDataTask extends AsyncTask<Void, Void, Boolean>
	{
		public LoadDataTask()
		{
			super();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			Utility.log(LoadDataTask.class.getSimpleName() + " onPreExecute 1");
			// Runs on the main thread before the fetch, so the pager is never shown before it is
			// built.
			couponLinearPager.setVisibility(View.GONE);
			couponProgressBar.setVisibility(View.VISIBLE);

			Utility.log(LoadDataTask.class.getSimpleName() + " onPreExecute 2");
		}
		
		@Override
		protected Boolean doInBackground(Void...params)
		{
			Boolean returnValue = true;
			
			Utility.log(LoadDataTask.class.getSimpleName() + " doInBackground 1");
			ParseUser currentUser = ParseUser.getCurrentUser();
			// Runs on a worker thread, so the Parse lookup does not block the UI.
			listCoupon = Utility.getCoupon(currentUser);
			
			Utility.log(LoadDataTask.class.getSimpleName() + " doInBackground 2");
			return returnValue;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 1");
			// doInBackground always returns true, so this branch runs unless the user has left
			// the screen meanwhile.
			if(result == true && isAdded())
			{
				Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 2");
				
				couponLinearPager.setVisibility(View.VISIBLE);
				couponProgressBar.setVisibility(View.GONE);
				
				// The child fragment manager is used because the page fragments live inside this
				// fragment.
				adapter = new CouponPagerAdapter(getChildFragmentManager());
	
				pager.setAdapter(adapter);
				adapter.notifyDataSetChanged();
	
				indicator.setViewPager(pager);
				
				// ViewPager keeps a single page listener, so this one replaces the listener the
				// indicator installed in setViewPager. Each callback is forwarded to the indicator
				// to keep the tab strip in step with the pager.
				pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
				{
					@Override
					public void onPageSelected(int pos)
					{
						indicator.onPageSelected(pos);
						if(pos == 0)
						{
							mBaseActivity.setOptionMenu(BaseActivity.MENU_MY_COUPON_SELECT);
							getFragmentActionBar().setMenuType(BaseActivity.MENU_MY_COUPON_SELECT);
						}else {
							mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
							getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
						}
					}
	
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
					{
						indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
					}
	
					@Override
					public void onPageScrollStateChanged(int state)
					{
						indicator.onPageScrollStateChanged(state);
					}
				});
			}
			Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 3");
		}
	}
	
	public class CouponPagerAdapter extends FragmentPagerAdapter
	{
		public CouponPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position)
		{
			// Position 0 builds the active list and position 1 the inactive list, both from the
			// same listCoupon. getCount limits positions to these two.
			return (position == 0) ? 
				    CouponListActiveFragment.newInstance(mContext, R.string.coupon_list_active, listCoupon)
					: (position == 1) ? CouponListNotActiveFragment.newInstance(mContext, R.string.coupon_list_no_active, listCoupon) : null;
		}
	
		@Override
		public CharSequence getPageTitle(int position)
		{
			// The modulo keeps the index inside CONTENT; with two titles, position 1 gives the
			// inactive title.
			return CONTENT[position % CONTENT.length];
		}
		
		@Override
		public int getCount()
		{
			return CONTENT.length;
		}
	}
}
