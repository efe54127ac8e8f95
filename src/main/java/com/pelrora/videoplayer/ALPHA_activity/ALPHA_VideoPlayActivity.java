/*
 * Copies the playlist in its launch intent into static fields, restarts the background service so
 * it picks them up, and finishes without showing anything. The fields must be filled before
 * startService runs.
 */
package com.pelrora.videoplayer.ALPHA_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelrora.videoplayer.ALPHA_services.BackgroundSoundService;

import unnamed.VideoPlaylist;

/**
 * Hands a playlist to the background service. The extras are named after the fields they fill:
 * "videoPaths" (String ArrayList), "selectedIndex" (int) and "currentPosition" (long, ms).
 */
public class ALPHA_VideoPlayActivity extends Activity {
    /**
     * The path at selectedIndex, set each time the activity is created.
     */
    public static String videoPath;
    public static long currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        VideoPlaylist.videoPaths = intent.getStringArrayListExtra("videoPaths");
        VideoPlaylist.videoCount = VideoPlaylist.videoPaths.size();
        VideoPlaylist.selectedIndex = intent.getIntExtra("selectedIndex", 0);
        // With paths {a, b} and selectedIndex 1 this is b. An index outside the list throws
        // IndexOutOfBoundsException, and a missing videoPaths extra has already thrown a
        // NullPointerException at the size() call.
        videoPath = VideoPlaylist.videoPaths.get(VideoPlaylist.selectedIndex);
        // Falls back to 0, the track's start, when the extra is absent.
        currentPosition = intent.getLongExtra("currentPosition", 0);
        // A new playlist replaces the one playing: the service reads it when it is created.
        stopService(new Intent(this, BackgroundSoundService.class));
        startService(new Intent(this, BackgroundSoundService.class));
        finish();
    }
}
