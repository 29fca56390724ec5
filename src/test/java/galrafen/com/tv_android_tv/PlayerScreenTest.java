/*
 * Opens PlayerActivity on served channels and checks the playlist grid, the live guide, playback,
 * favourites, the play record and heartbeats. Remote keys and player-page events named "page:..."
 * go through TvLauncher.press. The resulting command to the player is read as the last javascript:
 * URL loaded into the WebView. Stored effects are read back through LocalDataUtils and
 * TvSharedPreferences, and analytics through the log lines under AnalyticUtils.LOG_TAG. Episode
 * lists, page templates and images arrive asynchronously, so the helpers wait on the main looper.
 */
package galrafen.com.tv_android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import galrafen.com.tv_android_tv.classes.Channel;
import galrafen.com.tv_android_tv.player.LiveStreamPlayer;
import galrafen.com.tv_android_tv.player.YouTubePlayerView;
import galrafen.com.tv_android_tv.utils.AnalyticUtils;
import galrafen.com.tv_android_tv.utils.LocalDataUtils;
import galrafen.com.tv_android_tv.utils.TvSharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import stubs.TvLauncher;

public class PlayerScreenTest extends AppTestCase {

    /**
     * Returns only after the loading view is gone, which happens once the channel's content has
     * arrived; an unknown channel would make this wait time out.
     */
    private static PlayerActivity shown(ActivityController<PlayerActivity> controller) throws InterruptedException {
        PlayerActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.play_video_load_view).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Waits until the player page template is downloaded from the stand-in server and loaded.
     */
    private static void pageLoaded(PlayerActivity activity) throws InterruptedException {
        // player(activity) is null until a player view exists, and the template counts as loaded
        // only after loadDataWithBaseURL has been called on that view.
        waitFor(() -> player(activity) != null && ((ShadowWebView) shadowOf(player(activity))).getLastLoadDataWithBaseURL() != null);
        assertTrue(((ShadowWebView) shadowOf(player(activity))).getLastLoadDataWithBaseURL().data.contains("function initPlayer"));
    }

    /**
     * Opens the playlist and presses CENTER on its first card, which has the focus.
     */
    private PlayerActivity playFirstEpisode(String channelId) throws Exception {
        // shouldPlay is false, so nothing plays until CENTER is pressed on a card.
        PlayerActivity activity = shown(openChannel(channelId, false));
        // Waits until card 0 is both bound and focused, so that the CENTER press lands on the
        // first episode.
        waitFor(() -> card(activity, 0) != null && card(activity, 0).hasFocus());
        TvLauncher.press(activity, "CENTER");
        pageLoaded(activity);
        return activity;
    }

    private static HorizontalGridView grid(PlayerActivity activity) {
        return activity.findViewById(R.id.playlist_horizontal_gridview);
    }

    private static View card(PlayerActivity activity, int position) {
        // The grid returns no holder for positions not yet laid out, so callers wait until a card
        // is non-null before reading it.
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = grid(activity).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> events(String name) {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AnalyticUtils.LOG_TAG)) {
            // Matching the name plus a space keeps, for example, episode_play from also counting
            // longer event names that start the same way.
            if (item.msg.startsWith(name + " ")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    @Test
    public void playlistShowsEpisodesInPlayingOrderAndScrollsToTheLastOpened() throws Exception {
        PlayerActivity travel = shown(openChannel("pl_travel", false));
        // openChannel sets the main title to the channel id, and that is the text shown as the
        // play title.
        assertEquals("pl_travel", text(travel.getWindow().getDecorView(), R.id.play_video_title));
        assertEquals(View.GONE, travel.findViewById(R.id.livestream_description_rl).getVisibility());
        assertEquals(3, grid(travel).getAdapter().getItemCount());
        waitFor(() -> card(travel, 0) != null);
        assertEquals("Lisbon by Tram", text(card(travel, 0), R.id.title_text));
        // The content text joins the word Video with the episode's 4:05 duration subscript.
        assertEquals("Video 4:05", text(card(travel, 0), R.id.content_text));
        assertTrue(((ImageView) card(travel, 0).findViewById(R.id.extra_badge)).getDrawable() != null);
        // No position is stored for this episode yet, so its time line has zero width.
        assertEquals(0, card(travel, 0).findViewById(R.id.episode_time_line).getLayoutParams().width);

        PlayerActivity cooking = shown(openChannel("pl_cooking", false));
        waitFor(() -> card(cooking, 0) != null);
        assertEquals("Lesson 3: Soup", text(card(cooking, 0), R.id.title_text));

        // The stored last-opened ref is the third episode, so reopening the channel selects grid
        // position 2.
        TvSharedPreferences.putGridViewEpisodeRef(context, "pl_travel", "trv0000003");
        PlayerActivity reopened = shown(openChannel("pl_travel", false));
        waitFor(() -> grid(reopened).getSelectedPosition() == 2);
    }

    @Test
    public void episodePlaysAndResumesWhereBackLeftIt() throws Exception {
        PlayerActivity activity = playFirstEpisode("pl_travel");
        // The loading view stays up until the page reports onPlayerReady.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_video_load_view).getVisibility());
        TvLauncher.press(activity, "page:APIready");
        // APIready is answered with initPlayer for the ref of the clicked episode.
        assertEquals("javascript:initPlayer(\"trv0000001\")", lastUrl(activity));
        TvLauncher.press(activity, "page:onPlayerReady");
        assertEquals(View.GONE, activity.findViewById(R.id.play_video_load_view).getVisibility());
        // No position is stored yet, so the player seeks to 0.0, and a single episode_play event
        // is logged.
        assertEquals("javascript:seekto('0.0')", lastUrl(activity));
        assertEquals(1, events("episode_play").size());

        TvLauncher.press(activity, "page:updateCurTime:42");
        // BACK closes the player and keeps the activity. It saves the last reported 42 seconds
        // under the episode ref in the channel's map and logs episode_end.
        TvLauncher.press(activity, "BACK");
        assertFalse(activity.isFinishing());
        assertNull(player(activity));
        assertEquals(42f, LocalDataUtils.readHashMap(context, "pl_travel").get("trv0000001"), 0f);
        assertEquals(1, events("episode_end").size());
        // 4:05 is 245 seconds, so the time line is the card width times 42/245, cut to an integer.
        // For a 245 px card that is 42 px.
        int progress = (int) (activity.getResources().getDimension(R.dimen.card_view_width) * 42 / 245);
        waitFor(() -> card(activity, 0) != null && card(activity, 0).findViewById(R.id.episode_time_line).getLayoutParams().width == progress);

        // Playing the same card again seeks to the stored position, 42.0.
        TvLauncher.press(activity, "CENTER");
        pageLoaded(activity);
        TvLauncher.press(activity, "page:onPlayerReady");
        assertEquals("javascript:seekto('42.0')", lastUrl(activity));
    }

    @Test
    public void remoteKeysDriveThePlayerAndTheEndPlaysTheNextEpisode() throws Exception {
        PlayerActivity activity = playFirstEpisode("pl_science");
        TvLauncher.press(activity, "page:onPlayerReady");
        // The PLAYING state tells the activity the video runs, so CENTER sends pause() and shows
        // the play view with the "Now watching" title.
        TvLauncher.press(activity, "page:onStateChange:PLAYING");
        TvLauncher.press(activity, "CENTER");
        assertEquals("javascript:pause()", lastUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_video_play_view).getVisibility());
        assertEquals("Now watching: Why the Sky is Blue", text(activity.getWindow().getDecorView(), R.id.play_video_mainTitle));
        TvLauncher.press(activity, "page:onStateChange:PAUSED");
        // In the PAUSED state PLAY_PAUSE sends play(), and the play view hides within the 400 ms
        // that follow.
        TvLauncher.press(activity, "PLAY_PAUSE");
        assertEquals("javascript:play()", lastUrl(activity));
        idle(400);
        assertEquals(View.GONE, activity.findViewById(R.id.play_video_play_view).getVisibility());
        // With no reported time the position is 0, so RIGHT seeks to 15.0 and LEFT then goes back
        // to 0.0.
        TvLauncher.press(activity, "RIGHT");
        assertEquals("javascript:seekto('15.0')", lastUrl(activity));
        TvLauncher.press(activity, "LEFT");
        assertEquals("javascript:seekto('0.0')", lastUrl(activity));

        // ENDED loads the page again for the next episode, sci0000002; when that one ends too, the
        // player closes and the activity stays open.
        TvLauncher.press(activity, "page:onStateChange:ENDED");
        pageLoaded(activity);
        TvLauncher.press(activity, "page:APIready");
        assertEquals("javascript:initPlayer(\"sci0000002\")", lastUrl(activity));
        TvLauncher.press(activity, "page:onStateChange:ENDED");
        idle(500);
        assertNull(player(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void livePlaylistShowsTheGuideAndPlaysItsFirstItem() throws Exception {
        PlayerActivity activity = shown(openChannel("live_news", false));
        // A live playlist hides the player page and shows the four-item program guide instead.
        assertEquals(View.GONE, activity.findViewById(R.id.player_page_rl).getVisibility());
        VerticalGridView guide = activity.findViewById(R.id.programlist_vertical_gridview);
        assertEquals(4, guide.getAdapter().getItemCount());
        // The guide has four slots of six hours each, and only the slot of the current hour is
        // highlighted; at 14:00 that is 14/6 = 2.
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 6;
        int highlight = activity.getResources().getColor(R.color.selected_background);
        waitFor(() -> guide.findViewHolderForAdapterPosition(3) != null);
        for (int i = 0; i < 4; i++) {
            TextView title = guide.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.infoitem_program_main_title_tv);
            assertEquals(i == now, title.getCurrentTextColor() == highlight);
        }

        // The play button starts with the focus, and CENTER opens a YouTube player for the first
        // guide item, newslive01. BACK here finishes the activity, unlike BACK in a playlist.
        assertTrue(activity.findViewById(R.id.play_livestream_button_rl).hasFocus());
        TvLauncher.press(activity, "CENTER");
        pageLoaded(activity);
        assertTrue(player(activity) instanceof YouTubePlayerView);
        TvLauncher.press(activity, "page:APIready");
        assertEquals("javascript:initPlayer(\"newslive01\")", lastUrl(activity));
        TvLauncher.press(activity, "BACK");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void liveStreamPlaysTheBundledPage() throws Exception {
        PlayerActivity activity = shown(openChannel("stream_harbour", false));
        // A stream plays in LiveStreamPlayer, which loads the bundled livestream_html asset; the
        // loading view stays up until the page reports onReady.
        TvLauncher.press(activity, "CENTER");
        LiveStreamPlayer player = (LiveStreamPlayer) player(activity);
        assertEquals("file:///android_asset/livestream_html", lastUrl(activity));
        assertTrue(new String(activity.getAssets().open("livestream_html").readAllBytes()).contains("var remotePage"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_video_load_view).getVisibility());

        List<String> urls = new ArrayList<>();
        // Collects every started URL, because the loadVideo call is followed by play() and lastUrl
        // would show only that last one.
        player.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                urls.add(url);
            }
        });
        ((ShadowWebView) shadowOf((WebView) player)).performSuccessfulPageLoadClientCallbacks();
        TvLauncher.press(activity, "page:onReady");
        idle(100);
        // onReady makes the activity load the stream URL, quoted as a JavaScript string, then call
        // play(), and hide the loading view.
        assertTrue(urls.toString(), urls.contains("javascript:remotePage.loadVideo(" + JSONObject.quote(server.getBaseUrl() + "/stream/harbour.m3u8") + ")"));
        assertEquals("javascript:remotePage.play()", lastUrl(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.play_video_load_view).getVisibility());

        // PAUSE and PLAY switch the player's state and the play view; PLAY sends play() to the
        // page again.
        TvLauncher.press(activity, "PAUSE");
        assertEquals(LiveStreamPlayer.STATE_PAUSED, player.getmPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_video_play_view).getVisibility());
        TvLauncher.press(activity, "PLAY");
        assertEquals(LiveStreamPlayer.STATE_PLAYING, player.getmPlayerState());
        assertEquals("javascript:remotePage.play()", lastUrl(activity));
    }

    @Test
    public void shouldPlayOpensEachKindOfPlayerAtOnce() throws Exception {
        // With shouldPlay and a stored ref, the stored second episode plays at once, without a key
        // press.
        TvSharedPreferences.putGridViewEpisodeRef(context, "pl_travel", "trv0000002");
        PlayerActivity playlist = openChannel("pl_travel", true).get();
        pageLoaded(playlist);
        TvLauncher.press(playlist, "page:APIready");
        assertEquals("javascript:initPlayer(\"trv0000002\")", lastUrl(playlist));

        PlayerActivity live = openChannel("live_news", true).get();
        pageLoaded(live);
        assertTrue(player(live) instanceof YouTubePlayerView);

        PlayerActivity stream = openChannel("stream_harbour", true).get();
        waitFor(() -> player(stream) != null);
        assertTrue(player(stream) instanceof LiveStreamPlayer);

        // pl_empty has no episodes, so even with shouldPlay its grid is empty and no player is
        // created.
        PlayerActivity empty = shown(openChannel("pl_empty", true));
        assertEquals(0, grid(empty).getAdapter().getItemCount());
        assertNull(player(empty));
    }

    @Test
    public void favouriteButtonTogglesAndTheListPersists() throws Exception {
        PlayerActivity activity = shown(openChannel("pl_travel", false));
        View button = activity.findViewById(R.id.favorite_button_rl);
        // A click adds the channel to the stored favourites, shows the filled bookmark icon and
        // the Favorited label, and logs favorite_add.
        button.performClick();
        assertEquals("Favorited", text(button, R.id.action_button_tv));
        ImageView icon = activity.findViewById(R.id.action_button_iv);
        assertEquals(GoogleMaterial.Icon.gmd_bookmark, ((IconicsDrawable) icon.getDrawable()).getIcon());
        assertEquals("pl_travel", LocalDataUtils.readFavoriteChannelList(context).get(0).getChannelId());
        assertEquals(1, events("favorite_add").size());

        // A new activity reads the stored list, so its button starts as Favorited. Clicking it
        // removes the channel, empties the list and logs favorite_remove.
        PlayerActivity again = shown(openChannel("pl_travel", false));
        View againButton = again.findViewById(R.id.favorite_button_rl);
        assertEquals("Favorited", text(againButton, R.id.action_button_tv));
        againButton.performClick();
        assertEquals("Favorite", text(againButton, R.id.action_button_tv));
        assertEquals(GoogleMaterial.Icon.gmd_bookmark_border, ((IconicsDrawable) ((ImageView) again.findViewById(R.id.action_button_iv)).getDrawable()).getIcon());
        assertTrue(LocalDataUtils.readFavoriteChannelList(context).isEmpty());
        assertEquals(1, events("favorite_remove").size());
    }

    @Test
    public void eachPlayMovesTheChannelToTheEndOfTheRecord() throws Exception {
        // Each play moves its channel to the end of the record, and Channel.equals keeps one entry
        // per id, so travel, science, travel leaves science first and travel last.
        for (String channelId : new String[] {"pl_travel", "pl_science", "pl_travel"}) {
            PlayerActivity activity = openChannel(channelId, true).get();
            waitFor(() -> player(activity) != null);
        }
        ArrayList<Channel> record = LocalDataUtils.readRecordChannelList(context);
        assertEquals(2, record.size());
        assertEquals("pl_science", record.get(0).getChannelId());
        assertEquals("pl_travel", record.get(1).getChannelId());
    }

    @Test
    public void heartbeatCountsMinutesWhilePlaying() throws Exception {
        ActivityController<PlayerActivity> controller = openChannel("pl_travel", true);
        PlayerActivity activity = controller.get();
        pageLoaded(activity);
        TvLauncher.press(activity, "page:onPlayerReady");
        idle(400);
        // Advancing the clock by 120 s while playing gives two heartbeats, the second one with
        // minute=2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(2, events("episode_heartbeat").size());
        assertTrue(events("episode_heartbeat").get(1).contains("minute=2"));

        // Pausing the activity sends pause() to the player and stops heartbeats, so another 120 s
        // adds none.
        controller.pause();
        assertEquals("javascript:pause()", lastUrl(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(2, events("episode_heartbeat").size());

        // After resume the count goes on from 2, so the next heartbeat after 60 s carries
        // minute=3.
        controller.resume();
        idle(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(3, events("episode_heartbeat").size());
        assertTrue(events("episode_heartbeat").get(2).contains("minute=3"));

        // Once BACK has closed the player, a pause and resume cycle starts no heartbeats, and
        // destroy adds no second episode_end.
        TvLauncher.press(activity, "BACK");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(3, events("episode_heartbeat").size());
        controller.destroy();
        assertEquals(1, events("episode_end").size());
    }
}
