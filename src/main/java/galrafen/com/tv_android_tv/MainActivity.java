package galrafen.com.tv_android_tv;

import android.app.Activity;
import android.os.Bundle;

import galrafen.com.tv_android_tv.utils.TvSharedPreferences;

/**
 * The start: counts the app open, records the first launch once and shows the home screen.
 */
public class MainActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int openTimeCount = TvSharedPreferences.getOpenTimeCount(this);
        if (openTimeCount == 0) {
            TvSharedPreferences.putFirstLaunchTime(this, System.currentTimeMillis() / 1000);
        }
        TvSharedPreferences.putOpenTimeCount(this, openTimeCount + 1);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new MainFragment()).commit();
        }
    }
}
