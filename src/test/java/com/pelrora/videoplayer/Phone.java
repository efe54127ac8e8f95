/*
 * Simulates the phone around the app on Robolectric. launch and start register every path as a
 * 60-second track with a one-colour frame and then run the activity. obey turns the recorded stop
 * and start requests into a destroyed and a newly created service, held in running. play advances
 * the main looper's clock so that completions fire. The notification readers and tap inflate its
 * RemoteViews afresh on each call. A start must come first, because swipe and the readers need a
 * running service and a posted notification.
 */
package com.pelrora.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrora.videoplayer.ALPHA_activity.ALPHA_VideoPlayActivity;
import com.pelrora.videoplayer.ALPHA_services.BackgroundSoundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The phone's part around the app, on Robolectric: it offers the videos as playable media, does
 * what the app asks of Android (stopping and starting the service), lets time pass, and shows and
 * taps the notification.
 */
public final class Phone {
    public static final int TRACK_MS = 60_000;
    /**
     * The controller that obey built last, or null before the first start. It is static, so it
     * carries over between calls and between tests in one run.
     */
    private static ServiceController<BackgroundSoundService> running;

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The colour of the frame that the retriever gives for a path, so thumbnails tell paths apart. */
    public static int colourOf(String path) {
        // Forcing the top byte to FF makes the colour opaque, so a pixel read back equals it
        // exactly. Only the hash's low 24 bits tell paths apart.
        return 0xFF000000 | path.hashCode();
    }

    /** Each path becomes media of TRACK_MS to the player, and a 320x240 video to the retriever. */
    private static void offerVideos(ArrayList<String> paths) {
        // Every data source, whatever its path, reports a TRACK_MS duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        for (String path : paths) {
            Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colourOf(path));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(TRACK_MS));
            // Frame times are in microseconds: 30,000 ms × 1000 = 30,000,000 µs, the track's
            // middle.
            ShadowMediaMetadataRetriever.addFrame(path, TRACK_MS / 2 * 1000L, frame);
        }
    }

    /** Launches ALPHA_VideoPlayActivity with the playlist as its extras, as `am start` does. */
    public static ALPHA_VideoPlayActivity launch(int selectedIndex, long currentPosition, String... paths) {
        ArrayList<String> videoPaths = new ArrayList<>(Arrays.asList(paths));
        offerVideos(videoPaths);
        Intent intent = new Intent(app(), ALPHA_VideoPlayActivity.class)
                .putStringArrayListExtra("videoPaths", videoPaths)
                .putExtra("selectedIndex", selectedIndex)
                .putExtra("currentPosition", currentPosition);
        // Only create() runs, so onCreate's stopService, startService and finish are recorded
        // rather than carried out.
        return Robolectric.buildActivity(ALPHA_VideoPlayActivity.class, intent).create().get();
    }

    /** Launches the activity and does what it asks of Android. */
    public static void start(int selectedIndex, long currentPosition, String... paths) {
        launch(selectedIndex, currentPosition, paths);
        obey();
    }

    /** Stops the running service and creates and starts a new one, where the app asked for it. */
    private static void obey() {
        // Takes the recorded stop request and destroys the old controller before the new service
        // is created, so its teardown runs first. On the first launch nothing is running and
        // nothing is destroyed.
        if (shadowOf(app()).getNextStoppedService() != null && running != null) {
            running.destroy();
            running = null;
        }
        Intent started = shadowOf(app()).getNextStartedService();
        if (started != null) {
            // startCommand(0, 1) passes no flags and start id 1.
            running = Robolectric.buildService(BackgroundSoundService.class, started).create().startCommand(0, 1);
        }
    }

    /** Lets the main looper's clock, and with it the player, run on. */
    public static void play(long ms) {
        // Runs every scheduled task that falls due within ms, including the player's completion
        // when a track ends in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Swipes the app out of recents. */
    public static void swipe() {
        // Calls onTaskRemoved directly, then carries out any stop or start recorded meanwhile.
        // Throws if no service is running.
        running.get().onTaskRemoved(new Intent());
        obey();
    }

    /** The notification under id 0, or null once it is gone. */
    public static Notification notification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    /** The notification's view as the phone shows it. */
    public static View shown() {
        // Inflating on every call means the view always reflects the latest posted notification.
        // Throws if none is posted.
        return notification().contentView.apply(app(), new FrameLayout(app()));
    }

    public static String shownTitle() {
        return ((TextView) shown().findViewById(R.id.title)).getText().toString();
    }

    /** The name of the drawable that a button of the notification shows. */
    public static String shownIcon(int viewId) {
        ImageView button = shown().findViewById(viewId);
        // Robolectric remembers which resource a drawable came from, and that id maps back to a
        // name such as not_play.
        return app().getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    public static int shownThumbnailColour() {
        ImageView thumbnail = shown().findViewById(R.id.custimage);
        // The frame is one colour throughout, so pixel (0, 0) is enough even if the image was
        // scaled.
        return ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /** Taps a button of the notification, lets its broadcast arrive, and does what it asks. */
    public static void tap(int viewId) {
        shown().findViewById(viewId).performClick();
        // Idling lets the service handle the tap before obey carries out any restart it asked for.
        shadowOf(Looper.getMainLooper()).idle();
        obey();
    }
}
