/*
 * Shows a one-field form that asks Parse to send a password reset for the entered email. The send
 * button first checks that the entry is a valid email. It then calls
 * requestPasswordResetInBackground. The callback shows a confirmation dialog and goes back on
 * success, or shows the server's message on failure. mContext and mBaseActivity are set in
 * onCreateView and used later from that callback.
 */
package it.calbenia.audia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.core.RegistrationUtils;

public class RestorePasswordFragment extends BaseFragment {
	
	String mFragmentTitle;
	private Context mContext;
	BaseActivity mBaseActivity;
	
	public static RestorePasswordFragment newInstance(Context context) {
		RestorePasswordFragment loginFragment = new RestorePasswordFragment();
    	loginFragment.mContext = context;
    	loginFragment.mFragmentTitle = context.getString(R.string.lbl_restore_password);
    	loginFragment.getFragmentActionBar().setTitle(loginFragment.mFragmentTitle);
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.restore_password, null);
        
    	// Uses the application context when newInstance did not supply one, so the callback's
    	// resource lookups still work.
    	if(mContext == null) mContext = this.getActivity().getApplicationContext();
    	mBaseActivity = (BaseActivity) this.getActivity();
    	
    	final EditText edittext_username = (EditText) view.findViewById(R.id.edittext_username);
    	// The listener is set once, when the view is built, so clearing works from the first
    	// touch.
    	edittext_username.setOnTouchListener(new OnTouchListenerCustom(edittext_username));
    	
    	Button button_send = (Button) view.findViewById(R.id.button_send);
    	button_send.setOnClickListener(new View.OnClickListener() {
  		 
    		  public void onClick(View v) {
    			  
    			  	String username = edittext_username.getText().toString();
    			  	
    				// An invalid address stops here, and no reset request is sent.
    				if(RegistrationUtils.isEmailNotValid(username)) {
    					String title = mContext.getResources().getString(R.string.login_invalid_email);
    					String message = mContext.getResources().getString(R.string.login_invalid_email_message);
    					RegistrationUtils.showDialog(mContext, title, message);
    				}
    				else {
    					ParseUser.requestPasswordResetInBackground(username, new RequestPasswordResetCallback() {
    					public void done(ParseException e) {
    					    if (e == null) {
    					    	String title = mContext.getResources().getString(R.string.restore_password_dialog_check_title);
    							String message = mContext.getResources().getString(R.string.restore_password_dialog_check_message);
    							RegistrationUtils.showDialog(mContext, title, message);
    							
    							// Leaves this screen right after the dialog is shown; the dialog
    							// uses mContext, not this fragment, so leaving does not need to
    							// wait for it.
    							mBaseActivity.onBackPressed();
    					    } 
    					    else {
    					    	String title = mContext.getResources().getString(R.string.restore_password_dialog_reset_title);
    					    	// The error's own message is shown unchanged, so its wording comes
    					    	// from Parse, not from app resources.
    					    	RegistrationUtils.showDialog(mContext, title, e.getMessage());
    					    }
    					  }
    				   });
    				}
    		  }
        });
    	
        return view;
  }
    
    public class OnTouchListenerCustom implements View.OnTouchListener {
    	
    	private EditText text_field = null;
    	
    	public OnTouchListenerCustom(EditText text_field) {
    		this.text_field = text_field;
    	}

    	// Clears the field when the touch lands on its right compound drawable
    	@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
    			if (text_field.getCompoundDrawables()[2] != null) {
    			    // Same hit zone as the sign-up form: the right padding plus the icon's
    			    // intrinsic width, measured from the right edge.
    			    if (event.getX() > v.getWidth() - v.getPaddingRight() - text_field.getCompoundDrawables()[2].getIntrinsicWidth()) {
    			        if (text_field != null) {
    			        	text_field.setText("");
    			        }
    			    }
    			}
    		}
    		
    		v.clearFocus();
    		v.requestFocus();
    		
    		// False lets the EditText handle the touch as usual after the optional clear.
    		return false;
    	}
    	
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        getFragmentActionBar().setTitle(mFragmentTitle);
        
        // No options menu is shown while this screen is in front; mBaseActivity is set in
        // onCreateView, which runs before onResume.
        mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
    }
    
}
