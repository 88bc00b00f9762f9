package com.melsaro.emadanilive;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import c.c.a.b.c2.w;
import c.c.a.b.d2.a.a_2;
import c.c.a.b.e2.f_2;
import c.c.a.b.h2.c0;
import c.c.a.b.k2.k;
import c.c.a.b.k2.l;
import c.c.a.b.l2.t;
import c.c.a.b.m2.d0;
import c.c.a.b.t1;
import c.c.a.b.y0;
import c.c.a.b.z1.n;

import app.listeners.BundleDescriptionAdapter;
import app.listeners.MetadataEvent;
import app.listeners.MetadataListener;
import app.listeners.PlaybackStateListener;
import app.listeners.PlayerServiceMediaCallback;

import h.a.a.c_2;

import java.util.Objects;

/**
 * Foreground playback service. Each start command builds a new player for the given stream and
 * publishes playback status and metadata through the shared "Settings" preferences.
 */
public class PlayerService extends Service {

    public SharedPreferences prefs;
    public k notificationManager;
    public MediaSessionCompat mediaSession;
    public a_2 mediaSessionConnector;
    public static t1 player;
    public String streamUrl, streamName, metadata = "";
    public k.b_2 descriptionAdapter;







    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    /**
     * The session and the notification are detached from the player before it is released. The
     * static player is then nulled so no caller reaches a released instance.
     */
    public final void releasePlayer() {
        if (mediaSession != null) {
            mediaSession.b_4.a();
            mediaSessionConnector.e(null);

        }

        if (notificationManager != null) {
            notificationManager.d(null);
        }

        if (player != null) {
            player.M();
        }

        player = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY, returned below, means the system does not restart the service with a
        // null intent, so the intent is read without a null check.
        streamUrl = intent.getStringExtra("STREAMURL");
        streamName = intent.getStringExtra("STREAMDDESC");
        final String playWhenReadyString = intent.getStringExtra("PLAYWHENREADY");
        // now setup the service
        prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // onDestroy resets only PlaybackPlaying and PlaybackPaused to PlaybackIdle. Any other
        // status, including this one, is left as written.
        editor.putString("PlaybackStatus", "PlaybackStarting");
        editor.apply();
        descriptionAdapter = new PlayerServiceMediaCallback(this);


        k.d_2 notificationListener = new k.d_2() {
        };


        // NotificationChannel and createNotificationChannel need API 26.
        if (d0.a >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Objects.requireNonNull(manager);

            CharSequence name = getString(R.string.playback_channel_name);
            String description = getString(R.string.playback_channel_name);

            // Low importance keeps the ongoing playback notification silent.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel("PlayerServiceChannel", name, importance);

            channel.setDescription(description);
            manager.createNotificationChannel(channel);


        }


        // The channel id must match the channel created above.
        notificationManager = new k(
                PlayerService.this,
                "PlayerServiceChannel",
                1,
                descriptionAdapter,
                notificationListener);


        boolean playWhenReady ;
        // Null or any value other than exactly "True" starts paused.
        playWhenReady = playWhenReadyString != null && playWhenReadyString.equals("True");
        String eMadaniLiveNameandVersion = getString(R.string.app_name) + "/2.5.0";


        String httpAgent = System.getProperty("http.agent");


        String userAgent;
        if (httpAgent != null) {
            // The text is kept from one character before the first '(' so the leading space stays.
            // For example, "Dalvik/2.1.0 (Linux; U; Android 11; Pixel Build/X)" gives "App/2.5.0
            // (Android 11; Pixel Build/X)" after the replace.
            userAgent = eMadaniLiveNameandVersion + httpAgent.substring(httpAgent.indexOf('(') - 1);
            userAgent = userAgent.replace("Linux; U; ", "");

        } else {

            userAgent = eMadaniLiveNameandVersion + " (Android " + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MODEL + " Build/" + android.os.Build.VERSION.INCREMENTAL + ")";


        }


        t1.b_2 builder = new t1.b_2(PlayerService.this);
        l.e(!builder.q);
        builder.q = true;
        player = new t1(builder);
        // Produces DataSource instances through which media data is loaded.
        c.c.a.b.l2.r dataSourceFactory = new c.c.a.b.l2.r(
                PlayerService.this,userAgent);
        f_2 extractorsFactory = new f_2();
        c.c.a.b.c2.r drmSessionManagerProvider = new c.c.a.b.c2.r();
        t transferListener = new t();
        y0 mediaItem = y0.a(streamUrl);

        // pick the DRM session manager for the media item, reusing the cached one for the same configuration
        y0.e_2 drmConfiguration = mediaItem.b.c_4;
        w drmSessionManager;
        if (drmConfiguration != null && d0.a >= 18) {
            synchronized (drmSessionManagerProvider.a) {
                if (!d0.a(drmConfiguration, drmSessionManagerProvider.b)) {
                    drmSessionManagerProvider.b = drmConfiguration;
                    drmSessionManagerProvider.c_4 = drmSessionManagerProvider.a(drmConfiguration);
                }
                drmSessionManager = drmSessionManagerProvider.c_4;
                Objects.requireNonNull(drmSessionManager);
            }
        } else {
            drmSessionManager = w.a;
        }

        int intextractorFlags = 1048576;
        c0 mediaSource = new c0(mediaItem,dataSourceFactory,extractorsFactory,drmSessionManager,transferListener,intextractorFlags) ;

        player.Q(mediaSource);
        // Prepare the player.
        player.f();
        player.U();
        if (!player.H) {
            player.l_2.a(true);
        }

        // Set the audio attributes and handle audio focus


        n attrs = new n(3, 0, 1, 1, null);

        boolean handleAudioFocus=true;
        player.P(attrs, handleAudioFocus);
        player.S(2);

        // reset the metadata
        metadata = "";
        // Publishes empty metadata before the listeners attach, so the title of the previous
        // stream is not shown for the new one.
        broadcastMetadata();
        player.y(new PlaybackStateListener(this));
        player.i.add(new MetadataListener(this));

        // set the player so when play is pressed it plays
        player.i(playWhenReady);


        k aaaNMN=notificationManager;
        // Each setting is written and b() is called only when the value actually changes.
        if ( aaaNMN.D != R.drawable.ic_play_arrow_black_24dp) {
            aaaNMN.D =  R.drawable.ic_play_arrow_black_24dp;
            aaaNMN.b();
        }

        if ( aaaNMN.y) {
            aaaNMN.y =false;
            aaaNMN.b();
        }
        if ( aaaNMN.x) {
            aaaNMN.x =false;
            aaaNMN.b();
        }
        if ( !aaaNMN.A ){
            aaaNMN.A =true;
            aaaNMN.b();
        }

        notificationManager.d(player);

        mediaSession = new MediaSessionCompat(this, getPackageName());
        mediaSession.c(true);
        Bundle extras = new Bundle();
        extras.putString("android.media.metadata.ARTIST", getString(R.string.app_name));
        extras.putString("android.media.metadata.DISPLAY_TITLE", streamName);
        extras.putString("android.media.metadata.TITLE", streamName);
        MediaSessionCompat.Token taki = mediaSession.b_4.d();
        if (!d0.a(notificationManager.w,taki)) {
            notificationManager.w = taki;
            notificationManager.b();
        }

        mediaSessionConnector = new a_2(mediaSession);
        mediaSessionConnector.f(new BundleDescriptionAdapter(
                this,
                mediaSession,
                extras
        ));
        mediaSessionConnector.e(player);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("currentlyplaying_url", streamUrl);
        // null removes the key, replacing the empty value broadcastMetadata stored above, until
        // the metadata listener reports something.
        prefsEditor.putString("currentMetadata", null);
        prefsEditor.apply();
        return START_NOT_STICKY;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();

        final String playbackStatus = prefs.getString("PlaybackStatus", "");
        if( playbackStatus.equals("PlaybackPlaying") || playbackStatus.equals("PlaybackPaused") ){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PlaybackStatus", "PlaybackIdle");
            editor.apply();}
    }

    /**
     * Publishes the current metadata and stores it, so screens that start later can read it from
     * preferences.
     */
    public final void broadcastMetadata() {
        c_2.b().f(new MetadataEvent(metadata));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentMetadata", metadata);
        editor.apply();
    }


}
