package com.melsaro.emadanilive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page from the "URL" extra in a WebView with JavaScript and DOM storage on, and titles
 * the toolbar with the "STREAMDDESC" extra. Links ending in an audio file extension open
 * RecordingsPlayback instead of loading in the page. The chrome client lays HTML video custom
 * views over the whole window and restores the earlier UI flags and orientation when they close.
 * Back steps through the WebView history before leaving the screen. WebView state is saved into
 * the instance bundle, so the initial URL is loaded only on a fresh start.
 */
public class WebSiteActivity extends AppCompatActivity {
    public WebView webView;

    public String streamDescription;

    /**
     * Holds at most one custom view plus the window state captured when it appeared.
     * onHideCustomView reads the callback and the saved values that onShowCustomView set, so the
     * two calls must come in pairs.
     */
    public class FullscreenChromeClient extends WebChromeClient {
        public View customView;
        public int originalOrientation;
        public int originalSystemUiVisibility;
        public CustomViewCallback customViewCallback;

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Gives no poster while no custom view is showing; otherwise it decodes the
            // default_video_poster drawable.
            if (customView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.default_video_poster);
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            // Clearing the reference lets the next onShowCustomView go ahead instead of being
            // rejected.
            customView = null;

            getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
            setRequestedOrientation(originalOrientation);

            // Tells the WebView the view is gone, then drops the callback so it is not reused.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                // Only one custom view at a time: a second request is told its view is hidden at
                // once, and the current one stays.
                callback.onCustomViewHidden();
                return;
            }

            // The UI flags and orientation are captured before the fullscreen flags below replace
            // them, so onHideCustomView can restore exactly these values.
            customView = view;
            originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            originalOrientation = getRequestedOrientation();

            customViewCallback = callback;

            ((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Immersive fullscreen hides the status and navigation bars, and the layout flags keep
            // the content laid out as if those bars were absent.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    public class AudioRedirectClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching is by URL suffix only, so for example "a.mp3?x=1" does not match and loads
            // in the page as usual.
            if (url.endsWith(".mp3") || url.endsWith(".ogg") || url.endsWith(".flac") || url.endsWith(".wma") ||
                    url.endsWith(".wav") || url.endsWith(".aac") || url.endsWith(".opus") || url.endsWith(".m4a")) {
                Intent intent = new Intent(WebSiteActivity.this, RecordingsPlayback.class);
                intent.putExtra("STREAMURL", url);
                // The key is spelled "STREAMDDESC", the same spelling onCreate reads, so the
                // receiving screen must use that spelling too.
                intent.putExtra("STREAMDDESC", streamDescription);
                startActivity(intent);
                // Returning true stops the WebView from loading the audio URL itself.
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fadein, R.anim.nothing);

        setContentView(R.layout.activity_web_site);

        Intent intent = getIntent();
        streamDescription = intent.getStringExtra("STREAMDDESC");
        String playURL = intent.getStringExtra("URL");

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(streamDescription);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);

        webView.setWebViewClient(new AudioRedirectClient());
        webView.setWebChromeClient(new FullscreenChromeClient());

        // On recreation, onRestoreInstanceState restores the saved history, and loading the URL
        // here would replace it.
        if (savedInstanceState == null) {
            webView.loadUrl(playURL);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sends the toolbar Up button through onBackPressed, so it steps back through page
            // history as well.
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // intercept this for user presses Go Back button
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            // With no page history left, the dispatcher handles the press, which by default
            // finishes the activity.
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView back/forward list in the same bundle that onRestoreInstanceState
        // later gets.
        webView.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // enter the fade out animation
        overridePendingTransition(R.anim.nothing, R.anim.fadeout);
    }
}
