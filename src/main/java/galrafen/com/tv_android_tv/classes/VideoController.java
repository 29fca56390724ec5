/*
 * Bridges a YouTubePlayerView's page and its Java side: the constants are JavaScript URLs for
 * loadUrl, and the annotated methods are exposed to page script. Those calls arrive on a WebView
 * thread, not the UI thread, so each posts its work to the view.
 */
package galrafen.com.tv_android_tv.classes;

import android.util.Log;
import android.webkit.JavascriptInterface;

import galrafen.com.tv_android_tv.player.YouTubePlayerView;

public class VideoController {
    /**
     * LOAD, CUE and SEEK_TO are format strings, so their %s and %f parts must be filled with
     * String.format before loading.
     */
    public static final String LOAD = "javascript:remotePage.loadVideo(%s,%f)";
    public static final String CUE = "javascript:remotePage.cueVideo(%s)";
    public static final String PLAY = "javascript:remotePage.onVideoPlay()";
    public static final String PAUSE = "javascript:remotePage.onVideoPause()";
    public static final String STOP = "javascript:remotePage.onVideoStop()";
    public static final String SEEK_TO = "javascript:remotePage.onSeekTo(%f)";

    private YouTubePlayerView mYouTubePlayerView;

    public VideoController(YouTubePlayerView player) {
        mYouTubePlayerView = player;
    }

    @JavascriptInterface
    public void onReady(String msg){
        mYouTubePlayerView.post(new Runnable() {
            @Override
            public void run() {
                mYouTubePlayerView.loadUrl(PLAY);
            }
        });
    }

    @JavascriptInterface
    public void onStateChange(final String state) {
        mYouTubePlayerView.post(new Runnable() {
            @Override
            public void run() {
                mYouTubePlayerView.setState(state);
                Log.v("videocontroller", ""+mYouTubePlayerView.getState());
            }
        });
    }
}
