package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import galrafen.com.tv_android_tv.MainActivity;
import galrafen.com.tv_android_tv.R;
import galrafen.com.tv_android_tv.utils.TvSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the TV device: Robolectric hosts the app. It starts the stand-in server, points the
 * app's two server settings at it, starts MainActivity and plays the remote control with the keys
 * given as -Dkeys=KEY,KEY,... (DPAD names such as DOWN, RIGHT, CENTER; media names such as
 * PLAY_PAUSE, PLAY, PAUSE; BACK). A token page:ACTION[:MSG] plays the part of the WebView page by
 * calling the AndroidFunction bridge of the current player, as no JavaScript runs here. After each
 * step it prints the foreground activity, the texts shown, the focus and the WebView's last load.
 * Run it with: mvn -q test -Dtest=TvLauncher -Dkeys=...
 */
@RunWith(RobolectricTestRunner.class)
public class TvLauncher {
    private final Deque<ActivityController<? extends Activity>> mActivities = new ArrayDeque<>();
    private StubServer mServer;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mServer = startDevice(context);
        try {
            mActivities.push(launch(mServer, MainActivity.class, new Intent(context, MainActivity.class)));
            step("start");
            for (String key : System.getProperty("keys", "").split(",")) {
                if (!key.trim().isEmpty()) {
                    press(current(), key.trim());
                    step(key.trim());
                }
            }
        } finally {
            mServer.stop();
        }
    }

    /**
     * Starts the stand-in server and readies the device: the app's two server settings point at
     * the server, and the remote, not a touch screen, moves the focus.
     */
    public static StubServer startDevice(Context context) throws Exception {
        StubServer server = StubServer.start();
        TvSharedPreferences.putApiBaseUrl(context, server.getApiUrl());
        TvSharedPreferences.putPlayerPageUrl(context, server.getPlayerPageUrl());
        Robolectric.setupContentProvider(PicassoProvider.class);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        return server;
    }

    private Activity current() {
        return mActivities.peek().get();
    }

    /**
     * One remote-control key or page:ACTION[:MSG] token, given to the activity as the device would.
     */
    public static void press(Activity activity, String key) throws Exception {
        if (key.equals("BACK")) {
            activity.onBackPressed();
        } else if (key.startsWith("page:")) {
            String[] parts = key.split(":", 3);
            WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
            if (webView == null) {
                System.out.println("(no player page on screen)");
                return;
            }
            Object bridge = ((ShadowWebView) shadowOf(webView)).getJavascriptInterface("AndroidFunction");
            Method method = bridge.getClass().getMethod("onReceivePlayerMsg", String.class, String.class);
            method.setAccessible(true);
            method.invoke(bridge, parts[1], parts.length > 2 ? parts[2] : "");
        } else {
            int code = keyCode(key);
            boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            if (!handled) {
                moveFocus(activity, code);
            }
        }
    }

    /**
     * Starts an activity as a device does: its first frame is drawn before the network answers.
     */
    public static <T extends Activity> ActivityController<T> launch(StubServer server, Class<T> type, Intent intent) {
        server.hold();
        try {
            return Robolectric.buildActivity(type, intent).setup();
        } finally {
            server.release();
        }
    }

    private static int keyCode(String key) {
        for (String prefix : new String[] {"KEYCODE_DPAD_", "KEYCODE_MEDIA_", "KEYCODE_"}) {
            int code = KeyEvent.keyCodeFromString(prefix + key);
            if (code != KeyEvent.KEYCODE_UNKNOWN) {
                return code;
            }
        }
        throw new IllegalArgumentException("unknown key " + key);
    }

    /**
     * What the device's view root does with an arrow key that no view took: moves the focus.
     */
    private static void moveFocus(Activity activity, int code) {
        int direction;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            default: return;
        }
        View focused = activity.getWindow().getDecorView().findFocus();
        View next = focused == null ? null : focused.focusSearch(direction);
        if (next != null) {
            next.requestFocus(direction);
        }
    }

    /**
     * Idles the main looper in short steps, as the clock goes, until the screen has not changed
     * for half a second (at most ten seconds), following the activities the app starts or ends.
     */
    private void step(String name) throws InterruptedException {
        String last = null;
        long stableSince = System.currentTimeMillis();
        long deadline = stableSince + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            followActivities();
            String screen = describe(current());
            if (!screen.equals(last)) {
                last = screen;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 500) {
                break;
            }
        }
        System.out.println("== " + name + "\n" + last);
    }

    private void followActivities() {
        Activity activity = current();
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            try {
                Class<? extends Activity> target = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                mActivities.peek().pause().stop();
                mActivities.push(launch(mServer, target, started));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else if (activity.isFinishing() && mActivities.size() > 1) {
            mActivities.pop().pause().stop().destroy();
            mActivities.peek().restart().resume();
        }
    }

    private static String describe(Activity activity) {
        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("activity: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
        out.append("\ntexts: ").append(String.join(" | ", texts(root)));
        View focus = root.findFocus();
        out.append("\nfocus: ").append(focus == null ? "none" : focus.getClass().getSimpleName() + " " + texts(focus));
        for (int id : new int[] {R.id.play_video_load_view, R.id.play_video_play_view}) {
            View overlay = root.findViewById(id);
            if (overlay != null && overlay.isShown()) {
                out.append("\noverlay: ").append(activity.getResources().getResourceEntryName(id));
            }
        }
        WebView webView = find(root, WebView.class);
        if (webView != null) {
            ShadowWebView shadow = shadowOf(webView);
            out.append("\nwebview: ").append(webView.getClass().getSimpleName()).append(" url=").append(shadow.getLastLoadedUrl());
            if (shadow.getLastLoadDataWithBaseURL() != null) {
                String data = shadow.getLastLoadDataWithBaseURL().data;
                out.append(" data=").append(data == null ? "null" : data.split("\n", 2)[0]);
            }
        }
        return out.toString();
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
