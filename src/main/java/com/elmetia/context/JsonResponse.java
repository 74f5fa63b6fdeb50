/*
 * A result envelope serialized to JSON with its what code, its success flag and, when params can
 * serialize itself, its params.
 */
package com.elmetia.context;

import com.elmetia.model.JsonParsable;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse implements JsonParsable {
    public boolean success = true;

    public int what;

    public Object params;

    @Override
    public String toJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("what", what);
            object.put("success", success);
            if (params instanceof JsonParsable) {
                // Parsing the params string back into a JSONObject nests it as an object rather
                // than a quoted string. Params of any other type are left out.
                object.put("params", new JSONObject(((JsonParsable) params).toJsonString()));
            }
        } catch (JSONException e) {
            // ignore
        }
        return object.toString();
    }

}
