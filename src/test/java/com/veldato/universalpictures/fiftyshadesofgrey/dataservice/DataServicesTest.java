/*
 * Tests the data services' pulls and the activity submission. setUp builds a plain activity and
 * logs the fan in. watch subscribes to one notification name on NotificationService and appends
 * that name to notices on every post. The assertions then count notices and read the Global lists,
 * the app settings and the user's points.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veldato.universalpictures.fiftyshadesofgrey.AppTestCase;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivitySubmissionEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DataServicesTest extends AppTestCase {

    private Activity activity;
    /**
     * A new test instance per test method means notices starts empty in each test.
     */
    private final List<String> notices = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        logIn("fan", "fanpass1");
    }

    /**
     * Each post appends the name again, so notices.size counts repeats while the HashSet below
     * counts distinct names.
     */
    private void watch(final String name) {
        NotificationService.getInstance().addObserver(name, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                notices.add(name);
            }
        });
    }

    @Test
    public void pullsFillGlobalListsAndSettingsAndPostTheirNotices() {
        watch(KRewardService.KinveyNotification_RewardFetchComplete);
        watch(KActivityService.KinveyNotification_ActivityFetchComplete);
        watch(KBadgeService.KinveyNotification_BadgesFetchComplete);
        watch(KUserLevelTypeService.KinveyNotification_UserLevelTypeFetchComplete);
        watch(KActivitySubmissionService.KinveyNotification_ActivitySubmissionFetchComplete);

        KRewardService.getInstance(activity).pullData();
        KActivityService.getInstance(activity).pullData();
        KBadgeService.getInstance(activity).pullData();
        KUserLevelTypeService.getInstance(activity).pullData();
        KActivitySubmissionService.getInstance(activity).pullData();
        KAppSettingsService.getInstance(activity).pullData();
        // A single idle after all six pulls lets their queued results be delivered on the main
        // looper.
        idle();

        // Five distinct names means each watched pull posted at least once; the settings pull has
        // no watched notice and is checked through its values instead.
        assertEquals(5, new HashSet<String>(notices).size());
        // the overlapping shows of the pulls are all hidden again
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(5, Global.mRewardList.size());
        assertEquals(16, Global.mActivityList.size());
        assertEquals(3, Global.mBadgeList.size());
        assertEquals(4, Global.mUserLevelTypeList.size());
        assertEquals("https://example.com/terms", Utils.getAppSetting(activity, "appSettingsTerms"));
        assertEquals("https://example.com/rate", Utils.getAppSetting(activity, "appSettingRateUrl"));
        // the badge reference is resolved now
        KActivityService activities = KActivityService.getInstance(activity);
        // One activity has a badge and another has none, which shows that badge references were
        // matched against the pulled badges.
        assertTrue(activities.getActivityForSharingUserIdCard().hasBadge());
        assertFalse(activities.getActivityWithName("UpdateStatus").hasBadge());
    }

    @Test
    public void submittingAnActivitySavesItAndAddsItsPointsToTheUser() {
        // The activity list is pulled first so getActivityWithName can find "Facebook".
        KActivityService.getInstance(activity).pullData();
        idle();
        ActivityEntity facebook = KActivityService.getInstance(activity).getActivityWithName("Facebook");
        // The points are read before the submit so the expected total is this value plus the
        // activity's points.
        int before = KinveyUser.getInstance().getPoints();
        // Watching starts after the pull, so only posts caused by the submission are counted.
        watch(KActivitySubmissionService.KinveyNotification_ActivitySubmissionFetchComplete);

        KActivitySubmissionService submissions = KActivitySubmissionService.getInstance(activity);
        submissions.submitActivity(facebook);
        idle();

        assertEquals(before + facebook.getPoints(), KinveyUser.getInstance().getPoints());
        // Exactly one notice: the submission posts its fetch notice once.
        assertEquals(1, notices.size());
        List<ActivitySubmissionEntity> saved = submissions.submissionsForActivity(facebook);
        assertEquals(1, saved.size());
        assertEquals("completed", saved.get(0).getStatus());
    }
}
