/*
 * Shows the user's ID card and lets the user share an image of it. The card holds the photo, the
 * names, the current level, progress toward the next level, and counts of submitted activities and
 * earned badges. onCreateView fills the card and turns on a drawing cache for its layout, and
 * onClick turns that cache into an image Uri and starts a send chooser with
 * Global.ID_CARD_SHARE_CODE. onActivityResult deletes the temporary image and, for that code,
 * submits the sharing activity and shows a progress dialog. A submission-complete notification,
 * observed only between onResume and onPause, hides the dialog and may offer badge or reward
 * details.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.activityfeed.RewardDetailFragment;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.BadgeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.RewardEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.UserLevelTypeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivityService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivitySubmissionService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.NotificationService;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * Handles its own clicks for the share, action-bar and back buttons; mActivity, mIdCardLayout and
 * mTempFileUri carry state from the share click to the later result and submission steps.
 */
public class ProfileIdCardFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "ProfileIdCardFragment";

    private TextView mLevelName;
    private TextView mLevelProgressLevel;
    private ImageView mMaxLevelImage;

    /**
     * Activity entity that is submitted after a share and checked for a badge and a reward; it is
     * set in onCreateView, so the share and confirmation paths rely on the view having been
     * created.
     */
    private ActivityEntity mActivity;
    private ImageLoader mImageLoader;
    private RelativeLayout mIdCardLayout;
    /**
     * Uri of the temporary card image, set on each share click and cleared once the file is
     * deleted in onActivityResult, so a later result with no new share deletes nothing.
     */
    private Uri mTempFileUri;
    /**
     * Set when a share starts; the submission observer shows the confirmation dialog only while
     * this is true.
     */
    private boolean mDisplayConfirmationMessageOnShare;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops any stored share_card_id flag each time the fragment is created, so no earlier
        // value stays in preferences; commit writes synchronously.
        SharedPreferences prefs = getActivity().getSharedPreferences("preferences",
                Context.MODE_PRIVATE);

        boolean exists = prefs.getBoolean("share_card_id", false);
        if (exists) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("share_card_id");
            editor.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_geh_id_card, container, false);

        mMaxLevelImage = (ImageView) view.findViewById(R.id.image_level_max);
        mLevelProgressLevel = (TextView) view.findViewById(R.id.level_progress_text);
        mLevelName = (TextView) view.findViewById(R.id.level_name_text);
        mActivity = KActivityService.getInstance(getActivity())
                .getActivityForSharingUserIdCard();
        mImageLoader = ImageLoader.getInstance(getActivity());

        mIdCardLayout = (RelativeLayout) view.findViewById(R.id.id_card_rlayout);
        // Turning on and building the drawing cache here is what lets getDrawingCache in onClick
        // return a bitmap of the card.
        mIdCardLayout.setDrawingCacheEnabled(true);
        mIdCardLayout.buildDrawingCache();

        SharedPreferences prefs = getActivity().getSharedPreferences("preferences",
                Context.MODE_PRIVATE);
        //check to see if an avatar URI exists
        if (prefs.contains("avatar_uri")) {
            try {
                // decodeFile treats the stored value as a file path; if the file cannot be decoded
                // it returns null and the photo view is left without an image.
                Bitmap avatar = BitmapFactory.decodeFile(
                        prefs.getString("avatar_uri", null));
                ImageView cardPhoto = (ImageView)view.findViewById(R.id.card_photo_img);
                cardPhoto.setImageBitmap(avatar);
                //remove the URI so it's not used again
                prefs.edit().remove("avatar_uri").commit();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            mImageLoader.DisplayImage(
                    KinveyUser.getInstance().getProfileImageUrl(),
                    (ImageView) view.findViewById(R.id.card_photo_img),
                    true);
        }

        // Guest users get placeholder text from resources, with the username being the lowercased
        // guest string; other users get first, last and user names read through the shared client.
        if (Utils.isGuestUser(getActivity())) {
            ((TextView) view.findViewById(R.id.card_firstname_txt))
                    .setText(R.string.guest);
            ((TextView) view.findViewById(R.id.card_lastname_txt))
                    .setText(R.string.intern);
            ((TextView) view.findViewById(R.id.card_username_txt))
                    .setText(getString(R.string.guest).toLowerCase());
        } else {
            ((TextView) view.findViewById(R.id.card_firstname_txt))
                    .setText(KinveyUser.getFirstName(Global.mKinveyClient));
            ((TextView) view.findViewById(R.id.card_lastname_txt))
                    .setText(KinveyUser.getLastName(Global.mKinveyClient));
            ((TextView) view.findViewById(R.id.card_username_txt))
                    .setText(KinveyUser.getUserName(Global.mKinveyClient));
        }

        // The current level's colour tints the level block and the marker, and its number labels
        // the first progress wheel.
        UserLevelTypeEntity currentLevel = KinveyUser.getInstance().getUserLevel(getActivity());
        View internLayout = view.findViewById(R.id.layout_internlevel);
        internLayout.setBackgroundColor(currentLevel.getColor());
        view.findViewById(R.id.level_marker).setBackgroundColor(currentLevel.getColor());

        ProgressWheel proWheel = ((ProgressWheel) view.findViewById(R.id.pw_intern_level));
        proWheel.setText(String.valueOf(currentLevel.getLevel()));

        boolean isMaxLevel = currentLevel.isMaxLevel();
        // At the maximum level there is no next level, so the next-level wheel is made INVISIBLE
        // (keeping its space), the progress bar is GONE, and the max-level image and text take
        // their place.
        if (isMaxLevel) {
            ((TextView) view.findViewById(R.id.card_level_name_text)).setText(currentLevel.getName());
            view.findViewById(R.id.pw_progress_data).setVisibility(View.INVISIBLE);
            mMaxLevelImage.setVisibility(View.VISIBLE);
            mLevelProgressLevel.setText(R.string.max_level_reached);
            mLevelProgressLevel.setTextColor(Color.WHITE);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)internLayout.getLayoutParams();
            // Converts 1 dp to pixels for the screen density and uses it as the right margin; at a
            // density of 2.0 this is 2 px.
            layoutParams.setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    getResources().getDisplayMetrics()), 0);
            internLayout.setLayoutParams(layoutParams);
            ((View)mLevelProgressLevel.getParent()).setBackgroundColor(currentLevel.getColor());
            mLevelName.setText(currentLevel.getName().toUpperCase());
            view.findViewById(R.id.pb_progress_data).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.card_level_name_text)).setText(R.string.intern);
            view.findViewById(R.id.pw_intern_level).setVisibility(View.VISIBLE);
            view.findViewById(R.id.pb_progress_data).setVisibility(View.VISIBLE);
            mMaxLevelImage.setVisibility(View.GONE);
            mLevelProgressLevel.setText(R.string.progress);
            mLevelProgressLevel.setTextColor(Color.BLACK);
            ((View)mLevelProgressLevel.getParent()).setBackgroundResource(R.drawable.border);
            ((TextView) view.findViewById(R.id.tv_internlevel_data))
                    .setText(currentLevel.getName());
            // getLevelProgress is treated as a fraction of the way to the next level; 0.374 gives
            // Math.round(37.4) = 37, the value later passed to setProgress.
            int percent = Math.round(KinveyUser.getInstance().getLevelProgress(getActivity()) * 100);

            // The next level supplies the second wheel's number, text and rim colour, and the
            // bar's background colour.
            UserLevelTypeEntity nextLevel = KinveyUser.getInstance().getNextLevel(getActivity());
            ProgressWheel progressDataWheel = ((ProgressWheel) view.findViewById(R.id.pw_progress_data));
            progressDataWheel.setText(String.valueOf(nextLevel.getLevel()));

            ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.pb_progress_data);
            progressDataWheel.setTextColor(nextLevel.getColor());
            progressDataWheel.setRimColor(nextLevel.getColor());

            // Builds the bar from two layers: a filled background in the next level's colour, and
            // over it a fill in the current level's colour wrapped in a horizontal ClipDrawable
            // anchored at the start edge.
            ShapeDrawable backgroundDrawable = new ShapeDrawable();
            backgroundDrawable.getPaint().setStyle(Paint.Style.FILL);
            backgroundDrawable.getPaint().setColor(nextLevel != null? nextLevel.getColor() :getResources().getColor(R.color.light_gray));
            ShapeDrawable progressDrawable = new ShapeDrawable();
            progressDrawable.getPaint().setStyle(Paint.Style.FILL);
            progressDrawable.getPaint().setColor(currentLevel.getColor());
            ClipDrawable clipDrawable = new ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

            LayerDrawable layerDrawable = new LayerDrawable(
                    new Drawable[]{backgroundDrawable, clipDrawable});
            // ProgressBar turns its progress into a drawable level, so the ClipDrawable shows only
            // that share of the current-level colour from the start edge; with a maximum of 100, a
            // progress of 37 fills about 37% of the width.
            progressBar.setProgressDrawable(layerDrawable);
            progressBar.setProgress(percent);
        }

        ((ProgressWheel) view.findViewById(R.id.pw_completed_data))
                .setText(String.valueOf(KinveyUser.getInstance().getSubmittedActivities().size()));
        ((ProgressWheel) view.findViewById(R.id.pw_badges_data))
                .setText(String.valueOf(KinveyUser.getInstance().getEarnedBadges().size()));

        ImageButton backBtn = ((ImageButton) view.findViewById(R.id.actionbar_back_button));
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);

        // The action-bar right button and the share button both lead to the same share flow in
        // onClick.
        Button actionBtn = ((Button) view.findViewById(R.id.actionbar_right_button));
        actionBtn.setVisibility(View.VISIBLE);
        actionBtn.setOnClickListener(this);

        Button shareBtn = ((Button) view.findViewById(R.id.btn_share));
        shareBtn.setOnClickListener(this);

        return view;
    }

    /**
     * The two share buttons fall through to one case; the back button hands off to the activity's
     * back handling.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:
            case R.id.actionbar_right_button:
                // Marks that a share is in progress, so the later submission notification shows
                // the confirmation dialog.
                mDisplayConfirmationMessageOnShare = true;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.standard_sharing_subject));
                // Html.fromHtml turns the activity's HTML action text into styled text, so the
                // shared text carries no markup.
                share.putExtra(Intent.EXTRA_TEXT,
                        Html.fromHtml(mActivity.getAction_text()));

                // Takes the cached bitmap of the card layout, and Utils.getImageUri turns it into
                // a Uri named from the id_card_filename resource; the Uri is kept so the file can
                // be deleted once the chooser returns.
                Bitmap imageToShare = mIdCardLayout.getDrawingCache();
                mTempFileUri = Utils.getImageUri(getActivity(), imageToShare,
                        getString(R.string.id_card_filename));
                Log.d(TAG, "uri for share: " + mTempFileUri);
                share.putExtra(Intent.EXTRA_STREAM, mTempFileUri);

                // The generic image type lets the chooser list any app that accepts images.
                share.setType("image/*");

                // Started through the activity with Global.ID_CARD_SHARE_CODE; onActivityResult
                // checks that code to start the submission.
                getActivity().startActivityForResult(Intent.createChooser(share, "Share"),
                        Global.ID_CARD_SHARE_CODE);

                break;

            case R.id.actionbar_back_button:
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * Removes the temporary image on any result, then submits the activity for the share code
     * whatever resultCode is, so a cancelled share still submits; other codes go to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //if necessary, remove the temporary image files
        try {
            if (mTempFileUri != null) {
                // Only the Uri's path is used, so a file is deleted only when that path names a
                // local file; any exception is swallowed so cleanup cannot stop the submission
                // below.
                File tempFile = new File(mTempFileUri.getPath());
                tempFile.delete();
                mTempFileUri = null;
            }
        } catch (Exception ex) {
            //suppress to hide empty catch block warning
        }

        if (requestCode == Global.ID_CARD_SHARE_CODE) {
            sendAssignmentSubmission();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hides the keyboard, asks KActivitySubmissionService to submit mActivity, and shows a
     * progress dialog that onActivitySubmissionListener hides when the completion notification
     * arrives.
     */
    private void sendAssignmentSubmission() {
        //Make sure we hide the keyboard before showing the progress spinner.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        KActivitySubmissionService activitySubmissionService = KActivitySubmissionService.getInstance(getActivity());
        activitySubmissionService.submitActivity(mActivity);
        UIUtils.showProgressDialog(getActivity());
    }

    /* ALL OBSERVATION METHODS */
    private final Observer onActivitySubmissionListener = new Observer() {
        // Hides the progress dialog on every submission-complete notification it receives, and
        // shows the confirmation only if a share started the submission.
        @Override
        public void update(Observable observable, Object data) {
            UIUtils.hideProgressDialog();

            if(mDisplayConfirmationMessageOnShare) {
                showConfirmationMessage();
            }
        }

        private void showConfirmationMessage() {
            // Skips the dialog when the fragment is not attached, because getChildFragmentManager
            // needs an attached fragment, or when there is no activity entity to inspect.
            if(!isAdded() || mActivity == null) {
                return;
            }

            final boolean shouldShowBadge = mActivity.hasBadge();
            final boolean shouldShowReward = mActivity.hasReward();

            AlertFragmentHelper.Builder dialogBuilder = new AlertFragmentHelper.Builder(getChildFragmentManager());

            // Buttons depend on what the activity grants. With both, positive opens the badge,
            // negative the reward, and neutral dismisses. With one, positive dismisses and
            // negative opens it. With neither, only a neutral dismiss button appears.
            if(shouldShowBadge && shouldShowReward) {
                dialogBuilder
                        .title(R.string.profile_picture_title)
                        .message(R.string.profile_share_id_message)
                        .positiveButton(R.string.view_badge_button)
                        .negativeButton(R.string.view_reward_button)
                        .neutralButton(R.string.dismiss_button)
                        .tripleOptionPromptDialogListener(new AlertFragmentHelper.OnTripleOptionPromptDialogListener() {
                            @Override
                            public void doPositive(int dialogId) {
                                showBadgeDetailFragment();
                            }

                            @Override
                            public void doNeutralClick(int dialogId) { }

                            @Override
                            public void doNegative(int dialogId) {
                                showRewardDetailFragment();
                            }
                        });
            } else if(shouldShowBadge) {
                dialogBuilder
                        .title(R.string.profile_picture_title)
                        .message(R.string.profile_share_id_message)
                        .positiveButton(R.string.dismiss_button)
                        .negativeButton(R.string.view_badge_button)
                        .promptDialogListener(new AlertFragmentHelper.OnPromptDialogListener() {
                            @Override
                            public void doPositiveClick(int dialogId) { }

                            @Override
                            public void doNegativeClick(int dialogId) {
                                showBadgeDetailFragment();
                            }
                        });
            } else if(shouldShowReward) {
                dialogBuilder
                        .title(R.string.profile_picture_title)
                        .message(R.string.profile_share_id_message)
                        .positiveButton(R.string.dismiss_button)
                        .negativeButton(R.string.view_reward_button)
                        .promptDialogListener(new AlertFragmentHelper.OnPromptDialogListener() {
                            @Override
                            public void doPositiveClick(int dialogId) { }

                            @Override
                            public void doNegativeClick(int dialogId) {
                                showRewardDetailFragment();
                            }
                        });
            } else {
                dialogBuilder
                        .title(R.string.profile_picture_title)
                        .message(R.string.profile_share_id_message)
                        .neutralButton(R.string.dismiss_button)
                        .alertDialogListener(new AlertFragmentHelper.OnAlertDialogListener() {
                            @Override
                            public void doNeutralClick(int dialogId) { }
                        });
            }

            dialogBuilder.build().show();
        }

        // Looks up the reward's index in Global.mRewardList by id; a negative index means it was
        // not found, and nothing happens. The detail fragment gets the reward under the key Reward
        // and is added into layout_profile_share_id on the back stack, only when the host is
        // MainTabActivity.
        public void showRewardDetailFragment() {
            int currentRewardPosition = Utils.getRewardPositionByRewardId(mActivity.getRewardId());

            if (currentRewardPosition >= 0) {
                RewardEntity activityReward = Global.mRewardList.get(currentRewardPosition);
                if (activityReward != null) {
                    Fragment rewardDetailFragment = new RewardDetailFragment();
                    Bundle activityRewardArgs = new Bundle();
                    activityRewardArgs.putSerializable("Reward", activityReward);
                    rewardDetailFragment.setArguments(activityRewardArgs);
                    if (getActivity() instanceof MainTabActivity) {
                        getChildFragmentManager()
                                .beginTransaction()
                                .add(R.id.layout_profile_share_id, rewardDetailFragment)
                                .addToBackStack("RewardDetailFragment")
                                .commit();
                    }
                }
            }
        }

        // Same flow as showRewardDetailFragment, but the badge from Global.mBadgeList is passed
        // under the key Badge to ProfileBadgeDetailFragment.
        public void showBadgeDetailFragment() {
            int currentBadgePosition = Utils.getBadgePositionByBadgeId(mActivity.getBadgeId());

            if (currentBadgePosition >= 0) {
                BadgeEntity activityBadge = Global.mBadgeList.get(currentBadgePosition);
                if (activityBadge != null) {
                    Fragment badgeDetailFragment = new ProfileBadgeDetailFragment();
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("Badge", activityBadge);
                    badgeDetailFragment.setArguments(arguments);
                    if (getActivity() instanceof MainTabActivity) {
                        getChildFragmentManager()
                                .beginTransaction()
                                .add(R.id.layout_profile_share_id, badgeDetailFragment)
                                .addToBackStack("ProfileBadgeDetailFragment")
                                .commit();
                    }
                }
            }
        }
    };

    /**
     * Registers the submission listener here and removes it in onPause, so completion
     * notifications reach this screen only while it is resumed; one posted while paused is not
     * seen here.
     */
    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsUtils.trackScreenNamed("Intern ID Detail");

        NotificationService.getInstance().addObserver("KinveyNotification_ActivitySubmissionFetchComplete",
                onActivitySubmissionListener);

        Crashlytics.log("Intern ID Detail");
    }

    @Override
    public void onPause() {
        super.onPause();
        NotificationService.getInstance().removeObserver("KinveyNotification_ActivitySubmissionFetchComplete",
                onActivitySubmissionListener);
    }
}
