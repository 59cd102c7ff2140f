/*
 * Holds one "SocialBookmarks" record in memory and uses its instagram_likes list to track liked
 * Instagram posts. pullData fetches the collection and keeps the first record, or, if none exists,
 * saves a new record seeded with two fixed strings and keeps the saved copy. likeInstagram and
 * unLikeInstagram change the in-memory list and then save the whole record; isInstagramLiked reads
 * it without any network call. mKinveyClient starts null and must be assigned before pullData or
 * either save method runs, and the like methods do nothing until a pull has set bookmark.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.kinvey.android.AsyncAppData;
import com.kinvey.android.Client;
import com.kinvey.android.callback.KinveyListCallback;
import com.kinvey.java.Query;
import com.kinvey.java.core.KinveyClientCallback;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.SocialBookmarksEntity;

import java.util.ArrayList;

public class KSocialBookmarksService {

    private volatile static KSocialBookmarksService sInstance = null;

    public static KSocialBookmarksService getInstance() {
        if (sInstance == null) {
            sInstance = new KSocialBookmarksService();
        }
        return sInstance;
    }

    /**
     * Public and unset by this class; every method except isInstagramLiked dereferences it.
     */
    public Client mKinveyClient = null;

    public void pullData() {
        // throttle: at most one pull every 5 seconds
        if((System.currentTimeMillis() - mLastPullTimestamp) < 5000){
            return;
        }
        mLastPullTimestamp = System.currentTimeMillis();
        // fetch all from server
        Query myQuery = mKinveyClient.query();

        AsyncAppData<SocialBookmarksEntity> bookmarks = mKinveyClient.appData("SocialBookmarks", SocialBookmarksEntity.class);
        bookmarks.get(myQuery, new KinveyListCallback<SocialBookmarksEntity>() {
            @Override
            public void onSuccess(SocialBookmarksEntity[] records) {
                // Only the first record is kept; any further records in the response are ignored.
                if (records != null && records.length != 0) {
                    bookmark = records[0];
                } else {
                    SocialBookmarksEntity newBookMark = new SocialBookmarksEntity();
                    AsyncAppData<SocialBookmarksEntity> newBookmarks = mKinveyClient.appData("SocialBookmarks", SocialBookmarksEntity.class);

                    ArrayList<String> likes = new ArrayList<String>();
                    likes.add("test1");
                    likes.add("test2");
                    newBookMark.instagram_likes = likes;

                    newBookmarks.save(newBookMark, new KinveyClientCallback<SocialBookmarksEntity>() {
                        @Override
                        public void onFailure(Throwable error) {
                            Log.e("a", "failed to save event data", error);
                            Crashlytics.logException(error);
                        }

                        @Override
                        public void onSuccess(SocialBookmarksEntity result) {
                            Log.d("a", "saved data for entity " );
                            // bookmark stays null until this save succeeds, so likes attempted
                            // before then are dropped.
                            bookmark = result;
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Crashlytics.logException(t);
                Log.d("Bookmarks Model", "Error fetching data: " + t.getMessage());
            }
        });
    }



    /**
     * Written from the asynchronous callbacks in pullData and read by the like methods.
     */
    SocialBookmarksEntity bookmark = null;

    /**
     * Static throttle stamp, initially 0, so the first pull always runs.
     */
    private static volatile long mLastPullTimestamp;
/**
 * Appends without checking for an existing entry, so liking the same post twice stores it twice;
 * unLikeInstagram removes every copy.
 */
public void likeInstagram(String postID) {
    if (bookmark != null) {
        if (bookmark.instagram_likes == null) {
            bookmark.instagram_likes = new ArrayList<String>();
        }
        bookmark.instagram_likes.add(postID);
        final AsyncAppData<SocialBookmarksEntity> bookmarks = mKinveyClient.appData("SocialBookmarks", SocialBookmarksEntity.class);

        bookmarks.save(bookmark, new KinveyClientCallback<SocialBookmarksEntity>() {
            @Override
            public void onFailure(Throwable error) {
                Crashlytics.logException(error);
                Log.e("A", "failed to save event data", error);
            }

            @Override
            public void onSuccess(SocialBookmarksEntity result) {
                Log.d("A", "saved data for entity " );
            }
        });
    }
}
public void unLikeInstagram(String postID) {
    if (bookmark != null && bookmark.instagram_likes != null) {
        for (int i = 0 ; i <  bookmark.instagram_likes.size(); i ++) {
            String like = bookmark.instagram_likes.get(i);
            if (like.equals(postID)) {
                bookmark.instagram_likes.remove(i);
                // Steps back after a removal because the next element shifts into index i: with
                // [a, b, b, c] and b, both b entries are removed and c is still checked.
                i--;
            }
        }
        // The record is saved even when no entry matched.
        final AsyncAppData<SocialBookmarksEntity> bookmarks = mKinveyClient.appData("SocialBookmarks", SocialBookmarksEntity.class);

        bookmarks.save(bookmark, new KinveyClientCallback<SocialBookmarksEntity>() {
            @Override
            public void onFailure(Throwable error) {
                Crashlytics.logException(error);
                Log.e("A", "failed to save event data", error);
            }

            @Override
            public void onSuccess(SocialBookmarksEntity result) {
                Log.d("A", "saved data for entity " );
            }
        });
    }
}
/**
 * Answers from the in-memory record only; before a successful pull, or with no likes list, it
 * returns false.
 */
public boolean isInstagramLiked(String postID) {
    if (bookmark != null && bookmark.instagram_likes != null) {
        for (int i = 0 ; i <  bookmark.instagram_likes.size(); i ++) {
            String like = bookmark.instagram_likes.get(i);
            if (like.equals(postID)) {
                return true;
            }
        }
        return false;
    }
    return false;
}

}
