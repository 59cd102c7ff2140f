/*
 * Provides the shared setup, teardown and helpers for every Robolectric test of the app. Before
 * each test the package gets one signing certificate and the sign-in server is started. After each
 * test, reflection empties or resets the static fields of a fixed list of classes. Subclasses
 * drive the app through helpers: idle runs the main looper, await polls until a value shows up,
 * and logIn signs a seeded account in with a callback that turns failure into an AssertionError.
 */
package com.veldato.universalpictures.fiftyshadesofgrey;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.java.User;
import com.veldato.universalpictures.fiftyshadesofgrey.activityfeed.ActivityFeedFragment;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;
import com.veldato.universalpictures.fiftyshadesofgrey.common.UIUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivityService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivitySubmissionService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KAppSettingsService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KBadgeService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KFlaggedSocialFeedsService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KRewardService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KSentMessagesService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KSocialBookmarksService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KSocialFeedService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KUserLevelTypeService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.NotificationService;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;
import com.veldato.universalpictures.fiftyshadesofgrey.imageasync.ImageLoader;
import com.veldato.universalpictures.fiftyshadesofgrey.landing.TourActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signin.SignInServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Base of the Robolectric tests: each test gets a new FSOGApplication (and so a freshly seeded
 * Kinvey stand-in), and the app's static state (singletons, pull throttles, Global lists) is
 * cleared after each test, since Robolectric keeps classes loaded between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * These are the classes whose static fields resetStaticState clears after each test. A class
     * that keeps state in static fields but is left off this list carries that state into the next
     * test.
     */
    private static final Class<?>[] STATEFUL = {
            KActivityService.class, KActivitySubmissionService.class, KAppSettingsService.class,
            KBadgeService.class, KFlaggedSocialFeedsService.class, KRewardService.class,
            KSentMessagesService.class, KSocialBookmarksService.class, KSocialFeedService.class,
            KUserLevelTypeService.class, KinveyUser.class, MainTabActivity.class, UIUtils.class,
            AlertFragmentHelper.class, TourActivity.class, TourActivity.TourPageThreeFragment.class,
            NotificationService.class, ActivityFeedFragment.class, ImageLoader.class, Global.class};

    @Before
    public void signPackage() {
        // MainTabActivity logs the hash of each signing certificate; an installed app always has one
        Context app = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo returns the record the shadow package manager hands out
        // for this package, so replacing its signatures array changes what the app reads later.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("00")};
    }

    @Before
    public void startSignInServer() {
        SignInServer.start(); // where the app runs here, Google+'s and Foursquare's stand-in runs too
    }

    @After
    public void resetStaticState() throws Exception {
        // Only static fields declared directly on each listed class are visited. Inherited
        // statics, and those of nested classes not in the list, are left as they are.
        for (Class<?> type : STATEFUL) {
            for (Field field : type.getDeclaredFields()) {
                // Instance fields are skipped because field.get(null) cannot read them. Synthetic
                // fields are left untouched.
                if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                // setAccessible lets private and package-private fields be read and written from
                // this test package.
                field.setAccessible(true);
                Object value = field.get(null);
                // Collections are emptied in place rather than replaced. This works for final
                // fields too, and any other reference to the same list sees it empty.
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof NotificationService) {
                    // A field holding a NotificationService keeps its instance, but every Map
                    // field of that instance is emptied. This branch comes before the final check,
                    // so it applies whether or not the field is final.
                    clearMaps(value);
                } else if (!Modifier.isFinal(field.getModifiers())) {
                    Class<?> t = field.getType();
                    // Non-final fields are reset by type: boolean to false, and long, int and
                    // float to zero. Any other primitive is written back with its current value,
                    // and every reference type becomes null. For example, a static long timestamp
                    // becomes 0L and a static instance reference becomes null. Final fields that
                    // reach this point are never written.
                    field.set(null, t == boolean.class ? false : t == long.class ? 0L
                            : t == int.class ? 0 : t == float.class ? 0f : t.isPrimitive() ? field.get(null) : null);
                }
            }
        }
    }

    /**
     * Clears each Map held in a field declared on the object's own class; superclass fields are
     * not visited. Static Map fields of that class are cleared as well, since get ignores the
     * target for statics.
     */
    private static void clearMaps(Object owner) throws IllegalAccessException {
        for (Field field : owner.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if (field.get(owner) instanceof Map) {
                ((Map<?, ?>) field.get(owner)).clear();
            }
        }
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        // Runs only tasks that are already due. Delayed tasks stay queued until the clock is
        // advanced, which is why some tests use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until there is a value, letting background work finish. */
    protected static <T> T await(Supplier<T> value) throws InterruptedException {
        T result;
        // The supplier is checked before each wait, so a value already present returns without
        // sleeping. Otherwise each round sleeps 50 ms so background threads can progress, then
        // idles the looper so the results they posted are handled.
        for (int i = 0; (result = value.get()) == null; i++) {
            // The cap allows 300 rounds of 50 ms, about 15 s, before the test fails with "timed
            // out".
            assertTrue("timed out", i < 300);
            Thread.sleep(50);
            idle();
        }
        return result;
    }

    /** A user callback for calls that must succeed. */
    protected static final KinveyUserCallback SUCCEEDS = new KinveyUserCallback() {
        @Override
        public void onSuccess(User user) {
        }

        @Override
        public void onFailure(Throwable error) {
            // Wrapping the error keeps its cause and stack trace in the failure.
            throw new AssertionError(error);
        }
    };

    /** Logs a seeded account in through the app's Kinvey client. */
    protected static void logIn(String username, String password) {
        Global.mKinveyClient.user().login(username, password, SUCCEEDS);
        // The idle lets the callbacks the login queued on the main looper run before the caller
        // goes on.
        idle();
    }
}
