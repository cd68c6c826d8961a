// Stand-in for the ad SDK's fullscreen ad, which can't be had here. It loads on the main thread after
// LOAD_MILLIS, then reports ready; shown, it starts, closes at once (as if dismissed) and loads anew,
// telling its listener each step and logging it.
package ab;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class FullscreenAd {

    public static final long LOAD_MILLIS = 1000;
    private static final String TAG = "FullscreenAd";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placement;
    private final FullscreenAdListener listener;
    private boolean ready;

    public FullscreenAd(Context context, String placement, FullscreenAdListener listener) {
        this.placement = placement;
        this.listener = listener;
        load();
    }

    private void load() {
        Log.i(TAG, "load " + placement);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onAdLoaded();
            }
        }, LOAD_MILLIS);
    }

    public boolean isReady() {
        return ready;
    }

    public void show(boolean option) {
        if (!ready) {
            return;
        }
        ready = false;
        Log.i(TAG, "show " + placement + " " + option);
        listener.onAdStarted();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
                load();
            }
        });
    }
}
