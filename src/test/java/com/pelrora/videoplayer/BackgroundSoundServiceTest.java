/*
 * Drives the background service through Phone's simulated launches, taps and clock, and checks the
 * notification it shows and the player it holds. The static mediaPlayer and currentIndex are read
 * again after every step. A test that keeps a reference from before a step can therefore check
 * that the replaced player was released.
 */
package com.pelrora.videoplayer;

import static com.pelrora.videoplayer.Phone.TRACK_MS;
import static com.pelrora.videoplayer.Phone.colourOf;
import static com.pelrora.videoplayer.Phone.notification;
import static com.pelrora.videoplayer.Phone.play;
import static com.pelrora.videoplayer.Phone.shownIcon;
import static com.pelrora.videoplayer.Phone.shownThumbnailColour;
import static com.pelrora.videoplayer.Phone.shownTitle;
import static com.pelrora.videoplayer.Phone.start;
import static com.pelrora.videoplayer.Phone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import com.pelrora.videoplayer.ALPHA_services.BackgroundSoundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSoundServiceTest {
    private static final String A = "/sdcard/a.mp4", B = "/sdcard/b.mp4", C = "/sdcard/c.mp4";

    private static MediaPlayer player() {
        return BackgroundSoundService.mediaPlayer;
    }

    /**
     * A track counts as playing when five things hold: the title shows its file name, the
     * thumbnail has the colour Phone gave its frame, the middle button shows not_pause, the index
     * matches, and the player runs.
     */
    private static void assertPlaying(String path, int index) {
        assertEquals(new java.io.File(path).getName(), shownTitle());
        assertEquals(colourOf(path), shownThumbnailColour());
        assertEquals("not_pause", shownIcon(R.id.imageView3));
        assertEquals(index, BackgroundSoundService.currentIndex);
        assertTrue(player().isPlaying());
    }

    /** A player that is done with, replaced or closed, must be released, or it keeps a native player. */
    private static void assertReleased(MediaPlayer player) {
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void playsFromThePositionAndPostsTheNotification() {
        start(0, 5000, A, B);

        assertPlaying(A, 0);
        // The player begins at the 5000 ms passed in the extras.
        assertEquals(5000, player().getCurrentPosition());
        Notification notification = notification();
        assertEquals("no", notification.getChannelId());
        NotificationManager manager = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("no").getImportance());
        // Masks out all other flag bits, so only these two are compared.
        int flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        assertEquals(flags, notification.flags & flags);
        assertEquals("not_backward", shownIcon(R.id.imageView2));
        assertEquals("not_forward", shownIcon(R.id.imageView4));
        assertEquals("not_close", shownIcon(R.id.imageView5));
    }

    @Test
    public void theEndOfEachTrackPlaysTheNextOneThroughTheList() {
        start(0, 0, A, B, C);
        MediaPlayer first = player();

        // Each TRACK_MS of clock plays one track to its end, moving A → B → C. After C the player
        // stops and the index stays at 2.
        play(TRACK_MS);
        assertPlaying(B, 1);
        assertReleased(first);
        play(TRACK_MS);
        assertPlaying(C, 2);
        play(TRACK_MS);
        assertFalse(player().isPlaying());
        assertEquals(2, BackgroundSoundService.currentIndex);

        // Each button's new player moves on at its end as well.
        tap(R.id.imageView2);
        // The two backward taps go from C at 2 to A at 0, so A's end brings B at 1.
        tap(R.id.imageView2);
        play(TRACK_MS);
        assertPlaying(B, 1);
        // Backward then forward lands on B at 1 again, and B's end brings C at 2.
        tap(R.id.imageView2);
        tap(R.id.imageView4);
        play(TRACK_MS);
        assertPlaying(C, 2);
        // Backward to B, then pause and resume it. The resumed player still moves on to C at its
        // end.
        tap(R.id.imageView2);
        tap(R.id.imageView3);
        tap(R.id.imageView3);
        play(TRACK_MS);
        assertPlaying(C, 2);
    }

    @Test
    public void playPauseStopsAndResumesAtThePosition() {
        start(0, 5000, A, B);
        // The position is 5000 + 1000 = 6000 ms when paused.
        play(1000);

        tap(R.id.imageView3);
        assertFalse(player().isPlaying());
        assertEquals(6000, BackgroundSoundService.playbackPosition);
        assertEquals("not_play", shownIcon(R.id.imageView3));

        MediaPlayer paused = player();
        // Resuming replaces the paused player: the new one starts at the saved 6000 ms and the old
        // one is released.
        tap(R.id.imageView3);
        assertPlaying(A, 0);
        assertEquals(6000, player().getCurrentPosition());
        assertReleased(paused);

        // A service created after a pause shows pause and plays, so the first tap pauses.
        tap(R.id.imageView3);
        start(0, 0, A, B);
        tap(R.id.imageView3);
        assertFalse(player().isPlaying());
        assertEquals("not_play", shownIcon(R.id.imageView3));
    }

    /**
     * From a paused service at entry `from`, the button plays the entry at `index` from its start
     * and releases the replaced player; a second tap at the end of the list changes nothing.
     */
    private static void assertSkipsTo(int from, int button, String path, int index) {
        // Starting at 5000 ms and pausing first shows that a skip both resumes playback and resets
        // the position to 0.
        start(from, 5000, A, B);
        tap(R.id.imageView3);
        MediaPlayer replaced = player();

        tap(button);
        assertPlaying(path, index);
        assertEquals(0, player().getCurrentPosition());
        assertReleased(replaced);

        // With two entries, forward from B or backward from A has nowhere to go, so nothing may
        // change.
        tap(button);
        assertPlaying(path, index);
    }

    @Test
    public void forwardPlaysTheNextEntryFromItsStartButNotPastTheLast() {
        assertSkipsTo(0, R.id.imageView4, B, 1);
    }

    @Test
    public void backwardPlaysThePreviousEntryFromItsStartButNotBeforeTheFirst() {
        assertSkipsTo(1, R.id.imageView2, A, 0);
    }

    @Test
    public void aNewServiceStartsAtTheNewSelectedIndex() {
        // Forward from the last entry stays at C, and close then ends this service.
        start(2, 0, A, B, C);
        tap(R.id.imageView4);
        assertPlaying(C, 2);
        tap(R.id.imageView5);

        // The new service starts from selectedIndex 0, not from the 2 the previous one ended on,
        // so forward reaches B.
        start(0, 0, A, B, C);
        tap(R.id.imageView4);
        assertPlaying(B, 1);
    }

    @Test
    public void closeRemovesTheNotificationAndReleasesThePlayer() {
        start(0, 0, A, B);
        MediaPlayer player = player();

        // Close must remove the notification under id 0 and release the player.
        tap(R.id.imageView5);
        assertNull(notification());
        assertReleased(player);
    }

    @Test
    public void swipingFromRecentsRemovesTheNotificationAndStopsTheService() {
        start(0, 0, A, B);
        MediaPlayer player = player();

        // Swiping from recents must have the same effect as close.
        Phone.swipe();
        assertNull(notification());
        assertReleased(player);
    }
}
