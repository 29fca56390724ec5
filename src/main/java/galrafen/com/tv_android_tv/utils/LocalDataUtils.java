/*
 * Maps each kind of stored data to a file name and hands reading and writing to TvUtils.objectRead
 * and objectWrite. Resume positions get one file per channel, named by the prefix plus the channel
 * id. The record list and the favourite list each use a single fixed file. A read whose result is
 * not the expected collection type returns a new empty one, so callers always get a non-null
 * collection.
 */
package galrafen.com.tv_android_tv.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import galrafen.com.tv_android_tv.classes.Channel;

/**
 * What the app keeps in internal storage: the resume positions of each channel's episodes and the
 * record and favourite channel lists. Reading what was never written gives an empty map or list.
 */
public class LocalDataUtils {
    /**
     * For channel pl_travel this gives episodeTimeMap_pl_travel; the map's keys are episode refs
     * and its values the saved positions, for example 42 for trv0000001 after 42 seconds.
     */
    private static final String FILE_EPISODE_TIME_MAP = "episodeTimeMap_";
    private static final String FILE_RECORD_CHANNEL_LIST = "recordChannelList";
    private static final String FILE_FAVORITE_CHANNEL_LIST = "favoriteChannelList";

    @SuppressWarnings("unchecked")
    public static HashMap<String, Float> readHashMap(Context context, String channelId) {
        Object obj = TvUtils.objectRead(context, FILE_EPISODE_TIME_MAP + channelId);
        // Only the collection type is checked; the cast does not check the key and value types.
        return obj instanceof HashMap ? (HashMap<String, Float>) obj : new HashMap<String, Float>();
    }

    public static void writeHashMap(Context context, HashMap<String, Float> map, String channelId) {
        TvUtils.objectWrite(context, FILE_EPISODE_TIME_MAP + channelId, map);
    }

    public static ArrayList<Channel> readRecordChannelList(Context context) {
        return readChannelList(context, FILE_RECORD_CHANNEL_LIST);
    }

    public static void writeRecordChannelList(Context context, ArrayList<Channel> list) {
        // Replaces the whole file with the given list, so callers read, change and write back the
        // full list.
        TvUtils.objectWrite(context, FILE_RECORD_CHANNEL_LIST, list);
    }

    public static ArrayList<Channel> readFavoriteChannelList(Context context) {
        return readChannelList(context, FILE_FAVORITE_CHANNEL_LIST);
    }

    public static void writeFavoriteChannelList(Context context, ArrayList<Channel> list) {
        TvUtils.objectWrite(context, FILE_FAVORITE_CHANNEL_LIST, list);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Channel> readChannelList(Context context, String filename) {
        Object obj = TvUtils.objectRead(context, filename);
        return obj instanceof ArrayList ? (ArrayList<Channel>) obj : new ArrayList<Channel>();
    }
}
