/*
 * Each event gets a fresh parameter map. It holds the channel's id, title, type and vector id,
 * plus the episode ref and title for episode events, and the minute for heartbeats. The map
 * becomes a Bundle, and one info line of the form event name, space, bundle text is logged.
 */
package galrafen.com.tv_android_tv.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import galrafen.com.tv_android_tv.Episode;
import galrafen.com.tv_android_tv.classes.Channel;

/**
 * The app's analytics events. No analytics service is named by the app, so each event is written
 * to the log under this tag with its parameters.
 */
public class AnalyticUtils {
    /**
     * Public so readers of the log can filter on it; each message begins with the event name
     * followed by a space.
     */
    public static final String LOG_TAG = "AnalyticUtils";

    public static void logEpisodePlay(Context context, Channel channel, Episode episode) {
        logEvent("episode_play", episodeParams(channel, episode));
    }

    public static void logEpisodeEnd(Context context, Channel channel, Episode episode) {
        logEvent("episode_end", episodeParams(channel, episode));
    }

    public static void logEpisodeHeartbeat(Context context, Channel channel, Episode episode, int minute) {
        // Heartbeats add the minute count to the episode parameters, so one log line carries all
        // of them.
        Map<String, Object> params = episodeParams(channel, episode);
        params.put("minute", minute);
        logEvent("episode_heartbeat", params);
    }

    public static void logFavoriteAdd(Context context, Channel channel) {
        logEvent("favorite_add", channelParams(channel));
    }

    public static void logFavoriteRemove(Context context, Channel channel) {
        logEvent("favorite_remove", channelParams(channel));
    }

    private static Map<String, Object> channelParams(Channel channel) {
        // A new map per call lets episode and heartbeat events add keys without touching one
        // another's parameters; null field values are put as they are.
        Map<String, Object> params = new HashMap<>();
        params.put("channelId", channel.getChannelId());
        params.put("channelTitle", channel.getMainTitle());
        params.put("channelType", channel.getType());
        params.put("vectorId", channel.getVectorId());
        return params;
    }

    private static Map<String, Object> episodeParams(Channel channel, Episode episode) {
        Map<String, Object> params = channelParams(channel);
        params.put("episodeRef", episode.getRef());
        params.put("episodeTitle", episode.getMainTitle());
        return params;
    }

    private static void logEvent(String event, Map<String, Object> params) {
        Bundle bundle = TvUtils.mapToBundle(params);
        // The bundle's text form holds key=value pairs, so a heartbeat line contains text such as
        // minute=2.
        Log.i(LOG_TAG, event + " " + bundle);
    }
}
