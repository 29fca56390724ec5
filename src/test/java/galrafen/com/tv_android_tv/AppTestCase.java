package galrafen.com.tv_android_tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import galrafen.com.tv_android_tv.classes.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;
import stubs.TvLauncher;

/**
 * The app as the device runs it: its two server settings point at the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TvLauncher.startDevice(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper as the clock goes until done, for at most ten seconds.
     */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle(10);
        }
    }

    /**
     * Runs the main looper for millis, in short steps as the clock goes, so that the network's
     * answers are handled as they come.
     */
    protected static void idle(long millis) throws InterruptedException {
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        return TvLauncher.launch(server, type, intent);
    }

    /**
     * PlayerActivity as a card click starts it, with the channel's card fields.
     */
    protected ActivityController<PlayerActivity> openChannel(String channelId, boolean shouldPlay) {
        Channel channel = new Channel();
        channel.setChannelId(channelId);
        channel.setMainTitle(channelId);
        channel.setThumbnail(server.getBaseUrl() + "/image/" + channelId + ".png");
        channel.setThumbnailHQ("");
        Intent intent = new Intent(context, PlayerActivity.class).putExtra(PlayerActivity.Channel, channel);
        return launch(PlayerActivity.class, intent.putExtra("shouldPlay", shouldPlay));
    }

    protected static WebView player(Activity activity) {
        return TvLauncher.find(activity.getWindow().getDecorView(), WebView.class);
    }

    protected static String lastUrl(Activity activity) {
        return ((ShadowWebView) shadowOf(player(activity))).getLastLoadedUrl();
    }
}
