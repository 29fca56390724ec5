/*
 * Passes a WebView's page loading progress on to a listener set through
 * setOnProgressChangeListener. The listener has to be set before the WebView reports progress,
 * since onProgressChanged calls it directly.
 */
package galrafen.com.tv_android_tv.classes;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class CustomWebChromeClient extends WebChromeClient {
    private Context context;
    private ProgressBar progressBar;
    private View loadingView;

    public CustomWebChromeClient(Context context) {
        this.context = context;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // newProgress is the WebView's loading percentage, from 0 to 100.
        onProgressChangeListener.onProgressChanged(newProgress);
    }

    public void setOnProgressChangeListener(onProgressChangeListener listener) {
        onProgressChangeListener = listener;
    }

    public interface onProgressChangeListener {
        void onProgressChanged(int progress);
    }

    private onProgressChangeListener onProgressChangeListener;

}
