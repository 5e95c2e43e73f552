package it.calbenia.audia.fragment;

import android.content.Context;
import android.os.AsyncTask;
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
import it.calbenia.audia.adapter.CouponDealListAdapter;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Deal;
import it.calbenia.audia.model.Dealer;

import java.util.List;

/**
 * Merchant screen: the deals of the merchant's own dealer, each with its number of coupons. A row
 * opens the coupons of that deal; the action bar item opens the dealer's own page.
 */
public class CouponDealListFragment extends BaseFragment {

	private Context mContext;
	private BaseActivity mBaseActivity;
	private String mFragmentTitle;

	private List<Deal> listDeal = null;

	private CouponDealListAdapter couponDealListAdapter = null;

	private TextView couponMessage = null;
	private ListView couponList = null;
	private ProgressBar couponProgressBar = null;

	public static CouponDealListFragment newInstance(Context context) {
		CouponDealListFragment fragment = new CouponDealListFragment();
		fragment.mContext = context;
		fragment.mFragmentTitle = context.getString(R.string.lbl_merchant_coupon);
		fragment.getFragmentActionBar().setTitle(fragment.mFragmentTitle);
		fragment.getFragmentActionBar().setMenuType(BaseActivity.MENU_COUPON_DEALER);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.coupon_list, null);

		if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}

		mBaseActivity = (BaseActivity) getActivity();

		couponMessage = (TextView) view.findViewById(R.id.couponMessage);
		couponMessage.setText(R.string.coupon_list_no_data);

		couponList = (ListView) view.findViewById(R.id.couponList);
		couponProgressBar = (ProgressBar) view.findViewById(R.id.couponProgressBar);

		couponDealListAdapter = new CouponDealListAdapter(mContext, mBaseActivity);
		couponList.setAdapter(couponDealListAdapter);

		// The deals are fetched again on every new view, so the coupon counts are current.
		new LoadDataTask().execute();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		getFragmentActionBar().setTitle(mFragmentTitle);
		mBaseActivity.setOptionMenu(BaseActivity.MENU_COUPON_DEALER);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_COUPON_DEALER);

		// Paired with the unregister in onPause.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		EventBus.getDefault().unregister(this);
	}

	/**
	 * Posted by the action bar item of MENU_COUPON_DEALER. The merchant's dealer is looked up off
	 * the UI thread, then its page is added on top of this list.
	 */
	public void onEvent(BaseActivity.OpenDealerDetail pEvent) {
		new OpenDealerDetailTask().execute();
	}

	/**
	 * Shows the spinner, loads the merchant's deals with their coupon counts off the UI thread,
	 * then shows the list, or the message when there is no deal.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			couponMessage.setVisibility(View.GONE);
			couponList.setVisibility(View.GONE);
			couponProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Utility.log(LoadDataTask.class.getSimpleName() + " doInBackground");

			listDeal = Utility.getDealForUserMerchant();

			return listDeal != null && listDeal.size() > 0;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			couponProgressBar.setVisibility(View.GONE);

			if (result) {
				couponDealListAdapter.setDeals(listDeal);

				couponMessage.setVisibility(View.GONE);
				couponList.setVisibility(View.VISIBLE);
			} else {
				couponMessage.setVisibility(View.VISIBLE);
				couponList.setVisibility(View.GONE);
			}
		}
	}

	private class OpenDealerDetailTask extends AsyncTask<Void, Void, Dealer> {

		@Override
		protected Dealer doInBackground(Void... params) {
			return Utility.getDealerForUserMerchant();
		}

		@Override
		protected void onPostExecute(Dealer dealer) {
			super.onPostExecute(dealer);

			if (dealer != null) {
				mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, dealer.objectId));
			} else {
				Utility.showMessageForNetworkError(mContext);
			}
		}
	}
}
