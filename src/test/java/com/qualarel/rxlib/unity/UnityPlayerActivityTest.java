/*
 * Robolectric tests that start UnityPlayerActivity from the package's launcher intent and check,
 * through the messages the player and ad classes log, which calls reach the engine and the ads.
 * Helpers build the activity, read log messages by tag, move the main looper's clock and take the
 * next started intent. The back key, sent as a key event, drives the rate-us and store flow.
 * Launches within one test add to the stored count, and the After hook resets the static premium
 * flag so that no test leaks it into the next.
 */
package com.qualarel.rxlib.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ab.FullscreenAd;
import ad.AdHelper;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.qualarel.rx.BaseActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /**
     * Compared, with the view action in front, against what storeOpened returns.
     */
    private static final String STORE_PAGE = "market://details?id=com.qualarel.rxlib.unity";

    @After
    public void unpaid() {
        // premium is static, so without this reset a test that sets it would make every later test
        // see a paid user.
        AdHelper.premium = false;
    }

    private static ActivityController<UnityPlayerActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.qualarel.rxlib.unity");
        // Fails early if the launcher entry points at any class other than UnityPlayerActivity,
        // since every test depends on it.
        assertEquals(UnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the activity is fully shown
        // when a test begins.
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
    }

    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        // Only the message text is kept, in log order, so tests compare exact strings such as
        // "show fullscreen true".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void advance(long millis) {
        // Runs the main-looper tasks that fall due within the given time, which is how the
        // one-minute timer and the ad's load delay are reached without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String storeOpened(UnityPlayerActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Gives null when nothing was started. getNextStartedActivity also takes the intent off
        // the queue, so each call sees only starts made since the last one.
        return started == null ? null : started.getAction() + " " + started.getData();
    }

    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private static boolean back(UnityPlayerActivity activity) {
        // Goes through dispatchKeyEvent, the same path that both starts the rate or store flow and
        // passes the key on to the player.
        return activity.dispatchKeyEvent(BACK);
    }

    @Test
    public void launcherIntentStartsThePlayerInItsContainer() {
        UnityPlayerActivity activity = launch().get();
        RelativeLayout container = activity.findViewById(R.id.unityContaier);
        assertEquals(activity.mUnityPlayer, container.getChildAt(0));
        assertTrue(activity.mUnityPlayer.hasFocus());
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, ui & View.SYSTEM_UI_FLAG_FULLSCREEN);
        // get(0) shows that constructing the player was the first call ever logged for it.
        assertEquals("started", logged("UnityPlayer").get(0));
    }

    @Test
    public void lifecycleReachesThePlayerAndOnlyCriticalTrimIsLowMemory() {
        ActivityController<UnityPlayerActivity> controller = launch();
        UnityPlayerActivity activity = controller.get();
        // RUNNING_LOW must not reach the player but RUNNING_CRITICAL must. With onLowMemory, that
        // gives the expected count of two at the end.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(logged("UnityPlayer").contains("lowMemory"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onLowMemory();
        controller.pause().resume().windowFocusChanged(true);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Only a prefix is checked later, since the logged Configuration text depends on the whole
        // device setup.
        controller.configurationChange(landscape);
        controller.pause().stop().destroy();
        List<String> calls = logged("UnityPlayer");
        assertEquals(2, calls.stream().filter("lowMemory"::equals).count());
        assertTrue(calls.containsAll(List.of("pause", "resume", "windowFocusChanged true", "quit")));
        assertTrue(calls.stream().anyMatch(call -> call.startsWith("configurationChanged")));
    }

    @Test
    public void inputReachesThePlayerAndItsAnswerComesBack() {
        UnityPlayerActivity activity = launch().get();
        // The same touch is sent both as a touch and as a generic motion event. Each call must
        // answer true, which is the answer the player's injectEvent gives.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        // The constructor that takes a string makes an ACTION_MULTIPLE event, the third kind of
        // key event.
        KeyEvent multiple = new KeyEvent(SystemClock.uptimeMillis(), "text", 0, 0);
        assertTrue(activity.onTouchEvent(touch));
        assertTrue(activity.onGenericMotionEvent(touch));
        assertTrue(activity.dispatchKeyEvent(down));
        assertTrue(activity.dispatchKeyEvent(up));
        assertTrue(activity.dispatchKeyEvent(multiple));
        List<String> calls = logged("UnityPlayer");
        for (Object event : List.of(touch, down, up, multiple)) {
            // Matching on toString ties each event to its own log line, so each event must reach
            // the player with the same description it had here.
            assertTrue(event.toString(), calls.contains("injectEvent " + event));
        }
    }

    private static void showFromScriptThread() throws InterruptedException {
        // Calls the static show method from a thread other than main. After join, idling the main
        // looper runs any work that the call posted to the main thread.
        Thread script = new Thread(UnityPlayerActivity::showUnityFullscreenAd);
        script.start();
        script.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unityFullscreenAdShowsFromAnyThreadOnlyWhenReady() throws InterruptedException {
        launch();
        showFromScriptThread();
        // Right after launch the unity ad is still loading, so a show request must log no show.
        // After LOAD_MILLIS (1000 ms) it is ready, and the same request logs a show with option
        // false.
        assertFalse(logged("FullscreenAd").contains("show unity_fullscreen false"));
        advance(FullscreenAd.LOAD_MILLIS);
        showFromScriptThread();
        assertTrue(logged("FullscreenAd").contains("show unity_fullscreen false"));
    }

    @Test
    public void newIntentIsWhatGetIntentReturns() {
        ActivityController<UnityPlayerActivity> controller = launch();
        Intent newest = new Intent("newest");
        controller.newIntent(newest);
        // getIntent must return the newest intent rather than the launch one.
        assertEquals("newest", controller.get().getIntent().getAction());
    }

    @Test
    public void backBeforeEnoughLaunchesOpensTheStoreAndReachesThePlayer() {
        UnityPlayerActivity activity = launch().get();
        // On a first launch the count is 1, below 3, so back opens the store page with no dialog,
        // and the key still reaches the player.
        assertTrue(back(activity));
        assertEquals(Intent.ACTION_VIEW + " " + STORE_PAGE, storeOpened(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(logged("UnityPlayer").contains("injectEvent " + BACK));
    }

    @Test
    public void rateUsDialogUntilTheUserChoosesToRate() {
        UnityPlayerActivity activity = null;
        // Each launch adds one to the stored count, so after three launches the dialog is due.
        // activity keeps the last instance.
        for (int i = 0; i < BaseActivity.LAUNCHES_BEFORE_RATE_US; i++) {
            activity = launch().get();
        }
        back(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Later only dismisses the dialog: nothing is stored and no store page opens, so the next
        // back shows the dialog again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(storeOpened(activity));

        back(activity);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Rate stores the rated flag and opens the store.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW + " " + STORE_PAGE, storeOpened(activity));

        back(activity);
        // Once rated, back builds no new dialog, so the latest one is still the old dialog. Back
        // then opens the store again directly, as a new start, since the earlier one was already
        // taken.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Intent.ACTION_VIEW + " " + STORE_PAGE, storeOpened(activity));
    }

    @Test
    public void autoFireShowsTheBaseAdForAnUnpaidUser() {
        launch();
        assertFalse(logged("FullscreenAd").contains("show fullscreen true"));
        advance(BaseActivity.AUTO_FIRE_MILLIS);
        // Exactly one show by 60 000 ms: the base ad was ready at 1000 ms, and after the show its
        // reload and the timer's next round both fall due later.
        assertEquals(1, logged("FullscreenAd").stream().filter("show fullscreen true"::equals).count());
    }

    @Test
    public void premiumUserGetsNoBaseAdButTheUnityAd() {
        AdHelper.premium = true;
        launch();
        advance(BaseActivity.AUTO_FIRE_MILLIS);
        // Only the unity ad's load is logged. The ad constructor always logs a load, so for a
        // premium user the base ad is never created, and the unity ad is not shown unless asked
        // for.
        assertEquals(List.of("load unity_fullscreen"), logged("FullscreenAd"));
    }
}
