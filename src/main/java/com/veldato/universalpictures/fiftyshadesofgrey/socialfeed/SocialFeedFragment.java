/*
 * Shows the social feed list, with one featured post first and flagged posts left out. The data
 * arrives through a chain of notifications. Pulling the flagged ids leads to fetching the featured
 * object, and that leads to fetching the posts. Each step's observer starts the next request.
 * Loaded posts are filtered against Global.mFlaggedFeedsList and the featured post, then the
 * featured post is placed at index 0. A pull-to-refresh restarts the chain and replaces the list.
 * Flagging a post re-filters the current list. The overflow popup offers share, flag and cancel
 * for the post it was opened on.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.socialfeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.crashlytics.android.Crashlytics;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.FlaggedSocialFeedEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.SocialFeedEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KFlaggedSocialFeedsService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KSocialFeedService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.NotificationService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SocialFeedFragment extends Fragment implements SocialFeedListAdapter.OnSocialFeedListener, OnRefreshListener, PopupMenu.OnMenuItemClickListener {

    public static final String TAG = "SocialFeedFragment";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SocialFeedListAdapter mAdapter;
    /**
     * Backing list of the adapter; it is changed in place and then notifyDataSetChanged is called,
     * so the adapter never needs a new list.
     */
    private List<SocialFeedEntity> mSocialFeedList;
    /**
     * Post whose overflow menu was opened last; onMenuItemClick acts on it.
     */
    private SocialFeedEntity mSocialFeed;
    /**
     * Bitmap passed with that post, written to a temporary file when sharing.
     */
    private Bitmap mImageToShare;
    /**
     * Featured post from the last featured-object notification; it is kept out of the fetched
     * posts and shown at index 0.
     */
    private SocialFeedEntity mFeaturedSocialFeed;
    /**
     * Set by onRefresh so the next non-null post load replaces the list instead of appending to
     * it.
     */
    private boolean mIsRefreshing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observers are final fields, so onDestroy removes the same instances registered here.
        NotificationService.getInstance().addObserver("KinveyNotification_FeaturedObjectFetchComplete", featuredObjectLoaded);
        NotificationService.getInstance().addObserver("KinveyNotification_SocialFeedFetchComplete", socialFeedLoaded);
        NotificationService.getInstance().addObserver("KinveyNotification_FlaggedFeedsFetchComplete", flaggedFeedsLoaded);
        NotificationService.getInstance().addObserver("KinveyNotification_FlaggedFeedsUpdateComplete", flaggedFeedsUpdated);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View socialFeedFragmentContentView = inflater.inflate(R.layout.fragment_socialfeed, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) socialFeedFragmentContentView.findViewById(R.id.refreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Colors of the refresh indicator
        mSwipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Created empty; content appears only when socialFeedLoaded receives posts.
        mSocialFeedList = new ArrayList<>();
        mAdapter = new SocialFeedListAdapter(getActivity(), mSocialFeedList, this);


        ListView lv = (ListView) socialFeedFragmentContentView.findViewById(R.id.lv_socialfeed);

        lv.setDivider(null);

        lv.setCacheColorHint(Color.TRANSPARENT);

        lv.setAdapter(mAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("SocialFeed", "Selected IDX = " + position);
            }
        });

        // Starts the load chain: flagged ids first, so posts can be filtered as soon as they
        // arrive.
        KFlaggedSocialFeedsService.getInstance(getActivity()).pullData();

        return socialFeedFragmentContentView;
    }

    @Override
    public void onDestroy() {
        NotificationService.getInstance().removeObserver("KinveyNotification_FeaturedObjectFetchComplete", featuredObjectLoaded);
        NotificationService.getInstance().removeObserver("KinveyNotification_SocialFeedFetchComplete", socialFeedLoaded);
        NotificationService.getInstance().removeObserver("KinveyNotification_FlaggedFeedsFetchComplete", flaggedFeedsLoaded);
        NotificationService.getInstance().removeObserver("KinveyNotification_FlaggedFeedsUpdateComplete", flaggedFeedsUpdated);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code must match the one used for the share chooser in onMenuItemClick. After
        // a successful share, the temporary image file written for it is deleted.
        if (requestCode == Global.SOCIAL_FEED_SHARE_CODE && resultCode == Activity.RESULT_OK) {
            Utils.deleteImageWithName(getActivity(), getString(R.string.social_feed_filename));
        }
    }

    //SocialFeedListAdapter.OnSocialFeedListener events
    @Override
    public void onOverflowSocialFeed(View v, SocialFeedEntity socialFeed, Bitmap image) {
        // Both values are kept for onMenuItemClick, because the popup callback receives only the
        // menu item.
        mSocialFeed = socialFeed;
        mImageToShare = image;
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.social_actions);
        popup.show();
    }


    //PopupMenu option is selected
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns false only for items this menu does not define, so other handlers can take them.
        boolean handled = true;
        switch (item.getItemId()) {
            //Handle each case
            case R.id.menu_share:
                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.standard_sharing_subject));
                // Html.fromHtml decodes HTML entities, such as &amp;, in the stored URL before it
                // goes into the shared text.
                Spanned link = Html.fromHtml(mSocialFeed.getImageUrl());
                String imageURL = link.toString();
                String textToShare = getString(R.string.social_sharing_body_text) + "\n" + imageURL;
                intentShare.putExtra(Intent.EXTRA_TEXT, textToShare);
                intentShare.putExtra(Intent.EXTRA_STREAM, Utils.getImageUri(getActivity(), mImageToShare, getString(R.string.social_feed_filename)));
                intentShare.setType("text/plain");
                // The chooser is started through the activity, so the fragment's onActivityResult
                // sees this code only if the activity passes it on.
                getActivity().startActivityForResult(Intent.createChooser(intentShare, "Share"), Global.SOCIAL_FEED_SHARE_CODE);
                break;
            case R.id.menu_flag:

                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.flagging_confirmation))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Flagging is confirmed first; once the service reports the
                                // update, flaggedFeedsUpdated removes the post from the list.
                                KFlaggedSocialFeedsService.getInstance(getActivity()).flagFeed(mSocialFeed.getId());
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create()
                        .show();
                break;
            case R.id.menu_cancel:
                // Cancel drops the references to the post and the bitmap kept for the popup.
                mSocialFeed = null;
                mImageToShare = null;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onLoadMorePost(SocialFeedEntity socialFeed) {
        // More posts arrive through the same socialFeedLoaded observer and are appended, since
        // mIsRefreshing is false.
        KSocialFeedService.getInstance(getActivity()).getMoreSocialPosts(socialFeed);
    }

    @Override
    public void onRefresh() {
        // The flag makes the next post load clear the list; the chain is restarted from the
        // flagged ids.
        mIsRefreshing = true;
        mSwipeRefreshLayout.setRefreshing(true);
        KFlaggedSocialFeedsService.getInstance(getActivity()).pullData();
    }

    /**
     * Second link of the chain: it stores the featured post and requests the regular posts.
     */
    private final Observer featuredObjectLoaded = new Observer() {
        @Override
        public void update(Observable observable, Object o) {

            try {

                // A payload that is not a SocialFeedEntity throws ClassCastException here; it is
                // logged and the post fetch is skipped.
                mFeaturedSocialFeed = (SocialFeedEntity) o;
                KSocialFeedService.getInstance(getActivity()).getSocialPosts();
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
        }
    };

    /**
     * First link of the chain: once flagged ids are fetched, it requests the featured object.
     */
    private final Observer flaggedFeedsLoaded = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            try {
                KSocialFeedService.getInstance(getActivity()).getFeaturedObject();
                // A null payload stops the refresh indicator, but the featured-object request
                // above has already been sent.
                if (o == null) {
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
        }
    };

    /**
     * Runs after a post is flagged. filterData takes out the flagged post and also the featured
     * post, which is then put back at index 0 only if it is not flagged itself.
     */
    private final Observer flaggedFeedsUpdated = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            try {
                filterData(mSocialFeedList);
                if (mFeaturedSocialFeed != null && !isFlagged(mFeaturedSocialFeed.getId())) {
                    mSocialFeedList.add(0, mFeaturedSocialFeed);
                }
                mAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);

            }
        }
    };

    /**
     * Last link of the chain: it adds fetched posts, filters them and puts the featured post
     * first.
     */
    private final Observer socialFeedLoaded = new Observer() {
        @Override
        public void update(Observable observable, Object o) {

            try {
                // During a refresh a null payload keeps the old list but still clears the flag, so
                // a later load appends.
                if (mIsRefreshing) {
                    if (o != null) {
                        mSocialFeedList.clear();
                    }
                    mIsRefreshing = false;
                }

                if (o != null) {
                    // The unchecked cast assumes a List of SocialFeedEntity; any other payload
                    // throws, is caught and is logged.
                    mSocialFeedList.addAll((List<SocialFeedEntity>) o);
                    filterData(mSocialFeedList);
                    // filterData has already removed any copy of the featured post, so adding it
                    // here leaves one copy at index 0. Example: fetched [A, B, F] with B flagged
                    // and F featured becomes [A], then [F, A].
                    if (mFeaturedSocialFeed != null) {
                        mSocialFeedList.add(0, mFeaturedSocialFeed);
                    }

                    mAdapter.notifyDataSetChanged();
                }

                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
        }
    };


    /**
     * Removes, in place, each item whose id is flagged or equals the featured post's id.
     */
    private void filterData(List<SocialFeedEntity> data) {
        // There is nothing to remove when no ids are flagged and no post is featured.
        if ((Global.mFlaggedFeedsList == null || Global.mFlaggedFeedsList.size() == 0) && mFeaturedSocialFeed == null) {
            return;
        }
        Iterator<SocialFeedEntity> iterator = data.iterator();
        while (iterator.hasNext()) {
            SocialFeedEntity item = iterator.next();
            // The featured id is dropped here even when it is not flagged, because callers add the
            // featured post back at index 0 themselves.
            if (isFlagged(item.getId()) || (mFeaturedSocialFeed != null && mFeaturedSocialFeed.getId().equals(item.getId()))) {
                iterator.remove();
            }
        }
    }


    /**
     * Linear scan of Global.mFlaggedFeedsList comparing ids with equals; feedId must be non-null.
     */
    private boolean isFlagged(String feedId) {
        for (FlaggedSocialFeedEntity entity : Global.mFlaggedFeedsList) {
            if (feedId.equals(entity.feedId)) {
                return true;
            }
        }
        return false;
    }
}
