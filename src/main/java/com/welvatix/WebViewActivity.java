/*
 * Shows a plant details page in a WebView with JavaScript on. It loads the PLANT_RESULT_URL extra
 * and pops up a loading message.
 */
package com.welvatix;

import android.os.Bundle;
import android.webkit.WebView;

public class WebViewActivity extends WelvaTixActivity {

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webviewdetails);

        url = getIntent().getExtras().getString("PLANT_RESULT_URL");
        WebView webViewDetails = (WebView) findViewById(R.id.webViewDetails);
        webViewDetails.getSettings().setJavaScriptEnabled(true);
        webViewDetails.loadUrl(url);
        popup(getString(R.string.msgLoading));

    }

}
