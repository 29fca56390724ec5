/*
 * Launches MainActivity against the served catalogue, where the home vector gives a Playlists row
 * and a Live row of three channels each. It checks the rows' headers and card fields, and the open
 * count and first-launch time across two launches. It also checks that a further row request with
 * skip and limit is put in front of a row, that DOWN then CENTER opens the first Live card, and
 * that an unknown channel keeps the player's loading view up. Row answers arrive asynchronously,
 * so start() waits until every row is full.
 */
package galrafen.com.tv_android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import galrafen.com.tv_android_tv.classes.Channel;
import galrafen.com.tv_android_tv.classes.TvOkHttpClient;
import galrafen.com.tv_android_tv.utils.TvSharedPreferences;

import org.junit.Test;

import stubs.TvLauncher;

public class HomeScreenTest extends AppTestCase {
    private MainActivity mActivity;
    private MainFragment mFragment;

    /**
     * MainActivity places the fragment in android.R.id.content, so it is looked up there. The wait
     * ends only when both rows hold their three cards.
     */
    private void start() throws InterruptedException {
        mActivity = launch(MainActivity.class, new Intent(context, MainActivity.class)).get();
        mFragment = (MainFragment) mActivity.getFragmentManager().findFragmentById(android.R.id.content);
        waitFor(() -> mFragment.getAdapter().size() == 2 && row(0).size() == 3 && row(1).size() == 3);
    }

    private ObjectAdapter row(int index) {
        return ((ListRow) mFragment.getAdapter().get(index)).getAdapter();
    }

    @Test
    public void homeShowsTheCatalogueRowsAndCountsTheStart() throws Exception {
        start();
        assertEquals("Playlists", ((ListRow) mFragment.getAdapter().get(0)).getHeaderItem().getName());
        assertEquals("Live", ((ListRow) mFragment.getAdapter().get(1)).getHeaderItem().getName());
        Channel stream = (Channel) row(1).get(1);
        assertEquals("stream_harbour", stream.getChannelId());
        assertEquals("Harbour Cam", stream.getMainTitle());
        assertEquals("row_live_tw", stream.getVectorId());
        // Card texts exist only after the cards are bound and laid out, so the first of them is
        // awaited before checking the rest.
        waitFor(() -> TvLauncher.texts(mActivity.getWindow().getDecorView()).contains("Around the world in short films"));
        assertTrue(TvLauncher.texts(mActivity.getWindow().getDecorView()).contains("Travel Diaries"));
        // The first launch found a count of 0, so it stored the first-launch time and raised the
        // count to 1.
        assertEquals(1, TvSharedPreferences.getOpenTimeCount(mActivity));
        long firstLaunch = TvSharedPreferences.getFirstLaunchTime(mActivity);

        // The second launch sees a count of 1, raises it to 2 and leaves the first-launch time
        // unchanged.
        launch(MainActivity.class, new Intent(context, MainActivity.class));
        assertEquals(2, TvSharedPreferences.getOpenTimeCount(mActivity));
        assertEquals(firstLaunch, TvSharedPreferences.getFirstLaunchTime(mActivity));
    }

    @Test
    public void rowRequestSendsSkipAndLimit() throws Exception {
        start();
        // Limit 1 and skip 1 on row 1 fetch one channel, which loadRows inserts at position 0, so
        // row 1 grows from 3 to 4 cards.
        TvOkHttpClient.getVector(mActivity, mFragment, "row_playlists_tw", MainFragment.HOME_VECTOR_ID, 1, 1, 1);
        waitFor(() -> row(1).size() == 4);
        assertEquals("pl_cooking", ((Channel) row(1).get(0)).getChannelId());
        assertEquals("live_news", ((Channel) row(1).get(1)).getChannelId());
    }

    @Test
    public void cardClickOpensThatChannel() throws Exception {
        start();
        // DOWN moves the focus from the Playlists row to the Live row, and CENTER clicks its first
        // card, live_news.
        TvLauncher.press(mActivity, "DOWN");
        TvLauncher.press(mActivity, "CENTER");
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        Channel channel = (Channel) intent.getSerializableExtra(PlayerActivity.Channel);
        assertEquals("live_news", channel.getChannelId());

        // Starts the intent captured from the click; the loading view goes away only once the
        // channel's content has arrived.
        PlayerActivity player = launch(PlayerActivity.class, intent).get();
        waitFor(() -> player.findViewById(R.id.play_video_load_view).getVisibility() == View.GONE);
        assertEquals("News 24", ((android.widget.TextView) player.findViewById(R.id.livestream_title)).getText().toString());
        assertTrue(TvLauncher.texts(player.getWindow().getDecorView()).contains("Morning Briefing"));
    }

    @Test
    public void unknownChannelLeavesTheLoadingViewUp() throws Exception {
        // openChannel supplies only card fields, and the server knows no such channel, so nothing
        // replaces the loading view or fills the grid.
        PlayerActivity player = openChannel("no_such_channel", false).get();
        idle(1000);
        assertEquals(View.VISIBLE, player.findViewById(R.id.play_video_load_view).getVisibility());
        assertEquals(null, ((androidx.leanback.widget.HorizontalGridView) player.findViewById(R.id.playlist_horizontal_gridview)).getAdapter());
    }
}
