/*
 * Fetches the full text body of a URL with a blocking read on the calling thread, so it should run
 * off the main thread.
 */
package galrafen.com.tv_android_tv.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class UrlReader {

    private Context mContext;

    public UrlReader(Context context) {

        mContext = context;
    }

    /**
     * Lines are joined without separators. Any failure, including a malformed URL or a network
     * error, returns an empty string rather than throwing.
     */
    public String getStringFromUrl(String inputUrl) {

        String result = "";
        BufferedReader in = null;
        try {

            URL url = new URL(inputUrl);
            in = new BufferedReader(new InputStreamReader(url.openStream()));

            String line;
            while ((line = in.readLine()) != null)
                result += line;

        } catch(Exception e) {
            e.printStackTrace();
            result = "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
