/*
 * Plays a live stream in a WebView by loading a bundled HTML page and exchanging messages with it
 * in both directions. setLiveStreamref stores the stream reference and loads the page with a
 * bridge named AndroidFunction. The page reports events through onReceivePlayerMsg, and
 * receiveMessage turns them into calls on the page's remotePage object and on the hosting
 * PlayerActivity. When the page reports onReady, the stored reference is sent as playVideo and
 * playback starts, so the reference is already set by then. Callbacks cast the Context to both
 * Activity and PlayerActivity, so the view must be hosted by a PlayerActivity.
 */
package galrafen.com.tv_android_tv.player;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import galrafen.com.tv_android_tv.PlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveStreamPlayer extends WebView {
    /**
     * State codes. In this class only play and pause assign one, PLAYING and PAUSED; before either
     * runs, mPlayerState stays -1.
     */
    public static int STATE_UNSTARTED= 0;
    public static int STATE_ENDED= 1;
    public static int STATE_PLAYING= 2;
    public static int STATE_PAUSED= 3;
    public static int STATE_BUFFERING= 4;
    public static int STATE_CUED= 5;
    private Context mContext;
    private String mLiveStreamref;
    private WebSettings webSettings;

    private int mPlayerState = -1;

    public LiveStreamPlayer(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public LiveStreamPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public LiveStreamPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }
    /**
     * Setup shared by every constructor: fill the parent, enable scripts, allow autoplay without a
     * user gesture, skip the cache, and allow file and content access so the asset page can load.
     */
    private void init() {
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        webSettings = getSettings();
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Removes all cookies from the app-wide CookieManager, not only this view's, each time a
        // player is constructed.
        CookieManager.getInstance().removeAllCookies(null);
        // The view is not focusable, so key focus stays on the activity's own views rather than on
        // the page.
        setFocusable(false);
    }

    /**
     * Loading starts immediately. The reference itself is read later, when the page sends onReady.
     */
    public void setLiveStreamref(String liveStreamref) {
        mLiveStreamref = liveStreamref;
        initPlayer();
    }

    private void initPlayer() {
        // The bridge is added before loadUrl so the page can reach
        // AndroidFunction.onReceivePlayerMsg as soon as it runs.
        addJavascriptInterface(new LivestreamJavaScriptInterface(), "AndroidFunction");
        loadUrl("file:///android_asset/livestream_html");
    }
    /**
     * Turns a command into a javascript: URL. JSONObject.quote wraps and escapes the id, so id abc
     * becomes remotePage.loadVideo("abc"). A missing id gives "", and unknown actions do nothing.
     */
    public void sendMessage(String action, JSONObject msg) {
        if (action.equals("playVideo")) {
            String id = msg.optString("id", "");
            loadUrl("javascript:remotePage.loadVideo(" + JSONObject.quote(id) + ")");
            Log.v("livestreamplayer", id);
        } else if (action.equals("play")) {
            loadUrl("javascript:remotePage.play()");
        } else if (action.equals("pause")) {
            loadUrl("javascript:remotePage.pause()");
        }
    }
    /**
     * Bridge calls arrive on a background thread, not the UI thread, so every WebView call here is
     * posted with runOnUiThread; the log branch only writes to logcat.
     */
    public void receiveMessage(String action, String msg) {

        if (action.equals("onPlay")) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                public void run() {
                    loadUrl("javascript:remotePage.play()");
                }
            });
        } else if (action.equals("onPause")) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                public void run() {
                    loadUrl("javascript:remotePage.pause()");
                }
            });
        } else if (action.equals("onReady")) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                public void run() {
                    // All ready steps run in one UI-thread task so their order holds: resume
                    // communication, load the stored stream, start it, then hide the activity's
                    // loading view.
                    startCommunicate();
                    JSONObject msg = new JSONObject();
                    try {
                        // If mLiveStreamref is null, put removes the key rather than storing a
                        // value, so sendMessage reads an empty id.
                        msg.put("id", mLiveStreamref);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendMessage("playVideo", msg);
                    loadUrl("javascript:remotePage.play()");
                    ((PlayerActivity)mContext).hideLoadingView();
                }
            });
        } else if (action.equals("log")) {
            Log.d("livestream.player:log", msg);
        }
    }

    /**
     * The state is recorded at once on the caller's thread; the page call and the activity's
     * playerPlay run later on the UI thread.
     */
    public void play() {
        mPlayerState = STATE_PLAYING;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                loadUrl("javascript:remotePage.play()");
                ((PlayerActivity)mContext).playerPlay();
            }
        });
    }
    public void pause() {
        mPlayerState = STATE_PAUSED;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                loadUrl("javascript:remotePage.pause()");
                ((PlayerActivity)mContext).playerPause();
            }
        });
    }

    public void stopCommunicate() {
        loadUrl("javascript:remotePage.stopCommunicate()");
    }

    public void startCommunicate() {
        loadUrl("javascript:remotePage.startCommunicate()");
    }

    public int getmPlayerState() {
        return mPlayerState;
    }

    /**
     * Loads a blank page first, then releases the WebView.
     */
    @Override
    public void destroy() {
        clearPlayer();
        super.destroy();
    }

    public void clearPlayer() {
        loadUrl("about:blank");
    }

    private class LivestreamJavaScriptInterface {
        @JavascriptInterface
        public void onReceivePlayerMsg(String action, String msg) {
            receiveMessage(action, msg);
        }
    }
}
