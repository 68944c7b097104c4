/*
 * An activity that shows one web page: it loads the "url" extra of its starting intent, keeping
 * followed links inside its WebView.
 */
package com.mivevel;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class webview extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		WebView web = (WebView) findViewById(R.id.webview);
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getExtras().getString("url"));
	}
}
