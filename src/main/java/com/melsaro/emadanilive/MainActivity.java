/*
 * Hosts the main screen with its bottom navigation, and picks the first screen from the launch
 * intent's FRAGMENT extra or the favourites setting. For notification launches it first copies the
 * stream details into the shared "Settings" preferences. It starts the LicenceCheck activity at
 * most once a day and shows a one-time login prompt on listed receiver models. Between onStart and
 * onStop it receives ControlEvent commands on the main thread, which start or stop PlayerService
 * or change the music volume. startPlayerService reads the stream to play from the same
 * preferences the navigation code fills.
 */
package com.melsaro.emadanilive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.exoplayer2.util.Util;

import app.listeners.ActivateLicenceClickListener;
import app.listeners.ControlEvent;
import app.listeners.DismissDialogClickListener;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {
    public SharedPreferences preferences;
    public boolean isActivating = false;

    /**
     * Opens the purchase page in a Custom Tab. If building or launching the tab throws, for
     * example when no app can handle it, the same URL opens in WebSiteActivity with the app name
     * as its description.
     */
    public void Purchase(MenuItem view) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // same toolbar colour for the dark and the light colour scheme
            CustomTabColorSchemeParams colorSchemeParams = new CustomTabColorSchemeParams.Builder().setToolbarColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary) | 0xff000000).build();
            // The colour above is OR-ed with 0xff000000, which sets its alpha byte to 255 so the
            // toolbar is always opaque; for example 0x80336699 becomes 0xff336699.
            builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, colorSchemeParams);
            builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, colorSchemeParams);
            builder.setStartAnimations(MainActivity.this, R.anim.fadein, R.anim.nothing);
            builder.setExitAnimations(MainActivity.this, R.anim.nothing, R.anim.fadeout);
            CustomTabsIntent customTabsIntent = builder.build();
            Uri data = Uri.parse(getString(R.string.eMadaniReceiverPurchaseURL));
            customTabsIntent.launchUrl(MainActivity.this, data);


        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(MainActivity.this, WebSiteActivity.class);
            intent.putExtra("STREAMDDESC", getString(R.string.app_name));
            intent.putExtra("URL", getString(R.string.eMadaniReceiverPurchaseURL));
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.nothing);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView;

        // PlayerService opens the same "Settings" file, so keys written here such as
        // streamurl_to_play are the ones the playback code reads.
        preferences = getSharedPreferences("Settings", MODE_PRIVATE);
        boolean isFavouritesEnabled = preferences.getBoolean("favourites_enabled", false);
        navView = findViewById(R.id.nav_view);

        //the bottom navigation bar
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navView, navController);


        // set custom toolbar with title
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        Intent launchIntent = getIntent();
        // Only on a fresh launch; when the activity is recreated, the navigation state is restored
        // rather than navigated again.
        if (savedInstanceState == null) {
            String fragmentName = launchIntent.getStringExtra("FRAGMENT");
            // These two launch modes open the player with whatever stream details the preferences
            // already hold.
            if ((fragmentName != null && fragmentName.equals("Player")) || (fragmentName != null && fragmentName.equals("PlayerFromFCMAutoplay")))
            {
                navController.navigate(R.id.navigation_player, null, null);
            }
            else if (fragmentName != null && fragmentName.equals("PlayerFromFCMNotification"))
            {    SharedPreferences.Editor editor = preferences.edit();
                // Copies each stream detail from the intent into the *_to_play keys. A missing
                // extra gives null, and putString with null removes that key.
                editor.putString("streamurl_to_play", launchIntent.getStringExtra("STREAMURL"));
                editor.putString("streamname_to_play", launchIntent.getStringExtra("STREAMDDESC"));
                editor.putString("mountname_to_play", launchIntent.getStringExtra("MOUNTNAME"));
                editor.putString("location_to_play", launchIntent.getStringExtra("LOCATION"));
                editor.putString("website_to_play", launchIntent.getStringExtra("WEBURL"));
                editor.putString("recordingsurl_to_play", launchIntent.getStringExtra("RECURL"));
                editor.putString("donateurl_to_play", launchIntent.getStringExtra("DONATEURL"));
                editor.putString("donate_message_to_play", launchIntent.getStringExtra("DONATEMESSAGE"));
                editor.putString("disable_subscription_to_play", launchIntent.getStringExtra("DISABLESUBSCRIPTION"));
                editor.putString("ethos_to_play", launchIntent.getStringExtra("ETHOS"));
                // apply() updates the in-memory preferences at once, so the player screen opened
                // on the next line already sees these values.
                editor.apply();
                navController.navigate(R.id.navigation_player, null, null);
            }

            else if (isFavouritesEnabled) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("auto_open_favourites", true);
                editor.apply();
                // Pops Channels off the back stack, inclusive, so pressing Back on Favourites does
                // not return to it.
                navController.popBackStack(R.id.navigation_channels, true);
                navController.navigate(R.id.navigation_favourites, null, null);
                // Swap at once, so the Channels screen is never built here and its view does not
                // clear auto_open_favourites before Favourites reads it.
                getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().executePendingTransactions();
            }
        }



        Date date = new Date();
        long dateMilliSecondsNow = date.getTime();
        // A missing timestamp defaults to now, so the 24-hour test below fails. For example, now +
        // 86,400,000 <= now is false, so no check runs until the key has been stored.
        long storedTimeStampOfLastCheck = preferences.getLong("TimeLicenceLastChecked", dateMilliSecondsNow);
        String LoggedInStatus = preferences.getString("LoggedInStatus", "LoggedOut");
        long FirstRunTimeStamp = preferences.getLong("FirstRunTimeStamp", 0);


        //1 minute now gives 60000
        long twentyfourHoursToSeconds = 24 * 60 * 60000;


        // A licence check needs both a last-check time at least 24 hours old and a logged-in
        // status. Otherwise the first-run branch may run instead.
        if (storedTimeStampOfLastCheck + twentyfourHoursToSeconds <= dateMilliSecondsNow && LoggedInStatus.equals("LoggedIn")) {
            // only after 24 hours then go and check the licence
            // 86,400,000
            Map<String, ?> allEntries = preferences.getAll();
            boolean isAutoPlayLicenceExists = false;
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                // Any key containing this text counts, so one stored autoplay licence is enough to
                // start the check.
                if (entry.getKey().contains("emadanilive_autoplay_"))
                    isAutoPlayLicenceExists = true;
            }
            if (isAutoPlayLicenceExists) {
                Intent intent = new Intent(MainActivity.this, LicenceCheck.class);
                // Request code 5656 is the value onActivityResult matches to read the licence
                // result.
                startActivityForResult(intent, 5656);
            }
        } else {
            // Zero is the default, so this block runs only until a first-run timestamp has been
            // stored.
            if (FirstRunTimeStamp == 0) {


                String model = Build.MODEL;
                String[] eMadaniReceiversModels = getResources().getStringArray(R.array.eMadaniReceiversModels);
                // The model is lower-cased before lookup, so entries in the resource array must be
                // lower case to match.
                if (Arrays.asList(eMadaniReceiversModels).contains(model.toLowerCase())) {

                    if (LoggedInStatus.equals("LoggedOut")) {

                        //log in
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                        builder1.setTitle(getString(R.string.log_in_title_receiver));
                        builder1.setMessage(getString(R.string.log_in_message_receiver));
                        // Not cancelable, so the user must press Yes or No to close it.
                        builder1.setCancelable(false);
                        builder1.setPositiveButton(
                                "Yes",
                                new ActivateLicenceClickListener(MainActivity.this));

                        builder1.setNegativeButton(
                                "No",
                                new DismissDialogClickListener(MainActivity.this));

                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }

                }
                // Stored whether or not the prompt was shown, so the model check and prompt happen
                // on the first launch only.
                SharedPreferences.Editor editor4 = preferences.edit();
                editor4.putLong("FirstRunTimeStamp", dateMilliSecondsNow);
                editor4.apply();
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Rewritten on every creation of the activity.
        editor.putString("version_in_use", "2.5.0");
        editor.apply();
    }

    /**
     * Runs on the main thread. Events are only received between the register call in onStart and
     * the unregister call in onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)

    public void onServiceStartStopEvent(ControlEvent controlEvent) {


        // Commands not listed are ignored. A null command would throw, because a switch on a null
        // String raises NullPointerException.
        switch (controlEvent.command) {
            case "StartServicePlay":
            {
                startPlayerService(true);
                break;
            }
            case "StartServicePaused":
            {
                startPlayerService(false);
                break;
            }
            case "StopService":
            {
                // Stopping the service runs its onDestroy, which releases the player and resets
                // the playback status.
                Intent intent = new Intent(MainActivity.this, PlayerService.class);
                stopService(intent);
                break;
            }
            case "VolumeUp": {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    // Raises the music stream one step and shows the system volume UI.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }

                break;
            }
            case "VolumeDown": {
                AudioManager audioManager;
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }

                break;
            }

        }
    }



  /**
   * Starts PlayerService with the stream stored under streamurl_to_play, or an empty URL if none
   * is stored. The play flag is sent as the text "True" or "False", because the service only plays
   * when it reads exactly "True". ExoPlayer's Util.startForegroundService uses
   * startForegroundService on Android 8.0 and later, which obliges the service to call
   * startForeground.
   */
  public final void startPlayerService(Boolean playWhenReady) {
        String streamDesc = preferences.getString("streamname_to_play","No Channel Selected");
      String streamUrl = preferences.getString("streamurl_to_play","");
        Intent serviceIntent = new Intent(MainActivity.this, PlayerService.class);
        serviceIntent.putExtra("STREAMURL",streamUrl);
        serviceIntent.putExtra("STREAMDDESC",streamDesc);
      serviceIntent.putExtra("PLAYWHENREADY",( playWhenReady ? "True" : "False"));
        Util.startForegroundService(MainActivity.this, serviceIntent);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an Intent, or from another request, is ignored.
        if (requestCode == 5656 && data != null) {
            String result = data.getStringExtra("LICENCESTATUS");
            String alternativeMessage = data.getStringExtra("LICENCEMESSAGE");
            // Falls back to 0 when LicenceCheck sends no allowance.
            Double returnedStreamLimit = data.getDoubleExtra("LICENCEALLOWANCE",0);


            // When isActivating is false, this is the daily background check started from
            // onCreate. Then success is only logged and a failure is shown as an error toast.
            if (!isActivating) {
                //this is auto checking to confirm that the licence exists, it is not to
                //notify a failure.
                if (result != null && result.equals("Licenced")) {
                    Log.i("MainActivity", "Autoplay Licence Exists");
                } else {
                    //if not successful, the user did not activate the Autoplay licence via the button
                    //so just notify the problem.
                    Toast toast;
                    if (alternativeMessage != null) {

                        // Adds the message sent back by LicenceCheck to the generic recheck error.
                        toast = Toasty.error(MainActivity.this, getString(R.string.autoplay_recheck_error) + " " + alternativeMessage, Toast.LENGTH_LONG, true);
                    } else {

                        toast = Toasty.error(MainActivity.this, getString(R.string.autoplay_recheck_error)+ " " + getString(R.string.autoplay_activate_error), Toast.LENGTH_LONG, true);
                    }
                    toast.show();
                }
            } else {
                //this is user activation of the autoplay licence
                if (result != null && result.equals("Licenced")) {
                    Toast toast2;
                    // A duration of 0 equals Toast.LENGTH_SHORT.
                    toast2 = Toasty.success(MainActivity.this, "Status: " + result, 0, true);
                    toast2.show();
                } else {
                    Toast toast;
                    if (alternativeMessage != null) {
                        Toast toast2 = Toasty.error(MainActivity.this,  getString(R.string.autoplay_activation_failure) + " " + alternativeMessage, Toast.LENGTH_LONG, true);
                        toast2.show();
                        //show the licence usage screen if the stream count is exceeded

                        if (alternativeMessage.equals(getString(R.string.licence_count_exceeded)))
                        {
                            Intent intent = new Intent(MainActivity.this, ReviewLicenceUsage.class);
                            intent.putExtra("AutoplayLicenceAllowance",returnedStreamLimit);
                            startActivity(intent);
                        }
                    } else {

                        toast = Toasty.error(MainActivity.this, getString(R.string.autoplay_activate_error), Toast.LENGTH_LONG, true);
                        toast.show();
                    }


                }
            }





        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Plays the fade-out when the activity is paused.
        overridePendingTransition(R.anim.nothing, R.anim.fadeout);
        SharedPreferences.Editor editor = preferences.edit();
        // Clears the stored region each time the activity is paused.
        editor.putString("selectedRegion", "");
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
     // Rebuilds the options menu each time the activity resumes.
     invalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop. Registering twice without it would make
        // EventBus throw.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


}
