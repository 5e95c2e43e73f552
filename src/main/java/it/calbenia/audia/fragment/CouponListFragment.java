/*
 * Base for the merchant coupon lists, holding the filtered coupons and the
 * MerchantCouponListAdapter that subclasses create in onCreateView. Its four sort methods reorder
 * the adapter's own list in place and then hand it back to the adapter. They therefore need
 * mAdapter to be set first, and they throw a NullPointerException otherwise.
 */
package it.calbenia.audia.fragment;

import it.calbenia.audia.adapter.MerchantCouponListAdapter;
import it.calbenia.audia.model.Coupon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CouponListFragment extends BaseFragment {

	protected ArrayList<Coupon> listCoupon = null;
	protected MerchantCouponListAdapter mAdapter = null;

	public void sortByNameAsc() {
		ArrayList<Coupon> coupons = mAdapter.listCoupon;

		// Orders by "firstName lastName" with String.compareTo, which is case-sensitive: "Anna
		// Rossi" sorts before "anna Bianchi" because 'A' is 65 and 'a' is 97. Every coupon needs a
		// non-null user.
		Collections.sort(coupons, new Comparator<Coupon>() {
			@Override
			public int compare(Coupon coupon1, Coupon coupon2) {
				String codStr1 = coupon1.user.firstName + " "
						+ coupon1.user.lastName;
				String codStr2 = coupon2.user.firstName + " "
						+ coupon2.user.lastName;

				return codStr1.compareTo(codStr2);
			}
		});

		mAdapter.setCoupons(coupons);
	}

	public void sortByNameDesc() {
		ArrayList<Coupon> coupons = mAdapter.listCoupon;

		Collections.sort(coupons, new Comparator<Coupon>() {
			@Override
			public int compare(Coupon coupon1, Coupon coupon2) {
				String codStr1 = coupon1.user.firstName + " "
						+ coupon1.user.lastName;
				String codStr2 = coupon2.user.firstName + " "
						+ coupon2.user.lastName;

				// Swapping the operands reverses the ascending order.
				return codStr2.compareTo(codStr1);
			}
		});

		mAdapter.setCoupons(coupons);
	}

	public void sortByDateAsc() {
		ArrayList<Coupon> coupons = mAdapter.listCoupon;

		Collections.sort(coupons, new Comparator<Coupon>() {
			@Override
			public int compare(Coupon coupon1, Coupon coupon2) {
				Date date1 = coupon1.createdAt;
				Date date2 = coupon2.createdAt;

				// Every coupon needs a non-null createdAt. Coupons with equal dates keep their
				// earlier order, because Collections.sort is stable.
				return date1.compareTo(date2);
			}
		});

		mAdapter.setCoupons(coupons);
	}

	public void sortByDateDesc() {
		ArrayList<Coupon> coupons = mAdapter.listCoupon;

		Collections.sort(coupons, new Comparator<Coupon>() {
			@Override
			public int compare(Coupon coupon1, Coupon coupon2) {
				Date date1 = coupon1.createdAt;
				Date date2 = coupon2.createdAt;

				return date2.compareTo(date1);
			}
		});

		mAdapter.setCoupons(coupons);
	}
}
