/*
 * Runs a scripted session of the app on Robolectric. It starts a playlist, replays a
 * comma-separated list of taps, and prints the notification's state after each step. System
 * properties choose the videos, the start index and the taps, with defaults when they are absent.
 */
package com.pelrora.videoplayer;

import com.pelrora.videoplayer.ALPHA_services.BackgroundSoundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app on Robolectric's phone, from the README:
 * mvn -q test -Dtest=BackgroundPlayExample -Dvideos=/sdcard/a.mp4,/sdcard/b.mp4 -Dindex=0 -Dtaps=playpause,playpause,forward,backward,end,close
 * Taps: playpause, forward, backward, close (the notification's buttons), end (the track plays to its end).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayExample {

    @Test
    public void run() {
        String[] videos = System.getProperty("videos", "/sdcard/a.mp4,/sdcard/b.mp4").split(",");
        // Playback starts from position 0. A non-numeric index property throws
        // NumberFormatException.
        Phone.start(Integer.parseInt(System.getProperty("index", "0")), 0, videos);
        show("start");
        for (String tap : System.getProperty("taps", "playpause,playpause,forward,backward,end,close").split(",")) {
            switch (tap) {
                case "playpause": Phone.tap(R.id.imageView3); break;
                case "forward": Phone.tap(R.id.imageView4); break;
                case "backward": Phone.tap(R.id.imageView2); break;
                case "close": Phone.tap(R.id.imageView5); break;
                // Advances the clock by what is left of the current track (60,000 ms minus the
                // position), so the player reaches its end.
                case "end": Phone.play(Phone.TRACK_MS - BackgroundSoundService.mediaPlayer.getCurrentPosition()); break;
                default: throw new IllegalArgumentException("unknown tap: " + tap);
            }
            show(tap);
        }
    }

    private static void show(String step) {
        // After close there is no notification, so only this line is printed.
        if (Phone.notification() == null) {
            System.out.println(step + ": no notification");
            return;
        }
        System.out.println(step + ": title " + Phone.shownTitle() + ", button " + Phone.shownIcon(R.id.imageView3)
                + ", playing " + BackgroundSoundService.mediaPlayer.isPlaying() + ", index " + BackgroundSoundService.currentIndex);
    }
}
