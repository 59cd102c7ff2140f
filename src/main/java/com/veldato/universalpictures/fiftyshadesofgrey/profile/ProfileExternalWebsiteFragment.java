/*
 * Shows one web page inside the app, with the URL read from the fragment's website_url argument.
 * onCreateView wires a back button and calls goWebsite, which configures the WebView and starts
 * loading. The progress bar gives way to the page once a load finishes, and onResume logs the
 * screen together with the URL.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;

public class ProfileExternalWebsiteFragment extends Fragment
{

    public static final String TAG = "ProfileExternalWebsiteFragment";

    View view = null;

    private WebView webView;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        view = inflater.inflate(R.layout.fragment_profile_external_website, container, false);

        // WebView
        webView = (WebView) view.findViewById(R.id.webView_profile);
        mProgressBar = (ProgressBar) view.findViewById(R.id.webViewProgressBar);

        ImageButton btnBack = (ImageButton) view.findViewById(R.id.actionbar_back_button);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                goBack();
            }
        });

        // The fragment must be created with an arguments Bundle that holds website_url, because
        // both this call and onResume read it.
        goWebsite(this.getArguments().getString("website_url"));

        return view;
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
	private void goWebsite(String url) {

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        };
        webView.setWebViewClient(webViewClient);

        final WebSettings webViewSettings = webView.getSettings();
        // JavaScript, DOM storage and database storage are switched on so that pages relying on
        // scripts and browser storage work.
        webViewSettings.setJavaScriptEnabled(true);
        // enable DOM storage
        webViewSettings.setDomStorageEnabled(true);
        // enable database storage
        webViewSettings.setDatabaseEnabled(true);
        // allow webscreen zooming out
        webViewSettings.setLoadWithOverviewMode(true);
        // Together with overview mode, this lays the page out at its own viewport width and then
        // zooms out to fit the screen.
        webViewSettings.setUseWideViewPort(true);

        webView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsUtils.trackScreenNamed("Web View");
        // Logs the exact URL as an info event, so each visit can be told apart by site.
        GoogleAnalyticsUtils.trackInfoNamed(String.format("%s", getArguments().getString("website_url")));
        Crashlytics.log("Web View");
    }
}
