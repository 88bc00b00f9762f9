package com.melsaro.emadanilive;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.listeners.PlaybackEventListener;
import app.listeners.RecordingsExtrasDescriptionAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import androidx.appcompat.app.ActionBar;
import androidx.core.text.HtmlCompat;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.audio.AudioAttributes;

import com.google.android.exoplayer2.ui.PlayerControlView;

public class RecordingsPlayback extends AppCompatActivity {

    public SimpleExoPlayer player;
    public PlayerControlView playerControlView;
    public MediaSessionCompat mediaSession;
    public MediaSessionConnector mediaSessionConnector;
    public String streamUrl, streamDescription, webUrl;
    public TextView titleTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.nothing);
        setContentView(R.layout.activity_recordings_playback);

        SimpleExoPlayer.Builder builder;
        Intent intent = getIntent();
        streamUrl = intent.getStringExtra("STREAMURL");
        streamDescription = intent.getStringExtra("STREAMDDESC");
        String recordingDate = intent.getStringExtra("DATE");
        String recordingTime = intent.getStringExtra("TIME");
        webUrl = intent.getStringExtra("WEB_URL");
        String recordingTitle = intent.getStringExtra("TITLE");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Display back button
            actionBar.setTitle(streamDescription);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        playerControlView = findViewById(R.id.player_control_view);

        builder = new SimpleExoPlayer.Builder(this);
        player = builder.build();

        playerControlView.setPlayer(player);

        // The user agent is the app name with a fixed version, followed by the device part of
        // http.agent: indexOf('(') minus 1 starts at the space before the parenthesis, and the
        // Linux; U; prefix is removed. For example, a system agent shaped like Dalvik/x (Linux; U;
        // Android n; Model Build/id) gives AppName/2.5.0 (Android n; Model Build/id). Without
        // http.agent, the same shape is built from Build fields.
        String userAgentString = getString(R.string.app_name) + "/2.5.0";
        String httpAgent = System.getProperty("http.agent");
        if (httpAgent != null) {
            int startIndex = httpAgent.indexOf('(') - 1;
            userAgentString = (userAgentString + httpAgent.substring(startIndex)).replace("Linux; U; ", "");
        } else {
            userAgentString = userAgentString + " (Android " + Build.VERSION.RELEASE + "; "
                    + Build.MODEL + " Build/" + Build.VERSION.INCREMENTAL + ")";
        }
        // Create a data source factory.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgentString);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        MediaItem mediaItem = MediaItem.fromUri(streamUrl);

        // ProgressiveMediaSource plays a single non-adaptive media file, and the default
        // extractors pick the container format from the data.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(mediaItem);

        player.setMediaSource(mediaSource);
        player.prepare();

        // Pauses playback when audio becomes noisy, for example when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);

        AudioAttributes mAudioAttribute = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).setUsage(C.USAGE_MEDIA).build();
        // Passing true lets ExoPlayer manage audio focus for these attributes; the network wake
        // mode keeps the CPU and Wi-Fi awake during streamed playback.
        player.setAudioAttributes(mAudioAttribute, true);
        player.setWakeMode(C.WAKE_MODE_NETWORK);

        // PlaybackEventListener receives this activity so it can react to player events.
        player.addListener(new PlaybackEventListener(this));

        // Playback begins on its own once prepare has buffered enough data.
        player.setPlayWhenReady(true);

        String packageName = getPackageName();
        mediaSession = new MediaSessionCompat(this, packageName);
        mediaSession.setActive(true);

        // Metadata shown in the media session
        Bundle bundle = new Bundle();
        // The bundle uses the stream name as both title and display title and the app name as
        // artist; it is handed to RecordingsExtrasDescriptionAdapter rather than set on the
        // session directly.
        bundle.putString(MediaMetadata.METADATA_KEY_ARTIST, getString(R.string.app_name));
        bundle.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, streamDescription);
        bundle.putString(MediaMetadata.METADATA_KEY_TITLE, streamDescription);

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setQueueNavigator(new RecordingsExtrasDescriptionAdapter(this, mediaSession, bundle));
        // The connector forwards the session's transport commands to the player and reflects the
        // player's state in the session.
        mediaSessionConnector.setPlayer(player);


        // Fallback label taken from the last URL path segment without its extension, with the
        // first letter capitalised: a URL ending in /evening_talk.mp3 gives Evening_talk. It is
        // shown only when the date or time extra is missing or empty.
        String description = streamUrl.substring(streamUrl.lastIndexOf('/') + 1);
        if (description.contains(".")) {
            description = description.substring(0, description.lastIndexOf('.'));
        }
        String capitalised = description.substring(0, 1).toUpperCase() + description.substring(1);
        TextView infobox = findViewById(R.id.InfoBox);
        String styledText;
        if (recordingTime != null && recordingDate != null && !recordingDate.isEmpty() && !recordingTime.isEmpty())
            styledText = "<b>Recording Date:  </b>" + recordingDate + "<br><b>Recording Time:  </b>" + recordingTime;
        else {
            // If the date and time wasnt retrieved, use the file name from the URL instead
            styledText = "<b>Now Playing: </b>" + capitalised;
        }
        // FROM_HTML_MODE_LEGACY turns the b and br tags into bold labels and a line break.
        infobox.setText(HtmlCompat.fromHtml(styledText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        titleTextView = findViewById(R.id.recordingTitleTextView);

        if (recordingTitle != null && !recordingTitle.isEmpty()) {
            // Landscape uses one scrolling marquee line, which needs setSelected(true) to animate;
            // portrait wraps over several lines and ellipsizes at the end. A missing or empty
            // title hides the view.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                titleTextView.setSingleLine(true);
                titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                titleTextView.setSelected(true);
            } else {
                titleTextView.setSingleLine(false);
                titleTextView.setEllipsize(TextUtils.TruncateAt.END);
            }
            titleTextView.setText(recordingTitle);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
        TextView copyrightInfo = findViewById(R.id.copyrightBox);
        styledText = "Recordings are subject to copyright laws and published for personal use only. Please check with " + streamDescription + " if you wish to utilise this recording for any other purpose.";
        copyrightInfo.setText(styledText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {

            RecordingsPlayback.this.finish();
            return true;

        } else if (id == R.id.volume_down) {

            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
            return true;

        } else if (id == R.id.volume_up) {

            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
            return true;

        } else if (id == R.id.share_icon) {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // webUrl is null when the chosen entry had no usable web_url, since the browser then
            // sends no value under WEB_URL.
            sendIntent.putExtra(Intent.EXTRA_TEXT, webUrl);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, null));
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Repeats the orientation choice made in onCreate for the title view; orientations other
        // than landscape and portrait leave it as it is.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleTextView.setSingleLine(true);
            titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleTextView.setSelected(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleTextView.setSingleLine(false);
            titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recordings_player, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called after the superclass teardown. This is the only place the player and session are
        // released, so playback stops when the activity is destroyed rather than when it is
        // paused.
        releasePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Fade-out transition paired with the fade-in from onCreate.
        overridePendingTransition(R.anim.nothing, R.anim.fadeout);
    }

    /**
     * The session is released before its connector is detached from the player; both are set
     * together in onCreate. The player is then released and the field set to null, so a second
     * call skips it.
     */
    public final void releasePlayer() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSessionConnector.setPlayer(null);
        }

        if (player != null) {
            player.release();
        }
        player = null;
    }
}
