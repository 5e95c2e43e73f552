/*
 * Shows a deal's coupons to a merchant in three swipeable tabs, each a list fragment built from
 * the same loaded coupon list. newInstance stores the context and deal and sets a static title.
 * onCreateView prepares the tab titles and views and starts LoadDataTask, which fetches the
 * coupons in the background and only then creates the pager adapter and hooks up the tab
 * indicator. The page listener keeps the shown tab in mPosition, which picks the options menu type
 * and the tab that onEvent sorts. Sort events arrive over the default EventBus only between
 * onResume and onPause.
 */
package it.calbenia.audia.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.Coupon;
import it.calbenia.audia.model.Deal;

import java.util.ArrayList;

/*
* Coupon pager for merchant activity list.
*/
public class MerchantCouponPagerFragment extends BaseFragment {

    private Context mContext;

    private Deal deal = null;

    /**
     * Tab titles in the same order as the fragments returned by getItem. Its length fixes the tab
     * count.
     */
    private String[] CONTENT = null;

    private View couponLinearPager = null;
    private ProgressBar couponProgressBar = null;
    private ViewPager pager = null;
    private TabPageIndicator indicator = null;
    private FragmentPagerAdapter adapter = null;

    /**
     * Filled by LoadDataTask.doInBackground and handed to all three tab fragments. It is null
     * until loading ends.
     */
    private ArrayList<Coupon> listCoupon = null;
    /**
     * Index of the shown tab, 0 to 2, updated by the page listener.
     */
    int mPosition = 0;

    private BaseActivity mBaseActivity;

    /*
    * Newinstance of MerchantCouponPagerFragment.
    */
    public static MerchantCouponPagerFragment newInstance(Context context, Deal deal) {
        MerchantCouponPagerFragment fragment = new MerchantCouponPagerFragment();
        fragment.mContext = context;
        fragment.deal = deal;

        // mFragmentTitle is static, so it holds the title of the most recently created instance.
        // onResume applies it again.
        mFragmentTitle = deal.title;
        fragment.getFragmentActionBar().setTitle(mFragmentTitle);

        return fragment;
    }
    private static String mFragmentTitle;

    /*
    * View Created.
    */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.coupon_pager, null);
        // Falls back to the application context when none was passed through newInstance.
        if (mContext == null) {
            mContext = getActivity().getApplicationContext();
        }

        // The host must be a BaseActivity, or this cast throws.
        mBaseActivity = (BaseActivity)getActivity();

        String coupon_title_to_accept = mContext.getString(R.string.coupon_title_to_accept);
        String coupon_title_accepted = mContext.getString(R.string.coupon_title_accepted);
        String coupon_title_canceled = mContext.getString(R.string.coupon_title_canceled);

        CONTENT = new String[] {coupon_title_to_accept, coupon_title_accepted, coupon_title_canceled};

        couponLinearPager = view.findViewById(R.id.couponLinearPager);
        couponProgressBar = (ProgressBar) view.findViewById(R.id.couponProgressBar);
        pager = (ViewPager) view.findViewById(R.id.pager);
        indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
        indicator.setTruncateTabText(false);

        // The pager stays empty until loading ends. Only then is the adapter attached.
        loadData();

        return view;
    }

    private void loadData() {
        LoadDataTask loadDataTask = new LoadDataTask();
        loadDataTask.execute();
    }

    public void onResume(){
        super.onResume();
        // The menu type is the one the page listener set for the tab shown: MENU_COUPON_SELECT for tab 0, else MENU_COUPON_SORT.
        getFragmentActionBar().setTitle(mFragmentTitle);
        mBaseActivity.setOptionMenu(mPosition == 0 ? BaseActivity.MENU_COUPON_SELECT : BaseActivity.MENU_COUPON_SORT);
        getFragmentActionBar().setMenuType(mPosition == 0 ? BaseActivity.MENU_COUPON_SELECT : BaseActivity.MENU_COUPON_SORT);
        // Registering here and unregistering in onPause keep onEvent active only while the
        // fragment is resumed.
        EventBus.getDefault().register(this);
    }

    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(BaseActivity.ChangeCouponSortType pEvent) {
        // Sorts the list fragment of the current tab, as the pager adapter attached it.
        CouponListFragment fragment = (CouponListFragment) getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + mPosition);

        // The tag follows FragmentPagerAdapter's default naming, where the item id equals the
        // position. The fragment found is cast to CouponListFragment, and an unlisted sort type
        // leaves the list unchanged.
        switch (pEvent.couponSortType) {
            case NAME_ASC:
                fragment.sortByNameAsc();
                break;
            case NAME_DESC:
                fragment.sortByNameDesc();
                break;
            case DATE_ASC:
                fragment.sortByDateAsc();
                break;
            case DATE_DESC:
                fragment.sortByDateDesc();
                break;

            default:

                break;
        }
    }

    public class CouponPagerAdapter extends FragmentPagerAdapter {
		public CouponPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
            // Positions 0, 1 and 2 map to the to-accept, accepted and rejected lists, all given
            // the same deal and coupon list. Any other position yields null, but getCount keeps
            // positions within 0 to 2.
            return (position == 0 ?
                    CouponListToAcceptFragment.getInstance(mContext, R.string.coupon_list_no_data, deal, listCoupon) :
                    (position == 1 ?
                            CouponListAcceptedFragment.getInstance(mContext, R.string.coupon_list_no_data, deal, listCoupon) :
                            (position == 2 ? CouponListRejectedFragment.getInstance(mContext, R.string.coupon_list_no_data, deal, listCoupon) : null
                            )));
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo wraps the position; for example, position 4 with three titles gives index
			// 1.
			return CONTENT[position % CONTENT.length];
		}
		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}

    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
        public LoadDataTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Utility.log(LoadDataTask.class.getSimpleName() + " onPreExecute 1");

            // Hides the pager and shows the progress bar on the main thread before the fetch
            // starts.
            couponLinearPager.setVisibility(View.GONE);
            couponProgressBar.setVisibility(View.VISIBLE);

            Utility.log(LoadDataTask.class.getSimpleName() + " onPreExecute 2");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean returnValue = true;

            Utility.log(LoadDataTask.class.getSimpleName() + " doInBackground 1");

            // Runs off the main thread and writes the field that getItem later reads.
            listCoupon = Utility.getCouponByDeal(deal);

            Utility.log(LoadDataTask.class.getSimpleName() + " doInBackground 2");

            // Always true, so the pager is built once loading ends unless the user has left the
            // screen meanwhile.
            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 1");

            // isAdded keeps the views and the child fragment manager from being touched after the
            // fragment has left its activity.
            if (result && isAdded()) {
                Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 2");

                couponLinearPager.setVisibility(View.VISIBLE);
                couponProgressBar.setVisibility(View.GONE);

                // getChildFragmentManager nests the tab fragments inside this fragment. onEvent
                // looks them up in the same manager.
                adapter = new CouponPagerAdapter(getChildFragmentManager());
                pager.setAdapter(adapter);

                ((FragmentPagerAdapter)pager.getAdapter()).notifyDataSetChanged();
                // setViewPager comes after setAdapter so the indicator can read the page titles.
                indicator.setViewPager(pager);

                // Page Changed Listener
                pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int i) {
                        indicator.onPageSelected(i);
                        mPosition = i;

                        // Tab 0 uses MENU_COUPON_SELECT. The accepted and canceled tabs use MENU_COUPON_SORT.
                        if(i == 0) {
                            mBaseActivity.setOptionMenu(BaseActivity.MENU_COUPON_SELECT);
                            getFragmentActionBar().setMenuType(BaseActivity.MENU_COUPON_SELECT);
                        } else {
                            mBaseActivity.setOptionMenu(BaseActivity.MENU_COUPON_SORT);
                            getFragmentActionBar().setMenuType(BaseActivity.MENU_COUPON_SORT);
                        }
                    }

                    @Override
                    public void onPageScrolled(int i, float v, int i2) {
                        Log.d("DEBUG_PAGER", "arg0: " + i + " arg1: " + v + " arg2: " + i2);
                        indicator.onPageScrolled(i, v, i2);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                        indicator.onPageScrollStateChanged(i);
                    }
                });
            }

            Utility.log(LoadDataTask.class.getSimpleName() + " onPostExecute 3");
        }
    }
}
