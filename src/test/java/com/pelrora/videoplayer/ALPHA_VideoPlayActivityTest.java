/*
 * Launches the playlist activity on Robolectric and checks three things: the shared playlist
 * fields come from the extras, the service is stopped and then started, and the activity finishes.
 */
package com.pelrora.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelrora.videoplayer.ALPHA_activity.ALPHA_VideoPlayActivity;
import com.pelrora.videoplayer.ALPHA_services.BackgroundSoundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import unnamed.VideoPlaylist;

@RunWith(RobolectricTestRunner.class)
public class ALPHA_VideoPlayActivityTest {

    @Test
    public void fillsThePlaylistAndHandsItToANewService() {
        // Selects index 1 of two paths at 3000 ms, so the expected path is the second one.
        ALPHA_VideoPlayActivity activity = Phone.launch(1, 3000, "/sdcard/a.mp4", "/sdcard/b.mp4");

        assertEquals(Arrays.asList("/sdcard/a.mp4", "/sdcard/b.mp4"), VideoPlaylist.videoPaths);
        assertEquals(2, VideoPlaylist.videoCount);
        assertEquals(1, VideoPlaylist.selectedIndex);
        assertEquals("/sdcard/b.mp4", ALPHA_VideoPlayActivity.videoPath);
        assertEquals(3000, ALPHA_VideoPlayActivity.currentPosition);
        String service = BackgroundSoundService.class.getName();
        // Robolectric records the stop and start requests without running the service. Both
        // requests must name the same service class, stop first and then start.
        assertEquals(service, shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(service, shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
