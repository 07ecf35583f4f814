package example;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/** A JS callback for the tests: keeps every answer a module gives it. */
public class Answers implements UniJSCallback, JSCallback {
    public final List<JSONObject> all = new ArrayList<>();

    @Override
    public void invoke(Object data) {
        // An answer that is not a JSONObject throws ClassCastException.
        all.add((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        all.add((JSONObject) data);
    }

    /**
     * Throws when no answer has come yet.
     */
    public JSONObject last() {
        return all.get(all.size() - 1);
    }
}
