/*
 * Wraps one program's JSON object; missing fields read as an empty title or a time of 0 through
 * optString and optLong.
 */
package galrafen.com.tv_android_tv.classes;

import org.json.JSONObject;

public class Program {
    private JSONObject mProgram;

    public Program(JSONObject program) {
        mProgram = program;
    }

    public String getTitle() {
        return mProgram.optString("title");
    }

    public Long getStartTime() {
        return mProgram.optLong("start");
    }

    public Long getEndTime() {
        return mProgram.optLong("end");
    }

}
