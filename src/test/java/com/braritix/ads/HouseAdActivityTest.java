/*
 * Robolectric tests that pin down how HouseAdActivity launches, lays out its full-screen ad,
 * counts down to closing, hands a tap to the store, plays an optional video, checks installed
 * packages and reads TCF consent. setUp gives each test a focused caller activity and a 400x200
 * PNG in the cache directory. open() calls show() on that caller, takes the intent it started and
 * drives the ad through setup and window focus. runUntil() then moves the main looper to a time
 * measured from the ad's shownTime. Every listener call lands in reports, so a test can assert how
 * many reports arrived and whether each was a click.
 */
package com.braritix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.window.OnBackInvokedCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics give real Bitmap encoding and decoding, which the backdrop size and decode tests
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HouseAdActivityTest {

    /**
     * Passed to show() as the advertised package; the store links below are built from it.
     */
    static final String GAME = "com.example.game";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one entry per listener call, true when the ad was tapped through; comparing whole
     * lists catches both missing and repeated reports.
     */
    final List<Boolean> reports = new ArrayList<>();
    /**
     * One shared instance, so assertSame can prove show() handed this exact listener to the
     * activity.
     */
    final HouseAdActivity.Listener listener = reports::add;
    Activity caller;
    String image;

    @Before
    public void setUp() throws IOException {
        // Starting an activity that no manifest declares or nothing handles throws, as on a device.
        shadowOf(app).checkActivities(true);
        // Without this the window keeps no back callbacks and backDispatcher() would have nothing
        // to return.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        caller = focusedActivity();
        // 400x200 keeps the sampling arithmetic in the decode test easy to follow: half is
        // 200x100, a quarter 100x50.
        image = write("ad.png", Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
    }

    /**
     * show() refuses callers without window focus, so setup() alone is not enough; the focus
     * change has to follow it.
     */
    static Activity focusedActivity() {
        return Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    }

    /**
     * A null bitmap writes plain text instead, giving a file that exists but cannot be decoded as
     * an image.
     */
    String write(String name, Bitmap bitmap) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            if (bitmap != null)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            else
                out.write("not an image".getBytes());
        }
        return file.getPath();
    }

    /**
     * Asserts that show() succeeded, so tests expecting a refusal call show() directly. The
     * started intent is popped from the caller's shadow and used to build the ad, just as the
     * system would start it.
     */
    ActivityController<HouseAdActivity> open(String image, String video, String referrer,
            float closeDelay, HouseAdActivity.Listener listener) {
        assertTrue(HouseAdActivity.show(caller, image, video, GAME, referrer, closeDelay, listener));
        return Robolectric.buildActivity(HouseAdActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().windowFocusChanged(true);
    }

    /**
     * Uses the valid PNG and the recording listener, which most tests need.
     */
    ActivityController<HouseAdActivity> open(String video, String referrer, float closeDelay) {
        return open(image, video, referrer, closeDelay, listener);
    }

    /** Runs the main looper until the given time after the ad opened. */
    static void runUntil(HouseAdActivity ad, long ms) {
        // idleFor takes a span from now, so subtracting the current uptime turns an offset since
        // shownTime into an absolute moment: with shownTime 1000 and now 1000, ms 1499 idles 1499
        // ms, and a later call with 1500 idles only 1 more.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ad.shownTime + ms - SystemClock.uptimeMillis()));
    }

    /**
     * The top callback of the window's back dispatcher, which the countdown test compares with the
     * ad's own backCallback.
     */
    static OnBackInvokedCallback backDispatcher(Activity activity) {
        return activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback();
    }

    /** Opens an ad with the video and hands its view a surface. */
    ActivityController<HouseAdActivity> openVideo(String video) {
        ActivityController<HouseAdActivity> controller = open(video, null, 0);
        // Child 2 of root is the video's TextureView; the tests treat child 0 as the backdrop and
        // child 1 as the poster image.
        TextureView texture = (TextureView)controller.get().root.getChildAt(2);
        // Robolectric never creates a surface, so the listener is called by hand with a 1x1
        // texture to stand for one becoming available.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 1, 1);
        // Runs whatever the surface callback posted before the test inspects the player.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Registers an activity in the given package that accepts https VIEW intents with the default
     * category, the category an implicit startActivity requires. Because checkActivities is on,
     * starting a link with no such handler would throw.
     */
    void addViewer(String package_) {
        ComponentName viewer = new ComponentName(package_, package_ + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    // Job 1
    @Test
    public void showStartsTheDeclaredAdWithItsExtrasAndHandsOnTheListener() {
        // A delay of 5.5 checks that fractional seconds reach the extra unrounded.
        assertTrue(HouseAdActivity.show(caller, image, "ad.mp4", GAME, "utm", 5.5f, listener));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(HouseAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(image, intent.getStringExtra(HouseAdActivity.EXTRA_IMAGE));
        assertEquals("ad.mp4", intent.getStringExtra(HouseAdActivity.EXTRA_VIDEO));
        assertEquals(GAME, intent.getStringExtra(HouseAdActivity.EXTRA_PACKAGE));
        assertEquals("utm", intent.getStringExtra(HouseAdActivity.EXTRA_REFERRER));
        assertEquals(5.5f, intent.getFloatExtra(HouseAdActivity.EXTRA_CLOSE_DELAY, 0), 0);

        // Built from the intent show() produced, so the listener stored by show() must be picked
        // up on create.
        HouseAdActivity ad = Robolectric.buildActivity(HouseAdActivity.class, intent).setup().get();
        assertSame(listener, ad.listener);
        assertFalse(ad.isFinishing());
    }

    @Test
    public void showOpensNothingOverAnUnfocusedOrFinishingActivityOrWhenStartFails() {
        // Set up but never given window focus.
        Activity unfocused = Robolectric.buildActivity(Activity.class).setup().get();
        Activity finishing = focusedActivity();
        finishing.finish();
        // A null caller is refused as well, not dereferenced.
        for (Activity activity : new Activity[]{null, unfocused, finishing})
            assertFalse(HouseAdActivity.show(activity, image, null, GAME, null, 0, listener));

        // With its declaration removed, starting the ad throws under checkActivities. show() must
        // then return false, drop the pending listener and report nothing.
        shadowOf(app.getPackageManager()).removeActivity(
                new ComponentName(app, HouseAdActivity.class));
        assertFalse(HouseAdActivity.show(caller, image, null, GAME, null, 0, listener));
        assertNull(HouseAdActivity.pendingListener);
        assertTrue(reports.isEmpty());
    }

    // Job 2
    @Test
    @Config(qualifiers = "de")
    public void adScreenIsFullScreenImmersiveWithBackdropLabelAndInsets() {
        // Under the German locale, the label and close description come out in German.
        HouseAdActivity ad = open(null, null, 0).get();
        assertNull(ad.getActionBar());
        WindowManager.LayoutParams attributes = ad.getWindow().getAttributes();
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                attributes.layoutInDisplayCutoutMode);
        WindowInsetsController bars = ad.getWindow().getInsetsController();
        // No system bar type stays requested visible, so the bars are hidden until swiped in.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                bars.getSystemBarsBehavior());

        // The backdrop at child 0 is reduced to 48x24, which keeps the image's 2:1 shape.
        Bitmap backdrop = ((BitmapDrawable)((ImageView)ad.root.getChildAt(0)).getDrawable())
                .getBitmap();
        assertEquals(48, backdrop.getWidth());
        assertEquals(24, backdrop.getHeight());
        assertEquals("Anzeige \u00b7 Example Studio", ad.label.getText().toString());
        assertEquals("Schlie\u00dfen", ad.closeButton.getContentDescription());

        // Bar insets are set ignoring visibility because the bars are hidden. Each margin takes
        // the larger of the bar and cutout inset on its side plus 12; the close button sits 6
        // closer. So left is max(0,30)+12, top max(40,20)+12, right max(10,0)+12-6.
        ad.root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), Insets.of(0, 40, 10, 0))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 20, 0, 0))
                .build());
        ViewGroup.MarginLayoutParams label = (ViewGroup.MarginLayoutParams)ad.label.getLayoutParams();
        ViewGroup.MarginLayoutParams close = (ViewGroup.MarginLayoutParams)ad.closeButton.getLayoutParams();
        assertEquals(30 + 12, label.leftMargin);
        assertEquals(40 + 12, label.topMargin);
        assertEquals(40 + 12 - 6, close.topMargin);
        assertEquals(10 + 12 - 6, close.rightMargin);
    }

    /**
     * decode() returns the sampled bitmap; a width of 200 means it stopped at half size.
     */
    @Test
    public void decodeSamplesDownOnlyWhileTheImageStillCoversTheScreen() {
        // Long side against long side, whatever the screen's orientation: 1/2 of 400x200 covers
        // 40x110, 1/4 doesn't.
        assertEquals(200, HouseAdActivity.decode(image, 40, 110).getWidth());
        // 1/4 would leave the short side under the screen's.
        assertEquals(200, HouseAdActivity.decode(image, 100, 60).getWidth());
    }

    /**
     * Each case below must finish the ad during setup instead of showing it.
     */
    @Test
    public void wrongStartFinishesTheAdAtOnce() throws IOException {
        // No image.
        assertTrue(open(null, null, null, 0, listener).get().isFinishing());
        // No listener, because show() was not called.
        Intent intent = new Intent(app, HouseAdActivity.class)
                .putExtra(HouseAdActivity.EXTRA_IMAGE, image);
        // With no show() call there is no pending listener, so the ad closes even though its image
        // is valid.
        assertTrue(Robolectric.buildActivity(HouseAdActivity.class, intent).setup().get()
                .isFinishing());
        // Restarted by the OS.
        assertTrue(HouseAdActivity.show(caller, image, null, GAME, null, 0, listener));
        // Passing a Bundle to create() mimics the system recreating the activity from saved state,
        // which the ad refuses.
        assertTrue(Robolectric.buildActivity(HouseAdActivity.class,
                shadowOf(caller).getNextStartedActivity()).create(new Bundle()).get()
                .isFinishing());

        // Cleared so that only the broken file's report is counted below.
        reports.clear();
        // An image that fails to decode finishes the ad and reports a single non-click.
        assertTrue(open(write("bad.png", null), null, null, 0, listener).get().isFinishing());
        assertEquals(List.of(false), reports);
    }

    // Job 3
    @Test
    public void closeAndBackWaitForTheCountdownThenReportOnce() {
        // A delay of 1.5 seconds rounds up to a countdown of 2.
        ActivityController<HouseAdActivity> controller = open(null, null, 1.5f);
        HouseAdActivity ad = controller.get();
        assertEquals(2, ad.closeButton.countdown);
        // Before the countdown ends the button, the old back path and the dispatcher callback are
        // all ignored.
        ad.closeButton.performClick();
        ad.onBackPressed();
        assertSame(ad.backCallback, backDispatcher(ad));
        backDispatcher(ad).onBackInvoked();
        assertFalse(ad.isFinishing());

        // With 1 ms left the countdown still reads 1; it reaches 0 only at the full 1500 ms.
        runUntil(ad, 1499);
        assertEquals(1, ad.closeButton.countdown);
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        runUntil(ad, 1500);
        assertEquals(0, ad.closeButton.countdown);
        backDispatcher(ad).onBackInvoked();
        assertTrue(ad.isFinishing());
        // Four close attempts and the full teardown still yield exactly one report.
        controller.pause().stop().destroy();
        assertEquals(List.of(false), reports);
    }

    @Test
    public void countdownRoundsUpAndNegativeDelaysCloseAtOnce() {
        // A whole-second delay is not rounded any further up.
        HouseAdActivity ad = open(null, null, 1).get();
        assertEquals(1, ad.closeButton.countdown);

        // A negative delay counts as zero, so back closes at once.
        ad = open(null, null, -3).get();
        assertEquals(0, ad.closeButton.countdown);
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void listenerHearsOneCloseHoweverTheAdEndsEvenWhenItThrows() {
        // The listener throws after recording. The click must still finish the ad without the
        // exception escaping performClick, and it must not trigger a second report.
        ActivityController<HouseAdActivity> controller = open(image, null, null, 0, clicked -> {
            reports.add(clicked);
            throw new IllegalStateException();
        });
        controller.get().closeButton.performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of(false), reports);

        // Finished from outside, and destroyed by the system without finishing.
        controller = open(null, null, 0);
        controller.get().finish();
        controller.pause();
        assertEquals(List.of(false, false), reports);
        controller.stop().destroy();
        // Destroyed without finish() ever being called, the ad still reports once.
        open(null, null, 0).pause().stop().destroy();
        assertEquals(List.of(false, false, false), reports);
    }

    // Job 4
    @Test
    public void tapAfter600msOpensThePlayStoreAndReportsTheClickOnce() {
        // With a store app able to take the link, the tap is aimed at that package.
        addViewer("com.android.vending");
        ActivityController<HouseAdActivity> controller = open(null, "utm", 5);
        HouseAdActivity ad = controller.get();
        // A tap 1 ms before the 600 ms guard does nothing: no start, no finish.
        runUntil(ad, 599);
        ad.root.performClick();
        assertFalse(ad.isFinishing());
        assertNull(shadowOf(ad).getNextStartedActivity());

        // Two taps once the guard has passed give one store intent and one true report.
        runUntil(ad, 600);
        ad.root.performClick();
        ad.root.performClick();
        Intent store = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        // The referrer is added as a query parameter only when one was passed.
        assertEquals("https://play.google.com/store/apps/details?id=" + GAME + "&referrer=utm",
                store.getDataString());
        assertNull(shadowOf(ad).getNextStartedActivity());
        assertTrue(ad.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of(true), reports);
    }

    @Test
    public void withoutTheStoreAppTheLinkOpensInAnyViewer() {
        // Only a generic viewer exists, so the link goes out with no package set.
        addViewer("com.example.browser");
        HouseAdActivity ad = open(null, null, 0).get();
        runUntil(ad, 600);
        ad.root.performClick();
        Intent link = shadowOf(ad).getNextStartedActivity();
        assertNull(link.getPackage());
        // With a null referrer the URL carries no referrer parameter.
        assertEquals("https://play.google.com/store/apps/details?id=" + GAME, link.getDataString());
        assertEquals(List.of(true), reports);
    }

    // Job 5
    @Test
    public void videoPlaysMutedLetterboxedOverTheImageWithTheActivity() {
        // Registers the path with the shadow player as a 1000 ms video that prepares at once;
        // without it, setting the data source fails.
        String video = app.getCacheDir() + "/ad.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<HouseAdActivity> controller = openVideo(video);
        HouseAdActivity ad = controller.get();
        View poster = ad.root.getChildAt(1);
        View texture = ad.root.getChildAt(2);
        MediaPlayer player = ad.player;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(0, shadowOf(player).getLeftVolume(), 0);
        assertEquals(0, shadowOf(player).getRightVolume(), 0);

        // The shadow has no trigger for size changes, so the listener the ad registered is read
        // from the player and called directly.
        ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(player,
                "mOnVideoSizeChangedListener").onVideoSizeChanged(player, 1920, 1080);
        // Letterboxing fits the video inside root: for a 480x800 root the scale is min(0.25,
        // 0.74)=0.25, giving 480x270.
        float scale = Math.min(ad.root.getWidth() / 1920f, ad.root.getHeight() / 1080f);
        assertEquals(Math.round(1920 * scale), texture.getLayoutParams().width);
        assertEquals(Math.round(1080 * scale), texture.getLayoutParams().height);

        // The texture stays transparent until the first frame renders; then it shows and the
        // poster is hidden.
        assertEquals(0, texture.getAlpha(), 0);
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(1, texture.getAlpha(), 0);
        assertEquals(View.INVISIBLE, poster.getVisibility());

        // Playback follows the activity's pause and resume.
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
        controller.pause().stop().destroy();
        // END means the player was released on destroy.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void videoThatCantPlayLeavesTheImageShowing() {
        // A file the player doesn't know fails in setDataSource.
        HouseAdActivity unknown = openVideo(app.getCacheDir() + "/missing.mp4").get();
        // One that plays fails later, after its first frame.
        String broken = app.getCacheDir() + "/broken.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        HouseAdActivity failing = openVideo(broken).get();
        // An error after the first frame must still bring the poster back.
        shadowOf(failing.player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        shadowOf(failing.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        // Both failures leave no player, hide the texture and keep the poster image visible.
        for (HouseAdActivity ad : new HouseAdActivity[]{unknown, failing}) {
            assertNull(ad.player);
            assertEquals(View.GONE, ad.root.getChildAt(2).getVisibility());
            assertEquals(View.VISIBLE, ad.root.getChildAt(1).getVisibility());
        }
    }

    // Job 6
    @Test
    public void isInstalledTellsWhetherThePackageIsOnTheDevice() {
        // Installs a bare package record for the game so the package manager can find it.
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(game);
        assertTrue(HouseAdActivity.isInstalled(caller, GAME));
        assertFalse(HouseAdActivity.isInstalled(caller, "com.example.other"));
    }

    // Job 7
    @Test
    public void canStoreOnDeviceFollowsTheTcfConsent() {
        // With no TCF keys stored, device storage is allowed.
        assertTrue(HouseAdActivity.canStoreOnDevice(caller));
        // GDPR applies, and the first digit grants purpose one, so storage is still allowed.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "1011")
                .commit();
        assertTrue(HouseAdActivity.canStoreOnDevice(caller));
    }

    @Test
    public void canStoreOnDeviceReadsTheFlagAsIntOrStringAndNeedsPurposeOne() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The applies flag stored as the string "1" counts too; with no consent string, storage is
        // refused.
        prefs.edit().putString("IABTCF_gdprApplies", "1").commit();
        assertFalse(HouseAdActivity.canStoreOnDevice(caller));
        // A leading 0 denies purpose one, so the other consents do not help.
        prefs.edit().putString("IABTCF_PurposeConsents", "0111").commit();
        assertFalse(HouseAdActivity.canStoreOnDevice(caller));
        // Replacing the flag with int 0 means GDPR does not apply, so the denial above no longer
        // matters.
        prefs.edit().putInt("IABTCF_gdprApplies", 0).commit();
        assertTrue(HouseAdActivity.canStoreOnDevice(caller));
    }
}
