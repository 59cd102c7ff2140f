package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.Client;
import com.kinvey.java.model.FileMetaData;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.BadgeEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;

import java.util.List;

/**
 * Lists badges by name and icon. Tapping a row adds ProfileBadgeDetailFragment into the parent's
 * child container mLayoutId and puts it on the back stack.
 */
public class BadgesListAdapter extends BaseAdapter {
    /**
     * BadgesListAdapter ViewHolder
     */
    public static class ViewHolder {
        ImageView badgeImageView;
        TextView titleTextView;
        int position;
    }

    /**
     * List model backing this Adapter
     */
    private List<BadgeEntity> mDisplayList = null;


    /**
     * LayoutInflater to be used for inflating this Adapter's child Views
     */
    private LayoutInflater mInflater;

    private ImageLoader mImageLoader;

    /**
     * Parent fragment
     */
    Fragment mParent;
    private int mLayoutId;

    /**
     * BadgesListAdapter call
     * @param displayList List of badges to be displayed in this Adapter
     * @param resId ID of the container that hosts the badge detail fragment
     * @param kinveyClient Global kinvey client service
     */
    public BadgesListAdapter(
            Fragment parent,
            List<BadgeEntity> displayList,
            int resId,
            Client kinveyClient
    ) {
        mParent = parent;
        mLayoutId = resId;
        // Stored by reference, not copied, so the caller's changes show up here. It must not be
        // null, because getCount dereferences it.
        mDisplayList = displayList;
        // Both come from MainTabActivity.instance rather than the parent fragment, so that static
        // must be set before this adapter is built.
        mInflater = LayoutInflater.from(MainTabActivity.instance);
        mImageLoader = ImageLoader.getInstance(MainTabActivity.instance);
    }

    /**
     * Get size of list
     */
    @Override
    public int getCount() {
        return mDisplayList.size();
    }

    /**
     * Get item at given position in list
     */
    @Override
    public Object getItem(int position) {
        return mDisplayList.get(position);
    }

    /**
     * Get item id at given position in list
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list order changes.
        return position;
    }

    /**
     * Gets a View that displays the data at the specified position in the data set.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_badgerow, null);

            holder.titleTextView = (TextView)
                    convertView.findViewById(R.id.tv_badge_title);

            holder.badgeImageView = (ImageView)
                    convertView.findViewById(R.id.iv_badge_icon);


            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;

        // Rebound on every call because a recycled row must open the badge at its current
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                goBadgeDetailFragment(position);
            }
        });

        final BadgeEntity badgeItem = mDisplayList.get(position);

        holder.titleTextView.setText(badgeItem.getName());

        // Once displayImage resolves a download URL it is stored on the entity, so later binds of
        // that badge skip the lookup.
        if(badgeItem.getImageUrl() != null) {
            mImageLoader.DisplayImage(badgeItem.getImageUrl(), holder.badgeImageView, true);
        } else {
            displayImage(badgeItem.getImageId(), holder.badgeImageView, position);
        }

        return convertView;
    }

    /**
     * Show the profile badge detail fragment for the badge at the given position
     * @param index position of the badge in the list
     */
    public void goBadgeDetailFragment(int index) {
        Fragment badgeDetailFragment = new ProfileBadgeDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("Badge", mDisplayList.get(index));
        badgeDetailFragment.setArguments(args);

        mParent.getChildFragmentManager().beginTransaction()
                .add(mLayoutId, badgeDetailFragment)
                .addToBackStack("ActivityDetailFragment")
                .commit();
    }

    public void displayImage(String imageId, final ImageView imgView, final int position) {
        // A null or empty id leaves the ImageView unchanged.
        if(imageId != null && imageId.length() > 0) {
            try{
                Utils.resolveImagePath(mParent.getActivity(), imageId, new Utils.OnResolveImageListener() {
                    public void onSuccess(FileMetaData fileMeta) {
                        Log.i("fiftyshadesofgrey", fileMeta.getDownloadURL());
                        mDisplayList.get(position).setImageUrl(fileMeta.getDownloadURL());
                        // the row view may since show another position
                        if (((ViewHolder) ((View) imgView.getParent()).getTag()).position == position)
                            mImageLoader.DisplayImage(fileMeta.getDownloadURL(), imgView, true);
                    }
                    public void onFailure(Throwable error) {
                        error.printStackTrace();
                        Crashlytics.logException(error);
                    }
                });
            }catch(Exception e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }
}
