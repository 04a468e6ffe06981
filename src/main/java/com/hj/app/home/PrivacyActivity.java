/*
 * Shows one web page in a WebView, chosen by the PARAM_IDX extra. Values 1 to 4 show the agreement
 * pages titled agree_1 to agree_4, and 5 shows the FAQ. Each page address comes from pageUrl,
 * which puts a static/<name>.php path onto the configured API base address.
 */
package com.hj.app.home;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.base.BaseActivity;
import com.kkk.buddycamp.R;

public class PrivacyActivity extends BaseActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
	
		loadContents();
	}
		
	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.rl_back:	
			finish();
			break;
		}
	}
	
	private void loadContents(){
		findViewById(R.id.rl_back).setOnClickListener(this);
		WebView webView = (WebView)findViewById(R.id.wv_contents);
		// JavaScript is turned on, and MyWebViewClient keeps link navigation inside this WebView.
		webView.getSettings().setJavaScriptEnabled(true); 
		webView.setWebViewClient(new MyWebViewClient());
		
		TextView titleView = (TextView)findViewById(R.id.tv_title);
		
		// A missing extra defaults to 1, the license page. Any value outside 1 to 5 shows a toast,
		// loads nothing and leaves the title as the layout set it.
		int type = getIntent().getIntExtra("PARAM_IDX", 1) ;
		
		switch(type){
		case 1:
			titleView.setText(R.string.agree_1);
			webView.loadUrl(pageUrl("license"));
			break;
		case 2:
			titleView.setText(R.string.agree_2);
			webView.loadUrl(pageUrl("policy"));	
			break;
		case 3:			
			titleView.setText(R.string.agree_3);
			webView.loadUrl(pageUrl("location"));	
			break;
		case 4:
			titleView.setText(R.string.agree_4);
			webView.loadUrl(pageUrl("access"));	
			break;
		case 5:
			titleView.setText("FAQ");
			webView.loadUrl(pageUrl("faq"));	
			break;
		default:
			Toast.makeText(this, "Unknown Value", Toast.LENGTH_LONG).show();
			break;
		}	
	}
	
	/** The site's page static/<name>.php, on the host that the api.base.url setting names. */
	private static String pageUrl(String name) {
		// path replaces the base's whole path, so the /api/ part of the default base is dropped.
		// For example, "policy" becomes the base's scheme and host followed by /static/policy.php.
		// The default applies when the api.base.url property is unset.
		return Uri.parse(System.getProperty("api.base.url", "https://site.example/api/")).buildUpon()
				.path("static/" + name + ".php").build().toString();
	}

	/**
	 * Returning false lets the WebView load every clicked link itself, so the user stays inside
	 * this screen.
	 */
	class MyWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	return false;
	    }
	}
}
