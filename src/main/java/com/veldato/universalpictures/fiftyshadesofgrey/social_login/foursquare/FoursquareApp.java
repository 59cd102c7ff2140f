/*
 * setListener must be called before authorize, since both the redirect handler and the token
 * thread call the listener without a null check. The WebView catches the redirect to the callback
 * URL instead of loading it and passes the code to fetchUserId. fetchUserId makes two blocking
 * JSON GETs on a new thread and sets mUserId before onSuccess. getUserId is therefore only filled
 * after that callback.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.social_login.foursquare;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.io.CharStreams;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Signs the user in with Foursquare's OAuth: the authorize page shows in a WebView dialog, the code of its redirect
 * is exchanged for a token off the main thread and the API gives the user's id. The listener is called on the main
 * thread.
 */
public class FoursquareApp {
    /**
     * Never actually loaded: it only marks the redirect the WebView intercepts. The same value is
     * sent as redirect_uri in both the authorize and the token request.
     */
    private static final String CALLBACK_URL = "http://localhost/foursquare";
    // The setting signin.server points both hosts elsewhere (see README); the given ones are the defaults.
    private static final String OAUTH_URL = System.getProperty("signin.server", "https://foursquare.com") + "/oauth2/";
    private static final String API_URL = System.getProperty("signin.server", "https://api.foursquare.com") + "/v2/";
    private final Activity mActivity;
    private final String mClientId, mClientSecret;
    private FsqAuthListener mListener;
    private String mUserId;

    public interface FsqAuthListener {
        void onSuccess();

        void onFail(String error);
    }

    public FoursquareApp(Activity activity, String clientId, String clientSecret) {
        mActivity = activity;
        mClientId = clientId;
        mClientSecret = clientSecret;
    }

    public void setListener(FsqAuthListener listener) {
        mListener = listener;
    }

    public String getUserId() {
        return mUserId;
    }

    public void authorize() {
        final Dialog dialog = new Dialog(mActivity);
        WebView webView = new WebView(mActivity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL, including the provider's own login pages, loads normally in the
                // WebView.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                dialog.dismiss();
                // The redirect carries either code or error as a query parameter. Without a code,
                // the error value is reported, and it may itself be null.
                String code = Uri.parse(url).getQueryParameter("code");
                if (code == null) {
                    mListener.onFail(Uri.parse(url).getQueryParameter("error"));
                } else {
                    fetchUserId(code);
                }
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(OAUTH_URL + "authenticate?response_type=code&client_id=" + mClientId + "&redirect_uri="
                + Uri.encode(CALLBACK_URL));
        dialog.setContentView(webView);
        dialog.show();
    }

    private void fetchUserId(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    // Exchanges the code for an access token using the client secret; this
                    // blocking call is why the work runs on its own thread.
                    String token = getJson(OAUTH_URL + "access_token?grant_type=authorization_code&client_id=" + mClientId
                            + "&client_secret=" + mClientSecret + "&redirect_uri=" + Uri.encode(CALLBACK_URL) + "&code="
                            + code).getString("access_token");
                    // The token then fetches the signed-in user's profile. The id is read from
                    // response.user.id, and any missing key throws a JSONException.
                    mUserId = getJson(API_URL + "users/self?v=20140806&oauth_token=" + token)
                            .getJSONObject("response").getJSONObject("user").getString("id");
                } catch (Exception e) {
                    // Any network or JSON failure becomes the exception's text for onFail.
                    error = e.toString();
                }
                final String failure = error;
                // Results go back to the UI thread through the activity.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            mListener.onSuccess();
                        } else {
                            mListener.onFail(failure);
                        }
                    }
                });
            }
        }).start();
    }

    private static JSONObject getJson(String url) throws Exception {
        // try-with-resources closes the stream even when parsing fails; the whole body is read as
        // UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(CharStreams.toString(new InputStreamReader(in, "UTF-8")));
        }
    }
}
