/*
 * Builds the side navigation menu, highlights the chosen entry and asks the host
 * FirstLevelActivity to show the matching content fragment when an entry is tapped. onCreateView
 * inflates the layout, gathers the selectable entries into items_menu in display order and wires
 * one click listener per entry. Each listener highlights its entry, then builds a fragment and
 * passes it through switchFragment. onResume refreshes the location label from shared preferences
 * and the user entry from the current Parse user. The user refresh sets bUserLogged, which the
 * coupon entries read, and starts CheckRoleTask, which can reveal the merchant entry.
 */
package it.calbenia.audia.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;
import com.parse.ParseUser;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.FirstLevelActivity;
import it.calbenia.audia.ar.fragment.AugmentedRealityFragment;
import it.calbenia.audia.core.Utility;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment {

	//Parse objects.
	private boolean bUserLogged = false;

	//UI objects.
	private View viewMenu = null;
	LinearLayout item_search;
	LinearLayout item_home;
	LinearLayout item_offers;
	public LinearLayout item_ar;
	public LinearLayout item_around;
	LinearLayout item_coupon;
    LinearLayout item_coupon_merchant;
	LinearLayout item_user;
    LinearLayout item_credits;
	/**
	 * Selectable entries in the order they are added in onCreateView. selectMenuItem(int) indexes
	 * into it, and resetLayout clears every entry in it.
	 */
	List<LinearLayout> items_menu;
	Context mContext;
	/**
	 * Used only to delay the switch to the augmented reality screen.
	 */
	Handler mWaitingHandler = new Handler();

	/*
	* The used Newinstance.
	*/
	public static Fragment newInstance() {
		return new MenuFragment();
	}

	/*
	* View created.
	*/
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewMenu = inflater.inflate(R.layout.menu, null);
		// mContext comes from the inflated view, so it exists only after onCreateView runs.
		// updateMenuLocation, resetLayout and the click handlers all depend on it.
		mContext = viewMenu.getContext();

		//Menu voices management.
		item_search = (LinearLayout) viewMenu.findViewById(R.id.item_search);
		item_home = (LinearLayout) viewMenu.findViewById(R.id.item_home);
		item_offers = (LinearLayout) viewMenu.findViewById(R.id.item_offers);
		item_ar = (LinearLayout) viewMenu.findViewById(R.id.item_ar);
		item_around = (LinearLayout) viewMenu.findViewById(R.id.item_around);
		item_user = (LinearLayout) viewMenu.findViewById(R.id.item_user);
		item_coupon = (LinearLayout) viewMenu.findViewById(R.id.item_coupon);
        item_coupon_merchant = (LinearLayout) viewMenu.findViewById(R.id.item_coupon_merchant);
        item_credits = (LinearLayout) viewMenu.findViewById(R.id.item_credits);

		// Order matters because item_offers is left out. The indices are search 0, home 1, ar 2,
		// around 3, user 4, coupon 5, coupon_merchant 6 and credits 7.
		items_menu = new ArrayList<LinearLayout>();
		items_menu.add(item_search);
		items_menu.add(item_home);
        //Offers item is hidden and not part of the selectable list.
		item_offers.setVisibility(View.GONE);
		items_menu.add(item_ar);
		items_menu.add(item_around);
		items_menu.add(item_user);
		items_menu.add(item_coupon);
        items_menu.add(item_coupon_merchant);
        //Hidden if not a merchant.
        item_coupon_merchant.setVisibility(View.GONE);
        items_menu.add(item_credits);
		// Index 1 is item_home, so the menu starts with Home highlighted. This call must come
		// after the list is filled.
		selectMenuItem(1);

		//Event Listener.
		//Search.
		item_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(item_search);
				setStandardActivityPosition();

				SearchWithoutCategoriesFragment searchFragment = SearchWithoutCategoriesFragment.newInstance(mContext, getResources().getString(R.string.lbl_search));
				// Only a FirstLevelActivity host can show the search screen. On any other host, or
				// when the fragment is detached, the click only moves the highlight.
				if (searchFragment != null && getActivity() != null && getActivity() instanceof FirstLevelActivity) {
					FirstLevelActivity na = (FirstLevelActivity)getActivity();
					na.switchContentSearch(searchFragment);
				}
			}
		});
		item_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(item_home);
				setStandardActivityPosition();

				BaseFragment newContent = HomeFragment.newInstance(mContext);
				if (newContent != null){
					switchFragment(newContent);
				}
			}
		});
		item_offers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(item_offers);
				setStandardActivityPosition();
				BaseFragment newContent = OffersFragment.newInstance(mContext);
				if (newContent != null){
					switchFragment(newContent);
				}
			}
		});
		item_ar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // On Android M and above, if either location or camera permission is missing, both
                // are requested with code 101 and this click does not open the screen. Below M the
                // flag stays true.
                boolean allPermissionsGranted = true;

                //Check permissions Android M and above.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ((ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                                (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                                        android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))) {
                    allPermissionsGranted = false;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA},
                            101);
                }

                if (allPermissionsGranted) {
                    selectMenuItem(item_ar);
                    setLandScapeActivityPosition();

                    // The landscape request is made first. The fragment switch is posted to run
                    // 500 ms later on mWaitingHandler, after this click has returned.
                    mWaitingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BaseFragment newContent = AugmentedRealityFragment.newInstance();
                            if (newContent != null) {
                                switchFragment(newContent);
                            }
                        }
                    }, 500);
                }
			}
		});
		item_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(item_user);
				setStandardActivityPosition();
				BaseFragment newContent = LoginFragment.newInstance(mContext);
				if (newContent != null){
					switchFragment(newContent);
				}
			}
		});
		item_coupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(item_coupon);
				setStandardActivityPosition();

                // bUserLogged reflects the last updateMenuUser call. When it is false the entry is
                // still highlighted, but only a dialog is shown.
                if (!bUserLogged) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.coupon_login_required)
                            .setMessage(R.string.coupon_login_message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .show();
                } else {
                    BaseFragment newContent = CouponPagerFragment.newInstance(mContext);
                    if (newContent != null) {
                        switchFragment(newContent);
                    }
                }
			}
		});
        item_coupon_merchant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuItem(item_coupon_merchant);
                setStandardActivityPosition();

                // When no user is logged in, this click only moves the highlight.
                if (bUserLogged) {
                    BaseFragment newContent = CouponDealListFragment.newInstance(mContext);
                    if (newContent != null) {
                        switchFragment(newContent);
                    }
                }
            }
        });
		item_around.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMenuItem(item_around);
				setStandardActivityPosition();

				BaseFragment newContent = AroundFragment.newInstance(mContext, getResources().getString(R.string.lbl_around_title));
				if (newContent != null){
					switchFragment(newContent);
				}
			}
		});
        item_credits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuItem(item_credits);
                setStandardActivityPosition();
                BaseFragment newContent = CreditsFragment.newInstance(v.getContext());
                if (newContent != null){
                    switchFragment(newContent);
                }
            }
        });
		return viewMenu;
	}

	/*
	* Fragment resumed.
	*/
	public void onResume(){
		super.onResume();
		// Both refreshes run on every resume, so a login or location change made on another screen
		// shows when the menu comes back.
		updateMenuLocation();
		updateMenuUser();
	}

	/*
	* Menu Updated.
	*/
	public void updateMenuHome(){
		// Highlights Home without switching the content.
		selectMenuItem(1);
	}
	public void updateMenuLocation(){
		SharedPreferences pref = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
		boolean myLocationPreference = pref.getBoolean("myLocationPreference", false);
		TextView mLocationTitle = (TextView) viewMenu.findViewById(R.id.locationTitle);

		// With the flag true the label shows the fixed my position text. Otherwise it shows the
		// saved title, or an empty string when none is stored.
		if (myLocationPreference){
			mLocationTitle.setText(mContext.getResources().getString(R.string.lbl_my_position));
		} else {
			mLocationTitle.setText(pref.getString("mLocationTitle", ""));
		}
	}
	public void updateMenuUser(){
		ProfilePictureView pictureFacebook = (ProfilePictureView) viewMenu.findViewById(R.id.pictureFacebook);
		ImageView imgItemUser = (ImageView) viewMenu.findViewById(R.id.imgItemUser);
		TextView txtItemUser = (TextView) viewMenu.findViewById(R.id.txtItemUser);

		ParseUser currentUser = ParseUser.getCurrentUser();
		// When there is no current Parse user, nothing below runs, so the views and bUserLogged
		// keep their earlier state.
		if (currentUser != null) {
			String username = currentUser.getUsername();
			String firstName = (String) currentUser.get("firstName");
			String lastName = (String) currentUser.get("lastName");

			Utility.log(getClass().getSimpleName() + " - username: " + username + " - firstName: " + firstName + " - lastName: " + lastName);
			// A null or empty username counts as logged out. The generic icon and label are shown,
			// and the merchant entry is hidden again.
			if (username == null || username.equals("")) {
				bUserLogged = false;
				pictureFacebook.setVisibility(View.GONE);
				imgItemUser.setVisibility(View.VISIBLE);
				txtItemUser.setText(mContext.getResources().getString(R.string.lbl_user));
                item_coupon_merchant.setVisibility(View.GONE);
			} else {
				bUserLogged = true;
				pictureFacebook.setProfileId(currentUser.getString("facebookID"));
				pictureFacebook.setVisibility(View.VISIBLE);
				imgItemUser.setVisibility(View.GONE);
				// The username is shown only when both names are null or empty. Otherwise null
				// parts become empty, so a first name with no last name shows as that name
				// followed by one space.
				if ((firstName == null || firstName.equals("")) && (lastName == null || lastName.equals(""))){
					txtItemUser.setText(username);
				} else {
					if (firstName == null){ firstName =""; }
					if (lastName == null){ lastName =""; }
					txtItemUser.setText(firstName + " " + lastName);
				}

                // Runs on every resume for a logged user. The task can only show the merchant
                // entry; hiding it happens in the logged-out branch above.
                new CheckRoleTask().execute();

			}
		}
	}

	/*
	* Switch Content.
	*/
	private void switchFragment(BaseFragment fragment) {
		// On any host other than FirstLevelActivity, or when detached, no switch happens.
		if (getActivity() != null && getActivity() instanceof FirstLevelActivity) {
			FirstLevelActivity na = (FirstLevelActivity)getActivity();
			na.switchContent(fragment);
		}
	}

	//Menu Settings.
    private void resetLayout(){
    	// Paints every entry in items_menu with the normal background. Entries outside the list,
    	// such as item_offers, are not touched.
    	int backgroundColor = mContext.getResources().getColor(R.color.menu_bkg_item);
    	for (LinearLayout item: items_menu){
    		item.setBackgroundColor(backgroundColor);
    	}
    }
    public void selectMenuItem(LinearLayout linearLayout){
    	int backgroundColor = mContext.getResources().getColor(R.color.menu_bkg_item_selected);
    	// Clearing every listed entry before coloring the given one keeps an earlier selection
    	// from staying highlighted.
    	resetLayout();
		linearLayout.setBackgroundColor(backgroundColor);
    }
    private void selectMenuItem(int pPosition){
    	int backgroundColor = mContext.getResources().getColor(R.color.menu_bkg_item_selected);
    	resetLayout();
    	// pPosition must be a valid index into items_menu, 0 to 7, or get throws.
    	LinearLayout itemSelected = items_menu.get(pPosition);
		itemSelected.setBackgroundColor(backgroundColor);
    }

    //Activity Position
    private void setStandardActivityPosition(){
	}
    private void setLandScapeActivityPosition(){
        // Needs an attached activity, since getActivity() is used directly.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
	private void setPortraitScapeActivityPosition(){
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

    /**
     * Queries the merchant role off the main thread, then on the main thread shows the merchant
     * coupon entry when the answer is yes. doInBackground always returns true, so visibility
     * depends only on isUserMerchant, which doInBackground overwrites before onPostExecute reads
     * it.
     */
    private class CheckRoleTask extends AsyncTask<Void, Void, Boolean> {
        boolean isUserMerchant = true;

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean returnValue = true;

            isUserMerchant = Utility.isUserMerchant();

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result && isUserMerchant) {
                item_coupon_merchant.setVisibility(View.VISIBLE);
            }
        }
    }
}
