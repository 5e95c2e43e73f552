/*
 * Gathers the coupons that can no longer be used, whether expired, burned or rejected, into one
 * list shown in a StickyListHeadersListView through a CouponNotActiveAdapter. The factory tags
 * each kept coupon with a localized group label in extLabelType and sorts the list by that label.
 * onCreateView then shows the list or, when it is empty, the message.
 */
package it.calbenia.audia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.adapter.CouponNotActiveAdapter;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Coupon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CouponListNotActiveFragment extends BaseFragment {
	private Context mContext;
	private BaseActivity mBaseActivity;

	private ArrayList<Coupon> listCoupon = null;

	private TextView couponMessage = null;
	private StickyListHeadersListView couponList = null;
	private ProgressBar couponProgressBar = null;

	public static CouponListNotActiveFragment newInstance(Context context,
			int coupon_list_message_resid, ArrayList<Coupon> listCouponParam) {
		CouponListNotActiveFragment fragment = new CouponListNotActiveFragment();

		fragment.mContext = context;
		// Kept in the arguments, which the system restores when it recreates the fragment.
		Bundle arguments = new Bundle();
		arguments.putInt("coupon_list_message_resid", coupon_list_message_resid);
		fragment.setArguments(arguments);

		ArrayList<Coupon> listCouponExpired = new ArrayList<Coupon>();
		ArrayList<Coupon> listCouponBurned = new ArrayList<Coupon>();
		ArrayList<Coupon> listCouponRejected = new ArrayList<Coupon>();

		// The context passed in must not be null here, because the labels are read from it before
		// the fallback in onCreateView can apply.
		String labelTypeExpired = context
				.getString(R.string.coupon_list_type_expired);
		String labelTypeBurned = context
				.getString(R.string.coupon_list_type_burned);
		String labelTypeRejected = context
				.getString(R.string.coupon_list_type_rejected);

		// status 0 out of date: expired, 1: burned, 2: rejected
		for (Coupon coupon : listCouponParam) {
			// An active coupon counts as expired only when it is out of date. Active coupons still
			// in date, and any other status, match no branch and are dropped. The label is written
			// onto the caller's Coupon objects themselves.
			if (coupon.statusNumber == Coupon.kCouponStatus_Active && coupon.isOutOfDate()) {
				coupon.extLabelType = labelTypeExpired;
				listCouponExpired.add(coupon);
			} else if (coupon.statusNumber == Coupon.kCouponStatus_Burned) {
				coupon.extLabelType = labelTypeBurned;
				listCouponBurned.add(coupon);
			} else if (coupon.statusNumber == Coupon.kCouponStatus_Rejected) {
				coupon.extLabelType = labelTypeRejected;
				listCouponRejected.add(coupon);
			}
		}

		fragment.listCoupon = new ArrayList<Coupon>();
		fragment.listCoupon.addAll(listCouponExpired);
		fragment.listCoupon.addAll(listCouponBurned);
		fragment.listCoupon.addAll(listCouponRejected);

		// The groups end up in the alphabetical order of their localized labels, not in the order
		// they were added. Because Collections.sort is stable, coupons within a group keep their
		// input order. For example, with input rejected A, burned B, rejected C, the rejected
		// group stays A then C.
		Collections.sort(fragment.listCoupon, new Comparator<Coupon>() {
			@Override
			public int compare(Coupon coupon1, Coupon coupon2) {
				String title1 = coupon1.extLabelType;
				String title2 = coupon2.extLabelType;

				return title1.compareTo(title2);
			}
		});

		return fragment;
	}

	public CouponListNotActiveFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.coupon_list_not_active, null);

		// After a system recreation the factory's fields are null, so the application context is
		// used and, with listCoupon null, the message is shown.
		if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}

		mBaseActivity = (BaseActivity) getActivity();

		couponMessage = (TextView) view.findViewById(R.id.couponMessage);
		couponMessage.setText(getArguments().getInt("coupon_list_message_resid"));

		couponList = (StickyListHeadersListView) view
				.findViewById(R.id.couponList);
		couponProgressBar = (ProgressBar) view
				.findViewById(R.id.couponProgressBar);

		if (listCoupon != null && listCoupon.size() > 0) {
			Utility.log(CouponListNotActiveFragment.class.getSimpleName()
					+ " onPostExecute 2");

			CouponNotActiveAdapter couponNotActiveAdapter = new CouponNotActiveAdapter(
					mContext, mBaseActivity);
			couponNotActiveAdapter.setCoupons(listCoupon);
			couponList.setAdapter(couponNotActiveAdapter);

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

	@Override
	public void onResume() {
		super.onResume();
	}
}
