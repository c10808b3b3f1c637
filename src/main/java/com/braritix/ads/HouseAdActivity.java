/*
 * Shows a full-screen ad built entirely in code: a decoded image over a blurred, darkened copy of
 * itself, an optional muted looping video that replaces the image once frames render, a label, and
 * a countdown close button. Callers go through show(), which parks the listener in a static field
 * that onCreate takes over, because a plain listener object can't travel as an intent extra. The
 * close button and back actions only work once closeTime has passed. A tap anywhere else, after a
 * short guard, opens the store page and closes the ad. Every exit calls notifyClosed, whose
 * notified flag ensures the listener fires at most once.
 */
package com.braritix.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Locale;
import java.util.Map;

/**
 * A minimalistic full screen activity for house ads.
 */
public class HouseAdActivity extends Activity {

    /**
     * Called once when the ad goes away. clicked is true only for a close from onAdClicked, and
     * false for the close button, back, or any other finish or destroy.
     */
    public interface Listener {
        void onHouseAdClosed(boolean clicked);
    }

    static final String TAG = "HouseAds";

    /**
     * Intent extra keys written by show and read in onCreate; the close delay is a float in
     * seconds.
     */
    static final String EXTRA_IMAGE = "image";
    static final String EXTRA_VIDEO = "video";
    static final String EXTRA_PACKAGE = "package";
    static final String EXTRA_REFERRER = "referrer";
    static final String EXTRA_CLOSE_DELAY = "closeDelay";

    /**
     * Taps on the ad sooner than this many milliseconds after shownTime are ignored.
     */
    static final long MIN_CLICK_DELAY_MS = 600;
    /**
     * Pixel width the backdrop is shrunk to; stretching it back up with filtering produces the
     * blur.
     */
    static final int BACKDROP_WIDTH = 48;
    static final int MARGIN_DP = 12;

    /**
     * Handoff slot set just before startActivity and consumed and cleared in onCreate.
     */
    static Listener pendingListener;

    Listener listener;
    FrameLayout root;
    TextView label;
    CloseButton closeButton;
    MediaPlayer player;
    Surface videoSurface;
    /**
     * videoPrepared is set by the prepared callback and cleared by releaseVideo. resumed tracks
     * onResume and onPause, so a prepared video only plays while visible. notified guards the
     * listener.
     */
    boolean videoPrepared, resumed, notified;
    String storePackage, referrer;
    /**
     * Both are SystemClock.uptimeMillis values; closeTime is shownTime plus the close delay.
     */
    long shownTime, closeTime;
    /**
     * Holds the callback from BackApi33 on API 33 and up; it stays null on older levels.
     */
    Object backCallback;

    final Handler handler = new Handler(Looper.getMainLooper());

    final Runnable updateCountdown = new Runnable() {
        @Override
        public void run() {
            // Rounds the remaining time up to whole seconds. For example, 1500 ms gives
            // (1500+999)/1000 = 2, and 1 ms gives 1. Zero or less gives 0, which makes the button
            // draw its X.
            long remaining = closeTime - SystemClock.uptimeMillis();
            int seconds = remaining > 0 ? (int)((remaining + 999) / 1000) : 0;
            closeButton.setCountdown(seconds);
            // Polls every 100 ms until the deadline; onDestroy removes any pending post.
            if (remaining > 0)
                handler.postDelayed(this, 100);
        }
    };

    /**
     * Opens the ad on top of the given activity if it has the window focus.
     *
     * @return Whether the ad was shown.
     */
    public static boolean show(
            Activity activity, String image, String video, String package_,
            String referrer, float closeDelay, Listener listener) {
        // Returns false without touching pendingListener, so a refused call leaves no stale
        // listener behind.
        if (activity == null || activity.isFinishing() ||
                !activity.hasWindowFocus())
            return false;
        Intent intent = new Intent(activity, HouseAdActivity.class);
        intent.putExtra(EXTRA_IMAGE, image);
        intent.putExtra(EXTRA_VIDEO, video);
        intent.putExtra(EXTRA_PACKAGE, package_);
        intent.putExtra(EXTRA_REFERRER, referrer);
        intent.putExtra(EXTRA_CLOSE_DELAY, closeDelay);

        // Must be set before startActivity so the new activity's onCreate can read it. It is
        // cleared on failure so a later launch can't pick it up.
        pendingListener = listener;
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            pendingListener = null;
            Log.e(TAG, "Can't open the house ad", e);
            return false;
        }
    }

    /**
     * Determines whether the given package is installed on the device.
     */
    public static boolean isInstalled(Context context, String package_) {
        try {
            // Flags 0 request only basic info; an unknown package throws NameNotFoundException,
            // which maps to false.
            context.getPackageManager().getPackageInfo(package_, 0);
            return true;
        } catch (PackageManager.NameNotFoundException nex) {
            return false;
        }
    }

    /**
     * Determines whether the user has consented to storing information on the
     * device, or GDPR doesn't apply.
     */
    public static boolean canStoreOnDevice(Context context) {
        try {
            // Reads the app's default shared preferences file (package name plus "_preferences"),
            // where the IAB TCF keys are looked up.
            Map<String, ?> prefs = context.getSharedPreferences(
                    context.getPackageName() + "_preferences", MODE_PRIVATE).getAll();
            // String.valueOf makes a stored Integer 1 and a String "1" both match. A missing key
            // becomes "null", which counts as GDPR not applying, so the method returns true.
            if (!"1".equals(String.valueOf(prefs.get("IABTCF_gdprApplies"))))
                return true;
            Object purposes = prefs.get("IABTCF_PurposeConsents");
            // Only the first character of the purpose string is checked; under TCF that position
            // is purpose 1, storing or accessing information on a device. A non-String value
            // counts as no consent.
            return purposes instanceof String && ((String)purposes).startsWith("1");
        } catch (Exception ex) {
            // Any failure while reading is treated as no consent.
            Log.w(TAG, "Can't read the consent", ex);
            return false;
        }
    }

    @SuppressLint({"SetTextI18n", "ObsoleteSdkInt", "SourceLockedOrientationActivity"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is taken and the static slot cleared before any early return, so the slot
        // never outlives this launch.
        listener = pendingListener;
        pendingListener = null;
        Intent intent = getIntent();
        String image = intent.getStringExtra(EXTRA_IMAGE);
        if (savedInstanceState != null || listener == null || image == null) {
            // OS restarted the activity or the parameters are wrong.
            finish();
            return;
        }
        storePackage = intent.getStringExtra(EXTRA_PACKAGE);
        referrer = intent.getStringExtra(EXTRA_REFERRER);
        String video = intent.getStringExtra(EXTRA_VIDEO);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Decoded at no more than about screen resolution; see decode for how the sample size is
        // chosen.
        Bitmap photo = decode(image,
                metrics.widthPixels, metrics.heightPixels);
        if (photo == null) {
            Log.e(TAG, "Can't decode " + image);
            // close rather than a bare finish, so the listener still hears about the failure.
            close(false);
            return;
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);
        // The whole root is the ad click target. The image, video and label views have no click
        // handling, so their taps reach it, while the clickable close button keeps its own taps.
        root.setOnClickListener(v -> onAdClicked());

        // Keeps the aspect ratio at 48 px wide; a 1080x1920 photo becomes 48x85. For a 2000x20
        // image, 20*48/2000 is 0 in integer math, so Math.max raises the height to 1.
        Bitmap blurred = Bitmap.createScaledBitmap(photo, BACKDROP_WIDTH,
                Math.max(1, photo.getHeight() * BACKDROP_WIDTH /
                        photo.getWidth()), true);
        BitmapDrawable backdropDrawable = new BitmapDrawable(getResources(), blurred);
        backdropDrawable.setFilterBitmap(true);

        ImageView backdrop = new ImageView(this);
        backdrop.setImageDrawable(backdropDrawable);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A translucent black color filter darkens the blurred backdrop so the sharp photo stands
        // out.
        backdrop.setColorFilter(0x66000000);
        backdrop.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Insertion order sets stacking: backdrop, photo, optional video, label, and the close
        // button on top.
        root.addView(backdrop, matchParent());

        ImageView photoView = new ImageView(this);
        photoView.setImageBitmap(photo);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoView.setContentDescription(texts()[0]);
        root.addView(photoView, matchParent());

        // An empty video path is treated the same as none.
        if (video != null && !video.isEmpty())
            addVideo(video, photoView);

        label = new TextView(this);
        label.setText(texts()[0] + " \u00b7 Example Studio");
        label.setTextColor(0xffffffff);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        int verticalPadding = dp(6);
        label.setPadding(dp(10), verticalPadding, dp(10), verticalPadding);

        GradientDrawable labelBg = new GradientDrawable();
        labelBg.setColor(0x99000000);
        labelBg.setCornerRadius(dp(14));
        label.setBackground(labelBg);

        root.addView(label, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        closeButton = new CloseButton(this);
        closeButton.setContentDescription(texts()[1]);
        closeButton.setOnClickListener(v -> {
            // Taps before closeTime do nothing. Because the button consumes them, they also don't
            // count as ad clicks.
            if (canClose())
                close(false);
        });
        int size = dp(48);
        root.addView(closeButton, new FrameLayout.LayoutParams(size, size,
                Gravity.TOP | Gravity.END));

        // Re-runs whenever insets change, such as on rotation or a cutout change. It returns the
        // insets unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            applyInsets(insets);
            return insets;
        });
        setContentView(root);
        enterImmersiveMode();
        registerBack();

        shownTime = SystemClock.uptimeMillis();
        // A negative delay is clamped to 0, and a missing extra also gives 0, so the ad is
        // closable at once. For example, 2.5 s gives closeTime = shownTime + 2500.
        closeTime = shownTime + (long)(1000 * Math.max(0,
                intent.getFloatExtra(EXTRA_CLOSE_DELAY, 0)));
        // The first run draws the starting number synchronously and then schedules itself.
        updateCountdown.run();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // If preparation hasn't finished yet, the prepared callback starts playback instead.
        if (player != null && videoPrepared)
            player.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (player != null && videoPrepared && player.isPlaying())
            player.pause();
        // A finishing activity notifies here rather than waiting for onDestroy, which can come
        // noticeably later; notified makes the later call a no-op.
        if (isFinishing())
            notifyClosed(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System bars can come back, for example after a swipe or a dialog, so immersive mode is
        // reapplied when focus returns.
        if (hasFocus)
            enterImmersiveMode();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending countdown post so it can't touch views after destruction.
        handler.removeCallbacksAndMessages(null);
        releaseVideo();
        unregisterBack();
        // Catches exits that bypassed close, such as the system destroying the activity.
        notifyClosed(false);
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Pre-33 path; on API 33 and up the registered OnBackInvokedCallback calls onBack instead.
        // Both are ignored during the countdown.
        onBack();
    }

    void onBack() {
        if (canClose())
            close(false);
    }

    boolean canClose() {
        // Uses uptime rather than wall-clock time, so changing the device clock can't shorten or
        // extend the delay.
        return SystemClock.uptimeMillis() >= closeTime;
    }

    void onAdClicked() {
        // The notified check turns taps after a close into no-ops. A click is allowed before
        // closeTime; the countdown gates only closing without a click.
        if (!notified && SystemClock.uptimeMillis() -
                shownTime >= MIN_CLICK_DELAY_MS) {
            openStore();
            close(true);
        }
    }

    void openStore() {
        // appendQueryParameter encodes the package and referrer values. The referrer is added only
        // when non-empty.
        Uri.Builder builder = Uri.parse(
                "https://play.google.com/store/apps/details").buildUpon()
                .appendQueryParameter("id", storePackage);

        if (referrer != null && !referrer.isEmpty())
            builder.appendQueryParameter("referrer", referrer);

        Uri uri = builder.build();
        try {
            // Tries the Play Store app first. If that app is missing, any ACTION_VIEW handler such
            // as a browser is tried. If nothing handles the link, it only logs, and the caller
            // still closes.
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .setPackage("com.android.vending"));
        } catch (ActivityNotFoundException nex) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException nex2) {
                Log.e(TAG, "Can't open Google Play", nex2);
            }
        }
    }

    void close(boolean clicked) {
        // Notifies before finish so the listener gets this clicked value; the later onPause and
        // onDestroy calls find notified already set.
        notifyClosed(clicked);
        finish();
    }

    void notifyClosed(boolean clicked) {
        if (!notified) {
            notified = true;
            if (listener != null) {
                // Listener exceptions are logged rather than thrown, so teardown continues. The
                // reference is dropped afterwards.
                try {
                    listener.onHouseAdClosed(clicked);
                } catch (Exception ex) {
                    Log.e(TAG, "Listener error", ex);
                }
                listener = null;
            }
        }
    }

    void addVideo(String path, ImageView poster) {
        TextureView textureView = new TextureView(this);
        // Starts fully transparent over the poster, so the image stays visible until real video
        // frames arrive.
        textureView.setAlpha(0);
        textureView.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Centered, so once fitVideo shrinks it the video sits letterboxed in the middle.
        root.addView(textureView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(
                    SurfaceTexture surface, int width, int height) {
                // Playback is only set up once the TextureView has a surface, which happens after
                // the view is attached.
                startVideo(path, surface, textureView, poster);
            }

            @Override
            public void onSurfaceTextureSizeChanged(
                    SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The player and Surface are released before returning true, which lets the
                // TextureView release the SurfaceTexture itself.
                releaseVideo();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    void startVideo(String path, SurfaceTexture surfaceTexture,
            TextureView textureView, ImageView poster) {
        try {
            // This Surface is owned here and released in releaseVideo.
            videoSurface = new Surface(surfaceTexture);
            player = new MediaPlayer();
            player.setSurface(videoSurface);
            player.setDataSource(path);
            player.setLooping(true);
            player.setVolume(0, 0);

            player.setOnVideoSizeChangedListener((mp, width, height) ->
                    fitVideo(textureView, width, height));
            // The texture is revealed and the poster hidden only on the first rendered frame.
            // Returning false leaves any other handling unchanged.
            player.setOnInfoListener((mp, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    textureView.setAlpha(1);
                    poster.setVisibility(View.INVISIBLE);
                }
                return false;
            });
            // On a playback error, the player is dropped and the still image is restored.
            // Returning true marks the error handled, so MediaPlayer doesn't go on to report
            // completion.
            player.setOnErrorListener((mp, what, extra) -> {
                Log.w(TAG, "Video error " + what + '/' + extra + ": " + path);
                releaseVideo();
                textureView.setVisibility(View.GONE);
                poster.setVisibility(View.VISIBLE);
                return true;
            });
            player.setOnPreparedListener(mp -> {
                // Preparation can finish while the activity is paused; in that case onResume
                // starts playback later.
                videoPrepared = true;
                if (resumed)
                    mp.start();
            });
            player.prepareAsync();
        } catch (Exception ex) {
            // Synchronous failures, such as a bad data source, hide the texture. The poster stays
            // because the texture alpha was never raised.
            Log.w(TAG, "Can't play " + path, ex);
            releaseVideo();
            textureView.setVisibility(View.GONE);
        }
    }

    void fitVideo(TextureView textureView, int videoWidth, int videoHeight) {
        // Skips sizing when the video size is unknown or the root isn't laid out yet; the texture
        // then stays at match_parent.
        if (videoWidth <= 0 || videoHeight <= 0 ||
                root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        // Aspect-fit scale. For a 1080x2340 root and a 1920x1080 video, min(0.5625, 2.1667) =
        // 0.5625, giving 1080x608.
        float scale = Math.min((float)root.getWidth() / videoWidth,
                (float)root.getHeight() / videoHeight);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams)textureView.getLayoutParams();
        params.width = Math.round(videoWidth * scale);
        params.height = Math.round(videoHeight * scale);
        textureView.setLayoutParams(params);
    }

    void releaseVideo() {
        // Each resource is nulled after release, so repeated calls from the error listener,
        // surface destruction and onDestroy do nothing extra.
        videoPrepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
    }

    void applyInsets(WindowInsets windowInsets) {
        int left, top, right;
        if (Build.VERSION.SDK_INT >= 30) {
            // Insets that ignore visibility keep the margins steady when hidden bars swipe in. The
            // cutout is merged side by side by taking the larger value. The bottom inset is unused
            // because nothing is anchored at the bottom.
            Insets insets = Insets.max(
                    windowInsets.getInsetsIgnoringVisibility(
                            WindowInsets.Type.systemBars()),
                    windowInsets.getInsets(WindowInsets.Type.displayCutout()));
            left = insets.left;
            top = insets.top;
            right = insets.right;
        } else {
            left = windowInsets.getSystemWindowInsetLeft();
            top = windowInsets.getSystemWindowInsetTop();
            right = windowInsets.getSystemWindowInsetRight();
            // Before API 30, cutout safe insets are only available from API 28 and are merged the
            // same way.
            if (Build.VERSION.SDK_INT >= 28) {
                DisplayCutout cutout = windowInsets.getDisplayCutout();
                if (cutout != null) {
                    left = Math.max(left, cutout.getSafeInsetLeft());
                    top = Math.max(top, cutout.getSafeInsetTop());
                    right = Math.max(right, cutout.getSafeInsetRight());
                }
            }
        }

        // With margin 12 dp and top inset 24 dp, the label's top margin is 36 dp and the button's
        // is 30 dp. The button's circle has radius 16 dp inside 48 dp bounds, so it starts 8 dp
        // lower, at 38 dp.
        int margin = dp(MARGIN_DP);

        FrameLayout.LayoutParams labelParams =
                (FrameLayout.LayoutParams)label.getLayoutParams();
        labelParams.setMargins(left + margin, top + margin, 0, 0);
        label.setLayoutParams(labelParams);

        FrameLayout.LayoutParams closeParams =
                (FrameLayout.LayoutParams)closeButton.getLayoutParams();
        closeParams.setMargins(0, top + margin - dp(6),
                right + margin - dp(6), 0);
        closeButton.setLayoutParams(closeParams);
    }

    @SuppressWarnings({"deprecation", "ObsoleteSdkInt"})
    void enterImmersiveMode() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Short-edges mode lets the content extend into a cutout along the screen's short
            // edges.
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            // On API 30 and up, bars are hidden through the insets controller and come back
            // temporarily on swipe. Older levels use the deprecated sticky-immersive flags.
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    @SuppressWarnings("deprecation")
    void registerBack() {
        // Older levels rely on onBackPressed instead.
        if (Build.VERSION.SDK_INT >= 33)
            backCallback = BackApi33.register(this);
    }

    @SuppressWarnings("deprecation")
    void unregisterBack() {
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            BackApi33.unregister(this, backCallback);
            backCallback = null;
        }
    }

    static Bitmap decode(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the dimensions. An unreadable or missing file leaves them
        // non-positive, and the method returns null.
        BitmapFactory.decodeFile(path, bounds);

        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0)
            return null;

        int maxSize = Math.max(width, height);
        int minSize = Math.min(width, height);
        int maxScreen = Math.max(maxWidth, maxHeight);
        int minScreen = Math.min(maxWidth, maxHeight);

        // Finds the largest power of two that keeps the long side at least the screen's long side
        // and the short side at least the screen's short side, regardless of orientation. For a
        // 6000x4000 image on a 1080x2340 screen, 2 passes (3000 and 2000) but 4 fails (1500 <
        // 2340), so sample is 2.
        int sample = 1;
        while (true) {
            int next = sample * 2;
            if (maxSize / next >= maxScreen && minSize / next >= minScreen)
                sample = next;
            else
                break;
        }

        // Retry at a lower resolution if memory runs out.
        for (int i = 0; i < 3; i++) {
            // Up to three attempts, doubling the sample after each OutOfMemoryError, for example
            // 2, 4, 8. A null from decodeFile is returned as is.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try {
                return BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e) {
                Log.w(TAG, "Out of memory decoding " + path + " at 1/" + sample);
                sample *= 2;
            }
        }

        // Reached only after three OutOfMemoryErrors; onCreate then closes the ad.
        return null;
    }

    /**
     * Entry 0 is the ad label and entry 1 is the close button description, chosen by language
     * code. Both "id" and "in" are matched because Java's Locale has reported Indonesian under
     * either code.
     */
    static String[] texts() {
        switch (Locale.getDefault().getLanguage()) {
            case "de": return new String[]{"Anzeige", "Schlie\u00dfen"};
            case "es": return new String[]{"Anuncio", "Cerrar"};
            case "fr": return new String[]{"Annonce", "Fermer"};
            case "id": case "in": return new String[]{"Iklan", "Tutup"};
            case "it": return new String[]{"Annuncio", "Chiudi"};
            case "ja": return new String[]{"\u5e83\u544a", "\u9589\u3058\u308b"};
            case "ko": return new String[]{"\uad11\uace0", "\ub2eb\uae30"};
            case "nl": return new String[]{"Advertentie", "Sluiten"};
            case "pl": return new String[]{"Reklama", "Zamknij"};
            case "pt": return new String[]{"An\u00fancio", "Fechar"};
            case "ru": return new String[]{"\u0420\u0435\u043a\u043b\u0430\u043c\u0430",
                    "\u0417\u0430\u043a\u0440\u044b\u0442\u044c"};
            case "tr": return new String[]{"Reklam", "Kapat"};
            case "uk": return new String[]{"\u0420\u0435\u043a\u043b\u0430\u043c\u0430",
                    "\u0417\u0430\u043a\u0440\u0438\u0442\u0438"};
            case "zh": return new String[]{"\u5e7f\u544a", "\u5173\u95ed"};
            default: return new String[]{"Ad", "Close"};
        }
    }

    /**
     * Converts with the current display density; at density 2.75, dp(12) rounds 33.0 to 33 px.
     */
    int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics()));
    }

    static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Avoids crashes on older Android API levels.
     */
    static class BackApi33 {
        /**
         * The same callback instance is returned so unregister can remove exactly it. This class
         * is only referenced behind API 33 checks.
         */
        static Object register(HouseAdActivity activity) {
            OnBackInvokedCallback callback = activity::onBack;
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            return callback;
        }

        static void unregister(HouseAdActivity activity, Object backCallback) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback)backCallback);
        }
    }

    /**
     * Draws a translucent circle holding either the remaining seconds or an X.
     */
    static class CloseButton extends View {
        final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Starts at -1 so the first setCountdown call always differs and triggers a draw.
         */
        int countdown = -1;

        CloseButton(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            circlePaint.setColor(0x99000000);
            linePaint.setColor(0xffffffff);
            linePaint.setStrokeWidth(2.5f * density);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setColor(0xffffffff);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(15 * density);
            textPaint.setFakeBoldText(true);
        }

        void setCountdown(int value) {
            // Redraws only on change, so the 100 ms poll repaints about once a second.
            if (value != countdown) {
                countdown = value;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float x = getWidth() / 2f;
            float y = getHeight() / 2f;
            // A third of the smaller side: 16 dp for the 48 dp button.
            float radius = Math.min(getWidth(), getHeight()) / 3f;
            canvas.drawCircle(x, y, radius, circlePaint);

            if (countdown > 0) {
                // ascent is negative, so subtracting half of descent plus ascent moves the
                // baseline down and centers the digits vertically.
                canvas.drawText(String.valueOf(countdown), x,
                        y - (textPaint.descent() + textPaint.ascent()) / 2f,
                        textPaint);
            } else {
                // Each arm of the X reaches 0.42 of the radius from the center along both axes.
                float lx = radius * 0.42f;
                canvas.drawLine(x - lx, y - lx, x + lx, y + lx, linePaint);
                canvas.drawLine(x - lx, y + lx, x + lx, y - lx, linePaint);
            }
        }
    }
}
