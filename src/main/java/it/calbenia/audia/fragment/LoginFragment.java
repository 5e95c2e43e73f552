/*
 * Shows an account screen for a Parse user and handles login, logout and Facebook linking from it.
 * When the current user has a non-empty username, a profile panel is filled with picture, names
 * and email; otherwise a login form is shown. After a successful login or link, control passes to
 * switchToCoupon, which refreshes the menu and swaps in the coupon pager; logout goes through
 * switchToHome instead. When a freshly linked user has no stored facebookID and the Facebook
 * session is open, makeMeRequest reads the Graph "me" profile, copies email, first name and id
 * onto the user, saves it, then moves to the coupons. The handlers share mContext and
 * mBaseActivity, which newInstance and onCreateView set up.
 */
package it.calbenia.audia.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.activity.FirstLevelActivity;
import it.calbenia.audia.core.RegistrationUtils;
import it.calbenia.audia.core.Utility;

import java.util.Arrays;
import java.util.List;

/**
 * Account fragment meant to be created through newInstance, so that mContext and the shared title
 * exist before the view is built.
 */
public class LoginFragment extends BaseFragment {
	/**
	 * Used for string lookups, dialogs and building the next fragments; set by newInstance, or
	 * taken from the activity's application context in onCreateView.
	 */
	private Context 		mContext;
	/**
	 * Host activity cast in onCreateView; onResume and the navigation helpers rely on it, so they
	 * need onCreateView to have run first.
	 */
	private BaseActivity 	mBaseActivity = null;
	/**
	 * Static, so the title loaded by the latest newInstance call is shared by every instance and
	 * reapplied in onResume.
	 */
	static String 			mFragmentTitle;
	
	/**
	 * Kept as a field rather than a local so makeMeRequest can disable and re-enable it after the
	 * view is built.
	 */
	private Button button_link_to_facebook;
	
	/*----------------------------------------------------------------------------------------*/
	
	public static LoginFragment newInstance(Context context) {

		// Stores the given context, loads the account label into the shared title and pushes it to
		// the action bar straight away.
		LoginFragment loginFragment = new LoginFragment();
		loginFragment.mContext = context;
		mFragmentTitle = context.getString(R.string.lbl_account);
		loginFragment.getFragmentActionBar()
		.setTitle(mFragmentTitle);

		return loginFragment;
	}

	/*----------------------------------------------------------------------------------------*/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Create the view
		View view = inflater.inflate(R.layout.login, null);

		// Fallback for a fragment not built through newInstance, so the later dialogs and fragment
		// factories still receive a context.
		if (mContext == null) {
			mContext = getActivity().getApplicationContext();
		}
		
		mBaseActivity = (BaseActivity) getActivity();
		
		boolean bUserLogged 			= false;
		boolean bUserLinkToFacebook 	= false;
		
		// Null when nobody is logged in; in that case both flags stay false and the login form is
		// shown.
		ParseUser currentUser = ParseUser.getCurrentUser();
		
		String username	= "";
		
		if (currentUser != null) {

			username 		= currentUser.getUsername();
			String firstName= (String) currentUser.get("firstName");
			String lastName = (String) currentUser.get("lastName");
			
			Utility.log(getClass().getSimpleName() + " - username: " + username + " - firstName: " + firstName + " - lastName: " + lastName);

			// A user counts as logged in only with a non-null, non-empty username, so a current
			// user whose username is empty gets the login form even if it is Facebook-linked.
			if (username != null && !username.equals("")) {

				bUserLogged = true;

			}
			
			boolean bIsLinked = ParseFacebookUtils.isLinked(currentUser);
			
			if (bIsLinked) {
				
				bUserLinkToFacebook = true;
				
			}
			
		}
		
		View user_logged = view.findViewById(R.id.user_logged);
		View user_not_logged = view.findViewById(R.id.user_not_logged);
		
		// Exactly one of the two panels is visible, chosen only by the username check above.
		if (bUserLogged) {
			
			user_logged.setVisibility(View.VISIBLE);
			user_not_logged.setVisibility(View.GONE);

			ProfilePictureView picture 	= (ProfilePictureView) view.findViewById(R.id.picture);
			TextView firstname 			= (TextView) view.findViewById(R.id.firstname);
			TextView lastname 			= (TextView) view.findViewById(R.id.lastname);
			TextView email 				= (TextView) view.findViewById(R.id.email);
			
			// The picture relies on the facebookID field that makeMeRequest writes after a
			// Facebook link.
			picture.setProfileId(currentUser.getString("facebookID"));
			firstname.setText(currentUser.getString("firstName"));
			lastname.setText(currentUser.getString("lastName"));
			email.setText(currentUser.getEmail());
			
		}
		else {
			
			user_logged.setVisibility(View.GONE);
			user_not_logged.setVisibility(View.VISIBLE);
			
		}
		
		final EditText edittext_username 		= (EditText) view.findViewById(R.id.edittext_username);
		final EditText edittext_password 		= (EditText) view.findViewById(R.id.edittext_password);
		
		// Each field gets its own listener so a tap on its right-hand icon clears only that field.
		edittext_username.setOnTouchListener(new OnTouchListenerCustom(edittext_username));
		edittext_password.setOnTouchListener(new OnTouchListenerCustom(edittext_password));
		
		//Dichiara i pulsanti
		Button button_logout 			= (Button) view.findViewById(R.id.button_logout);
		button_link_to_facebook 		= (Button) view.findViewById(R.id.button_link_to_facebook);
		
		// The link button is hidden only for already-linked users; otherwise it stays visible in
		// both panels.
		if (bUserLinkToFacebook) {
			
			button_link_to_facebook.setVisibility(View.GONE);
			
		}
		
		Button button_login 					= (Button) view.findViewById(R.id.button_login);
		Button button_forgot_password 			= (Button) view.findViewById(R.id.button_forgot_password);
		Button button_registration 				= (Button) view.findViewById(R.id.button_registration);
		Button button_facebook 					= (Button) view.findViewById(R.id.button_facebook);

		
		//Logout button logic
		button_logout.setOnClickListener(new View.OnClickListener() { 			
			// Logs out of Parse, then returns home, where the user and home menu entries are
			// refreshed.
			@Override
			public void onClick(View v) {			
	
				//effettua il logout
				ParseUser.logOut();
				
				//torna alla Home
				switchToHome();
				
			}		
		});
		
		//Login button logic
		button_login.setOnClickListener(new View.OnClickListener() { 			
			@Override
			public void onClick(View v) {			
	
				String username 	= edittext_username.getText().toString();
				String password 	= edittext_password.getText().toString();
				
	            // Checks run in order, email format first and then a non-empty password, so at
	            // most one dialog appears per tap and the background login starts only when both
	            // pass.
	            if(RegistrationUtils.isEmailNotValid(username)){
	
	            	String title = mContext.getResources().getString(R.string.login_invalid_email);
	            	String message = mContext.getResources().getString(R.string.login_invalid_email_message);
	            	
	                RegistrationUtils.showDialog(mContext, title, message);
	            } 
	            else if(RegistrationUtils.isEmpty(password)){
	
	            	String field_name = mContext.getResources().getString(R.string.login_hint_password);
	            	
	            	RegistrationUtils.showDialogRequired(mContext, field_name); 		
	            }
	            else {
	            	
	            	ParseUser.logInInBackground(username, password, new LogInCallback() {
	
			            public void done(ParseUser user, ParseException e) {
			            	
			                // A non-null user means success and the coupon screen replaces this
			                // one; otherwise the Parse error message becomes the body of the error
			                // dialog.
			                if (user != null) {
			                		
			                	Utility.log("button_login - user is logged in");
			                	
			                	//vai alla schermata Coupon
			                	switchToCoupon();
			                }
			                else {
			                	
			                    // Login failed.
			                	e.printStackTrace();
			                	Utility.log("button_login - ParseException: "+e.getMessage());

			                	String title = mContext.getResources().getString(R.string.login_error);
			                	
			                    RegistrationUtils.showDialog(mContext, title, e.getMessage());
			                }
			            }
			        });	            	
	            }			

			}		
		});
		
		// BUTTON FORGOT PASSWORD

		button_forgot_password.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				// The restore screen opens only when the host is a FirstLevelActivity; with any
				// other host the tap does nothing.
				if(getActivity() instanceof FirstLevelActivity){
					
					RestorePasswordFragment restorePasswordFragment = RestorePasswordFragment.newInstance(mContext);
					
					FirstLevelActivity na = (FirstLevelActivity) getActivity();
					na.addContent(restorePasswordFragment);
					
				}
			}
		});
		
		// BUTTON REGISTRATION
		
		button_registration.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				// Same host check as the forgot-password button, here opening the registration
				// screen.
				if(getActivity() instanceof FirstLevelActivity){
					
					RegistrationFragment registrationFragment = RegistrationFragment.newInstance(mContext);
					
					FirstLevelActivity na = (FirstLevelActivity) getActivity();
					na.addContent(registrationFragment);
					
				}
				
			}
			
		});
		
		// BUTTON LINK TO FACEBOOK
		
	    button_link_to_facebook.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        	// The user is read again at tap time, so a login made after the view was built is
	        	// seen here.
	        	final ParseUser currentUser = ParseUser.getCurrentUser();
	        	
	        	Utility.log("button_link_to_facebook - currentUser: "+currentUser);
	        	
	        	// With no current Parse user the tap does nothing; linking needs an existing user.
	        	if (currentUser != null) {
	        		
	        		boolean bIsLinked = ParseFacebookUtils.isLinked(currentUser);
	        		
	        		if (!bIsLinked) {

	            		Utility.log("button_link_to_facebook - currentUser not linked");
	            		
	                    // Starts the Facebook link flow on the host activity; the callback runs
	                    // once the attempt ends, whether it succeeded or failed.
	                    ParseFacebookUtils.link(currentUser, mBaseActivity, new SaveCallback() {
	                        @Override
	                        public void done(ParseException ex) {
	                        	
	                        	// Errors are only logged; the link state is checked again below,
	                        	// so a failed link simply leaves this screen in place.
	                        	if (ex != null) {
	                            	
	                            	Utility.log("button_facebook - "+ex.getMessage());
	                            	
	                            	ex.printStackTrace();
		                			
		                		}
	                        	
	                        	Utility.log("button_link_to_facebook - ObjectId: "+currentUser.getObjectId());
								Utility.log("button_link_to_facebook - Email: "+currentUser.getEmail());
								
	                        	if (ParseFacebookUtils.isLinked(currentUser)) {
	                        		Utility.log("button_link_to_facebook - user logged in with Facebook!");
	                        		
	                                // A null or whitespace-only facebookID counts as missing: " "
	                                // trims to "" and triggers the profile fetch, while any other
	                                // value goes straight to the coupons.
	                                String facebookID   = (String) currentUser.get("facebookID");
			                		
			                		//se non esiste nel database esterno
			                		if (facebookID ==null || facebookID.trim().equals("")) {
			                		
				                		Session session = ParseFacebookUtils.getSession();
				                		
				                		// The Graph request needs an open session; without one the
				                		// user still reaches the coupon screen, just without
				                		// profile data.
				                		if (session != null && session.isOpened()) {
				                			
				                			//effettua la makeMeReques
				                			makeMeRequest();
				                		}
				                		else {
				                			
				                			switchToCoupon();
				                		}
			                		}
			                		else {
			                			
			                			switchToCoupon();
			                		}
	                        		
	                        	}
	                        }
	                    });	    								               		
	            	}
	        		else {
	        			
	            		// Users already linked skip the Facebook flow entirely.
	            		Utility.log("button_link_to_facebook - currentUser already linked");
	            		
	            		switchToCoupon();
	        		}	        		
	        	}
	        }
	    });		
	    
		// BUTTON FACEBOOK
		
	    button_facebook.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        	// Runs the same link flow as the link button, with its own log tags; it also needs
	        	// a logged-in Parse user, so with none the tap does nothing.
	        	final ParseUser currentUser = ParseUser.getCurrentUser();
	        	
	        	Utility.log("button_facebook - currentUser: "+currentUser);
	        	
	        	if (currentUser != null) {
	        		
	        		boolean bIsLinked = ParseFacebookUtils.isLinked(currentUser);
	        		
	        		if (!bIsLinked) {

	            		Utility.log("button_facebook - currentUser not linked");
	            		
	                    ParseFacebookUtils.link(currentUser, mBaseActivity, new SaveCallback() {
	                        @Override
	                        public void done(ParseException ex) {
	                        	
	                        	if (ex != null) {
	                            	
	                            	Utility.log("button_facebook - "+ex.getMessage());
	                            	
	                            	ex.printStackTrace();
		                			
		                		}
	                        	
	                        	Utility.log("button_facebook - ObjectId: "+currentUser.getObjectId());
								Utility.log("button_facebook - Email: "+currentUser.getEmail());
								
	                        	if (ParseFacebookUtils.isLinked(currentUser)) {
	                        		Utility.log("button_facebook - user logged in with Facebook!");
	                        		
	                                String facebookID   = (String) currentUser.get("facebookID");
			                		
			                		//se non esiste nel database esterno
			                		if (facebookID ==null || facebookID.trim().equals("")) {
			                		
				                		Session session = ParseFacebookUtils.getSession();
				                		
				                		if (session != null && session.isOpened()) {
				                			
				                			//effettua la makeMeReques
				                			makeMeRequest();
				                		}
				                		else {
				                			
				                			switchToCoupon();
				                		}
			                		}
			                		else {
			                			
			                			switchToCoupon();
			                		}
	                        		
	                        	}
	                        }
	                    });	    								               		
	            	}
	        		else {
	        			
	            		Utility.log("button_facebook - currentUser already linked");
	            		
	            		switchToCoupon();
	        		}	        		
	        	}
	        }
	    });	
	    
		return view;
	}
		
	/*----------------------------------------------------------------------------------------*/
	private void makeMeRequest() {
		
		// The active Facebook session decides whether the profile can be fetched now or
		// permissions must be asked for first.
		Session session = Session.getActiveSession();
		
		final String[] PERMISSION_ARRAY_READ = new String[] { "email" }; 
		final List<String> permissionList = Arrays.asList(PERMISSION_ARRAY_READ);
		
    	// Only email is required: granted ["public_profile", "email"] passes, while
    	// ["public_profile"] alone falls through to the permission branch.
    	if (session.getPermissions().containsAll(permissionList)) {

			Request request = Request.newMeRequest(ParseFacebookUtils.getSession(), new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					
					// Re-enables the link button that the permission branch disables, whether or
					// not a user came back.
					button_link_to_facebook.setEnabled(true);

					if (user != null) {
						
					    Utility.log("makeMeRequest: "+user.getFirstName());
					    
					    ParseUser currentUser = ParseUser.getCurrentUser();
					    
			            // Email comes from the raw graph object; a missing or empty value leaves
			            // the user's existing email untouched.
			            String email 	= (String) response.getGraphObject().getProperty("email");
			            
			            if (!TextUtils.isEmpty(email)){
			            	
			                currentUser.setEmail(email);
			            }	
			            
						currentUser.put("firstName", user.getFirstName());
						
						String facebookId = user.getId();
						
						// Once facebookID is saved, later link callbacks find it set and go
						// directly to the coupons without fetching again.
						currentUser.put("facebookID", facebookId);
						
						//SAVE IN BACKGROUND
						currentUser.saveInBackground(new SaveCallback() {
							
							@Override
							public void done(ParseException arg0) {								

								switchToCoupon();
								
							}
						});
					}
				}

			});
			
			// Runs the request asynchronously; makeMeRequest returns at once and the rest happens
			// in onCompleted.
			request.executeAsync();
    	}
    	else {
    		
    		// No profile request is made in this branch; the method does not call itself again, so
    		// the profile is fetched only on a later call once permissions are granted.
    		session.requestNewReadPermissions(new Session.NewPermissionsRequest(getActivity(), permissionList));
    		
    		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(getActivity(), Arrays.asList("user_location", "user_birthday", "user_likes", "email", "user_about_me"));
    		session.requestNewPublishPermissions(newPermissionsRequest);
    		
    		// Stays disabled until a later me request completes and onCompleted turns it back on.
    		button_link_to_facebook.setEnabled(false);
    	}
	}
	
	/**
	 * Refreshes the user menu when the host is a FirstLevelActivity, then shows the coupon pager
	 * whatever the host type.
	 */
	private void switchToCoupon() {
		
		if (mBaseActivity instanceof FirstLevelActivity) {
			
			FirstLevelActivity firstLevelActivity = (FirstLevelActivity) mBaseActivity;
			firstLevelActivity.updateMenuUser();
						
		}
		
		CouponPagerFragment couponFragment = CouponPagerFragment.newInstance(mContext);
		mBaseActivity.switchContent(couponFragment);
		
	}
	
	/**
	 * Like switchToCoupon, but also refreshes the home menu entry, and the home fragment replaces
	 * this screen.
	 */
	private void switchToHome() {
		
		if (mBaseActivity instanceof FirstLevelActivity) {
			
			FirstLevelActivity firstLevelActivity = (FirstLevelActivity) mBaseActivity;
			firstLevelActivity.updateMenuUser();
			firstLevelActivity.updateMenuHome();
			
		}
		
		HomeFragment homeFragment = HomeFragment.newInstance(mContext);
		mBaseActivity.switchContent(homeFragment);
		
	}
	
	/*----------------------------------------------------------------------------------------*/
	
	@Override
	public void onResume() {
		// Runs each time the fragment returns to the foreground, reapplying the shared title and
		// clearing the activity's option menu.
		super.onResume();

		getFragmentActionBar().setTitle(mFragmentTitle);
		mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);

	}
	
	/*----------------------------------------------------------------------------------------*/
	
	public class OnTouchListenerCustom implements View.OnTouchListener {
		
		/**
		 * The field this listener clears; the touched view v supplies width and padding for the
		 * hit test.
		 */
		private EditText text_field 			= null;

		public OnTouchListenerCustom(EditText _text_field) {
	        super();
	        
	        this.text_field = _text_field;
		}
		
		public boolean onTouch(View v, MotionEvent event) {
		    // Only ACTION_DOWN can clear the text, while the focus reset below runs for every
		    // touch event.
		    if (event.getAction() == MotionEvent.ACTION_DOWN) {

				// Index 2 is the right drawable in left, top, right, bottom order. With width 400,
				// right padding 10 and a 48-pixel icon, touches at x above 342 clear the field.
				if(text_field.getCompoundDrawables()[2] != null){
							
					// touch on the right drawable clears the field
					if (event.getX() > v.getWidth() - v.getPaddingRight() - text_field.getCompoundDrawables()[2].getIntrinsicWidth()) {
						
						if (text_field != null) {
							text_field.setText("");
						}
					}	
				}
		    	
		    }
		    
			// Resets focus on each event, and returning false lets the EditText still handle the
			// touch itself, such as placing the cursor.
			v.clearFocus();
			v.requestFocus();
			
		    return false;
		}
		
		
		
	}
	
	/*----------------------------------------------------------------------------------------*/
	
	public class HttpAsyncTask extends AsyncTask<String, Void, String> {
		
		private String url;
		
	    public HttpAsyncTask (String url){
	    	
	    	this.url = url;
	    }
	    
	    /**
	     * Calls POST on a background thread; its return value reaches onPostExecute, which ignores
	     * it and shows a fixed toast on the host activity.
	     */
	    @Override
	    protected String doInBackground(String... params) {
	    	
	    	return POST();
	    }
	    
	    // onPostExecute displays the results of the AsyncTask.
	    @Override
	    protected void onPostExecute(String result) {
	        Toast.makeText(getActivity(), "Data Sent!", Toast.LENGTH_LONG).show();
	    }
	    
		private String POST(){
		    
		    return "";
	    }
	}
}
