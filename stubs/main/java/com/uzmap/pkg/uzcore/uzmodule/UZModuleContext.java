/*
 * Stand-in for the script host's call context, a host program that can't be had here: one script
 * call's arguments as JSON, and the answers that the module gives to it, kept for the host's caller
 * to read.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UZModuleContext {
    /** One answer: success with its result, or an error with its result and error. */
    public static class Answer {
        public final boolean success;
        public final JSONObject ret;
        public final JSONObject err;
        public final boolean keep;

        Answer(boolean success, JSONObject ret, JSONObject err, boolean keep) {
            this.success = success;
            this.ret = ret;
            this.err = err;
            this.keep = keep;
        }
    }

    private final JSONObject args;
    private final Context context;
    private final List<Answer> answers = new ArrayList<Answer>();

    public UZModuleContext(JSONObject args, Context context) {
        this.args = args;
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return args.optBoolean(name, fallback);
    }

    public int optInt(String name) {
        return args.optInt(name);
    }

    public double optDouble(String name) {
        return args.optDouble(name);
    }

    public void success(JSONObject ret, boolean keep) {
        answer(new Answer(true, ret, null, keep));
    }

    public void error(JSONObject ret, JSONObject err, boolean keep) {
        answer(new Answer(false, ret, err, keep));
    }

    /** Records the answer; a host's caller that reads answers as they come overrides this. */
    protected void answer(Answer answer) {
        synchronized (answers) {
            answers.add(answer);
        }
    }

    public List<Answer> getAnswers() {
        synchronized (answers) {
            return new ArrayList<Answer>(answers);
        }
    }
}
