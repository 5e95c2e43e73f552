/*
 * Shows the credits page in a WebView. onCreateView reads credits.html from the app's assets, puts
 * the app's version name in place of the #1# marker, and loads the result with the assets folder
 * as base URL. The credits title and an empty menu are set when the view is created, in
 * onFragmentResume and in onResume, so they are restored whenever the fragment comes back.
 */
package it.calbenia.audia.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.analytics.AnalyticsCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class CreditsFragment extends BaseFragment
{
	Context mContext;
	BaseActivity mBaseActivity;
	
	WebView mWebView;
	
	public static CreditsFragment newInstance(Context pContext)
	{
		CreditsFragment fragment = new CreditsFragment();
		fragment.getFragmentActionBar().setTitle(pContext.getString(R.string.lbl_credits));
	    return fragment;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.credits, null);
		
		if(mContext == null) mContext = getActivity().getApplicationContext();
		
		// Recorded each time the view is created, not once per fragment.
		AnalyticsCore.trackCredits(mContext);
		
		mBaseActivity = (BaseActivity) getActivity();
		mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
		getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
		
		mWebView = (WebView) view.findViewById(R.id.webview);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		// VERSIONE API 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		
		StringBuilder buf = new StringBuilder();
		Charset charset = Charset.forName("UTF-8");
	    InputStream htmlContent;
		try
		{
			htmlContent = mContext.getAssets().open("credits.html");
			BufferedReader in = new BufferedReader(new InputStreamReader(htmlContent, charset));
		    String str;
		    // readLine drops line breaks, so lines are joined with nothing between them; for
		    // example, the lines "a" and "b" become "ab".
		    while ((str = in.readLine()) != null) 
		    {
		        buf.append(str);
		    }
		    in.close();
		} catch (IOException e) 
		{
			// On a read failure the page gets only the lines read before the error.
			e.printStackTrace();
		}
	    
	    String content = buf.toString();
	    
		try
		{
			String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			content = content.replace("#1#", versionName);
		} catch (PackageManager.NameNotFoundException e)
		{
			// If the package lookup fails, the #1# marker stays in the page as it is.
			e.printStackTrace();
		}
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);

		//Set web chrome client
		mWebView.setWebChromeClient(new WebChromeClient());
		// Load the credits content with the assets folder as base URL
		mWebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
		
		return view;
	}
	
	@Override
	public void onFragmentResume()
	{
		super.onFragmentResume();
		getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
		mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// mContext and mBaseActivity are set in onCreateView, which runs before onResume.
		getFragmentActionBar().setTitle(mContext.getString(R.string.lbl_credits));
		getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
		mBaseActivity.setOptionMenu(BaseActivity.MENU_NONE);
	}
}
