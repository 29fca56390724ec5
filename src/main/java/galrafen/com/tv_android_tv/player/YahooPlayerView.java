/*
 * A full-size WebView that starts loading one fixed embed page as soon as it is constructed, with
 * scripts and autoplay without a user gesture enabled. It offers no commands or callbacks, so the
 * page plays however it behaves on its own.
 */
package galrafen.com.tv_android_tv.player;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class YahooPlayerView extends WebView {
    private Context mContext;
    private WebSettings webSettings;

    public YahooPlayerView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public YahooPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public YahooPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    /**
     * Wide viewport together with overview mode fits the page to the view's width. LOAD_NO_CACHE
     * makes each new instance fetch the page again instead of using a cached copy.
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
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        setFocusable(false);
        // Loading is triggered from the constructor, so every instance starts fetching the page
        // when it is created, even before it is attached to a window.
        initplayer();
    }
    private void initplayer() {
        loadUrl("https://www.yahoo.com/\u9032\u64ca\u7684\u5de8\u4eba-\u7b2c\u4e8c\u5b63ep01-\u5b8c\u6574\u7248-033253055.html?format=embed&region=TW&lang=zh-Hant-TW&site=tv");
    }
}
