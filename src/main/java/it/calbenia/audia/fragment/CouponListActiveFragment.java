/*
 * Shows the coupons that are active and not out of date, and lets the user select and delete them
 * from the action bar. The factory filters the coupons, and onCreateView builds a CouponAdapter
 * only when some remain. While resumed, the fragment is subscribed to the default EventBus. Its
 * three onEvent handlers switch between select mode and normal mode, keeping the adapter's select
 * flag, the activity's option menu and the fragment action bar's menu type in step. Delete removes
 * every selected coupon and, if any were selected, reloads the whole coupon pager.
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
import it.calbenia.audia.adapter.CouponAdapter;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Coupon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CouponListActiveFragment extends BaseFragment {
	private Context mContext;
	private BaseActivity mBaseActivity;

	private ArrayList<Coupon> listCoupon = null;

	private CouponAdapter couponAdapter = null;

	private TextView couponMessage = null;
	private ListView couponList = null;
	private ProgressBar couponProgressBar = null;

	public static CouponListActiveFragment newInstance(final Context context,
			final int coupon_list_message_resid,
			ArrayList<Coupon> listCouponParam) {
		CouponListActiveFragment fragment = new CouponListActiveFragment();

		fragment.mContext = context;
		// Kept in the arguments, which the system restores when it recreates the fragment.
		Bundle arguments = new Bundle();
		arguments.putInt("coupon_list_message_resid", coupon_list_message_resid);
		fragment.setArguments(arguments);

		fragment.listCoupon = new ArrayList<Coupon>();

		// status 0: active, kept only while still in date
		for (Coupon coupon : listCouponParam) {
			// An active coupon past its date is left out here and appears instead in the expired
			// group of CouponListNotActiveFragment.
			if (coupon.statusNumber == Coupon.kCouponStatus_Active && !coupon.isOutOfDate()) {
				fragment.listCoupon.add(coupon);
			}
		}

		Utility.log(CouponListActiveFragment.class.getSimpleName()
				+ " - fragment.listCoupon: " + fragment.listCoupon.size());

		return fragment;
	}

	public CouponListActiveFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.coupon_list, null);

		// A fragment recreated through the empty constructor has no context, coupons or message
		// setup from the factory, so it falls back to the application context and, with listCoupon
		// null, shows the message.
		if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}

		mBaseActivity = (BaseActivity) getActivity();

		couponMessage = (TextView) view.findViewById(R.id.couponMessage);
		couponMessage.setText(getArguments().getInt("coupon_list_message_resid"));

		couponList = (ListView) view.findViewById(R.id.couponList);
		couponProgressBar = (ProgressBar) view
				.findViewById(R.id.couponProgressBar);

		if (listCoupon != null && listCoupon.size() > 0) {
			Utility.log(CouponListActiveFragment.class.getSimpleName()
					+ " onPostExecute 2");

			// The adapter exists only when the list is non-empty, which is why showSelect and the
			// delete handler check it for null.
			couponAdapter = new CouponAdapter(mContext, mBaseActivity);
			couponAdapter.setCoupons(listCoupon);
			couponList.setAdapter(couponAdapter);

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
	public void onPause() {
		super.onPause();

		// Unregistering here and registering in onResume keeps each register paired with one
		// unregister, and events arrive only while the fragment is in the foreground.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		EventBus.getDefault().register(this);
	}

	/**
	 * On an empty list select mode is not entered and the menu stays as it was.
	 */
	public void onEvent(BaseActivity.CouponSelect couponSelect) {
		if (listCoupon != null && listCoupon.size() > 0) {
			showSelect(true);

			mBaseActivity.setOptionMenu(BaseActivity.MENU_COUPON_CANCEL);
			getFragmentActionBar().setMenuType(BaseActivity.MENU_COUPON_CANCEL);
		}
	}

	public void onEvent(BaseActivity.CouponDiscard couponDiscard) {
		showSelect(false);

		mBaseActivity.setOptionMenu(BaseActivity.MENU_COUPON_SELECT);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_COUPON_SELECT);
	}

	public void onEvent(BaseActivity.CouponDelete couponDelete) {
		if (couponAdapter != null) {
			// Every key in the map is deleted, whatever its Boolean value.
			HashMap<String, Boolean> selectedCoupon = couponAdapter
					.getSelectedCoupon();

			Set<String> set = selectedCoupon.keySet();
			Iterator<String> iterKey = set.iterator();

			while (iterKey.hasNext()) {
				String objectId = iterKey.next();

				Utility.deleteCoupon(objectId);
			}

			// When at least one coupon was deleted and the host is a FirstLevelActivity, the
			// content is replaced by a fresh CouponPagerFragment so the lists are rebuilt. The
			// early return skips the reset and the menu change below. With any other host, or
			// nothing selected, the selection is cleared and the fragment drops back to normal
			// mode.
			if (set.size() > 0) {
				CouponPagerFragment newContent = CouponPagerFragment
						.newInstance(mContext);

				if (getActivity() instanceof FirstLevelActivity) {
					FirstLevelActivity na = (FirstLevelActivity) getActivity();
					na.switchContent(newContent);
					return;
				}
			}

			couponAdapter.resetItems();
		}

		showSelect(false);

		mBaseActivity.setOptionMenu(BaseActivity.MENU_COUPON_SELECT);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_COUPON_SELECT);
	}

	/**
	 * Clears any selection before switching mode, then redraws the rows. It does nothing when no
	 * adapter was built.
	 */
	public void showSelect(boolean bSelect) {
		if (couponAdapter != null) {
			couponAdapter.resetItems();

			couponAdapter.setbSelect(bSelect);
			couponAdapter.notifyDataSetChanged();
		}
	}
}
