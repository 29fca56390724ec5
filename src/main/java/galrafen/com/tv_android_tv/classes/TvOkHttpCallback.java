/*
 * Turns OkHttp's callback into two hooks, success() and failure(), that subclasses override and
 * extend by calling super. onResponse reads the body and picks a hook by status code, while
 * onFailure always picks failure. By default both hooks are posted to MainFragment's foreground
 * handler; passing false to the constructor runs them on the OkHttp callback thread instead. The
 * base hooks log and gather request and response details into a map of status fields.
 */
package galrafen.com.tv_android_tv.classes;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import galrafen.com.tv_android_tv.MainFragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class TvOkHttpCallback implements Callback {
    /**
     * Read from MainFragment's static field when the callback is created, so that handler has to
     * exist by then.
     */
    private Handler mForegroundHandler = MainFragment.sForegroundHandler;
    private Context mContext;
    private boolean mShouldRunOnUiThread = true;
    /**
     * Grows by one on each retry() call on this instance.
     */
    protected int mRetryCount = 0;

    public TvOkHttpCallback(Context context) {
        mContext = context;
    }

    public TvOkHttpCallback(Context context, boolean runOnUiThread) {
        mContext = context;
        mShouldRunOnUiThread = runOnUiThread;
    }

    /**
     * Turns a request body back into readable text: the body is written into an Okio buffer, read
     * as UTF-8 and URL-decoded, so a form body q=a%20b comes back as q=a b. A null body or any
     * error during writing or decoding gives an empty string.
     */
    public static String requestBodyToString(RequestBody requestBody) {
        String string = "";
        if (requestBody != null) {
            try {
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);
                string = URLDecoder.decode(buffer.readUtf8(), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return string;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        // Posting moves the hook onto the handler's thread; otherwise it runs on the thread OkHttp
        // called back on.
        if (mShouldRunOnUiThread) {
            mForegroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    failure(call.request(), null, null, e);
                }
            });
        } else {
            failure(call.request(), null, null, e);
        }
    }

    public void failure(Request request, Response response, String responseBody, Throwable e) {
        // A network failure has no response, so its status code is recorded as 0, and an HTTP
        // error has no throwable, so its error text is empty.
        int code = response == null ? 0 : response.code();
        String error = e == null ? "" : e.getMessage();
        Log.v("TvOkHttpCallback", "onFailure(" + code + ", " + error + ") " + responseBody);
        Map<String, Object> map = new HashMap<>();
        map.put("status", "onFailure");
        map.put("statusCode", code);
        map.put("error", error);

        if (responseBody != null) {
            map.put("responseBody", responseBody);
        }

        if (request != null) {
            map.put("requestUrl", request.url());
            map.put("requestBody", requestBodyToString(request.body()));
        }
    }

    @Override
    public void onResponse(final Call call, final Response response) {
        int code = response.code();
        String responseBody;
        // The body is read here, before any post, so the blocking read happens on the OkHttp
        // thread and only the finished string crosses to the handler. If reading fails the body
        // becomes empty, but the status code still decides the path.
        try {
            responseBody = response.body().string();
        } catch (IOException ex) {
            ex.printStackTrace();
            responseBody = "";
        }
        // Only 2xx codes count as success: 204 goes to success, while 304 or 500 go to failure
        // with a null throwable.
        if (code >= 200 && code < 300) {
            if (mShouldRunOnUiThread) {
                final String fResponseBody = responseBody;
                mForegroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        success(call.request(), response, fResponseBody);
                    }
                });
            } else {
                success(call.request(), response, responseBody);
            }
        } else {
            if (mShouldRunOnUiThread) {
                final String fResponseBody = responseBody;
                mForegroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        failure(call.request(), response, fResponseBody, null);
                    }
                });
            } else {
                failure(call.request(), response, responseBody, null);
            }
        }
    }

    /**
     * Needs a non-null response, because it reads the status code.
     */
    public void success(Request request, Response response, String responseBody) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", "onSuccess");
        map.put("statusCode", response.code());
        if (request != null) {
            map.put("requestUrl", request.url());
            map.put("requestBody", requestBodyToString(request.body()));
        }
    }

    /**
     * Records the attempt in the running count and the log, so the second call on one instance
     * logs onRetry(2).
     */
    public void retry(Request request, Callback callback) {
        mRetryCount++;
        Log.v("TvOkHttpCallback", "onRetry(" + mRetryCount + ")");
        Map<String, Object> map = new HashMap<>();
        map.put("status", "onRetry");
        if (request != null) {
            map.put("requestUrl", request.url());
            map.put("requestBody", requestBodyToString(request.body()));
        }
    }
}
