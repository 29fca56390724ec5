/*
 * Plays one YouTube video in a WebView whose player page is fetched over the network instead of
 * bundled. setYouTubeIdAndHtml stores the video id and fetches the page from the URL in
 * TvSharedPreferences. On success the HTML is loaded under a youtube.com base URL with the
 * AndroidFunction bridge attached. The page then drives receiveMessage: APIready makes loadPlayer
 * send initPlayer with the stored id, onPlayerReady hides the loading view, plays and seeks to
 * mCurTime, and ENDED asks PlayerActivity for the next episode. mCurTime is shared by page time
 * updates, forward and backward seeks and setmCurTime, so a time preset before the player is ready
 * is where playback resumes.
 */
package galrafen.com.tv_android_tv.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import galrafen.com.tv_android_tv.PlayerActivity;
import galrafen.com.tv_android_tv.classes.TvOkHttpCallback;
import galrafen.com.tv_android_tv.classes.TvOkHttpClient;
import galrafen.com.tv_android_tv.utils.TvSharedPreferences;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class YouTubePlayerView extends WebView {
    public static int STATE_UNSTARTED= 0;
    public static int STATE_ENDED= 1;
    public static int STATE_PLAYING= 2;
    public static int STATE_PAUSED= 3;
    public static int STATE_BUFFERING= 4;
    public static int STATE_CUED= 5;
    private Context mContext;
    private String LOG_TAG = YouTubePlayerView.class.getSimpleName();
    private String youTubePlayerHtml;
    private String mYouTubeId;
    /**
     * Last known position. Page updates replace it, forward and backward shift it, and it starts
     * at 0.
     */
    private float mCurTime = 0;
    private WebViewClient customWebViewClient;
    private WebChromeClient customWebChromeClient;


    private int mPlayerState = -1;
    public YouTubePlayerView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {

        // A plain WebViewClient makes navigation load inside this view instead of being handed to
        // another app.
        customWebViewClient = new WebViewClient();
        customWebChromeClient = new WebChromeClient();
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        setWebChromeClient(customWebChromeClient);
        setWebViewClient(customWebViewClient);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Compatibility mode lets the page, loaded under an https base URL, still load some http
        // resources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // This is a static switch for every WebView in the process, so it is on only in a
        // debuggable build.
        setWebContentsDebuggingEnabled(
                (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Removes all cookies from the app-wide CookieManager, not only this view's, each time a
        // player is constructed.
        CookieManager.getInstance().removeAllCookies(null);
        setFocusable(false);
    }

    /**
     * Asynchronous: the method returns before the page arrives. The id is stored first so
     * loadPlayer can read it once the page reports APIready. On failure only the base callback
     * runs, and no page is loaded.
     */
    public void setYouTubeIdAndHtml(String youTubeId) {
        mYouTubeId = youTubeId;

        TvOkHttpClient.get(TvSharedPreferences.getPlayerPageUrl(mContext), null, new TvOkHttpCallback(mContext){
            @Override
            public void success(Request request, Response response, String content) {
                super.success(request, response, content);
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        setHtml(content);
                        initPlayer();
                    }
                });
            }

            @Override
            public void failure(Request request, Response response, String content, Throwable throwable) {
                super.failure(request, response, content, throwable);
            }
        });

    }

    public void setHtml(String html) {
        youTubePlayerHtml = html;
        Log.v("youtubeplayeractivity", youTubePlayerHtml);
    }

    private void initPlayer() {
        addJavascriptInterface(new YouTubeJavaScriptInterface(), "AndroidFunction");
        // The base URL gives the inline HTML a youtube.com origin, so its scripts and embeds run
        // as if served from that site rather than from a data URL.
        loadDataWithBaseURL("https://www.youtube.com/", youTubePlayerHtml, "text/html", "utf-8", null);
    }
    /**
     * The id goes through JSONObject.quote, so abc123 becomes javascript:initPlayer("abc123").
     * Unknown actions are ignored.
     */
    public void sendMessage(String action, JSONObject msg) {
        if (action.equals("initPlayer")) {
            String videoId = msg.optString("id", "");
            loadUrl("javascript:initPlayer(" + JSONObject.quote(videoId) + ")");
        } else if (action.equals("play")) {
            loadUrl("javascript:play()");
        } else if (action.equals("pause")) {
            loadUrl("javascript:pause()");
        }
    }
    /**
     * This runs on the bridge thread; play, pause and loadPlayer post their WebView work to the UI
     * thread themselves.
     */
    public void receiveMessage(String action, String msg) {
        if (action.equals("onPlay")) {
            play();
        } else if (action.equals("onPause")) {
            pause();
        } else if (action.equals("APIready")) {
            loadPlayer();
        } else if (action.equals("onStateChange")) {
            if (msg != null) {
                // unknown states keep code -1 and leave the state unchanged
                int code = -1;
                // These codes are local to this method and do not match setState's. CUED becomes
                // 4, which only logs, so mPlayerState is never set to STATE_CUED here.
                switch (msg) {
                    case "UNSTARTED":
                        code = 0;
                        break;
                    case "ENDED":
                        code = 1;
                        break;
                    case "PLAYING":
                        code = 2;
                        break;
                    case "PAUSED":
                        code = 3;
                        break;
                    case "CUED":
                        code = 4;
                        break;
                }

                switch (code) {
                    case 0:
                        mPlayerState = STATE_UNSTARTED;
                        break;
                    case 1:
                        // ENDED records the state and then asks PlayerActivity, on the UI thread,
                        // to play the next episode.
                        mPlayerState = STATE_ENDED;
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                ((PlayerActivity)mContext).playNextEpisode();
                            }
                        });
                        break;
                    case 2:
                        mPlayerState = STATE_PLAYING;
                        break;
                    case 3:
                        mPlayerState = STATE_PAUSED;
                        break;
                    case 4:
                        Log.v(LOG_TAG, "video cued");
                        break;
                }
            }
        } else if (action.equals("updateCurTime")) {
            if (msg != null) {
                // Float.parseFloat throws NumberFormatException on text that is not a number. A
                // parsed value replaces mCurTime, which later seeks read.
                mCurTime = Float.parseFloat(msg);
                Log.v(LOG_TAG, mCurTime + "");
            }

        } else if (action.equals("onPlayerReady")) {
            ((PlayerActivity) mContext).hideLoadingView();
            // hideLoadingView is called directly; play then posts its task, and the seek is posted
            // after it, so play reaches the page first. Example: after setmCurTime(42.5f), the
            // page receives seekto('42.5').
            play();
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript:seekto('" + mCurTime + "')");
                }
            });
        }
    }
    /**
     * Unlike the live player, play and pause record no state; mPlayerState changes only through
     * onStateChange or setState.
     */
    public void play() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                loadUrl("javascript:play()");
                ((PlayerActivity)mContext).postPlayerPlay();
            }
        });
    }
    public void pause() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                loadUrl("javascript:pause()");
                ((PlayerActivity)mContext).playerPause();
            }
        });
    }
    /**
     * Moves the stored position 15.0 ahead. The posted task reads mCurTime when it runs, not when
     * it was posted. Example: 30.0 becomes 45.0, and the page gets seekto('45.0').
     */
    public void forward(int duration) {
        if (duration == 0) {
            mCurTime = mCurTime + 15.0F;
        } else {
            mCurTime = mCurTime + 15.0F;
        }
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                loadUrl("javascript:seekto('" + mCurTime + "')");
            }
        });
    }
    /**
     * Moves the stored position back by 15.0 with no lower bound, so from 10.0 the page receives
     * seekto('-5.0').
     */
    public void backward(int duration) {
        if (duration == 0) {
            mCurTime = mCurTime - 15.0F;
        } else {
            mCurTime = mCurTime - 15.0F;
        }
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                loadUrl("javascript:seekto('" + mCurTime + "')");
            }
        });
    }

    /**
     * Called when the page reports APIready. It sends initPlayer on the UI thread with the id
     * stored by setYouTubeIdAndHtml; a null id removes the key, and the page gets "".
     */
    public void loadPlayer() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                JSONObject msg = new JSONObject();
                try {
                    msg.put("id", mYouTubeId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendMessage("initPlayer", msg);
            }
        });
    }

    /**
     * Covers BUFFERING and CUED too, unlike the onStateChange path. Other strings leave the state
     * unchanged, and a null msg throws NullPointerException from the string switch.
     */
    public void setState(String msg) {
        int code = -1;
        switch (msg) {
            case "UNSTARTED":
                code = 0;
                break;
            case "ENDED":
                code = 1;
                break;
            case "PLAYING":
                code = 2;
                break;
            case "PAUSED":
                code = 3;
                break;
            case "BUFFERING":
                code = 4;
                break;
            case "CUED":
                code = 5;
                break;
        }
        switch (code) {
            case 0:
                mPlayerState = STATE_UNSTARTED;
                break;
            case 1:
                mPlayerState = STATE_ENDED;
                break;
            case 2:
                mPlayerState = STATE_PLAYING;
                break;
            case 3:
                mPlayerState = STATE_PAUSED;
                break;
            case 4:
                mPlayerState = STATE_BUFFERING;
                break;
            case 5:
                mPlayerState = STATE_CUED;
                break;
        }
    }

    public int getState() {
        return mPlayerState;
    }

    public void setmCurTime(float curTime) {
        mCurTime = curTime;
    }

    @Override
    public void destroy() {
        clearPlayer();
        super.destroy();
    }

    /**
     * The blank load is posted rather than run directly, so it happens on a later turn of the UI
     * thread.
     */
    public void clearPlayer() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                loadUrl("about:blank");
            }
        });
    }

    public float getmCurTime() {
        return mCurTime;
    }

    private class YouTubeJavaScriptInterface {
        @JavascriptInterface
        public void onReceivePlayerMsg(String action, String msg) {
            receiveMessage(action, msg);
        }
    }
}
