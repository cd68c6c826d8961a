// Stand-in for the ad SDK's listener, which can't be had here: the callbacks that FullscreenAd makes.
package ab;

public interface FullscreenAdListener {
    void onAdStarted();

    void onAdClosed();

    void onAdClicked();

    void onAdLoaded();

    void onAdFailed();
}
