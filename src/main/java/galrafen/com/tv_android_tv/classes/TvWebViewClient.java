/*
 * Stops link navigation in a WebView: returning true tells the WebView the URL is handled, and
 * nothing here loads it.
 */
package galrafen.com.tv_android_tv.classes;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TvWebViewClient extends WebViewClient {
    private Context mContext;

    public TvWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }
}
