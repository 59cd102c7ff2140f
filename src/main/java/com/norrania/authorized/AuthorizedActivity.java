package com.norrania.authorized;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Activity that makes GET requests authorized with a Google OAuth2 token of an account.
 */
public class AuthorizedActivity extends Activity {

  /**
   * Gets a token for the account and scope, GETs the url with it (plus any extra headers) off the main thread and
   * hands the Response to the handler on the main thread. A request that fails gives status 0 and the error as body.
   */
  protected void get(final String url, final String accountName, final String scope,
      final Map<String, String> headers, final ResponseHandler handler) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        Response response;
        try {
          String token = GoogleAuthUtil.getToken(AuthorizedActivity.this, accountName, scope);
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setRequestProperty("Authorization", "Bearer " + token);
          if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
              connection.setRequestProperty(header.getKey(), header.getValue());
            }
          }
          int status = connection.getResponseCode();
          InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
          response = new Response(status, in == null ? new byte[0] : ByteStreams.toByteArray(in));
          connection.disconnect();
        } catch (IOException e) {
          response = new Response(0, String.valueOf(e).getBytes());
        }
        final Response result = response;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            handler.handle(result);
          }
        });
      }
    }).start();
  }

  /**
   * Logs a response that was not a success.
   */
  protected void error(Response response) {
    Log.d("AuthorizedActivity", "Error " + response.status + " body: " + new String(response.body));
  }
}
