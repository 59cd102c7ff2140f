/*
 * Binds a list of social feed posts to recycled row views and asks a listener for more posts once
 * the last row is drawn. getView inflates or reuses a row through a ViewHolder, calls resetHolder
 * to undo the previous row's styling, then binds the username, the avatar, the text, the time, the
 * feed image and the like state. Each image view's tag records what it last loaded, and that tag
 * decides whether an image is reloaded or replaced by a placeholder. The like box calls the
 * bookmark service, and the overflow button passes the post and its cached bitmap to the listener.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.socialfeed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.kinvey.java.User;
import com.kinvey.java.model.FileMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.custom.EllipsizingTextView;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.SocialFeedEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KSocialBookmarksService;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;

import java.util.List;

/**
 * List adapter for social list
 */
public class SocialFeedListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The caller's list is kept by reference, so rows and getCount follow any change the caller
     * makes to it.
     */
    private List<SocialFeedEntity> mItems;
    private ImageLoader mImageLoader;
    /**
     * Called without a null check in getView and in the overflow click handler, so it must not be
     * null.
     */
    private OnSocialFeedListener mListener;
    /**
     * Size of the list when load-more last fired, so each list size requests more data only once;
     * 0 means none has fired since the last reset.
     */
    private int mPreviousItemCount = 0;

    /**
     * Callbacks for the host: the overflow button's anchor view with the post and its bitmap, and
     * a request for posts after the given last post.
     */
    public interface OnSocialFeedListener {
        void onOverflowSocialFeed(View anchorView, SocialFeedEntity socialFeedEntity, Bitmap bitmap);
        void onLoadMorePost(SocialFeedEntity socialFeedEntity);
    }

    public SocialFeedListAdapter(Context context,
                                 List<SocialFeedEntity> items, OnSocialFeedListener listener) {
        mContext = context;
        mItems = items;
        mImageLoader = ImageLoader.getInstance(context);
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Clearing the counter lets load-more fire again at the current size, so a refresh that keeps
     * the list the same size can still ask for more when its last row is drawn.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mPreviousItemCount = 0;
    }

    /**
     * The load-more check runs before binding, so the request goes out as the last row is created,
     * not after it is shown.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // - load more data if needed
        if (shouldLoadMoreData(i)) {
            // Passes the last post so the listener can fetch the page that follows it.
            mListener.onLoadMorePost(mItems.get(mItems.size()-1));
        }

        // - reuse view if possible
        ViewHolder viewHolder;
        // A new row's view lookups are cached in a ViewHolder held in the view's tag, so recycled
        // rows skip findViewById.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.cell_socialfeed, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.mSocialFeedHeaderLyt = (RelativeLayout)view.findViewById(R.id.social_feed_header_lyt);
            viewHolder.mAvatarImg = (ImageView) view.findViewById(R.id.iv_avatar);
            viewHolder.mUsernameTxt = (TextView) view.findViewById(R.id.tv_username);
            viewHolder.mBackgroundLogoImg = (ImageView)view.findViewById(R.id.background_logo_img);
            viewHolder.mFeaturedIconImg = (ImageView)view.findViewById(R.id.featured_icon_img);
            viewHolder.mTimeTxt = (TextView) view.findViewById(R.id.tv_time);
            viewHolder.mFeedImg = (ImageView) view.findViewById(R.id.img_feed);
            viewHolder.mFeedTxt = (EllipsizingTextView) view.findViewById(R.id.tv_feed_text);
            viewHolder.mOverflowBtn = (ImageButton) view.findViewById(R.id.social_button_overflow);
            viewHolder.mLikeChk = (CheckBox) view.findViewById(R.id.social_button_like);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // - assign values
        final SocialFeedEntity item = mItems.get(i);

        // - reset
        resetHolder(viewHolder, item);

        // - if featured, change layout style
        if (item.isFeatured()) {
            // resetHolder has already set the plain style, so only featured posts change it here,
            // and a recycled featured row goes back to plain for the next post.
            viewHolder.mSocialFeedHeaderLyt.setBackgroundColor(mContext.getResources().getColor(R.color.dark_blue));
            viewHolder.mUsernameTxt.setTextColor(Color.WHITE);
            viewHolder.mBackgroundLogoImg.setVisibility(View.VISIBLE);
            viewHolder.mFeaturedIconImg.setVisibility(View.VISIBLE);
            viewHolder.mTimeTxt.setTextColor(Color.WHITE);
        }

        // - bind data
        try {
            // If the user reference can't be read, the error is logged and the name stays as the
            // empty text set by resetHolder.
            User user = item.getUser().getTypedObject(User.class);
            viewHolder.mUsernameTxt.setText(user.getUsername());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // The image view's tag holds the URL it was last given, or for the avatar the post whose
        // key it is resolving; reloading only on a different URL stops recycled rows from
        // flickering.
        if (item.getUserImageUrl() != null) {
            // A tag that is not a String is the post object left by displayUserImage, which also
            // counts as a different URL and forces a load.
            if (viewHolder.mAvatarImg.getTag() == null || !(viewHolder.mAvatarImg.getTag() instanceof  String)
                    || !TextUtils.equals((String)viewHolder.mAvatarImg.getTag(), item.getUserImageUrl())) {
                viewHolder.mAvatarImg.setTag(item.getUserImageUrl());
                mImageLoader.DisplayImage(item.getUserImageUrl(), viewHolder.mAvatarImg, true, R.drawable.profile_image_placeholder);
            }
        } else {
            // Without a URL, the avatar is resolved from the user's image key, and the resolved
            // URL is stored on the post so later bindings take the branch above.
            displayUserImage(item, viewHolder.mAvatarImg);
        }
        viewHolder.mFeedTxt.setText(item.getText());
        viewHolder.mTimeTxt.setText(Utils.getRelativeDateText(item.getCreationDate()));
        // A post with no image URL keeps the empty image and null tag that resetHolder gave it.
        if (item.getImageUrl() != null) {
            if (viewHolder.mFeedImg.getTag() == null || !(viewHolder.mFeedImg.getTag() instanceof  String)
                    || !TextUtils.equals((String)viewHolder.mFeedImg.getTag(), item.getImageUrl())) {
                viewHolder.mFeedImg.setTag(item.getImageUrl());
                mImageLoader.DisplayImage(item.getImageUrl(), viewHolder.mFeedImg, true);
            }
        }

        // - bind overflow action
        final ViewHolder boundHolder = viewHolder;
        viewHolder.mOverflowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleAnalyticsUtils.trackButtonPressNamed("Social Overflow Feed");
                // The bitmap is read from the loader's memory cache by the feed image URL.
                mListener.onOverflowSocialFeed(boundHolder.mOverflowBtn, item, ImageLoader.memoryCache.get(item.getImageUrl()));
            }
        });

        // - bind like action
        viewHolder.mLikeChk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the box has already toggled, so isChecked is the new
                // state: checked likes the post, unchecked unlikes it.
                CheckBox chkLike = (CheckBox)v;
                if (chkLike.isChecked()) {
                    GoogleAnalyticsUtils.trackButtonPressNamed("Social Feed Liked");
                    KSocialBookmarksService.getInstance().likeInstagram(item.getId());
                } else {
                    GoogleAnalyticsUtils.trackButtonPressNamed("Social Feed Unliked");
                    KSocialBookmarksService.getInstance().unLikeInstagram(item.getId());
                }
                chkLike.setChecked(chkLike.isChecked());
            }
        });
        // Calling setChecked does not fire the click listener, so restoring the saved state here
        // never calls the like service.
        boolean isInstagramLiked = KSocialBookmarksService.getInstance().isInstagramLiked(item.getId());
        viewHolder.mLikeChk.setChecked(isInstagramLiked);

        return view;
    }

    /**
     * Returns true only when the last position is drawn and the size differs from the one last
     * recorded. For example, with 20 posts, position 19 fires and records 20. Drawing position 19
     * again does nothing. Once 20 more arrive, position 39 fires and records 40.
     */
    private boolean shouldLoadMoreData(int i) {
        boolean shouldLoad = false;
        Log.d("SocialFeedListAdapter", String.format("shouldLoadMoreData: mPreviousItemCount: %d, mItems.size: %d, position: %d", mPreviousItemCount, mItems.size(), i));
        if (mPreviousItemCount != mItems.size()) {
            shouldLoad = mItems.size() == i + 1;
            if (shouldLoad) {
                mPreviousItemCount = mItems.size();
            }
        }
        return shouldLoad;
    }

    /**
     * Holds one row's child views, looked up once when the row is inflated.
     */
    static class ViewHolder {
        RelativeLayout mSocialFeedHeaderLyt;
        ImageView mAvatarImg;
        TextView mUsernameTxt;
        ImageView mBackgroundLogoImg;
        ImageView mFeaturedIconImg;
        TextView mTimeTxt;
        ImageView mFeedImg;
        EllipsizingTextView mFeedTxt;
        ImageButton mOverflowBtn;
        CheckBox mLikeChk;
    }

    /**
     * reset view
     */
    private void resetHolder(ViewHolder holder, SocialFeedEntity item) {
        // The header goes back to white and the featured logo and icon are hidden, so a reused
        // featured row does not carry its style into a plain post.
        holder.mSocialFeedHeaderLyt.setBackgroundColor(Color.WHITE);

        // The placeholder is set only when the tag differs from this post's avatar URL, so a row
        // showing the same avatar is left alone and doesn't flicker.
        if (holder.mAvatarImg.getTag() == null || !(holder.mAvatarImg.getTag() instanceof  String)
                || !TextUtils.equals((String)holder.mAvatarImg.getTag(), item.getUserImageUrl())) {
            holder.mAvatarImg.setImageResource(R.drawable.profile_image_placeholder); // set default avatar if needed
        }
        if (holder.mFeedImg.getTag() == null || !(holder.mFeedImg.getTag() instanceof  String)
                || !TextUtils.equals((String)holder.mFeedImg.getTag(), item.getImageUrl())) {
            // Clearing the tag along with the bitmap makes the bind step load the new URL.
            holder.mFeedImg.setImageBitmap(null);
            holder.mFeedImg.setTag(null);
        }
        holder.mUsernameTxt.setText("");
        holder.mUsernameTxt.setTextColor(mContext.getResources().getColor(R.color.grey_text));
        holder.mBackgroundLogoImg.setVisibility(View.GONE);
        holder.mFeaturedIconImg.setVisibility(View.GONE);
        holder.mTimeTxt.setTextColor(mContext.getResources().getColor(R.color.grey_text));
    }

    /**
     * Tags the view with the post before starting the lookup, so an answer that arrives after the
     * row has moved on to another post is ignored.
     */
    private void displayUserImage(final SocialFeedEntity socialFeed, final ImageView imageView) {
        // The view's tag names the post it shows, so a key resolved after the row was recycled
        // loads nothing into it.
        imageView.setTag(socialFeed);
        String userImageKey = null;
        try {
            User user = socialFeed.getUser().getTypedObject(User.class);
            // The profile image field holds a key that must be resolved to a download URL, not a
            // URL itself.
            Object userImageObj = user.get("user_profile_image");
            if (userImageObj != null) {
                userImageKey = userImageObj.toString();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // A null or empty key means nothing to resolve, and the placeholder from resetHolder
        // stays.
        if (userImageKey != null && userImageKey.length() > 0) {
            try {
                Utils.resolveImagePath(mContext, userImageKey, new Utils.OnResolveImageListener() {
                    @Override
                    public void onSuccess(FileMetaData fileMetaData) {
                        String url = fileMetaData.getDownloadURL();
                        socialFeed.setUserImageUrl(url);
                        // The identity check against the post set as the tag skips loading when
                        // the row now shows a different post, but the URL is still saved on the
                        // post for its next binding.
                        if (imageView.getTag() == socialFeed) {
                            mImageLoader.DisplayImage(url, imageView, false);
                        }

                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // On failure the avatar keeps its placeholder and the post's URL stays
                        // null, so the next binding tries to resolve it again.
                        throwable.printStackTrace();
                        Crashlytics.logException(throwable);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }
}
