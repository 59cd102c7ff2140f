/*
 * Shows one badge's name and image and lets the user share it. onCreateView reads the badge from
 * the fragment arguments, fills the title and image, and wires the back button and two share
 * buttons. The image is loaded straight from the badge's URL or, without one, from a URL resolved
 * from its image id. shareBadge puts the displayed bitmap in a file for the share intent, and
 * onActivityResult deletes that file when the chooser returns.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.kinvey.java.model.FileMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.BadgeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;

import java.io.File;

public class ProfileBadgeDetailFragment extends Fragment {

	public static final String TAG = "ProfileBadgeDetailFragment";

	/**
	 * Null when the "Badge" argument is missing or cannot be read; the title and image are then
	 * left unset.
	 */
	private BadgeEntity mBadge;

	private Button mShareBadgeBtn;

	private TextView mTitleTextView;
	private ImageView mBadgeImageView;

	private ImageLoader mImageLoader;

	/**
	 * Set by shareBadge and cleared in onActivityResult, so it is non-null only while a share is
	 * in progress.
	 */
	private Uri mTempFileUri;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_badgedetail, container,
				false);

		try {
			// Any failure here, including missing arguments, is logged and turns into a null badge
			// instead of a crash.
			mBadge = (BadgeEntity) getArguments().getSerializable("Badge");
		} catch (Exception e) {
			Crashlytics.logException(e);
			mBadge = null;
		}

		mImageLoader = ImageLoader.getInstance(getActivity());

		mTitleTextView = (TextView) view.findViewById(R.id.tv_badgetitle);
		mBadgeImageView = (ImageView) view.findViewById(R.id.iv_badge);
		mShareBadgeBtn = (Button) view.findViewById(R.id.btn_share);

		if(mBadge != null) {
			mTitleTextView.setText(mBadge.getName());
			
			// A direct URL is preferred; only badges without one need the extra metadata lookup in
			// displayImage.
			if(mBadge.getImageUrl() != null) {
				mImageLoader.DisplayImage(mBadge.getImageUrl(), mBadgeImageView, true);
			}else {
				displayImage(mBadge.getImageId(), mBadgeImageView);
			}
		}

		ImageButton btnBack = (ImageButton) view
				.findViewById(R.id.actionbar_back_button);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		ImageButton btnShare = (ImageButton) view
				.findViewById(R.id.actionbar_right_button);

		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareBadge();
			}
		});

		mShareBadgeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareBadge();
			}
		});

		return view;
	}

	private void shareBadge() {

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.standard_sharing_subject));
		// The text is the sharing text, or an empty string when it is null, then a newline and the
		// sharing URL, so a badge without sharing text sends just a newline and the URL.
		sharingIntent.putExtra(
				Intent.EXTRA_TEXT,
				(mBadge.getSharing_text() == null ? "" : mBadge
						.getSharing_text())
						+ "\n" + mBadge.getSharing_url());

		Bitmap bitmap = null;

		// The bitmap stays null until the image view has a drawable, for example while the image
		// is still loading.
		if (mBadgeImageView.getDrawable() != null) {
			bitmap = ((BitmapDrawable) mBadgeImageView.getDrawable())
					.getBitmap();
		}

		// The image is written to a temporary file that is deleted once sharing returns
		mTempFileUri = Utils.getImageUri(getActivity(), bitmap,
				getString(R.string.badge_image_filename));
		
		sharingIntent.putExtra(Intent.EXTRA_STREAM, mTempFileUri);

		sharingIntent.setType("image/*");

		// The result is requested so onActivityResult runs once the chooser closes, which is where
		// the temporary file is removed.
		startActivityForResult(Intent.createChooser(sharingIntent, "Share"), Global.BADGE_SHARE_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result removes the file. Clearing the field afterwards means a later result does not
		// try to delete it again.
		if(mTempFileUri != null)
		{
			File file = new File(mTempFileUri.getPath());
			file.delete();
			mTempFileUri = null;
		}
	}
	
	public void displayImage(final String imageId, final ImageView imgView) {
		// A null or empty id skips the lookup, and the image view keeps whatever it showed before.
		if (imageId != null && imageId.length() > 0) {

			try {
				// The id is first resolved to file metadata, and only its download URL is handed
				// to the image loader. A failure in the callback or in the call itself is only
				// logged, and no image is shown.
				Utils.resolveImagePath(getActivity(), imageId,
						new Utils.OnResolveImageListener() {

							@Override
							public void onSuccess(FileMetaData fileMeta) {
								Log.i("fiftyshadesofgrey",
										fileMeta.getDownloadURL());
								mImageLoader.DisplayImage(
										fileMeta.getDownloadURL(), imgView, true);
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
	public void onResume() {
		super.onResume();
		GoogleAnalyticsUtils.trackScreenNamed("Badge Detail");
		// The badge name is tracked only when the argument was read successfully.
		if (mBadge != null) {
			GoogleAnalyticsUtils.trackInfoNamed(String.format("Viewed Badge Named: %s",
					mBadge.getName()));
		}
		Crashlytics.log("Badge Detail");
	}

}
