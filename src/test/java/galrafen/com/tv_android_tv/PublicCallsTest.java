/*
 * Checks the app's public helpers under Robolectric: dialogs, HTTP calls, time and id parsing,
 * media-item tagging, view helpers, web clients and player views. It relies on `context`,
 * `server`, `waitFor` and `idle` inherited from AppTestCase, with `server` serving the API and
 * player page over HTTP. Each test builds what it needs (an Activity, views or JSON items), calls
 * one helper and asserts what a user or caller would see. Results that arrive later, such as
 * network bodies, image loads and clicks, are awaited with waitFor rather than read at once.
 */
package galrafen.com.tv_android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import galrafen.com.tv_android_tv.classes.CustomWebChromeClient;
import galrafen.com.tv_android_tv.classes.TvOkHttpCallback;
import galrafen.com.tv_android_tv.classes.TvOkHttpClient;
import galrafen.com.tv_android_tv.classes.TvWebViewClient;
import galrafen.com.tv_android_tv.classes.VideoController;
import galrafen.com.tv_android_tv.dialog.DialogFactory;
import galrafen.com.tv_android_tv.player.YahooPlayerView;
import galrafen.com.tv_android_tv.player.YouTubePlayerView;
import galrafen.com.tv_android_tv.utils.TvUtils;
import galrafen.com.tv_android_tv.utils.UrlReader;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class PublicCallsTest extends AppTestCase {
    /**
     * ARGB fill expected on whichever dialog button holds focus; color() is the only reader.
     */
    private static final int GREEN = 0xFF2E7D32;

    /**
     * Assumes the view's background is a GradientDrawable; any other drawable throws
     * ClassCastException and so fails the calling test.
     */
    private static int color(View view) {
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void dialogsFollowTheirTitleAndButtonRules() throws Exception {
        // setup() takes the activity through create, start and resume, so dialogs have a live
        // window to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = DialogFactory.FullViewDialog(activity, "Leave?", R.drawable.ic_brand_youtube_white, "Stay", "Leave");
        dialog.show();
        TextView left = dialog.findViewById(R.id.dialog_positive_tv);
        TextView right = dialog.findViewById(R.id.dialog_negative_tv);
        assertEquals("Leave?", ((TextView) dialog.findViewById(R.id.dialog_title_tv)).getText().toString());
        // -1 is WindowManager.LayoutParams.MATCH_PARENT, so the full-view dialog must span the
        // screen width.
        assertEquals(-1, dialog.getWindow().getAttributes().width);
        // The icon is expected to appear only later, so reading getDrawable() straight after
        // show() could still see null.
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.dialog_iv)).getDrawable() != null);
        // Moving focus right and then left checks that the green fill follows focus: once left
        // takes it, right must lose the colour again.
        right.requestFocus();
        assertEquals(GREEN, color(right));
        left.requestFocus();
        assertEquals(GREEN, color(left));
        assertTrue(color(right) != GREEN);

        // An empty title and an empty positive label must hide both views, and the lone negative
        // button is then pinned to the parent's right edge (RelativeLayout.TRUE is -1).
        Dialog bare = DialogFactory.FullViewDialog(activity, "", R.drawable.ic_brand_youtube_white, "", "OK");
        assertEquals(View.GONE, bare.findViewById(R.id.dialog_title_tv).getVisibility());
        assertEquals(View.GONE, bare.findViewById(R.id.dialog_positive_tv).getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bare.findViewById(R.id.dialog_negative_tv).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));

        Dialog upgrade = DialogFactory.UpgradeDialog(activity, "New version", "Update", "Later");
        upgrade.show();
        // Gives the shown upgrade dialog time to settle before focus is requested; its negative
        // button must then turn green as in FullViewDialog.
        idle(100);
        upgrade.findViewById(R.id.dialog_negative_tv).requestFocus();
        assertEquals(GREEN, color(upgrade.findViewById(R.id.dialog_negative_tv)));
    }

    @Test
    public void clientSettingsAndUrlReaderReachTheServer() throws Exception {
        // The callback may run on another thread, so the body is passed back through an
        // AtomicReference that waitFor can poll.
        AtomicReference<String> body = new AtomicReference<>();
        TvOkHttpClient.getClientSettings(context, new TvOkHttpCallback(context) {
            @Override
            public void success(Request request, Response response, String responseBody) {
                body.set(responseBody);
            }
        });
        waitFor(() -> body.get() != null);
        // The server wraps each answer in an object keyed by the function name, so the settings
        // sit under "getClientSettings".
        assertEquals(108, new JSONObject(body.get()).getJSONObject("getClientSettings").getInt("latestVersion"));

        UrlReader reader = new UrlReader(context);
        assertTrue(reader.getStringFromUrl(server.getPlayerPageUrl()).contains("function initPlayer(id)"));
        // "/missing" matches none of the server's contexts, so it answers 404, and the reader must
        // then give an empty string rather than null or the error body.
        assertEquals("", reader.getStringFromUrl(server.getBaseUrl() + "/missing"));
    }

    @Test
    public void relatedTimeStringsUseTheAppStrings() {
        // The helper reads the clock a moment after `now`, so future times shrink slightly; the
        // extra minute or second on each offset keeps the value clear of a boundary. For example,
        // +31 minutes still reads "Live in 30 minutes", whereas exactly +30 could read as 29.
        long now = System.currentTimeMillis();
        long minute = 60 * 1000L;
        assertEquals("Just now", TvUtils.getRelatedTimeString(context, now - 30 * 1000L));
        assertEquals("1 minute ago", TvUtils.getRelatedTimeString(context, now - minute - 1000));
        assertEquals("5 minutes ago", TvUtils.getRelatedTimeString(context, now - 5 * minute - 1000));
        assertEquals("1 hour ago", TvUtils.getRelatedTimeString(context, now - 61 * minute));
        assertEquals("3 hours ago", TvUtils.getRelatedTimeString(context, now - 181 * minute));
        assertEquals("Yesterday", TvUtils.getRelatedTimeString(context, now - 25 * 60 * minute));
        assertEquals("Live in 3 days", TvUtils.getRelatedTimeString(context, now + (3 * 24 * 60 + 1) * minute));
        assertEquals("Live in 5 hours", TvUtils.getRelatedTimeString(context, now + 301 * minute));
        assertEquals("Live in 30 minutes", TvUtils.getRelatedTimeString(context, now + 31 * minute));
        // One minute ahead is already "Starting now" rather than a countdown.
        assertEquals("Starting now", TvUtils.getRelatedTimeString(context, now + minute));
        // A time of 0 gives an empty string, not a date.
        assertEquals("", TvUtils.getRelatedTimeString(context, 0));
    }

    @Test
    public void vectorIdsTimesAndMediaTags() throws Exception {
        // The country may itself contain an underscore, as es_us and test_1 show, so it is not
        // simply the last segment of the id.
        assertEquals("tw", TvUtils.getCountryFromVectorId("androidtv_home_tw"));
        assertEquals("es_us", TvUtils.getCountryFromVectorId("home_es_us"));
        assertEquals("test_1", TvUtils.getCountryFromVectorId("a_test_1"));
        assertEquals("interests", TvUtils.getVectorNameFromVectorId("x_interests_search"));
        // A "live" vector maps to the name "channels" rather than to its own segment.
        assertEquals("channels", TvUtils.getVectorNameFromVectorId("row_live_tw"));
        // Three parts are hours, minutes and seconds (1*3600 + 2*60 + 3 = 3723); two parts are
        // minutes and seconds (4*60 + 5 = 245).
        assertEquals(3723f, TvUtils.timeToFloat("1:02:03"), 0f);
        assertEquals(245f, TvUtils.timeToFloat("4:05"), 0f);

        // Epoch seconds, the unit the duration and live windows below use.
        long now = System.currentTimeMillis() / 1000;
        // A playlist with no appearance object gets its tag at top level; items with one get it
        // inside appearance.
        JSONObject live = TvUtils.preprocessMediaItem(new JSONObject("{\"type\":\"playlist\",\"live\":1}"));
        assertEquals("youtube", live.getString("source"));
        assertEquals("live", live.getJSONObject("tag").getString("text"));
        // A live playlist whose start is an hour ahead is tagged "coming", which wins over both
        // "live" and "new".
        JSONObject coming = new JSONObject("{\"type\":\"playlist\",\"live\":1,\"new\":1}")
                .put("duration", new JSONObject().put("start", now + 3600).put("end", now + 7200));
        assertEquals("coming", TvUtils.preprocessMediaItem(coming).getJSONObject("tag").getString("text"));
        JSONObject fresh = TvUtils.preprocessMediaItem(new JSONObject("{\"type\":\"playlist\",\"new\":1}"));
        assertEquals("new", fresh.getJSONObject("tag").getString("text"));
        // A video whose live window ended an hour ago gets no tag at all.
        JSONObject ended = new JSONObject("{\"type\":\"video\",\"appearance\":{}}")
                .put("extra", new JSONObject().put("live", new JSONObject().put("start", now - 7200).put("end", now - 3600)));
        assertTrue(!TvUtils.preprocessMediaItem(ended).getJSONObject("appearance").has("tag"));
        JSONObject channel = TvUtils.preprocessMediaItem(new JSONObject("{\"type\":\"channel\",\"appearance\":{},\"extra\":{\"live\":{}}}"));
        assertEquals("live", channel.getJSONObject("appearance").getJSONObject("tag").getString("text"));
        // A vector-type item gives null, so callers must be ready for items to be dropped.
        assertNull(TvUtils.preprocessMediaItem(new JSONObject("{\"type\":\"vector\"}")));
    }

    @Test
    public void viewHelpersWorkOnAnActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject dimension = TvUtils.getDeviceDimension(activity);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, dimension.getInt("width"));
        assertTrue(dimension.getDouble("diagonalInches") > 0);

        Button button = new Button(activity);
        AtomicInteger clicks = new AtomicInteger();
        button.setOnClickListener(v -> clicks.incrementAndGet());
        FrameLayout panel = new FrameLayout(activity);
        panel.addView(button, new FrameLayout.LayoutParams(200, 200));
        // The 300-pixel margin moves the panel away from the screen origin, so the click reaching
        // the 200x200 button shows the point is taken from the panel's own position.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 200);
        params.leftMargin = 300;
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(panel, params);
        activity.setContentView(screen);
        // The click needs laid-out sizes, so the activity is idled before it.
        idle(100);
        TvUtils.emulateClick(panel, TvUtils.middle);
        waitFor(() -> clicks.get() == 1);

        ImageView image = new ImageView(activity);
        image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // The resource image is expected to arrive later; an id of -1 must clear the view at once,
        // with no waiting.
        TvUtils.setPicassoImage(R.drawable.ic_brand_youtube_white, image, -1, null);
        waitFor(() -> image.getDrawable() != null);
        TvUtils.setPicassoImage(-1, image, -1, null);
        assertNull(image.getDrawable());
    }

    @Test
    public void webClientsAndPlayerViewsDoTheirPart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YouTubePlayerView player = new YouTubePlayerView(activity);
        // The player is attached as content before the web clients and controller use it.
        activity.setContentView(player);
        AtomicInteger progress = new AtomicInteger();
        CustomWebChromeClient chrome = new CustomWebChromeClient(activity);
        chrome.setOnProgressChangeListener(progress::set);
        chrome.onProgressChanged(player, 60);
        assertEquals(60, progress.get());
        // True means the client handles an outside URL itself instead of letting the WebView load
        // it.
        assertTrue(new TvWebViewClient(activity).shouldOverrideUrlLoading(player, "https://elsewhere.example/"));

        VideoController controller = new VideoController(player);
        // After onReady, a "BUFFERING" state string must both make the player load the
        // controller's PLAY command and set the player's state to STATE_BUFFERING.
        controller.onReady("");
        controller.onStateChange("BUFFERING");
        idle(10);
        assertEquals(VideoController.PLAY, ((ShadowWebView) shadowOf(player)).getLastLoadedUrl());
        assertEquals(YouTubePlayerView.STATE_BUFFERING, player.getState());

        YahooPlayerView yahoo = new YahooPlayerView(activity);
        // The Yahoo player must have started loading a yahoo.com page from its constructor alone.
        assertTrue(((ShadowWebView) shadowOf(yahoo)).getLastLoadedUrl().startsWith("https://www.yahoo.com/"));
    }
}
