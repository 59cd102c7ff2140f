/*
 * Shows one reward passed in the "Reward" argument. Its image comes either from a direct URL or
 * from resolving a stored file id. Its content plays in a VideoView or loads in a
 * JavaScript-enabled WebView, depending on the reward type name. The share button sends text and
 * the displayed bitmap through a chooser, and a RESULT_OK reply under REWARD_SHARE_CODE deletes
 * the temporary image file. onResume reports the screen and the reward title to analytics and
 * Crashlytics.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.activityfeed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.kinvey.java.model.FileMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Constants;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.RewardEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RewardDetailFragment extends Fragment {

    public static final String TAG = "RewardDetailFragment";
    /**
     * Reward read from the fragment arguments in onCreateView; the share handler and onResume read
     * it again later.
     */
    private RewardEntity mItem;
    private ImageLoader mImageLoader;
    private ImageView mPrimaryImageView;
    private ImageButton mBackButton;
    private Button mShareButton;
    private WebView mWebView;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_rewarddetail, container, false);

        // Consume clicks so they don't reach views underneath
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        mImageLoader = ImageLoader.getInstance(getActivity());
        try {
        	// If the lookup or cast throws, mItem stays unset and the failure is logged; the
        	// argument is read again only to include it in the report.
        	mItem = (RewardEntity) getArguments().getSerializable("Reward");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The inner try swallows any failure while building the report, so logging itself
                // cannot throw out of onCreateView.
                Crashlytics.logException(new Exception("Error while getting rewards from " + getArguments().getSerializable("Reward"), e));
            } catch (Exception e1) {}
        }

        mPrimaryImageView = (ImageView) view.findViewById(R.id.iv_primary);
        // A non-null image URL takes priority; otherwise the image id is resolved asynchronously
        // through displayImage.
        if(mItem.getImageUrl() != null){
        	mImageLoader.DisplayImage(mItem.getImageUrl(), mPrimaryImageView, true);
        }else{
        	displayImage(mItem.getImageId(), mPrimaryImageView);
        }
        
        mBackButton = (ImageButton) view.findViewById(R.id.actionbar_back_button);
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mShareButton = (Button) view.findViewById(R.id.actionbar_right_button);
        mShareButton.setVisibility(View.VISIBLE);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.standard_sharing_subject));
                // Html.fromHtml turns markup or entities in the content URL into plain text, which
                // goes on its own line under the sharing text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, mItem.getSharingText() + "\n" + Html.fromHtml(mItem.getContentUrl()));
                try {
                    // The cast needs a BitmapDrawable in the image view; if there is none yet or
                    // it is another type, the exception is caught and the share goes out with text
                    // only.
                    Bitmap imageToShare = ((BitmapDrawable) mPrimaryImageView.getDrawable()).getBitmap();
                    // The bitmap is saved under the reward image file name, the same name
                    // onActivityResult deletes after a successful share.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Utils.getImageUri(getActivity(), imageToShare, getString(R.string.reward_image_filename)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The MIME type stays text/plain even when an image stream was attached above.
                shareIntent.setType("text/plain");
                // The chooser is started on the activity, not the fragment, so this fragment's
                // onActivityResult sees the reply only if the activity passes it on.
                getActivity().startActivityForResult(Intent.createChooser(shareIntent, "Share"), Global.REWARD_SHARE_CODE);
            }
        });

        mWebView = (WebView) view.findViewById(R.id.webView_rewarddetail);
        if(mItem != null){
        	if(mItem.getImageId() == null){
        		Log.d(TAG, "No Image");
        	}
        	
        	// The type name comes from the "name" key of the resolved reward type, and the
        	// comparisons below ignore case, so "video" and "VIDEO" both match.
        	String rewardType = (String) mItem.getRewardType().getResolvedObject().get("name");
            // Video and AdGreetz both hide the web layout and play through the VideoView; every
            // other type goes to goWebsite.
            if (rewardType.equalsIgnoreCase("Video")||rewardType.equalsIgnoreCase("AdGreetz")) {
                ((RelativeLayout) view.findViewById(R.id.web_layout)).setVisibility(View.GONE);
                final RelativeLayout videoLayout = (RelativeLayout) view.findViewById(R.id.video_layout);
                videoLayout.setVisibility(View.VISIBLE);
                final VideoView videoView = (VideoView) view.findViewById(R.id.surface_video);
                videoView.setVisibility(View.VISIBLE);
                if (!rewardType.equalsIgnoreCase("AdGreetz")) {
                    // A plain Video reward plays its content URL directly.
                    videoView.setVideoURI(Uri.parse(mItem.getContentUrl()));
                } else {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    // For AdGreetz, the stream id is fetched in the background and the video URI
                    // is set only in onPostExecute, so the VideoView cannot prepare before then.
                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            try {
                                StringBuilder response = new StringBuilder();
                                // The user's first name is appended directly to the content URL
                                // with no separator or encoding; a content URL ending in "name="
                                // and the first name "Ana" give "...name=Ana".
                                URL url = new URL(mItem.getContentUrl() + KinveyUser.getFirstName(Global.mKinveyClient));
                                HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
                                // Only an HTTP 200 body is read; any other status falls through to
                                // return null.
                                if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
                                    String strLine = null;
                                    while ((strLine = input.readLine()) != null) {
                                        response.append(strLine);
                                    }
                                    input.close();
                                    // Lines are joined without newlines and parsed as one JSON
                                    // object whose md5sum field is the stream id; a missing field
                                    // throws, is caught, and yields null.
                                    return new JSONObject(response.toString()).getString("md5sum");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String streamId) {
                            if (streamId == null) {
                                // Any failed fetch falls back to one fixed stream id, so the
                                // VideoView always gets a source.
                                streamId = "a8b526dd8899b545ca39c92f419e2cf2";
                            }
                            // The stream id becomes the file name of an MP4 address on the
                            // AdGreetz stream host.
                            videoView.setVideoURI(Uri.parse(String.format("https://streams.adgreetz.com/%s.mp4", streamId)));
                        }

                    }.execute();
                }
                videoView.setMediaController(new MediaController(getActivity()));
                // The progress dialog stays up until either the prepared or the error listener
                // below closes it.
                UIUtils.showProgressDialog(getActivity());
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    public void onPrepared(MediaPlayer mp) {
                        UIUtils.forceCloseProgressDialog();
                        mp.start();
                    }
                });
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        UIUtils.forceCloseProgressDialog();
                        // Returning false leaves the error unhandled, so VideoView goes on with
                        // its own error handling after the dialog is closed.
                        return false;
                    }
                });

            }else {
            	// Non-video types show the content URL as a web page.
            	goWebsite(mItem.getContentUrl());
            }
        }
        return view;
    }

    /**
     * Loads the URL in the WebView with JavaScript enabled and the page scaled to the screen
     * width; links ending in .mp3 are also played through a new MediaPlayer.
     */
    @SuppressLint("SetJavaScriptEnabled")
	private void goWebsite(String url){
    	mWebView.setWebViewClient(new WebViewClient(){
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView wView, String url){
    			// The match is exact and case-sensitive, so ".MP3" or a URL with a query after the
    			// extension is not played.
    			if(url.endsWith(".mp3")){
    				MediaPlayer mediaPlayer = new MediaPlayer();
    				try{
    					mediaPlayer.setDataSource(getActivity(), Uri.parse(url));
    					// prepare() is synchronous and returns only once the source is ready to
    					// start.
    					mediaPlayer.prepare();
    					mediaPlayer.start();
    				}catch(IllegalArgumentException e){
    					e.printStackTrace();
                        Crashlytics.logException(e);
    				} catch(IllegalStateException e){
    					e.printStackTrace();
                        Crashlytics.logException(e);
    				} catch(IOException e){
    					e.printStackTrace();
                        Crashlytics.logException(e);
    				}
    			}
    			// Returning false lets the WebView load every URL itself, including the .mp3 links
    			// played above.
    			return false;
    		}
    	});
    	WebSettings webViewSettings = mWebView.getSettings();
    	// Wide viewport together with overview mode zooms the page out to fit the screen width.
    	webViewSettings.setUseWideViewPort(true);
    	webViewSettings.setLoadWithOverviewMode(true);
    	webViewSettings.setJavaScriptEnabled(true);
    	mWebView.loadUrl(url);
    }
    
    /**
     * A null or empty id does nothing; otherwise the file metadata is resolved asynchronously and
     * its download URL is handed to the ImageLoader, and failures are only logged.
     */
    public void displayImage(String imageId, final ImageView imgView) {
        if (imageId != null && imageId.length() > 0) {
            try {
                Utils.resolveImagePath(getActivity(), imageId, new Utils.OnResolveImageListener() {

                    @Override
                    public void onSuccess(FileMetaData fileMeta) {
                        Log.i(Constants.TAG, fileMeta.getDownloadURL());
                        mImageLoader.DisplayImage(fileMeta.getDownloadURL(), imgView, true);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        error.printStackTrace();
                        Crashlytics.logException(error);
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The temporary share image is deleted only after a successful share; a cancelled share
        // leaves the file in place.
        if(requestCode == Global.REWARD_SHARE_CODE && resultCode == Activity.RESULT_OK){
            Utils.deleteImageWithName(getActivity(), getString(R.string.reward_image_filename));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsUtils.trackScreenNamed("Reward Detail");
        // A null title is formatted as the text "null".
        GoogleAnalyticsUtils.trackInfoNamed(String.format("%s", mItem.getTitle()));
        Crashlytics.log("Reward Detail");
    }
}
