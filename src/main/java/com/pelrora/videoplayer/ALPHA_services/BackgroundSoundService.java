/*
 * Plays the chosen video's audio from a background service and keeps a custom ongoing notification
 * with back, play/pause, forward and close buttons. The player, notification, its RemoteViews,
 * playlist index, saved position and play/pause parity sit in static fields so the nested
 * broadcast receivers, fired by the notification buttons, can swap tracks or toggle playback and
 * then repost notification 0. onCreate must run first: it reads ALPHA_VideoPlayActivity.videoPath
 * and currentPosition, prepares the player and builds the notification, and onStartCommand then
 * starts playback. Tracks come from VideoPlaylist.videoPaths by currentIndex, kept within 0 to
 * videoCount - 1. The close button and removing the task stop the service, whose onDestroy
 * releases the player and clears the notifications.
 */
package com.pelrora.videoplayer.ALPHA_services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelrora.videoplayer.ALPHA_activity.ALPHA_HomeActivity;
import com.pelrora.videoplayer.ALPHA_activity.ALPHA_VideoPlayActivity;
import com.pelrora.videoplayer.R;

import java.io.File;

import unnamed.VideoPlaylist;

public class BackgroundSoundService extends Service {
    /**
     * Replaced rather than reused on every track change and on resume, so any older reference
     * points at a released player; always read this field afresh.
     */
    public static MediaPlayer mediaPlayer;
    public static NotificationManager notificationManager;
    public static Notification notification;
    /**
     * notification.contentView is set to this same object, so edits made here show up only after
     * notificationManager.notify(0, notification) reposts the notification.
     */
    public static RemoteViews remoteViews;
    /**
     * Taken from VideoPlaylist.selectedIndex each time the service is created.
     */
    public static int currentIndex = VideoPlaylist.selectedIndex;
    /**
     * Position in milliseconds saved when pausing and sought to on resume; it falls back to 0 if
     * the position could not be read.
     */
    public static long playbackPosition;
    /**
     * Parity is the play state: even means playing, so the next tap pauses; odd means paused.
     * onCreate and track changes reset it to 0, to match the pause icon they show.
     */
    public static int playPauseCount=0;
    /**
     * Holds the latest thumbnail and is replaced whenever the track changes.
     */
    public static Bitmap thumbnail;
    /**
     * Moves to the next entry at the end of a track; each new player gets it.
     */
    public static MediaPlayer.OnCompletionListener onCompletionListener;


    public static RemoteViews getRemoteViews() {
        return remoteViews;
    }

    public static int getPlayPauseCount() {
        return playPauseCount;
    }

    /**
     * Returns the value it was given, not the previous count.
     */
    public static int setPlayPauseCount(int playPauseCount) {
        BackgroundSoundService.playPauseCount = playPauseCount;
        return playPauseCount;
    }

    /**
     * Post-increment: returns the count from before the add, so a count of 2 returns 2 and leaves
     * 3. The call in playPauseButtonListener ignores the result.
     */
    public static int incrementPlayPauseCount() {
        return playPauseCount++;
    }

    /**
     * Builds a small MINI_KIND frame from the video file at path, which the notification shows
     * beside the title.
     */
    public Bitmap createThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * Serves as both the builder's channel id and the NotificationChannel id on API 26 and up; the
     * two must match for the notification to land in the channel created below.
     */
    public String channelId = "no";

    @Override
    public void onCreate() {
        super.onCreate();
        // The field initializer runs only once, when the class loads, so the index is read again
        // here to follow the current selection each time the service is created.
        currentIndex = VideoPlaylist.selectedIndex;
        setPlayPauseCount(0);

        // Continues from where the video screen stopped; currentPosition is a long of milliseconds
        // and is narrowed to int for seekTo.
        mediaPlayer = MediaPlayer.create(this, Uri.parse(ALPHA_VideoPlayActivity.videoPath));
        mediaPlayer.setVolume(100, 100);
        mediaPlayer.seekTo((int) ALPHA_VideoPlayActivity.currentPosition);
        onCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With videoCount 5, index 4 is the last one and playback just stops; index 2
                // moves on to 3.
                if (currentIndex == VideoPlaylist.videoCount -1) {
                    mediaPlayer.stop();
                } else {
                    ++currentIndex;
                    Log.d("position", "pos" + currentIndex);
                    Log.d("position", "size" + VideoPlaylist.videoCount);

                    ALPHA_VideoPlayActivity.videoPath = VideoPlaylist.videoPaths.get(currentIndex);
                    // The old player is released before a new one is created for the next path,
                    // because a finished player is not reused.
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(ALPHA_VideoPlayActivity.videoPath));
                    mediaPlayer.setVolume(100, 100);
                    // The listener is reattached to each new player so the chain of automatic
                    // advances continues past this track.
                    mediaPlayer.setOnCompletionListener(onCompletionListener);
                    mediaPlayer.start();
                    getRemoteViews().setTextViewText(R.id.title, new File(ALPHA_VideoPlayActivity.videoPath).getName());
                    thumbnail = createThumbnail(ALPHA_VideoPlayActivity.videoPath);
                    getRemoteViews().setImageViewBitmap(R.id.custimage, thumbnail);
                    // Reposts id 0 so the new title and thumbnail written into remoteViews become
                    // visible.
                    notificationManager.notify(0, notification);

                }


            }
        };
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        // Pre-Lollipop devices get the plain drawables and a white title; no custom-view style is
        // applied here.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            thumbnail = createThumbnail(ALPHA_VideoPlayActivity.videoPath);
            remoteViews = new RemoteViews(getPackageName(), R.layout.alpha_notification_small);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.drawable.notfication_play);
            builder.setContent(remoteViews);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            notification = builder.build();
            // Plain assignment replaces whatever flags the builder set; NO_CLEAR is then added so
            // the notification survives "clear all" and cannot be swiped away.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.contentView = remoteViews;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // All four PendingIntents use request code 0, yet they stay separate because each
            // Intent targets a different receiver class, and the component is part of Intent
            // equality.
            PendingIntent playPauseIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, playPauseButtonListener.class), 0);
            PendingIntent forwardIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, forwardButtonListener.class), 0);
            PendingIntent backwardIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, backwardButtonListener.class), 0);
            PendingIntent cancelIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, closeButtonListener.class), 0);

            // Button mapping used by the receivers too: imageView3 is play/pause, imageView4
            // forward, imageView2 backward, imageView5 close.
            remoteViews.setOnClickPendingIntent(R.id.imageView3, playPauseIntent);
            remoteViews.setOnClickPendingIntent(R.id.imageView4, forwardIntent);
            remoteViews.setOnClickPendingIntent(R.id.imageView2, backwardIntent);
            remoteViews.setOnClickPendingIntent(R.id.imageView5, cancelIntent);

            remoteViews.setImageViewResource(R.id.imageView2, R.drawable.backward);
            remoteViews.setImageViewResource(R.id.imageView3, R.drawable.pause);
            remoteViews.setImageViewResource(R.id.imageView4, R.drawable.forward);
            remoteViews.setImageViewResource(R.id.imageView5, R.drawable.not_close);
            remoteViews.setTextViewText(R.id.title, new File(ALPHA_VideoPlayActivity.videoPath).getName());
            remoteViews.setTextColor(R.id.title, Color.WHITE);
            Log.e("bitmap", String.valueOf(thumbnail));
            remoteViews.setImageViewBitmap(R.id.custimage, thumbnail);

            notificationManager.notify(0, notification);

        }

        // On API 26 and up both this block and the next one run; the later block replaces the
        // static notification and remoteViews, and since both post id 0 only one notification
        // remains.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            thumbnail = createThumbnail(ALPHA_VideoPlayActivity.videoPath);
            remoteViews = new RemoteViews(getPackageName(), R.layout.alpha_notification_small);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.drawable.notfication_play);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setContent(remoteViews);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            notification = builder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            Intent notificationIntent = new Intent(this, ALPHA_HomeActivity.class);
            notificationIntent.putExtra("key", "hello");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.contentView = remoteViews;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            PendingIntent playPauseIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, playPauseButtonListener.class), 0);
            PendingIntent forwardIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, forwardButtonListener.class), 0);
            PendingIntent backwardIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, backwardButtonListener.class), 0);
            PendingIntent cancelIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, closeButtonListener.class), 0);

            remoteViews.setOnClickPendingIntent(R.id.imageView3, playPauseIntent);
            remoteViews.setOnClickPendingIntent(R.id.imageView4, forwardIntent);
            remoteViews.setOnClickPendingIntent(R.id.imageView2, backwardIntent);
            remoteViews.setOnClickPendingIntent(R.id.imageView5, cancelIntent);

            // Lollipop and later use the not_ drawable set and a black title inside
            // DecoratedCustomViewStyle.
            remoteViews.setImageViewResource(R.id.imageView2, R.drawable.not_backward);
            remoteViews.setImageViewResource(R.id.imageView3, R.drawable.not_pause);
            remoteViews.setImageViewResource(R.id.imageView4, R.drawable.not_forward);
            remoteViews.setImageViewResource(R.id.imageView5, R.drawable.not_close);
            remoteViews.setTextViewText(R.id.title, new File(ALPHA_VideoPlayActivity.videoPath).getName());
            remoteViews.setTextColor(R.id.title, Color.BLACK);
            Log.e("bitmap", String.valueOf(thumbnail));
            remoteViews.setImageViewBitmap(R.id.custimage, thumbnail);
            notificationManager.notify(0, notification);

        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            thumbnail = createThumbnail(ALPHA_VideoPlayActivity.videoPath);
            remoteViews = new RemoteViews(getPackageName(), R.layout.alpha_notification_small);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.drawable.notfication_play);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setContent(remoteViews);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            // Setting the channel on the builder is what lets the notification post under the
            // channel registered further down.
            builder.setChannelId(channelId);
            notification = builder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            String channelName = "hello";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notification.contentView = remoteViews;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            PendingIntent playPauseIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, playPauseButtonListener.class), 0);
            PendingIntent forwardIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, forwardButtonListener.class), 0);
            PendingIntent backwardIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, backwardButtonListener.class), 0);
            PendingIntent cancelIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, closeButtonListener.class), 0);

            remoteViews.setOnClickPendingIntent(R.id.imageView3, playPauseIntent);
            remoteViews.setOnClickPendingIntent(R.id.imageView4, forwardIntent);
            remoteViews.setOnClickPendingIntent(R.id.imageView2, backwardIntent);
            remoteViews.setOnClickPendingIntent(R.id.imageView5, cancelIntent);

            remoteViews.setImageViewResource(R.id.imageView2, R.drawable.not_backward);
            remoteViews.setImageViewResource(R.id.imageView3, R.drawable.not_pause);
            remoteViews.setImageViewResource(R.id.imageView4, R.drawable.not_forward);
            remoteViews.setImageViewResource(R.id.imageView5, R.drawable.not_close);
            remoteViews.setTextViewText(R.id.title, new File(ALPHA_VideoPlayActivity.videoPath).getName());
            remoteViews.setTextColor(R.id.title, Color.BLACK);
            Log.e("bitmap", String.valueOf(thumbnail));
            remoteViews.setImageViewBitmap(R.id.custimage, thumbnail);
            // The channel is registered before notify(0, ...) so that it already exists when this
            // notification is posted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(0, notification);

        }

    }

    @Override
    public void onDestroy() {
        // Stops and frees the current player; the receivers use the static field afterwards only
        // if the service is created again.
        mediaPlayer.stop();
        mediaPlayer.release();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only id 0.
        notificationManager.cancelAll();

    }

    @Override
    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every startService call arrives here; the player onCreate prepared and sought begins, or
        // keeps, playing.
        mediaPlayer.start();

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again with the current static values.
        return START_STICKY;
    }

    /**
     * onStartCommand is overridden without calling super, so this empty legacy callback is not
     * reached through it.
     */
    @Override
    public void onStart(Intent intent, int startid) {

    }

    /**
     * Runs when the app's task is removed from recents: it clears the notification and stops the
     * service, which leads to onDestroy releasing the player.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        stopService(new Intent(this, BackgroundSoundService.class));

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onLowMemory() {
    }


    /**
     * Steps one entry back in the playlist; as a static nested class it cannot call the service's
     * instance method, so it carries its own thumbnail helper.
     */
    public static class backwardButtonListener extends BroadcastReceiver {

        public Bitmap createThumbnail(String path) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // At index 0 there is no earlier track and the tap does nothing.
            if (currentIndex > 0) {
                mediaPlayer.stop();
                mediaPlayer.release();
                // The new player starts right away, so the parity goes back to even (playing) and
                // the button shows the pause icon.
                BackgroundSoundService.setPlayPauseCount(0);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    getRemoteViews().setImageViewResource(R.id.imageView3, R.drawable.pause);
                }else {
                    getRemoteViews().setImageViewResource(R.id.imageView3, R.drawable.not_pause);
                }
                // The index moves only after the old player is released, then selects the path the
                // new player loads.
                --currentIndex;
                ALPHA_VideoPlayActivity.videoPath = VideoPlaylist.videoPaths.get(currentIndex);
                mediaPlayer = MediaPlayer.create(context, Uri.parse(ALPHA_VideoPlayActivity.videoPath));
                mediaPlayer.setVolume(100, 100);
                // The shared completion listener goes onto the new player so auto-advance keeps
                // working after a manual skip.
                mediaPlayer.setOnCompletionListener(onCompletionListener);
                mediaPlayer.start();
                getRemoteViews().setTextViewText(R.id.title, new File(ALPHA_VideoPlayActivity.videoPath).getName());
                thumbnail = createThumbnail(ALPHA_VideoPlayActivity.videoPath);
                getRemoteViews().setImageViewBitmap(R.id.custimage, thumbnail);
                // One repost carries the icon, title and thumbnail changes made above.
                notificationManager.notify(0, notification);
            }
        }
    }

    /**
     * Mirrors the backward receiver but steps one entry ahead.
     */
    public static class forwardButtonListener extends BroadcastReceiver {

        public Bitmap createThumbnail(String path) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // With videoCount 5, indexes 0 to 3 advance and a tap at index 4 does nothing.
            if (currentIndex < VideoPlaylist.videoCount - 1) {
                mediaPlayer.stop();
                mediaPlayer.release();
                BackgroundSoundService.setPlayPauseCount(0);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    getRemoteViews().setImageViewResource(R.id.imageView3, R.drawable.pause);
                } else {
                    getRemoteViews().setImageViewResource(R.id.imageView3, R.drawable.not_pause);
                }
                ++currentIndex;
                ALPHA_VideoPlayActivity.videoPath = VideoPlaylist.videoPaths.get(currentIndex);
                mediaPlayer = MediaPlayer.create(context, Uri.parse(ALPHA_VideoPlayActivity.videoPath));
                mediaPlayer.setVolume(100, 100);
                mediaPlayer.setOnCompletionListener(onCompletionListener);
                mediaPlayer.start();
                getRemoteViews().setTextViewText(R.id.title, new File(ALPHA_VideoPlayActivity.videoPath).getName());
                thumbnail = createThumbnail(ALPHA_VideoPlayActivity.videoPath);
                getRemoteViews().setImageViewBitmap(R.id.custimage, thumbnail);
                notificationManager.notify(0, notification);
            }
        }
    }

    /**
     * Toggles playback from the notification, swapping the button icon and flipping the parity
     * after each tap.
     */
    public static class playPauseButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An even count means playing: pause; an odd count means paused: resume
            if (BackgroundSoundService.getPlayPauseCount() % 2 == 0) {
                try {
                    // Saves the position before stopping; if reading it throws, resume restarts
                    // the track from 0.
                    playbackPosition = mediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    playbackPosition = 0;
                }
                // The player is stopped rather than paused, so resuming cannot just call start
                // again and has to rebuild the player.
                mediaPlayer.stop();
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    getRemoteViews().setImageViewResource(R.id.imageView3, R.drawable.play);
                } else {
                    getRemoteViews().setImageViewResource(R.id.imageView3, R.drawable.not_play);
                }

            } else {
                // A stopped player needs preparing again, so it is released and replaced by
                // MediaPlayer.create, which returns a prepared player for the same path.
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(context, Uri.parse(ALPHA_VideoPlayActivity.videoPath));
                mediaPlayer.setVolume(100, 100);
                mediaPlayer.setOnCompletionListener(onCompletionListener);
                // Seeking to the saved milliseconds puts the new player where the pause happened,
                // e.g. 45000 resumes at 45 seconds.
                mediaPlayer.seekTo((int) playbackPosition);
                mediaPlayer.start();
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    getRemoteViews().setImageViewResource(R.id.imageView3, R.drawable.pause);
                } else {
                    getRemoteViews().setImageViewResource(R.id.imageView3, R.drawable.not_pause);
                }

            }
            // Runs after either branch, so one tap moves even to odd (paused) and the next moves
            // odd back to even (playing).
            BackgroundSoundService.incrementPlayPauseCount();
            notificationManager.notify(0, notification);
        }
    }

    /**
     * Handles the close button: clears the notification, then stops the service.
     */
    public static class closeButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            // Stopping the service runs onDestroy, which stops and releases the player.
            context.stopService(new Intent(context, BackgroundSoundService.class));
        }
    }
}
