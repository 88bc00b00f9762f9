/*
 * A started (not bound) foreground service that plays a single audio stream URL with ExoPlayer.
 * Each start command releases any existing player, media session and notification, then builds new
 * ones from the intent's URL, title and play flag. The player sits in a static field, so one
 * player is shared and other code can reach it without binding. Playback status, the current URL
 * and stream metadata are written to the "Settings" preferences that MainActivity also uses.
 * Metadata is also posted over EventBus.
 */
package com.melsaro.emadanilive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.audio.AudioAttributes;

import app.listeners.BundleDescriptionAdapter;
import app.listeners.MetadataEvent;
import app.listeners.MetadataListener;
import app.listeners.PlaybackStateListener;
import app.listeners.PlayerServiceMediaCallback;

import org.greenrobot.eventbus.EventBus;

import java.util.Objects;

public class PlayerService extends Service {

    public SharedPreferences prefs;
    public PlayerNotificationManager notificationManager;
    public MediaSessionCompat mediaSession;
    public MediaSessionConnector mediaSessionConnector;
    /**
     * Static and set to null on release, so outside readers must expect null whenever no stream is
     * loaded.
     */
    public static SimpleExoPlayer player;
    public String streamUrl, streamName, metadata = "";
    public PlayerNotificationManager.MediaDescriptionAdapter descriptionAdapter;







    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }



    /**
     * Detaches the session connector and the notification from the player before releasing it. The
     * session and connector are always created together, so one null check covers both.
     */
    public final void releasePlayer() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSessionConnector.setPlayer(null);

        }

        if (notificationManager != null) {
            notificationManager.setPlayer(null);
        }

        if (player != null) {
            player.release();
        }

        player = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is never null here, because START_NOT_STICKY means the system does not
        // restart the service with a null intent after killing it.
        streamUrl = intent.getStringExtra("STREAMURL");
        streamName = intent.getStringExtra("STREAMDDESC");
        final String playWhenReadyString = intent.getStringExtra("PLAYWHENREADY");
        // now setup the service
        prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // onDestroy resets only PlaybackPlaying or PlaybackPaused to idle, so this starting value
        // stays if the service ends before playback begins.
        editor.putString("PlaybackStatus", "PlaybackStarting");
        editor.apply();
        descriptionAdapter = new PlayerServiceMediaCallback(this);


        PlayerNotificationManager.NotificationListener notificationListener = new PlayerNotificationManager.NotificationListener() {
            // Started with startForegroundService, so it must go foreground with its notification.
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                startForeground(notificationId, notification);
            }
        };


        // Channels exist only from Android 8.0 on. Creating an existing ID again updates it rather
        // than adding a copy. The ID must match the one given to the notification builder below.
        if (Util.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Objects.requireNonNull(manager);

            CharSequence name = getString(R.string.playback_channel_name);
            String description = getString(R.string.playback_channel_name);

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel("PlayerServiceChannel", name, importance);

            channel.setDescription(description);
            manager.createNotificationChannel(channel);


        }


        // A start command that reaches the running service replaces its player, so the previous
        // player, its media session and its notification are released first.
        releasePlayer();

        // Notification ID 1 is the one passed to startForeground through the listener.
        notificationManager = new PlayerNotificationManager.Builder(
                PlayerService.this,
                1,
                "PlayerServiceChannel")
                .setMediaDescriptionAdapter(descriptionAdapter)
                .setNotificationListener(notificationListener).build();


        boolean playWhenReady ;
        // Only the exact text "True" starts playback. A null or any other value leaves the player
        // paused.
        playWhenReady = playWhenReadyString != null && playWhenReadyString.equals("True");
        String eMadaniLiveNameandVersion = getString(R.string.app_name) + "/2.5.0";


        String httpAgent = System.getProperty("http.agent");


        String userAgent;
        if (httpAgent != null) {
            // Keeps the system agent from one character before '(', which is the leading space,
            // and drops "Linux; U; ". For example, "Dalvik/x (Linux; U; Android y; M Build/z)"
            // becomes the app name, "/2.5.0", then " (Android y; M Build/z)".
            userAgent = eMadaniLiveNameandVersion + httpAgent.substring(httpAgent.indexOf('(') - 1);
            userAgent = userAgent.replace("Linux; U; ", "");

        } else {

            // Builds the same shape of agent from Build fields when http.agent is not set.
            userAgent = eMadaniLiveNameandVersion + " (Android " + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MODEL + " Build/" + android.os.Build.VERSION.INCREMENTAL + ")";


        }


        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(PlayerService.this);
        player = builder.build();
        // Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                PlayerService.this,userAgent);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        MediaItem mediaItem = MediaItem.fromUri(streamUrl);

        // Plays the URL as one progressive stream, with formats detected by the default
        // extractors.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(mediaItem);

        player.setMediaSource(mediaSource);
        // Prepare the player.
        player.prepare();
        // Pauses playback when audio output becomes noisy, for example when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true);

        // Set the audio attributes and handle audio focus


        AudioAttributes attrs = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).setUsage(C.USAGE_MEDIA).build();

        boolean handleAudioFocus=true;
        // With true, the player requests audio focus itself and reacts when focus is lost.
        player.setAudioAttributes(attrs, handleAudioFocus);
        // Holds wake and Wi-Fi locks while playing, so a network stream keeps loading with the
        // screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);

        // reset the metadata
        metadata = "";
        // Publishes empty metadata before the new listeners are attached, so subscribers drop the
        // previous stream's title. It needs prefs, which is set above.
        broadcastMetadata();
        player.addListener(new PlaybackStateListener(this));
        player.addListener(new MetadataListener(this));

        // set the player so when play is pressed it plays
        player.setPlayWhenReady(playWhenReady);


        // Each setter rebuilds the notification only when the value actually changes.
        notificationManager.setSmallIcon(R.drawable.ic_play_arrow_black_24dp);

        notificationManager.setUsePreviousAction(false);
        notificationManager.setUseNextAction(false);
        notificationManager.setUseStopAction(true);

        // Attaching the player lets the manager post its notification. The listener then calls
        // startForeground, as startForegroundService requires.
        notificationManager.setPlayer(player);

        mediaSession = new MediaSessionCompat(this, getPackageName());
        mediaSession.setActive(true);
        Bundle extras = new Bundle();
        // These extras supply the artist and the stream title that BundleDescriptionAdapter
        // receives with the session.
        extras.putString(MediaMetadata.METADATA_KEY_ARTIST, getString(R.string.app_name));
        extras.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, streamName);
        extras.putString(MediaMetadata.METADATA_KEY_TITLE, streamName);
        // Links the notification to the session, so its controls act on this session.
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setQueueNavigator(new BundleDescriptionAdapter(
                this,
                mediaSession,
                extras
        ));
        mediaSessionConnector.setPlayer(player);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("currentlyplaying_url", streamUrl);
        // A null string removes the key, which replaces the empty value broadcastMetadata stored
        // above.
        prefsEditor.putString("currentMetadata", null);
        prefsEditor.apply();
        // The service is not recreated if the system kills it.
        return START_NOT_STICKY;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();

        // Reads the status before resetting it, so any status other than playing or paused, such
        // as PlaybackStarting, is kept.
        final String playbackStatus = prefs.getString("PlaybackStatus", "");
        if( playbackStatus.equals("PlaybackPlaying") || playbackStatus.equals("PlaybackPaused") ){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PlaybackStatus", "PlaybackIdle");
            editor.apply();}
    }

    /**
     * Sends the current metadata text to EventBus subscribers and stores it under currentMetadata.
     * prefs must already be set, as onStartCommand does before its first call.
     */
    public final void broadcastMetadata() {
        EventBus.getDefault().post(new MetadataEvent(metadata));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentMetadata", metadata);
        editor.apply();
    }


}
