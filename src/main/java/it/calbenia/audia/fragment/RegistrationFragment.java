/*
 * Builds a sign-up form whose register button checks five fields in a fixed order and shows one
 * dialog for the first failure. When every check passes, it fills in the Parse current user and
 * signs it up in the background. The sign-up callback starts the save, so the save never runs
 * before the sign-up answer. A successful save refreshes the host's menu and swaps in the coupon
 * pager. mContext and mBaseActivity are shared by the click code and both callbacks. A field with
 * a right-side drawable is cleared when that drawable is touched.
 */
package it.calbenia.audia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.activity.FirstLevelActivity;
import it.calbenia.audia.activity.dialog.ErrorDialogFragment;
import it.calbenia.audia.core.RegistrationUtils;
import it.calbenia.audia.core.Utility;

public class RegistrationFragment extends BaseFragment {
	
	String mFragmentTitle;
	private Context mContext;
	BaseActivity mBaseActivity;
	
	public static RegistrationFragment newInstance(Context context) {
    	RegistrationFragment loginFragment = new RegistrationFragment();
    	// The context is held in a field, not in arguments, so a fragment built without
    	// newInstance has it null until onCreateView fills it.
    	loginFragment.mContext = context;
    	loginFragment.mFragmentTitle = context.getString(R.string.login_registration);
    	loginFragment.getFragmentActionBar().setTitle(loginFragment.mFragmentTitle);
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.registration, null);
        
    	// Falls back to the application context so the resource lookups and dialogs below always
    	// have a context.
    	if(mContext == null) mContext = this.getActivity().getApplicationContext();
    	// The host must be a BaseActivity, or this cast throws ClassCastException; switchContent
    	// and setOptionMenu depend on it.
    	mBaseActivity = (BaseActivity) this.getActivity();
    	
        Button button_register = (Button) view.findViewById(R.id.button_register);
        button_register.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
			
			EditText edittext_firstname = (EditText) view.findViewById(R.id.edittext_firstname);
			EditText edittext_lastname = (EditText) view.findViewById(R.id.edittext_lastname);
			EditText edittext_email = (EditText) view.findViewById(R.id.edittext_email);
			EditText edittext_password = (EditText) view.findViewById(R.id.edittext_password);
			EditText edittext_confirm_password = (EditText) view.findViewById(R.id.edittext_confirm_password);
			    	
			// These listeners are set inside the click handler, so fields get the
			// clear-on-drawable touch only after the first press, and each press replaces them
			// with fresh instances.
			edittext_firstname.setOnTouchListener(new OnTouchListenerCustom(edittext_firstname));
			edittext_lastname.setOnTouchListener(new OnTouchListenerCustom(edittext_lastname));
			edittext_email.setOnTouchListener(new OnTouchListenerCustom(edittext_email));
			edittext_password.setOnTouchListener(new OnTouchListenerCustom(edittext_password));
			edittext_confirm_password.setOnTouchListener(new OnTouchListenerCustom(edittext_confirm_password));
			    	
			String firstname = edittext_firstname.getText().toString();
			String lastname = edittext_lastname.getText().toString();
			String email = edittext_email.getText().toString();
			String password = edittext_password.getText().toString();
			String confirm_password = edittext_confirm_password.getText().toString();
			    
			String title = "";
			String message = "";
			// Only the first failing check shows a dialog. For example, an empty last name plus a
			// bad email shows only the last-name dialog, and the email is checked on the next
			// press.
			if(RegistrationUtils.isEmpty(firstname)) {
				String field_name = mContext.getResources().getString(R.string.login_hint_firstname);
				RegistrationUtils.showDialogRequired(mContext, field_name);
			}
			else if(RegistrationUtils.isEmpty(lastname)) {
				String field_name = mContext.getResources().getString(R.string.login_hint_lastname);
				RegistrationUtils.showDialogRequired(mContext, field_name);
			}
			else if(RegistrationUtils.isEmailNotValid(email)) {
				title = mContext.getResources().getString(R.string.login_invalid_email);
				message = mContext.getResources().getString(R.string.login_invalid_email_message);
				RegistrationUtils.showDialog(mContext, title, message);
			}
			else if(RegistrationUtils.isPasswordNotValid(password)) {
				title = mContext.getResources().getString(R.string.login_stronger_password);
				message = mContext.getResources().getString(R.string.login_stronger_password_message);
				RegistrationUtils.showDialog(mContext, title, message);
			}
			else if(RegistrationUtils.isPasswordsNotMatch(password, confirm_password)) {
				title = mContext.getResources().getString(R.string.login_passwords_not_match);
				message = mContext.getResources().getString(R.string.login_passwords_not_match_message);
				RegistrationUtils.showDialog(mContext, title, message);
			}
			else {
		    	
			    final ParseUser currentUser = ParseUser.getCurrentUser();
				Utility.log("button_facebook - currentUser: " + currentUser);
						
				// With no current Parse user, a press that passes validation does nothing further.
				if(currentUser != null) {
						// The email serves as both username and email, so a duplicate email shows
						// up as a taken username on sign-up.
						currentUser.setUsername(email);
						currentUser.setEmail(email);
						currentUser.setPassword(password);
						
						// These custom column names must match what other code reads back from the
						// user object.
						currentUser.put("firstName", firstname); 
						currentUser.put("lastName", lastname);
						
						// signUpInBackground gets the server's answer off the UI thread (this Parse SDK
						// saves no user that is not signed up yet). On codes 202 and 137 (username taken,
						// duplicate value) the flow stops with the already-registered dialog. Any other
						// failure is only printed, and the save still runs.
						currentUser.signUpInBackground(new SignUpCallback() {
							
							@Override
							public void done(ParseException e1) {
								if(e1 != null) {
									if(e1.getCode() == 202 || e1.getCode() == 137) {
										DialogFragment newFragment = ErrorDialogFragment.newInstance(R.string.login_registered, "Utente già registrato");
									    newFragment.show(RegistrationFragment.this.getActivity().getSupportFragmentManager(), "error");
									    return;
									}
									e1.printStackTrace();
								}
								
								// A save failure is shown in a dialog and the form stays open. On success the
								// menu is refreshed when the host is a FirstLevelActivity, then the coupon
								// pager replaces this fragment.
								currentUser.saveInBackground(new SaveCallback() {
							
									@Override
									public void done(ParseException e) {
										if(e != null) {
											e.printStackTrace();
											Utility.log("button_facebook - ParseException: " + e.getMessage());
											// After a failed sign-up the save fails too, and the sign-up's message tells why.
											DialogFragment newFragment = ErrorDialogFragment.newInstance(R.string.login_registered, (e1 != null ? e1 : e).getMessage());
										    newFragment.show(RegistrationFragment.this.getActivity().getSupportFragmentManager(), "error");
										}
										else {
												Utility.log("button_facebook - saved");
										
												// Only a FirstLevelActivity host has its user menu
												// refreshed; any other BaseActivity host goes
												// straight to the coupon pager.
												if (mBaseActivity instanceof FirstLevelActivity) {
													FirstLevelActivity firstLevelActivity = (FirstLevelActivity) mBaseActivity;
													firstLevelActivity.updateMenuUser();
												}
										
								            	// The held context is passed on, which may be the
								            	// application context set in onCreateView.
								            	CouponPagerFragment couponFragment = CouponPagerFragment.newInstance(mContext);
								            	mBaseActivity.switchContent(couponFragment);
										}
									}
								});
							}
						});
				}
			}
		  }
        });
        
        return view;
    }
    
    public class OnTouchListenerCustom implements View.OnTouchListener {
    	
    	/**
    	 * The field whose drawable and text this listener checks and clears; it may differ from
    	 * the touched view v, though here each listener is set on its own field.
    	 */
    	private EditText text_field = null;
    	
    	public OnTouchListenerCustom(EditText text_field) {
    		this.text_field = text_field;
    	}

    	// Clears the field when the touch lands on its right compound drawable
    	@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
    			// getCompoundDrawables returns left, top, right, bottom, so index 2 is the right
    			// drawable; without one, touches never clear the field.
    			if (text_field.getCompoundDrawables()[2] != null) {
    			    // The hit zone is the drawable's width plus the right padding. For example,
    			    // width 300, padding 10 and a 40-pixel icon give 300 - 10 - 40 = 250, so a
    			    // touch at x > 250 clears the text.
    			    if (event.getX() > v.getWidth() - v.getPaddingRight() - text_field.getCompoundDrawables()[2].getIntrinsicWidth()) {
    			        if (text_field != null) {
    			        	text_field.setText("");
    			        }
    			    }
    			}
    		}
    		
    		// Runs for every touch event, not only ACTION_DOWN, so focus is dropped and taken
    		// again on each move and up as well.
    		v.clearFocus();
    		v.requestFocus();
    		
    		// Returning false leaves the touch unconsumed, so the EditText still places the cursor
    		// and opens the keyboard.
    		return false;
    	}
    	
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Setting the title again on each resume restores it when this fragment comes back to the
        // front, for example after the back stack pops.
        getFragmentActionBar().setTitle(mFragmentTitle);
        
        mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
    }
    
}
