/*
 * Sends the app's API requests through one shared OkHttp client and turns the JSON replies into
 * calls on MainFragment. Each URL starts from getApiBaseUrl, which adds device and app query
 * parameters, followed by a funcs name. getVector and getContent send form POSTs, while getChannel
 * and getClientSettings send GETs with their parameters added to the query string. Replies arrive
 * in TvOkHttpCallback subclasses that parse on MainFragment's background handler and hand results
 * to the fragment on the UI thread, so the context passed in must be an Activity.
 */
package galrafen.com.tv_android_tv.classes;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import galrafen.com.tv_android_tv.MainFragment;
import galrafen.com.tv_android_tv.utils.TvSharedPreferences;
import galrafen.com.tv_android_tv.utils.TvUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvOkHttpClient {
    /**
     * Built once when the class loads and reused for every request, so all calls share its
     * dispatcher and its 30 second connect and read timeouts.
     */
    private static final OkHttpClient mClient = getClient();
    private static final String LOG_TAG = TvOkHttpClient.class.getSimpleName();

    private static OkHttpClient getClient() {
        final Dispatcher dispatcher = new Dispatcher();
        // Lets up to 32 requests to the same host run at once, so several row loads against the
        // one API host can proceed in parallel.
        dispatcher.setMaxRequestsPerHost(32);
        return new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .dispatcher(dispatcher)
                .build();
    }

    /**
     * The result already carries a query string, which is why callers and get() append further
     * parameters with an ampersand. Values come from stored preferences, the device's Android ID
     * and the default time zone, and are joined as they are.
     */
    private static String getApiBaseUrl(Context context){
        long firstLaunchTime = TvSharedPreferences.getFirstLaunchTime(context);
        String uuId = TvSharedPreferences.getUniqueUUID(context);

        return TvSharedPreferences.getApiBaseUrl(context) + "?mobile=2&appId="
                + "com.example.tvapp_tw".replace(".debug", "_tw")  + "&appVer="
                + 108 + "&uuid=" + uuId + "&androidId="
                + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID) + "&firstLaunch=" + firstLaunchTime
                + "&numAppOpened=" + TvSharedPreferences.getOpenTimeCount(context)
                + "&locale=" + TvSharedPreferences.getLocale(context)
                + "&timeZone=" + TimeZone.getDefault().getID()
                + "&userMode=basic";
    }

    /**
     * Asks the API for one page of a vector's items, sending skip and limit as form fields and
     * passing num unchanged to fragment.loadRows. A null context returns without sending anything.
     */
    public static void getVector(final Context context, final MainFragment fragment, String vectorId, String ref, int limit, int skip, int num) {
        if (context == null) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "vector");
        params.put("vectorId", vectorId);
        params.put("skip", skip);
        params.put("limit", limit);

        // The callback gets vectorId twice, once as the fallback id and once in its ref slot,
        // while this method's ref lands in its ref2 slot.
        post(getApiBaseUrl(context) + "&funcs=getVector", params, loadVectorItemsCallback(context, fragment, vectorId, "getVector", num, vectorId, ref));
    }

    /**
     * Fetches a vector without paging fields and hands its raw items array to
     * fragment.loadContent.
     */
    public static void getContent(final Context context, final MainFragment fragment, String vectorId) {
        if (context == null) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "vector");
        params.put("vectorId", vectorId);

        post(getApiBaseUrl(context) + "&funcs=getVector", params, loadContentCallback(context, fragment, "getVector"));
    }

    private static Callback loadContentCallback(final Context context, final MainFragment fragment, final String apiName) {
        return new TvOkHttpCallback(context) {
            @Override
            public void success(Request request, Response response, final String responseBody) {
                super.success(request, response, responseBody);
                // success() already runs on the UI thread here, so JSON parsing moves to the
                // background handler and only the fragment call is posted back to the UI thread.
                MainFragment.sBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Expects a reply shaped like {apiName: {items: [...]}}; a missing key
                            // throws, the catch prints it, and the fragment is not called.
                            JSONArray itemsArray = new JSONObject(responseBody).getJSONObject(apiName).getJSONArray("items");

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.loadContent(itemsArray);
                                }
                            });

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void failure(Request request, Response response, String responseBody, Throwable e) {
                super.failure(request, response, responseBody, e);
                Log.v(LOG_TAG, "fail");
            }
        };
    }

    /**
     * Sends a form-encoded POST asynchronously; a null callback is replaced by one that ignores
     * the outcome, so enqueue always gets a callback.
     */
    public static void post(String url, Map<String, Object> params, Callback callback) {
        if (callback == null) {
            callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                }
            };
        }

        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Null values are dropped and the rest become strings, so skip 20 turns into the
                // field skip=20; a null map gives an empty form body.
                if (entry.getValue() != null) {
                    builder.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "android")
                .post(builder.build())
                .build();

        // enqueue returns at once; the callback runs later on an OkHttp worker thread.
        mClient.newCall(request).enqueue(callback);
    }

    /**
     * Builds the callback for getVector, which parses the reply under funcName and gives the
     * converted item list to fragment.loadRows together with num.
     */
    private static Callback loadVectorItemsCallback(final Context context, final MainFragment fragment, final String vectorId, final String funcName, final int num, final String ref, final String ref2) {
        return new TvOkHttpCallback(context) {
            @Override
            public void success(Request request, Response response, final String responseBody) {
                super.success(request, response, responseBody);
                MainFragment.sBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject ja = new JSONObject(responseBody).getJSONObject(funcName);
                            // _id may be an object holding vectorId or a plain string; if neither
                            // yields text, since optString gives an empty string for a missing
                            // key, the requested vectorId is used.
                            String id = ja.optJSONObject("_id") != null ? ja.optJSONObject("_id").optString("vectorId") : ja.optString("_id");
                            if (id.equals("")) {
                                id = vectorId;
                            }

                            JSONArray jsonArray = ja.getJSONArray("items");
                            // The conversion runs on the background thread, and only the finished
                            // list is captured for the UI-thread call.
                            final ArrayList itemList = TvUtils.jsonArrayChannelToChannelList(context, jsonArray, ref, ref2);
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.loadRows(itemList, num);
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void failure(Request request, Response response, String responseBody, Throwable e) {
                super.failure(request, response, responseBody, e);
            }
        };
    }

    /**
     * Sends the channel id as a query parameter, giving a URL of the form
     * base&funcs=getChannel&channelId=value.
     */
    public static void getChannel(Context context, String channelId, Callback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("channelId", channelId);
        get(getApiBaseUrl(context) + "&funcs=getChannel", params, callback);
    }

    /**
     * No extra parameters, so the URL is just the base plus the funcs name.
     */
    public static void getClientSettings(Context context, Callback callback) {
        get(getApiBaseUrl(context) + "&funcs=getClientSettings", null, callback);
    }

    /**
     * Builds a GET by appending each non-null parameter to the URL after encoding it with
     * URLEncoder, so channelId a b becomes &channelId=a+b. A null callback is replaced by one that
     * ignores the outcome.
     */
    public static void get(String url, Map<String, Object> params, Callback callback) {
        if (callback == null) {
            callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                }
            };
        }

        if (params != null) {
            StringBuilder builder = new StringBuilder(url);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    String key = entry.getKey();
                    String value = String.valueOf(entry.getValue());
                    // If encoding fails, only that pair is left out and the remaining pairs are
                    // still appended.
                    try {
                        key = URLEncoder.encode(key, "utf-8");
                        value = URLEncoder.encode(value, "utf-8");
                        builder.append("&");
                        builder.append(key);
                        builder.append("=");
                        builder.append(value);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            }
            url = builder.toString();
        }
        Log.v(LOG_TAG, "get/url = " + url);
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "android")
                .build();

        mClient.newCall(request).enqueue(callback);
    }
}
