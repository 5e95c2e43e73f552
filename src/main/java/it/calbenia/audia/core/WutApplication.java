package it.calbenia.audia.core;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseUser;

import it.calbenia.audia.R;
import it.calbenia.audia.model.Deal;

public class WutApplication extends Application {
	// Result of the last payment, read by DealDetailFragment after PaymentActivity returns RESULT_OK
	public static Object responseCharge;
	public static Deal deal;
	public static int quantity;

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
		// A current user always exists: an empty username means logged out, registration converts it
		ParseUser.enableAutomaticUser();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
