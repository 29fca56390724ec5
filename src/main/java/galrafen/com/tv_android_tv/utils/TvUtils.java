/*
 * Static helpers for the TV app. They store serialized objects and text in app-private internal
 * storage, and turn server JSON arrays into Channel and Episode lists. They fill default sources
 * and status tags on media items, parse vector ids and format relative times. A few view utilities
 * cover synthetic clicks, Picasso image loading, iconic drawable tinting and screen measurement.
 * The JSON converters work in two steps: array methods skip non-object entries and pass each
 * object to a per-item method that reads fields with optString, so missing keys become empty
 * strings. The file helpers work in pairs: objectWrite/objectRead and write/read use the same
 * filename.
 */
package galrafen.com.tv_android_tv.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import galrafen.com.tv_android_tv.Episode;
import galrafen.com.tv_android_tv.R;
import galrafen.com.tv_android_tv.classes.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvUtils {

    /**
     * Position codes for emulateClick. Only middle and leftbot get their own coordinates;
     * righttop, like any other value, clicks at (0, 0).
     */
    public static int middle = 0;
    public static int leftbot = 1;
    public static int righttop = 2;


    // read the object form the internal storage
    public static Object objectRead(Context context, String filename){

        // The empty-string default is returned when the file is absent or deserialization fails,
        // so callers must check the returned type before casting.
        Object res = "";

        File internalDir = context.getFileStreamPath(filename);
        if (internalDir != null && internalDir.exists()) {
            FileInputStream fis = null;
            ObjectInputStream is = null;
            try {
                fis = context.openFileInput(filename);
                is = new ObjectInputStream(fis);
                res = is.readObject();
            } catch (Exception e) {
                e.printStackTrace();
                res = "";
            } finally {
                // Closing the ObjectInputStream also closes the FileInputStream it wraps. The raw
                // stream is closed directly only when the object stream could not be built.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return res;
    }

    // write the object to the internal storage
    public static void objectWrite(Context context, String filename, Object obj){


        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            // MODE_PRIVATE replaces any existing file of this name, so each call stores exactly
            // one object.
            fos = context.openFileOutput( filename, Context.MODE_PRIVATE );
            os = new ObjectOutputStream(fos);
            os.writeObject(obj);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    // Closing the object stream flushes buffered bytes and closes the underlying
                    // file stream.
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // read the text form the internal storage
    public static String read(Context context, String filename){
        String res = "";

        File internalDir = context.getFileStreamPath(filename);
        if (internalDir != null && internalDir.exists()) {
            FileInputStream fis = null;
            BufferedReader br = null;
            try {
                fis = context.openFileInput(filename);
                br = new BufferedReader(new InputStreamReader(fis));
                String line;
                StringBuilder sb = new StringBuilder();
                // readLine strips line terminators, so a multi-line file comes back as one string
                // with its lines joined without separators.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                res = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                res = "";
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        return res;
    }

    // write the text to the internal storage
    public static void write(Context context, String filename, String content){

        FileOutputStream fos = null;
        Writer osw = null;
        try{
            // The file is overwritten rather than appended. The OutputStreamWriter uses the
            // platform default charset, which read also relies on.
            fos = context.openFileOutput( filename, Context.MODE_PRIVATE );
            osw = new OutputStreamWriter(fos);
            osw.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getUniqueId(){

        Calendar cal = Calendar.getInstance();
        long milis = cal.getTimeInMillis();

        // The result has the form "<random UUID>-<epoch millis>". The timestamp suffix keeps ids
        // from different moments distinct even when compared as plain strings.
        return  UUID.randomUUID().toString().replaceAll(" ", "") + "-" + milis;
    }

    public static ArrayList<Channel> jsonArrayChannelToChannelList(Context context, JSONArray arr, String vectorId, String fromTabPage){

        ArrayList<Channel> channelList = new ArrayList<Channel>();
        if (arr != null) {
            // Entries that are not JSON objects are skipped. Entries of non-channel types are also
            // dropped by addChannelToList, so the list can be shorter than the array.
            for (int i = 0; i < arr.length(); i++){
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null){
                    continue;
                }

                addChannelToList(context, obj, channelList, vectorId, fromTabPage);
            }
        }


        return channelList;
    }

    public static void addChannelToList(Context context, JSONObject channelObject, List<Channel> channelList, String vectorId, String fromTabPage){

        if (null == channelObject){
            return;
        }

        String channelType = channelObject.optString("type");
        // isChannelType returns false for an empty string, which is what optString gives when
        // "type" is missing, so untyped objects are ignored.
        if (!TvUtils.isChannelType(channelType)){
            return;
        }

        Channel channel = new Channel();
        // vectorId and fromTabPage are copied onto each channel so that later code can tell which
        // feed and tab produced it.
        channel.setChannelId(channelObject.optString("_id"));
        channel.setType(channelObject.optString("type"));
        channel.setRef(channelObject.optString("ref"));
        channel.setVectorId(vectorId);
        channel.setTabPage(fromTabPage);

        if (channelType.equals("channel")) {

            // Plain "channel" objects keep their display fields in a nested "appearance" object.
            // getJSONObject throws if it is missing, and the catch leaves thumbnails and titles
            // unset while the channel is still added.
            try {
                channel.setThumbnail(channelObject.getJSONObject("appearance").optString("thumbnail"));
                channel.setThumbnailHQ(channelObject.getJSONObject("appearance").optString("thumbnailHQ"));
                channel.setMainTitle(channelObject.getJSONObject("appearance").optString("mainTitle"));
                channel.setSubTitle(channelObject.getJSONObject("appearance").optString("subTitle"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Other channel types carry the display fields at the top level, and only these read
            // "description".
            channel.setThumbnailHQ(channelObject.optString("thumbnailHQ"));
            channel.setThumbnail(channelObject.optString("thumbnail"));
            channel.setMainTitle(channelObject.optString("mainTitle"));
            channel.setSubTitle(channelObject.optString("subTitle"));
            channel.setDescription(channelObject.optString("description"));

        }

        channelList.add(channel);
    }

    public static ArrayList<Episode> jsonArrayEpisodeToMovieList(Context context, JSONArray arr){

        ArrayList<Episode> episodeList = new ArrayList<Episode>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++){
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null){
                    continue;
                }

                addEpisodeToList(context, obj, episodeList);
            }
        }


        return episodeList;
    }

    public static void addEpisodeToList(Context context, JSONObject channelObject, List<Episode> episodeList){

            // A null element can only come from a null channelObject. jsonArrayEpisodeToMovieList
            // never passes one, but direct callers can.
            episodeList.add(JSONObjectToEpisode(context, channelObject));
    }

    public static Episode JSONObjectToEpisode(Context context, JSONObject channelObject){

        if (null == channelObject){
            return null;
        }

        Episode episode = new Episode();

        episode.setRef(channelObject.optString("ref"));
        episode.setType(channelObject.optString("type"));

        // Videos with an "appearance" object take thumbnail, title and subscript from it.
        // Everything else uses the top-level thumbnailHQ as the thumbnail and sets no subscript.
        if (episode.getType().equals("video") && null != channelObject.optJSONObject("appearance")){
            episode.setThumbnail(channelObject.optJSONObject("appearance").optString("thumbnail"));
            episode.setMainTitle(channelObject.optJSONObject("appearance").optString("mainTitle"));
            episode.setSubscript(channelObject.optJSONObject("appearance").optString("subscript"));
        } else {
            episode.setThumbnail(channelObject.optString("thumbnailHQ"));
            episode.setMainTitle(channelObject.optString("mainTitle"));
        }
        return episode;
    }

    public static boolean isChannelType(String type){
        if (null == type){
            return  false;
        }

        // These six strings are the accepted channel types; isMediaType adds "video" on top of
        // them.
        return (type.equals("channel") || type.equals("playlist") || type.equals("webChannel")
                || type.equals("liveChannel") || type.equals("facebookChannel") || type.equals("livestreamChannel"));
    }

    public static String getCountryFromVectorId(String vectorId){
        String country = "";

        if (null == vectorId || vectorId.equals("")){
            return country;
        }

        // The country is the last underscore-separated part, e.g. "feed_fr" gives "fr". "a_es_us"
        // first gives "us" and is then overridden to "es_us" by the next check.
        String[] vectorIdItems = vectorId.split("_");
        if (vectorIdItems.length > 1){
            country = vectorIdItems[vectorIdItems.length - 1];
        }

        // special case for "es_us"
        if (vectorIdItems.length > 2){
            if (vectorIdItems[vectorIdItems.length - 2].equals("es")){
                country = "es_us";
            }
        }

        // A vector id containing "test" returns everything from "test" onward, e.g. "x_test_fr"
        // gives "test_fr". This overrides both rules above.
        if (vectorId.contains("test")){
            country = vectorId.substring(vectorId.indexOf("test"));
        }
        return country;
    }

    public static String getVectorNameFromVectorId(String vectorId){

        if (null == vectorId || vectorId.equals("")){
            return "";
        }
        
        // The checks run in order and the first substring match wins. "interest:" is tested before
        // "_interests", so an id containing both maps to "interest"; anything unmatched maps to
        // "channels".
        if (vectorId.contains("interest:")){
            return "interest";
        }
        
        if (vectorId.contains("_interests")){
            return "interests";
        }

        if (vectorId.contains("_search")){
            return "search";
        }

        if (vectorId.contains("_data")){
            return "data";
        }

        if (vectorId.contains("_newsfeed")){
            return "news";
        }

        if (vectorId.contains("_dramas")){
            return "dramas";
        }

        return "channels";
    }

    public static String getRelatedTimeString(Context context, long timestamp){

        // Zero or negative timestamps mean no time is known and produce an empty label.
        if (timestamp <= 0){
            return "";
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime > timestamp) {

            // Each unit is truncated. For example, 1 day 23 hours ago gives diffDays 1 and shows
            // "yesterday".
            long diff = currentTime - timestamp;
            long diffMinutes = diff / 1000 / 60;
            long diffHours = diffMinutes / 60;
            long diffDays = diffHours / 24;

            // Older than six full days shows the absolute date. Two to six days shows the weekday
            // name in the default locale. Exactly one day shows the yesterday string instead.
            if (diffDays > 6){
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                Date date = new Date(timestamp);
                return simpleDateFormat.format(date);
            } else if (diffDays > 0){

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                Date date = new Date(timestamp);

                if (diffDays == 1){
                    return context.getString(R.string.time_yesterday);
                }

                return simpleDateFormat.format(date);
            } else if (diffHours > 0){
                // The count is prefixed to the localized suffix, and singular and plural use
                // separate string resources.
                if (diffHours == 1){
                    return String.valueOf(diffHours) + context.getString(R.string.time_hour_ago);
                }
                return String.valueOf(diffHours) + context.getString(R.string.time_hours_ago);
            } else if (diffMinutes > 0){
                if (diffMinutes == 1){
                    return String.valueOf(diffMinutes) + context.getString(R.string.time_minute_ago);
                }

                return String.valueOf(diffMinutes) + context.getString(R.string.time_minutes_ago);
            } else {
                return context.getString(R.string.time_just_now);
            }

        } else {

            // Future timestamps describe an upcoming live event. The thresholds are strictly
            // greater than one, so 90 minutes ahead gives diffHours 1 and falls through to "live
            // in 90 minutes". Exactly 1 day ahead is shown as 24 hours.
            long diff = timestamp - currentTime;
            long diffMinutes = diff / 1000 / 60;
            long diffHours = diffMinutes / 60;
            long diffDays = diffHours / 24;

            if (diffDays > 1){
                return String.format(context.getString(R.string.live_in_days), diffDays);
            } else if (diffHours > 1){
                return String.format(context.getString(R.string.live_in_hours), diffHours);
            } else if (diffMinutes > 1){
                return String.format(context.getString(R.string.live_in_minutes), diffMinutes);
            } else {
                return context.getString(R.string.live_starting);
            }

        }
    }

    public static boolean isMediaType(String type){
        if (null == type){
            return  false;
        }

        return (isChannelType(type) || type.equals("video"));
    }
    
    public static JSONObject preprocessMediaItem(JSONObject mediaItem){

        if (null == mediaItem){
            return null;
        }

        // Only channel types and "video" are processed. Any other type returns null so that
        // callers can drop the item.
        String type = mediaItem.optString("type");
        if (!isMediaType(type)){
            return null;
        }


        try {

            // For empty source, add default source
            if (mediaItem.optString("source").equals("")){
                if (type.equals("playlist")){
                    mediaItem.put("source", "youtube");
                } else if (type.equals("facebookChannel")){
                    mediaItem.put("source", "facebookApp");
                } else if (type.equals("webChannel")){
                    if (mediaItem.optString("style").equals("embedded")){
                        mediaItem.put("source", "embeddedWeb");
                    } else {
                        mediaItem.put("source", "fullscreenWeb");
                    }
                } else if (type.equals("livestreamChannel")){
                    mediaItem.put("source", "htmlVideo");
                }
            }

            JSONObject tvItem;
            // Channel and video items take their tag inside "appearance"; other types take it on
            // the item itself. With no appearance object, tvItem is null and no tag is added.
            if (type.equals("channel") || type.equals("video")){
                tvItem = mediaItem.optJSONObject("appearance");
            } else {
                tvItem = mediaItem;
            }

            // An existing tag is never replaced, so running this twice on the same object is
            // harmless. Note that the JSON passed in is modified in place and returned.
            if (tvItem != null && !tvItem.has("tag")){
                JSONObject tag = new JSONObject();
                boolean isLive = false, isNew = false;
                JSONObject duration = null;
                if (type.equals("channel") || type.equals("video")){
                    JSONObject extra = mediaItem.optJSONObject("extra");
                    if (extra != null){
                        // For channel and video items, having the "extra.live" key marks the item
                        // live, and the same object supplies the start and end times.
                        isLive = extra.has("live");
                        duration = extra.optJSONObject("live");
                    }
                } else {
                    isNew = mediaItem.optInt("new") == 1;
                    isLive = mediaItem.optInt("live") == 1;
                    duration = mediaItem.optJSONObject("duration");
                }

                if (isLive){

                    // start and end are compared as epoch seconds, so the current time is divided
                    // down from milliseconds.
                    long nowTs = Calendar.getInstance().getTimeInMillis() / 1000;
                    long start = 0;
                    long end = 0;
                    if (duration != null) {
                        start = duration.optLong("start");
                        end = duration.optLong("end");
                    }

                    // With no times known the item is simply live. Before start it is "coming",
                    // and before end, or with no end, it is "live". After end no text is set and
                    // no tag is added.
                    if (start == 0 && end == 0){
                        tag.put("text", "live");
                    } else {
                        if (nowTs < start){
                            tag.put("text", "coming");
                        } else if (nowTs < end || end == 0) {
                            tag.put("text", "live");
                        }
                    }

                } else if (isNew){
                    tag.put("text", "new");

                }

                if (tag.has("text")){
                    tvItem.put("tag", tag);
                }

            }

            return mediaItem;

        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException from put drops the whole item. Edits made before the failure remain
            // on the passed object.
            return null;
        }

    }

    public static void emulateClick(final View v, int position) {

        // generate a position to click at
        final float x;
        final float y;
        if (position == middle) {
            // Coordinates are relative to the view and are read when this method is called, so the
            // view should already be laid out or middle resolves to (0, 0).
            x = v.getWidth() / 2;
            y = v.getHeight() / 2;
        } else if (position == leftbot) {
            x = 50;
            y = v.getHeight() - 50;
        } else {
            x = y = 0;
        }
        // The down and up events share one timestamp about 100 ms ahead of now, which makes the
        // pair look like an instant tap.
        final long downTime = SystemClock.uptimeMillis() + 100;
        final long eventTime = downTime;

        int metaState = 0;
        final MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                x,
                y,
                metaState
        );

        final MotionEvent motionEvent2 = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                x,
                y,
                metaState
        );

        // dispatch the down and up events on the view's thread
        v.post(new Runnable() {
            @Override
            public void run() {
                if (v != null && motionEvent != null) {
                    v.dispatchTouchEvent(motionEvent);
                }
                if (v != null && motionEvent2 != null) {
                    v.dispatchTouchEvent(motionEvent2);
                }
            }
        });
    }

    /**
     * Only String, Integer, Long, Boolean and Character values are copied. Entries with other
     * types or null values are left out of the bundle without any error.
     */
    public static Bundle mapToBundle(Map<String, Object> map){

        Bundle bundle = new Bundle();

        if (map != null) {
            Iterator i = map.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                Object value = map.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (int) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (long) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (boolean) value);

                } else if (value instanceof Character) {
                    bundle.putChar(key, (char) value);

                }
            }
        }

        return bundle;
    }
    
    public static void setPicassoImage(int resId, final ImageView iv, int defaultResId, List<Transformation> transformation){

        // Cancelling the view's pending request first stops an earlier, slower load from
        // overwriting this image. Clearing the color filter resets tinting from a previous use.
        Picasso.get().cancelRequest(iv);
        iv.clearColorFilter();

        // A resId of -1 only clears the view. The same sentinel for defaultResId means no
        // placeholder.
        if (resId == -1){
            // Just clean the imageview
            iv.setImageDrawable(null);
            return;
        }

        RequestCreator creator = Picasso.get().load(resId);

        // if iv is a fixed size
        if (!((iv.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) ||
            (iv.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT))){
            creator = creator.fit().centerCrop();
        }

        if (defaultResId != -1) {
            creator = creator.placeholder(defaultResId);
        }

        if (transformation != null){
            creator = creator.transform(transformation);
        }

        creator.into(iv);

    }

    public static JSONObject getDeviceDimension(Context context){

        int width = 0;
        int height = 0;

        DisplayMetrics metrics = new DisplayMetrics();
        // The context must be an Activity, because the cast is needed to reach its WindowManager.
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();

        display.getMetrics(metrics);
        boolean hasSoftwareNavigationBar = false, hasHardwareKeys = false, hasMenuKey = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            width = realMetrics.widthPixels;
            height = realMetrics.heightPixels;

            // Real metrics include system decorations and app metrics do not, so any positive
            // difference means a software navigation bar takes screen space.
            int screenWidth = realMetrics.widthPixels - metrics.widthPixels;
            int screenHeight = realMetrics.heightPixels - metrics.heightPixels;

            hasSoftwareNavigationBar = screenWidth > 0 || screenHeight > 0 ? true : false;

        } else {

            Method mGetRawW = null;
            Method mGetRawH = null;

            try {
                // Before API 17 the raw size comes through the getRawWidth/getRawHeight methods by
                // reflection. If that fails, the app-visible size is used.
                mGetRawW = Display.class.getMethod("getRawWidth");
                mGetRawH = Display.class.getMethod("getRawHeight");
                width = (Integer) mGetRawW.invoke(display);
                height = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                width = display.getWidth();
                height = display.getHeight();
            }

            hasMenuKey  = ViewConfiguration.get(context).hasPermanentMenuKey();
            hasHardwareKeys = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            // Without real metrics, a software bar is assumed when the device has neither a
            // permanent menu key nor a hardware back key.
            hasSoftwareNavigationBar = (!hasMenuKey && !hasHardwareKeys) ? true : false;
        }

        // The diagonal comes from Pythagoras on physical inches. For example, 1920x1080 at 320 dpi
        // gives 6 and 3.375 inches, sqrt(47.39) ≈ 6.88, rounded to one decimal as 6.9.
        double x = Math.pow(width / metrics.xdpi, 2);
        double y = Math.pow(height / metrics.ydpi, 2);

        // Screen size in inches
        double screenInches = Math.sqrt(x + y);
        screenInches = Math.round(screenInches * 10d) / 10d;

        int statusBarHeight = 0;
        // Bar heights come from the system "android" dimen resources and fall back to 0 when not
        // found. The navigation bar height is reported even when no bar is shown.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }

        int navBarHeight = 0;
        resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }

        JSONObject deviceDimension = new JSONObject();
        try {
            deviceDimension.put("width", width);
            deviceDimension.put("height", height);
            deviceDimension.put("diagonalInches", screenInches);
            deviceDimension.put("statusBarHeight", statusBarHeight);
            deviceDimension.put("navigationBarHeight", navBarHeight);
            deviceDimension.put("hasSoftwareNavigationBar", hasSoftwareNavigationBar);
        } catch (JSONException e){
            e.printStackTrace();
        }

        return  deviceDimension;
    }

    public  static float timeToFloat(String time){
        // The string is scanned right to left. j is the place value: it grows ×10 per digit and is
        // scaled by 3/5 at each colon, turning 100 into 60. For example, "1:30" gives 0·1 + 3·10 +
        // 1·60 = 90 and "1:00:00" gives 3600, so the result is in seconds.
        int j=1;
        int sum=0;
        int i=time.length()-1;
        while(i>=0){
            if(time.charAt(i) == ':') {
                j=j*3/5;
            }else{
                sum=sum+(time.charAt(i)-'0')*j;
                j=j*10;
            }
            i--;
        }
        return sum;
    }

    // change the icon of the iconics lib
    public static void changeIconicsIcon(ImageView iv, IIcon icon){
        // The drawable must be an IconicsDrawable; any other drawable type makes the cast throw.
        if(iv != null && iv.getDrawable() != null){
            ((IconicsDrawable) iv.getDrawable()).icon(icon);
        }

    }

    // change the color of the iconics lib icon
    public static void changeIconicsColor(ImageView iv, int color){
        // The color's alpha channel is applied separately so that translucent colors also change
        // the icon's opacity.
        if(iv != null && iv.getDrawable() != null){
            ((IconicsDrawable) iv.getDrawable()).color(color);

            ((IconicsDrawable) iv.getDrawable()).alpha(Color.alpha(color));
        }

    }
}
