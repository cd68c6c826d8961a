/*
 * Hosts a Unity player inside a fullscreen activity. onCreate builds the layout and the player,
 * then every lifecycle callback and input event is forwarded to that player. Pressing back first
 * calls either showRateUsDialog or openGooglePlay, and the key is still passed to Unity. A static
 * reference to the live activity and a static ad let the static showUnityFullscreenAd reach the
 * current instance. onResume refreshes that reference, and onDestroy clears both fields only when
 * the destroyed activity is still the current one.
 */
package com.qualarel.rxlib.unity;

import ab.FullscreenAdListener;
import ab.FullscreenAd;
import ad.AdHelper;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.qualarel.rx.BaseActivity;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends BaseActivity {

    protected UnityPlayer mUnityPlayer;
    /**
     * Set in onCreate and onResume, and cleared in onDestroy only when it still points to the
     * instance being destroyed.
     */
    private static UnityPlayerActivity _instance;
    /**
     * Shared by all instances; each onCreate replaces it with a new ad bound to the newer
     * activity.
     */
    private static FullscreenAd unityFullscreenAd;

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        _instance = this;

        hideStatusBar();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.unity);

        RelativeLayout container = findViewById(R.id.unityContaier);

        mUnityPlayer = new UnityPlayer(this);
        mUnityPlayer.requestFocus();

        container.addView(mUnityPlayer);
        initStat();
        // The two BaseActivity setups run only for non-premium users, while the Unity-requested ad
        // below is created in either case.
        if (!AdHelper.isPremium(UnityPlayerActivity.this)) {
            addFullscreenAd();
            addAutoFire();
        }

        addUnityFullscreenAd();

    }

    private void addUnityFullscreenAd() {
        // The listener reacts to nothing, so the ad appears only when showUnityFullscreenAd finds
        // it ready.
        unityFullscreenAd = new FullscreenAd(this, "unity_fullscreen", new FullscreenAdListener() {
            @Override
            public void onAdStarted() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailed() {

            }
        });
    }


    private void hideStatusBar() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
        mUnityPlayer.quit();
        // The guard stops an older instance, destroyed after a newer one has started, from wiping
        // the newer instance's references.
        if (_instance == this) {
            _instance = null;
            unityFullscreenAd = null;
        }
        super.onDestroy();
    }

    // Pause Unity
    @Override public void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override public void onResume()
    {
        super.onResume();
        _instance = this;
        mUnityPlayer.resume();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level reaches Unity as a low-memory signal; other trim levels
        // go to the superclass alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }


    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE events are injected here; down and up events take the normal
        // dispatch and reach onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)  { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back runs the rate-us or store step and then still falls through to injection, so Unity
        // sees the key too.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (shouldShowRateUs()) {
                showRateUsDialog();
            } else {
                openGooglePlay();
            }
        }
        return mUnityPlayer.injectEvent(event);
    }
    @Override public boolean onTouchEvent(MotionEvent event)         { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps getIntent returning the newest intent; nothing else here reacts to it.
        this.setIntent(intent);
    }

    public static void showUnityFullscreenAd() {
        // Static and callable from any thread, so the show is posted to the UI thread. Does nothing
        // while no activity is alive: before onCreate has run, or after onDestroy.
        if (_instance == null) {
            return;
        }
        _instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The ad is read again on the UI thread because onDestroy may have cleared it
                // after the post was queued.
                if (unityFullscreenAd != null && unityFullscreenAd.isReady()) {
                    unityFullscreenAd.show(false);
                }

            }
        });
    }


}
