/*
 * Shows, for one deal, the coupons whose status equals Coupon.kCouponStatus_Burned, in a ListView
 * backed by a MerchantCouponListAdapter. The static factory filters the given coupons and stores
 * the message resource in the arguments. onCreateView then shows either the list or that message.
 * The adapter it creates becomes the inherited mAdapter, so the sort methods of CouponListFragment
 * can only be used once a non-empty list has been shown.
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

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.adapter.MerchantCouponListAdapter;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Coupon;
import it.calbenia.audia.model.Deal;

import java.util.ArrayList;

public class CouponListAcceptedFragment extends CouponListFragment {
	/**
	 * Holds the fragment most recently built by getInstance; each call overwrites it.
	 */
	private static CouponListAcceptedFragment mCouponListAcceptedFragment;

	private Context mContext;
	private BaseActivity mBaseActivity;

	private Deal deal = null;

	private TextView couponMessage = null;
	private ListView couponList = null;
	private ProgressBar couponProgressBar = null;

	/**
	 * Builds a new fragment through newInstance on every call and records it in the static field
	 * before returning it.
	 */
	public static CouponListAcceptedFragment getInstance(final Context context,
			final int coupon_list_message_resid, final Deal deal,
			ArrayList<Coupon> listCouponParam) {
		mCouponListAcceptedFragment = newInstance(context,
				coupon_list_message_resid, deal, listCouponParam);

		return mCouponListAcceptedFragment;
	}

	private static CouponListAcceptedFragment newInstance(Context context,
			int coupon_list_message_resid, Deal deal,
			ArrayList<Coupon> listCouponParam) {
		CouponListAcceptedFragment fragment = new CouponListAcceptedFragment();

		// The context, the deal and the filtered list live only in fields. A fragment rebuilt by
		// the system through the empty constructor has them all null, so onCreateView falls back
		// to the activity's application context and, with listCoupon null, shows the message.
		fragment.mContext = context;
		// Kept in the arguments, which the system restores when it recreates the fragment.
		Bundle arguments = new Bundle();
		arguments.putInt("coupon_list_message_resid", coupon_list_message_resid);
		fragment.setArguments(arguments);
		fragment.deal = deal;

		// A fresh list holding only the matches: three coupons with one burned give a list of size
		// 1. listCouponParam must not be null, or the loop throws.
		fragment.listCoupon = new ArrayList<Coupon>();

		// status 1: accepted
		for (Coupon coupon : listCouponParam) {
			if (coupon.statusNumber == Coupon.kCouponStatus_Burned) {
				fragment.listCoupon.add(coupon);
			}
		}

		Utility.log(CouponListAcceptedFragment.class.getSimpleName()
				+ " - fragment.listCoupon: " + fragment.listCoupon.size());

		return fragment;
	}

	public CouponListAcceptedFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.coupon_list, null);

		if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}

		mBaseActivity = (BaseActivity) getActivity();

		couponMessage = (TextView) view.findViewById(R.id.couponMessage);
		couponMessage.setText(getArguments().getInt("coupon_list_message_resid"));

		couponList = (ListView) view.findViewById(R.id.couponList);
		couponProgressBar = (ProgressBar) view
				.findViewById(R.id.couponProgressBar);

		// The progress bar is hidden in both branches; only the choice between the list and the
		// message depends on the coupons.
		if (listCoupon != null && listCoupon.size() > 0) {
			Utility.log(CouponListAcceptedFragment.class.getSimpleName()
					+ " onPostExecute 2");

			mAdapter = new MerchantCouponListAdapter(mContext, mBaseActivity,
					deal);
			mAdapter.setCoupons(listCoupon);
			couponList.setAdapter(mAdapter);

			couponMessage.setVisibility(View.GONE);
			couponList.setVisibility(View.VISIBLE);
			couponProgressBar.setVisibility(View.GONE);
		} else {
			couponMessage.setVisibility(View.VISIBLE);
			couponList.setVisibility(View.GONE);
			couponProgressBar.setVisibility(View.GONE);
		}

		return view;
	}
}
