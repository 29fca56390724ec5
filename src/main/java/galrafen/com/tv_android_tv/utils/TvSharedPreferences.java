/*
 * Static helpers that read and write the app's settings in one private SharedPreferences file,
 * each value under a fixed key or, for per-category entries, under a key built from the category
 * id. A getter returns a built-in default when its key is missing, and most getters do not write
 * that default back; the unique id getter does persist the id it generates. Each setter opens the
 * file, writes one value and calls commit, which writes to disk synchronously, so it blocks its
 * caller until the write ends; commit's boolean result is ignored.
 */
package galrafen.com.tv_android_tv.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe utilizada para guardar informações do utilizador, na forma de chave-valor, no shared
 * preferences do sistema.
 */
public class TvSharedPreferences {

    /**
     * Every accessor opens this file with MODE_PRIVATE.
     */
    public static final String FILE_SETTING = "MY_SETTING";

    // Locale preferences
    private static final String KEY_LOCALE = "locale";
    private static final String DEFAULT_LOCALE = "en-us";

    // Unique UUID settings
    private static final String KEY_UNIQUE_UUID = "uniqueuuid";
    private static final String DEFAULT_UNIQUE_UUID = "";

    // Player UserAgent
    private static final String KEY_PLAYER_USER_AGENTS = "playerUserAgents";
    private static final String DEFAULT_PLAYER_USER_AGENTS = "{}";

    // First time open the app
    private static final String KEY_FIRST_LAUNCH_TIME = "firstlaunchtime";
    /**
     * Evaluated once, when the class loads, in seconds since the epoch. For example, a load at
     * 1,700,000,000,123 ms gives 1,700,000,000. A missing first-launch time therefore reads as the
     * current process's load time, and it changes on each restart until putFirstLaunchTime stores
     * a value.
     */
    private static final long DEFAULT_FIRST_LAUNCH_TIME = System.currentTimeMillis() / 1000;

    // Open time count
    private static final String KEY_OPEN_TIME_COUNT = "opentimecount";
    private static final int DEFAULT_OPEN_TIME_COUNT = 0;

    // Session count
    private static final String KEY_SESSION_COUNT = "sessionCount";
    private static final int DEFAULT_SESSION_COUNT = 0;

    private static final String KEY_FIRST_LAUNCH_VERSION = "firstLaunchVersion";
    /**
     * Returned until putFirstLaunchVersion has stored a value, so a caller can tell that nothing
     * was recorded yet.
     */
    private static final int DEFAULT_FIRST_LAUNCH_VERSION = -1;

    // Servers: the API and the host of the YouTube player page template
    private static final String KEY_API_BASE_URL = "apiBaseUrl";
    private static final String DEFAULT_API_BASE_URL = "https://api.tvservice.example/service";
    private static final String KEY_PLAYER_PAGE_URL = "playerPageUrl";
    private static final String DEFAULT_PLAYER_PAGE_URL = "https://player-assets.example/tvApp/android/androidtv_player_youtube_v1.html";

    /**
     * Empty-string fallback for per-category lookups whose key is the raw category id.
     */
    private static final String DEFAULT_TITLE = "";
    private static final String DEFAULT_EPISODE_TITLE = "";

    /**
     * Creates the id lazily. The first call generates it through TvUtils.getUniqueId and stores
     * it, so later calls return the same stored value.
     */
    public static String getUniqueUUID(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        String value = settings.getString(KEY_UNIQUE_UUID, DEFAULT_UNIQUE_UUID);
        // A stored empty string is treated like a missing one, so it is replaced by a fresh id.
        if(value.equals("")){
            value = TvUtils.getUniqueId();
            putUniqueUUID(context, value);
        }
        return value;
    }

    public static void putUniqueUUID(Context context, String value){
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_UNIQUE_UUID, value);
        // commit writes synchronously before returning, so the id is on disk before getUniqueUUID
        // returns it.
        editor.commit();
    }

    public static String getLocale(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        return settings.getString(KEY_LOCALE, DEFAULT_LOCALE);
    }

    public static void putLocale(Context context, String value){
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_LOCALE, value);
        editor.commit();
    }

    /**
     * Parses the stored JSON text and falls back to the default "{}", which gives an empty object
     * when nothing has been stored.
     */
    public static JSONObject getPlayerUserAgents(Context context){
        JSONObject json = new JSONObject();
        try {
            SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
            json = new JSONObject(settings.getString(KEY_PLAYER_USER_AGENTS, DEFAULT_PLAYER_USER_AGENTS));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static void putPlayerUserAgents(Context context, JSONObject value){
        // A null argument is stored as "{}", so a later getPlayerUserAgents reads back an empty
        // object rather than failing on the text "null".
        if(value == null){
            value = new JSONObject();
        }
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_PLAYER_USER_AGENTS, value.toString());
        editor.commit();
    }

    /**
     * When the key is missing, the result is DEFAULT_FIRST_LAUNCH_TIME, which this method does not
     * persist.
     */
    public static long getFirstLaunchTime(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        if(settings == null) {
            putFirstLaunchTime(context, System.currentTimeMillis() / 1000);
        }
        return settings.getLong(KEY_FIRST_LAUNCH_TIME, DEFAULT_FIRST_LAUNCH_TIME);
    }

    public static void putFirstLaunchTime(Context context, long value) {
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(KEY_FIRST_LAUNCH_TIME, value);
        editor.commit();
    }

    /**
     * The two counters below are plain overwrites. Incrementing one takes a get followed by a
     * separate put, and that pair is not atomic if two threads do it at once.
     */
    public static int getOpenTimeCount(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        return settings.getInt(KEY_OPEN_TIME_COUNT, DEFAULT_OPEN_TIME_COUNT);
    }

    public static void putOpenTimeCount(Context context, int value) {
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_OPEN_TIME_COUNT, value);
        editor.commit();
    }

    public static int getSessionCount(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        return settings.getInt(KEY_SESSION_COUNT, DEFAULT_SESSION_COUNT);
    }

    public static void putSessionCount(Context context, int value) {
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_SESSION_COUNT, value);
        editor.commit();
    }

    public static int getFirstLaunchVersion(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        return settings.getInt(KEY_FIRST_LAUNCH_VERSION, DEFAULT_FIRST_LAUNCH_VERSION);
    }

    public static void putFirstLaunchVersion(Context context, int value) {
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_FIRST_LAUNCH_VERSION, value);
        editor.commit();
    }

    /**
     * The category id itself is the key, so it shares the namespace with the fixed keys above. An
     * id equal to a key such as "locale" would read and overwrite that setting.
     */
    public static String getGridViewEpisodeRef(Context context, String categoryId) {
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        String ref = DEFAULT_TITLE;
        try {
            ref = settings.getString(categoryId, DEFAULT_TITLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ref;
    }

    /**
     * Stores the reference under the bare category id, which is the same key getGridViewEpisodeRef
     * reads.
     */
    public static void putGridViewEpisodeRef(Context context, String categoryId, String episodeRef) {
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(categoryId, episodeRef);
        editor.commit();
    }

    public static String getEpisodeTitleFromChannel(Context context, String categoryId) {
        // The key is the category id plus "continued". For example, "42" becomes "42continued" and
        // null becomes "nullcontinued". That key cannot clash with getGridViewEpisodeRef's bare
        // "42", but a category literally named "42continued" would share its key.
        categoryId += "continued";
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        String textTitle = settings.getString(categoryId, DEFAULT_EPISODE_TITLE);
        return textTitle;
    }

    public static void putEpisodeTitleFromChannel(Context context, String categoryId, String episodeTitle) {
        // Must use the same suffix as getEpisodeTitleFromChannel, or the stored title would never
        // be found.
        categoryId += "continued";
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(categoryId, episodeTitle);
        editor.commit();
    }

    /**
     * The default address applies until putApiBaseUrl stores an override, and the override
     * persists across restarts.
     */
    public static String getApiBaseUrl(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        return settings.getString(KEY_API_BASE_URL, DEFAULT_API_BASE_URL);
    }

    public static void putApiBaseUrl(Context context, String value){
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_API_BASE_URL, value);
        editor.commit();
    }

    /**
     * The player page address works the same way: the default is used until putPlayerPageUrl
     * stores one.
     */
    public static String getPlayerPageUrl(Context context){
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        return settings.getString(KEY_PLAYER_PAGE_URL, DEFAULT_PLAYER_PAGE_URL);
    }

    public static void putPlayerPageUrl(Context context, String value){
        SharedPreferences settings = context.getSharedPreferences(FILE_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_PLAYER_PAGE_URL, value);
        editor.commit();
    }
}
