/*
 * Shows the player screen for the channel stored in the "Settings" shared preferences. It drives
 * playback held in PlayerService by posting ControlEvent messages on EventBus, and it reacts to
 * MetadataEvent and PlaybackEvent messages that arrive while it is started. onCreateView reads the
 * channel values into fields and decides which action buttons to show. onResume rebuilds the
 * subscription buttons and then does one of three things: relaunch MainActivity, stop a service
 * playing another channel and poll until it ends, or call startPlayback. Two Handlers schedule a
 * delayed autoplay retry and that stop poll, and onPause cancels both.
 */
package com.melsaro.emadanilive.ui.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import com.android.volley.toolbox.Volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import es.dmoral.toasty.Toasty;

import app.listeners.ControlEvent;
import app.listeners.MetadataEvent;
import app.listeners.PlaybackEvent;

import app.player.dialog.AutoplayClickListener;
import app.player.dialog.AutoplayNotificationsWarningListener;
import app.player.dialog.ButtonHeightSyncListener;
import app.player.dialog.CloseDialogListener;
import app.player.dialog.DismissClickListener;
import app.player.dialog.DismissDialogListener;
import app.player.dialog.NotificationsAutoplayWarningListener;
import app.player.dialog.NotificationsSubscribeListener;
import app.player.dialog.OpenRecordingsListener;
import app.player.dialog.PlaybackIdleListener;
import app.player.dialog.PlayerErrorListener;
import app.player.dialog.PlayerStatusListener;
import app.player.dialog.ShowDescriptionListener;
import app.player.dialog.ShowLocationListener;
import app.player.dialog.ShowSocialListener;
import app.player.dialog.ShowWebsiteListener;
import app.player.dialog.StopServiceButtonListener;
import app.player.dialog.StopServiceClickListener;
import app.player.dialog.ToggleAutoplayButtonListener;
import app.player.dialog.ToggleAutoplayListener;
import app.player.dialog.ToggleNotificationsButtonListener;
import app.player.dialog.ToggleNotificationsListener;
import app.player.dialog.UnsubscribeNotificationsListener;
import app.player.dialog.UnsubscribeTopicListener;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.melsaro.emadanilive.AppInfo;
import com.melsaro.emadanilive.LicenceCheck;
import com.melsaro.emadanilive.MainActivity;
import com.melsaro.emadanilive.PlayerService;
import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ReviewLicenceUsage;
import com.melsaro.emadanilive.SettingsMain;
import com.melsaro.emadanilive.WebSiteActivity;

import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * State lives in public fields. Every dialog and button listener created here is handed this
 * fragment, and the three static dialog helpers take it as a parameter.
 */
public class PlayerFragment extends Fragment {

    public ProgressBar progressBar;
    public TextView statusTextView;
    public TextView metadataTextView;
    public PlayerControlView playerControlView;
    public ImageButton reloadButton;
    /**
     * Set only in onCreate from a restored Bundle and null on a fresh start. onResume copies it
     * into playbackState only when it equals "PlaybackIdle".
     */
    public String savedPlaybackState;
    /**
     * The "Settings" file opened in onCreateView. It supplies the channel to play and also holds
     * the subscription, favourite and priority values, so every method that reads it needs
     * onCreateView to have run first.
     */
    public SharedPreferences preferences;
    /**
     * Fixed when the view is created. onResume compares it with the preference's current value to
     * notice that another channel was chosen.
     */
    public String streamUrl;
    public String streamName;
    /**
     * The part of streamName before its first comma. It is used for the title label, the web
     * fallback extra and the priority toasts.
     */
    public String streamShortName;
    /**
     * Feeds the autoplay, notification and favourite keys, the main-masjid preference and the
     * shared link. It may be empty.
     */
    public String mountName;
    public String websiteUrl;
    public String recordingsUrl;
    public String donateUrl;
    public String salaahTimesUrl;
    /**
     * Only the exact string "Yes" hides the subscription controls and priority handling. Any other
     * value, including empty, leaves them active.
     */
    public String disableSubscription;
    /**
     * Preference keys whose value "Subscribed" marks a subscription for this mount. They are built
     * even when mountName is empty.
     */
    public String autoplayKey;
    public String notificationKey;
    /**
     * Empty when mountName is empty, which hides both favourite menu items.
     */
    public String favouriteKey;
    /**
     * Text shown after the Now Playing label. It is cleared whenever playback restarts or a status
     * message replaces the player.
     */
    public String currentMetadata;
    /**
     * The last state string from a PlaybackEvent, or "" before one arrives. onSaveInstanceState
     * stores it across recreation.
     */
    public String playbackState;
    public String errorMessage;
    public View rootView;

    /**
     * Builds a yes/no dialog on the fragment's activity. Yes goes to UnsubscribeTopicListener and
     * No to CloseDialogListener, each given the fragment. The fragment must still have an
     * activity, because getActivity returns null once it is detached.
     */
    public static void showAutoplayDialog(PlayerFragment playerFragment) {

        AlertDialog.Builder popupMessage = new AlertDialog.Builder(playerFragment.getActivity());
        popupMessage.setMessage("Would you like to disable autoplay (scanning) for this channel?");
        popupMessage.setPositiveButton("Yes", new UnsubscribeTopicListener(playerFragment));
        popupMessage.setNegativeButton("No", new CloseDialogListener(playerFragment));
        popupMessage.show();

    }

    /**
     * Shows an arbitrary message with a single Cancel button handled by DismissClickListener.
     */
    public static void showMessageDialog(PlayerFragment playerFragment, String message) {

        AlertDialog.Builder popupMessage = new AlertDialog.Builder(playerFragment.getActivity());
        popupMessage.setMessage(message);

        popupMessage.setNegativeButton("Cancel", new DismissClickListener(playerFragment));

        popupMessage.show();

    }

    /**
     * Same pattern as showAutoplayDialog, with UnsubscribeNotificationsListener on Yes and
     * DismissDialogListener on No.
     */
    public static void showNotificationsDialog(PlayerFragment playerFragment) {

        AlertDialog.Builder popupMessage = new AlertDialog.Builder(playerFragment.getActivity());
        popupMessage.setMessage("Would you like to disable live notifications for this channel?");
        popupMessage.setPositiveButton("Yes", new UnsubscribeNotificationsListener(playerFragment));
        popupMessage.setNegativeButton("No", new DismissDialogListener(playerFragment));
        popupMessage.show();

    }

    /**
     * Opens url in a Custom Tab whose toolbar uses colorPrimary. If building or launching throws,
     * for example ActivityNotFoundException when nothing can show the tab, it falls back to the
     * in-app WebSiteActivity.
     */
    public final void openCustomTab(String url) {

        try {

            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            int color = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);

            // Set toolbar colour
            CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder().setToolbarColor(color).build();
            // The same params are set for the dark and light schemes, so the toolbar colour does
            // not change with the system theme.
            intentBuilder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, params);
            intentBuilder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, params);

            // Fade in on open, fade out on exit
            intentBuilder.setStartAnimations(requireActivity(), R.anim.fadein, R.anim.nothing);

            intentBuilder.setExitAnimations(requireActivity(), R.anim.nothing, R.anim.fadeout);

            CustomTabsIntent customTabsIntent = intentBuilder.build();

            // Launch website in custom tab
            customTabsIntent.launchUrl(requireActivity(), Uri.parse(url));

        } catch (Exception e) {

            e.printStackTrace();
            // The fallback passes the short channel name and the url as extras so the in-app
            // screen can show both.
            Intent intent = new Intent(getActivity(), WebSiteActivity.class);

            intent.putExtra("STREAMDDESC", streamShortName);
            intent.putExtra("URL", url);
            startActivity(intent);

        }

    }

    /**
     * Picks one of three routes: attach to the service player already running, fetch the status
     * document first for streams on the checked host, or ask the service to start. It is also
     * called by the autoplay retry, the stop poll and the Playing/Paused events. While the player
     * exists, repeat calls only refresh the controller and metadata.
     */
    public final void startPlayback() {

        if (PlayerService.player == null) {

            // Loading look: the spinner shows, and the status text, reload button and controller
            // stay hidden until an event or the status reply changes them.
            progressBar.setVisibility(View.VISIBLE);
            statusTextView.setVisibility(View.INVISIBLE);
            reloadButton.setVisibility(View.INVISIBLE);
            playerControlView.setVisibility(View.INVISIBLE);

            // Clears the old metadata so a previous track title does not stay visible while
            // connecting.
            currentMetadata = "";
            updateMetadataText();

            // Streams whose url contains this host get a status request first. Its reply or error
            // goes to PlayerStatusListener or PlayerErrorListener with this fragment, and
            // startServicePlayback is not called directly on this route.
            if (streamUrl.toLowerCase().contains("radiohub.example")) {

                String statusUrl = getString(R.string.eMadaniStatusJSONURL);

                // A fresh queue is made for each call. Clearing its cache and marking the request
                // as not cacheable makes every check reach the server instead of reusing an
                // earlier reply.
                RequestQueue queue = Volley
                        .newRequestQueue(rootView.getContext());
                queue.getCache().clear();

                // Formulate the request and handle the response.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, statusUrl,
                                                                new PlayerStatusListener(this), new PlayerErrorListener(this));

                stringRequest.setShouldCache(false);

                // The queue serves this one request, so it is stopped once the request has
                // finished, and its threads end.
                queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
                    @Override
                    public void onRequestFinished(Request<String> request) {
                        queue.stop();
                    }
                });

                // Add the request to the RequestQueue.
                queue.add(stringRequest);
            } else if (streamUrl.isEmpty()) {

                // An empty url cannot contain the host, so it reaches this branch. It shows the
                // missing-url message, for which showStatusMessage also hides the reload button.
                showStatusMessage(getString(R.string.missing_streamurl));

            } else {

                // Any other non-empty url asks the service to play it straight away.
                startServicePlayback();

            }

        } else {

            // Player already running in the service
            progressBar.setVisibility(View.INVISIBLE);
            statusTextView.setVisibility(View.INVISIBLE);
            reloadButton.setVisibility(View.INVISIBLE);
            playerControlView.setVisibility(View.VISIBLE);

            // Update exoplayer controller with service player
            playerControlView.setPlayer(PlayerService.player);
            // Reads the metadata last stored under "currentMetadata" (or "" if none). Returning to
            // the screen during playback then shows the track without waiting for a new
            // MetadataEvent.
            currentMetadata = preferences.getString("currentMetadata", "");
            updateMetadataText();

        }

    }

    /**
     * Copies every channel value from preferences into fields, derives the keys from mountName,
     * fills the labels and decides which action buttons appear. Starting playback is left to
     * onResume. The cast and requireNonNull mean the host must be an AppCompatActivity with a
     * support action bar, or this throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Define support action bar
        AppCompatActivity parentActivity = (AppCompatActivity) requireActivity();
        ActionBar actionBar = parentActivity.getSupportActionBar();
        Objects.requireNonNull(actionBar);

        // Set Action Bar null title
        actionBar.setTitle("");

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_player, container, false);

        // Initialise shared preferences
        preferences = requireActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);

        // Player control initialise
        playerControlView = rootView.findViewById(R.id.player_control_view);

        // Progress bar when starting service and Stream status textview
        progressBar = rootView.findViewById(R.id.progressBar);
        statusTextView = rootView.findViewById(R.id.stream_status_textview);

        // ... and metadata header
        metadataTextView = rootView.findViewById(R.id.stream_metadata_textview);
        // setSelected(true) is what makes a TextView with marquee ellipsizing start scrolling. The
        // donate message gets the same treatment.
        metadataTextView.setSelected(true);
        // Starts as "" so onResume's equals("PlaybackIdle") check never runs on null.
        playbackState = "";

        // The defaults cover a launch with no channel picked: a placeholder name and an empty url,
        // which startPlayback turns into the missing-url message.
        streamName = preferences.getString("streamname_to_play", "No Channel Selected");
        streamUrl = preferences.getString("streamurl_to_play", "");
        mountName = preferences.getString("mountname_to_play", "");
        String organisation = preferences.getString("location_to_play", "Please select a channel");
        websiteUrl = preferences.getString("website_to_play", "");
        recordingsUrl = preferences.getString("recordingsurl_to_play", "");
        donateUrl = preferences.getString("donateurl_to_play", "");
        String donateMessage = preferences.getString("donate_message_to_play", "");
        salaahTimesUrl = preferences.getString("salaah_times_url_to_play", "");

        disableSubscription = preferences.getString("disable_subscription_to_play", "");
        String organisationEthos = preferences.getString("ethos_to_play", "");

        // Unique Autoplay and Notification Keys
        autoplayKey = "emadanilive_autoplay_" + mountName;
        notificationKey = "emadanilive_notification_" + mountName;

        // Unique Favourite Keys
        if (!mountName.isEmpty()) {
            // The favourite_ prefix is what the favourite_remove handler scans for when it checks
            // whether any favourite is left.
            favouriteKey = "favourite_" + mountName;
        } else {
            favouriteKey = "";
        }

        // Use short channel description - text before the comma
        String[] streamNameParts = streamName.split(",");
        // For "Channel A, Town" the short name is "Channel A". A name without a comma is used
        // whole.
        streamShortName = streamNameParts[0];
        ((TextView) rootView.findViewById(R.id.stream_name_textview)).setText(streamShortName);

        TextView organisationDetailsTextView = rootView.findViewById(R.id.stream_location_textview);

        // The details line is hidden only when both values are empty. organisation defaults to a
        // non-empty prompt, so it is empty only when stored that way.
        if (organisation.isEmpty() && organisationEthos.isEmpty()) {

            organisationDetailsTextView.setVisibility(View.GONE);

        } else {

          // Example: organisation "X" with ethos "Y" gives two lines, "X" and then "Organisation
          // Ethos: Y". With no organisation, only the ethos line is shown.
          if (!organisationEthos.isEmpty()) {

              if (organisation.isEmpty()) {

                  organisation = "Organisation Ethos: " + organisationEthos;

              } else {

                  organisation = organisation + "\n" + "Organisation Ethos: " + organisationEthos;

              }

          }

            organisationDetailsTextView.setText(organisation);

        }

        TextView donateMessageTextView = rootView.findViewById(R.id.donate_message);
        if (donateMessage.isEmpty()) {

            donateMessageTextView.setVisibility(View.GONE);

        } else {

            donateMessageTextView.setText(donateMessage);
            donateMessageTextView.setSelected(true);

        }

        // Recordings Button
        int buttonCount = 0;
        boolean recordingsButtonShown = false;
        Button recordingsButton = rootView.findViewById(R.id.RecordingsButton);
        // A stream on the checked host with a usable mount but no recordings url gets a button
        // wired to OpenRecordingsListener. The literal mount "null" counts as missing.
        if (recordingsUrl.isEmpty() && streamUrl.toLowerCase().contains("radiohub.example") &&
                !mountName.isEmpty() && !mountName.equals("null")) {

            // No recordings url - so when click button go to recordings directory
            recordingsButton.setOnClickListener(new OpenRecordingsListener(this));

            buttonCount++;
            recordingsButtonShown = true;

        } else {

            // An explicit recordings url counts unless it is "none" in any letter case.
            if (!recordingsUrl.isEmpty() && !recordingsUrl.toLowerCase().equals("none")) {

                recordingsButton.setOnClickListener(new ShowDescriptionListener(this));
                buttonCount++;
                recordingsButtonShown = true;

            } else {

                recordingsButton.setVisibility(View.GONE);

            }

        }

        // Donate Button
        Button donateButton = rootView.findViewById(R.id.DonateButton);
        if (!donateUrl.isEmpty()) {

            donateButton.setOnClickListener(new ShowLocationListener(this));
            buttonCount++;

        } else {

            donateButton.setVisibility(View.GONE);

        }

        // Salaah Button
        Button salaahButton = rootView.findViewById(R.id.SalaahTimesButton);
        if (!salaahTimesUrl.isEmpty()) {

            salaahButton.setOnClickListener(new ShowWebsiteListener(this));
            buttonCount++;

        } else {

            salaahButton.setVisibility(View.GONE);

        }

        // Website Button
        Button websiteSocialButton = rootView.findViewById(R.id.WebsiteButton);
        // && binds tighter than ||, so this reads: fewer than three buttons, and either a
        // non-empty website off the checked host, or a website on that host while no recordings
        // button is shown. Example: recordings, donate and salaah all shown gives a count of 3 and
        // hides it. An empty website url fails both alternatives and hides it too.
        if (buttonCount < 3 &&
                (!websiteUrl.toLowerCase().contains("radiohub.") && !websiteUrl.isEmpty() ||
                        websiteUrl.toLowerCase().contains("radiohub.") && !recordingsButtonShown)
        ) {

            websiteSocialButton.setOnClickListener(new ShowSocialListener(this));

        } else {

            websiteSocialButton.setVisibility(View.GONE);

        }

        ImageButton skipPlaybackButton = rootView.findViewById(R.id.skip_playback);
        // Skip, stop and reload each get their own listener holding this fragment. Their effect is
        // set in those listener classes.
        skipPlaybackButton.setOnClickListener(new StopServiceClickListener(this));

        ImageButton stopPlaybackButton = rootView.findViewById(R.id.stop_playback);
        stopPlaybackButton.setOnClickListener(new PlaybackIdleListener(this));

        // This is also onscreen restart button
        reloadButton = rootView.findViewById(R.id.reloadbutton);
        reloadButton.setOnClickListener(new StopServiceButtonListener(this));

        // Adjust the buttons once the layout has been drawn
        ConstraintLayout buttonLayout = rootView.findViewById(R.id.buttonlayout);
        // A global layout listener runs after layout passes, so the buttons have measured sizes by
        // then. It receives all four action buttons, including any set to GONE.
        buttonLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ButtonHeightSyncListener(this, buttonLayout, recordingsButton,
                        donateButton, salaahButton, websiteSocialButton));

        // Reset the auto open favourites flag
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("auto_open_favourites", false);
        // apply updates the in-memory value at once and writes it to disk later, so later reads in
        // this process already see false.
        editor.apply();

        return rootView;

    }

    @Override
    public void onPause() {
        super.onPause();

        // A pending autoplay retry is dropped here and not rescheduled on resume. Only a later
        // Ended or Error event posts it again.
        autoplayHandler.removeCallbacks(autoplayRunnable);
        // The same for a pending wait for the old service to stop; onResume checks again.
        waitHandler.removeCallbacks(waitForServiceRunnable);

    }

    /**
     * Runs on every return to the screen. It first rebuilds the subscription buttons from
     * preferences, so changes made elsewhere appear, and then decides how playback should resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Handle autoplay activation or deactivation
        TextView autoplayButton = rootView.findViewById(R.id.autoplay_button);
        TextView notificationsButton = rootView.findViewById(R.id.notifications_button);
        // Subscription buttons exist only for streams on the checked host and when subscriptions
        // are not disabled for the channel. Otherwise both are removed from the layout.
        if (streamUrl.toLowerCase().contains("radiohub.example") && !disableSubscription.equals("Yes")) {

            // Four cases come from the two keys: autoplay only, notifications only, both, or
            // neither. Each case pairs the button text and colour with its own listener.
            if (preferences.getString(autoplayKey, "").equals("Subscribed") ||
                    preferences.getString(notificationKey, "").equals("Subscribed")) {

                if (preferences.getString(autoplayKey, "").equals("Subscribed") &&
                        !preferences.getString(notificationKey, "").equals("Subscribed")) {

                    // Autoplay subscribed
                    autoplayButton.setText(getString(R.string.autoplay_enabled_btn));
                    autoplayButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.SubscribeButtonColour));
                    autoplayButton.setOnClickListener(new ToggleAutoplayListener(this));
                    notificationsButton.setText(getString(R.string.enable_notifications));
                    notificationsButton.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black));
                    notificationsButton.setOnClickListener(new AutoplayNotificationsWarningListener(this));

                } else if (preferences.getString(notificationKey, "").equals("Subscribed") &&
                        !preferences.getString(autoplayKey, "").equals("Subscribed")) {

                    // Notifications subscribed
                    autoplayButton.setText(getString(R.string.enable_autoplay));
                    autoplayButton.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black));
                    autoplayButton.setOnClickListener(new NotificationsAutoplayWarningListener(this));
                    notificationsButton.setText(getString(R.string.notifications_enabled));
                    notificationsButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.SubscribeButtonColour));
                    notificationsButton.setOnClickListener(new ToggleNotificationsListener(this));

                } else {

                    // Both subscribed
                    autoplayButton.setText(getString(R.string.autoplay_enabled_btn));
                    autoplayButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.SubscribeButtonColour));
                    autoplayButton.setOnClickListener(new ToggleAutoplayButtonListener(this));
                    notificationsButton.setText(getString(R.string.notifications_enabled));
                    notificationsButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.SubscribeButtonColour));
                    notificationsButton.setOnClickListener(new ToggleNotificationsButtonListener(this));

                }

            } else {

                // Activation button
                autoplayButton.setText(getString(R.string.enable_autoplay));
                autoplayButton.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black));
                autoplayButton.setOnClickListener(new AutoplayClickListener(this));
                notificationsButton.setText(getString(R.string.enable_notifications));
                notificationsButton.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black));
                notificationsButton.setOnClickListener(new NotificationsSubscribeListener(this));

            }

        } else {

            autoplayButton.setVisibility(View.GONE);
            notificationsButton.setVisibility(View.GONE);

        }

        // If user has taken another action to start a different service, then restart fragment
        // Stream url currently playing matches stream url to play, prevents starting a different service

        String currentlyPlaying = preferences.getString("currentlyplaying_url", "");
        String urlToPlay = preferences.getString("streamurl_to_play", "");

        // Restore the idle state saved before the fragment was recreated
        if (savedPlaybackState != null && savedPlaybackState.equals("PlaybackIdle")) {

            playbackState = savedPlaybackState;

        }

        // A different url to play means this fragment was built for an earlier channel.
        // MainActivity is relaunched with FRAGMENT set to "PlayerFromFCMAutoplay", and CLEAR_TOP
        // removes activities above it so a new fragment reads the new values.
        if (!streamUrl.equals(urlToPlay)) {

            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("FRAGMENT", "PlayerFromFCMAutoplay");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else {

            // currentlyPlaying will be empty immediately after a launch
            if (!currentlyPlaying.equalsIgnoreCase(streamUrl) &&
                    PlayerService.player != null) {

                // If trying to play a different channel, different stream url
                EventBus.getDefault().post(new ControlEvent("StopService"));

                // Wait for service to stop before trying to restart it
                waitHandler.postDelayed(waitForServiceRunnable, 100);

            } else {

                // An idle state, live or restored, keeps the play prompt on screen instead of
                // starting playback by itself.
                if (playbackState.equals("PlaybackIdle")) {

                    showStatusMessage(getString(R.string.playback_idle));

                } else {

                    startPlayback();

                }

            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop. Metadata sent while the fragment is
        // stopped is picked up from preferences in startPlayback instead.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles the reply from LicenceCheck, which showLicenceDialog starts with request code 5656.
     * Other codes and a null Intent are ignored. Licenced gives a success toast; otherwise any
     * returned message is shown. If that message equals the count-exceeded text,
     * ReviewLicenceUsage opens with the allowance, which is 0 when the extra is absent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 5656) {

            if (data != null) {

                String licenceStatus = data.getStringExtra("LICENCESTATUS");
                String licenceMessage = data.getStringExtra("LICENCEMESSAGE");
                Double licenceAllowance = data.getDoubleExtra("LICENCEALLOWANCE", 0);

                Toast toast;
                if (licenceStatus != null && licenceStatus.equals("Licenced")) {

                    toast = Toasty.success(requireActivity(), "Status: " + licenceStatus, Toast.LENGTH_SHORT, true);

                } else {

                    if (licenceMessage != null) {

                        toast = Toasty.error(requireActivity(),
                                                getString(R.string.autoplay_activation_failure) + " " + licenceMessage,
                                                Toast.LENGTH_LONG, true);
                        toast.show();

                        if (licenceMessage.equals(getString(R.string.licence_count_exceeded))) {

                            Intent intent = new Intent(getActivity(), ReviewLicenceUsage.class);
                            intent.putExtra("AutoplayLicenceAllowance", licenceAllowance);
                            startActivity(intent);

                        }

                        // Returns early because this error toast is already shown; the show call
                        // below serves the other two branches.
                        return;

                    } else {

                        toast = Toasty.error(requireActivity(), getString(R.string.autoplay_activate_error), Toast.LENGTH_LONG, true);

                    }

                }

                toast.show();

            }

        }

    }

    /**
     * OK opens LicenceCheck for a result, so its outcome arrives in onActivityResult. Cancel only
     * dismisses the dialog.
     */
    public final void showLicenceDialog(final String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // Open licence check page
                Intent intent = new Intent(getActivity(), LicenceCheck.class);
                startActivityForResult(intent, 5656); // 5656 is just a code to identify request

            }

        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        builder.show();

    }

    /**
     * A Handler built with no arguments uses the looper of the thread that creates the fragment,
     * the main thread in normal use, so its runnables may touch views.
     */
    public final Handler autoplayHandler = new Handler();
    /**
     * Posted 20000 ms after an ended or error event. It retries only when AutoplayActivated is
     * true; otherwise the status message stays.
     */
    public final Runnable autoplayRunnable = new Runnable() {
        @Override
        public void run() {

            // Activated
            if (preferences.getBoolean("AutoplayActivated", false)) {

                // Try to play again
                startPlayback();

            }

        }
    };

    public final void updateMetadataText() {

        // Blank or whitespace-only metadata clears the line. Otherwise the text is parsed as HTML
        // together with the bold label, so the metadata itself is read as HTML too.
        if (currentMetadata != null && !currentMetadata.trim().isEmpty()) {

            metadataTextView.setText(HtmlCompat.fromHtml("<b>Now Playing: </b>" + currentMetadata, HtmlCompat.FROM_HTML_MODE_LEGACY));

        } else {

            metadataTextView.setText("");

        }

    }

    /**
     * Cancels any pending autoplay retry first so it cannot fire on top of this start. It then
     * sets the loading look and leaves starting to the service through the StartServicePlay event.
     * The screen changes again when PlaybackEvent messages arrive.
     */
    public final void startServicePlayback() {

        autoplayHandler.removeCallbacks(autoplayRunnable);

        progressBar.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.INVISIBLE);
        reloadButton.setVisibility(View.INVISIBLE);
        playerControlView.setVisibility(View.INVISIBLE);

        currentMetadata = "";
        updateMetadataText();

        EventBus.getDefault().post(new ControlEvent("StartServicePlay"));

    }

    /**
     * Drives the stop poll that onResume starts when a service for another url is still running.
     */
    public final Handler waitHandler = new Handler();

    /**
     * Checks every 100 ms whether PlayerService.player has become null. There is no attempt limit:
     * polling continues until the player is cleared or onPause removes the callback.
     */
    public final Runnable waitForServiceRunnable = new Runnable() {
        @Override
        public void run() {

            if (PlayerService.player == null) {

                // Service has stopped, so start playback again
                startPlayback();

            } else {

                // Check again shortly
                waitHandler.postDelayed(waitForServiceRunnable, 100);

            }

        }

    };

    /**
     * Switches to the message view and chooses the reload button's look by comparing the message
     * with string resources, so the special cases need those exact strings. It also stops a
     * running service, which is how the idle, ended and error states end playback.
     */
    public final void showStatusMessage(String message) {

        progressBar.setVisibility(View.INVISIBLE);
        statusTextView.setVisibility(View.VISIBLE);
        statusTextView.setText(message);
        playerControlView.setVisibility(View.INVISIBLE);

        // Pick the play icon size for the current layout
        if (message.equals(getString(R.string.playback_idle))) {

            TextView smallLandscapeMarker = rootView.findViewById(R.id.isSmallLandscapeLayout);
            if (smallLandscapeMarker != null) {
                reloadButton.setImageResource(R.drawable.ic_play_circle_outline_black_48dp);
            } else {
                reloadButton.setImageResource(R.drawable.ic_play_circle_outline_black_96dp);
            }

        } else {

            reloadButton.setImageResource(R.drawable.ic_refresh_black_48dp);

        }

        if (message.equals(getString(R.string.missing_streamurl))) {

            // Hide full screen reload button when no stream url
            reloadButton.setVisibility(View.INVISIBLE);

        } else {

            reloadButton.setVisibility(View.VISIBLE);

        }

        currentMetadata = "";
        updateMetadataText();

        // if service running, then stop
        if (PlayerService.player != null) {

            EventBus.getDefault().post(new ControlEvent("StopService"));

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            // Restore the playback state saved before the fragment was recreated
            savedPlaybackState = savedInstanceState.getString("playBackStateSaved");

        }

        // Inform activity that Player Fragment has an action bar options menu
        setHasOptionsMenu(true);

    }

    /**
     * Visibility is worked out from preferences each time the menu is built. The favourite and
     * priority actions call invalidateOptionsMenu so this runs again with the new values.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_player, menu);

        MenuItem warningIconMenuItem = menu.findItem(R.id.warning_icon);

        MenuItem webPageMenuItem = menu.findItem(R.id.web_page);
        MenuItem favouriteAddMenuItem = menu.findItem(R.id.favourite_add);
        MenuItem favouriteRemoveMenuItem = menu.findItem(R.id.favourite_remove);
        MenuItem addPriorityMenuItem = menu.findItem(R.id.add_priority);
        MenuItem removePriorityMenuItem = menu.findItem(R.id.remove_priority);

        MenuItem shareChannelMenuItem = menu.findItem(R.id.share_channel);

        boolean autoplayActivated = preferences.getBoolean("AutoplayActivated", false);

        // If subscribed to autoplay but autoplay not activated then show warning icon
        warningIconMenuItem.setVisible(
                preferences.getString(autoplayKey, "").equals("Subscribed")
                        && !autoplayActivated);

        webPageMenuItem.setVisible(!websiteUrl.isEmpty());

        shareChannelMenuItem.setVisible(!mountName.isEmpty());

        // When a favourite key exists, exactly one of add and remove is visible, chosen by its
        // stored boolean.
        if (!favouriteKey.isEmpty()) {

            if (preferences.getBoolean(favouriteKey, false)) {

                favouriteAddMenuItem.setVisible(false);
                favouriteRemoveMenuItem.setVisible(true);

            } else {

                favouriteAddMenuItem.setVisible(true);
                favouriteRemoveMenuItem.setVisible(false);

            }

        } else {

            favouriteAddMenuItem.setVisible(false);
            favouriteRemoveMenuItem.setVisible(false);

        }

        // Priority items follow three cases. With an enabled, activated autoplay subscription and
        // another mount as main, remove is hidden and add keeps the visibility from the menu
        // resource. When this mount is the main one, remove keeps its resource visibility and add
        // is hidden. In every other case both are hidden.
        String MainMasjid = preferences.getString("main_masjid_mount", "");
        if (preferences.getString(autoplayKey, "").equals("Subscribed")
                && !disableSubscription.equals("Yes") && autoplayActivated) {

            if (!MainMasjid.equals(mountName)) {

                removePriorityMenuItem.setVisible(false);
                return;

            }

        } else {

            removePriorityMenuItem.setVisible(false);

        }

        addPriorityMenuItem.setVisible(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int selectedId = item.getItemId();

        if (selectedId == R.id.settings) {

            Intent intent = new Intent(getActivity(), SettingsMain.class);
            startActivity(intent);
            return true;

        }

        if (selectedId == R.id.app_info) {

            Intent intent = new Intent(getActivity(), AppInfo.class);
            startActivity(intent);
            return true;

        }

        if (selectedId == R.id.warning_icon) {

            String errorMessage = getString(R.string.player_autoplay_deactivated_error);
            // A missing LoggedInStatus defaults to "LoggedOut", so it gets the logged-out
            // explanation.
            if (preferences.getString("LoggedInStatus", "LoggedOut").equals("LoggedOut")) {

                errorMessage = getString(R.string.player_autoplay_logged_out_error);

            }

            showLicenceDialog(errorMessage);
            return true;

        }

        if (selectedId == R.id.favourite_add) {

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(favouriteKey, true);
            // Adding any favourite also sets favourites_enabled, since at least one now exists.
            editor.putBoolean("favourites_enabled", true);
            editor.apply();

            requireActivity().invalidateOptionsMenu();
            return true;

        }

        if (selectedId == R.id.favourite_remove) {

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(favouriteKey, false);
            editor.apply();

            // apply above already updated the in-memory map, so this key reads false here. Keys
            // containing favourite_ with a true value keep favourites_enabled set.
            // favourites_enabled itself does not match, because an s comes before its underscore.
            boolean atLeastOneFavouriteEnabled = false;
            for (Map.Entry<String, ?> stringEntry : preferences.getAll().entrySet()) {

                if (stringEntry.getKey().contains("favourite_") &&
                        preferences.getBoolean(stringEntry.getKey(), false)) {

                    atLeastOneFavouriteEnabled = true;

                }

            }

            if (!atLeastOneFavouriteEnabled) {

                editor = preferences.edit();
                editor.putBoolean("favourites_enabled", false);
                editor.apply();

            }

            requireActivity().invalidateOptionsMenu();


            return true;

        }

        if (selectedId == R.id.volume_up) {

            EventBus.getDefault().post(new ControlEvent("VolumeUp"));
            return true;

        }

        if (selectedId == R.id.volume_down) {

            EventBus.getDefault().post(new ControlEvent("VolumeDown"));
            return true;

        }

        if (selectedId == R.id.add_priority) {

            SharedPreferences.Editor editor = preferences.edit();
            // Only one main mount is stored, so writing it replaces any earlier choice.
            editor.putString("main_masjid_mount", mountName);
            editor.putString("main_masjid_desc", streamName);
            editor.apply();

            Toast toast = Toasty
                    .info(requireActivity(),
                            "Added "+streamShortName+" as My Main Masjid. This will override any other Autoplay Masjid. You can only have one Main Masjid.",
                            Toast.LENGTH_LONG,
                            true);
            toast.show();

            requireActivity().invalidateOptionsMenu();
            return true;

        }

        if (selectedId == R.id.remove_priority) {

            SharedPreferences.Editor editor = preferences.edit();
            // putString with a null value removes the key, so later getString calls return their
            // defaults.
            editor.putString("main_masjid_mount", null);
            editor.putString("main_masjid_desc", null);
            editor.apply();

            Toast toast = Toasty
                    .info(requireActivity(),
                            "Removed "+streamShortName+" as My Main Masjid. All autoplay Masjids now have the same priority.",
                            Toast.LENGTH_LONG,
                            true);
            toast.show();

            requireActivity().invalidateOptionsMenu();
            return true;

        }

        if (selectedId == R.id.web_page) {

            openCustomTab(websiteUrl);
            return true;

        }

        if (selectedId == R.id.share_channel) {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared text is a link ending in the mount name. This item is visible only when
            // mountName is non-empty.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.radiohub.co.example/" + mountName);
            sendIntent.setType("text/plain");

            Intent shareIntent = Intent.createChooser(sendIntent, null);
            startActivity(shareIntent);

        }

        return false;

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMetadataEvent(MetadataEvent metadataEvent) {

        // Delivered on the main thread, so the view is updated directly. An empty metadata string
        // clears the line.
        currentMetadata = metadataEvent.metadata;
        updateMetadataText();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaybackEvent(PlaybackEvent playbackEvent) {

        // The state is recorded before reacting, so onSaveInstanceState and onResume see it.
        // Strings not listed below are stored but trigger nothing.
        playbackState = playbackEvent.state;

        switch (playbackState) {
            case "PlaybackPlaying":

                // Playing and paused both go through startPlayback. Because the service player
                // exists by then, its running branch hides the spinner and attaches the
                // controller.
                startPlayback();
                break;

            case "PlaybackPaused":

                startPlayback();
                break;

            case "PlaybackBuffering":

                Toast toast = Toasty.info(requireActivity(), "Buffering.", Toast.LENGTH_LONG, true);
                toast.show();
                break;

            case "PlaybackIdle":

                showStatusMessage(getString(R.string.playback_idle));
                break;

            // Relaunches like onResume does when the stream URL has changed, so the fragment is rebuilt
            // for the new channel.
            case "StreamChanged":

                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("FRAGMENT", "PlayerFromFCMAutoplay");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                break;

            case "PlaybackEnded":

                showStatusMessage(getString(R.string.streaming_ended));
                // Ended and general error schedule an autoplay retry 20000 ms later. The 404 case
                // below shows its message without a retry.
                autoplayHandler.postDelayed(autoplayRunnable, 20000);  // 20 secs
                break;

            case "PlayBackError":

                showStatusMessage(getString(R.string.playback_error));
                autoplayHandler.postDelayed(autoplayRunnable, 20000);  // 20 secs
                break;

            case "PlayBackError404":

                showStatusMessage(getString(R.string.playback_error404));
                break;

        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Read back in onCreate. Only "PlaybackIdle" has any effect on restore.
        savedInstanceState.putString("playBackStateSaved", playbackState);

    }

}
