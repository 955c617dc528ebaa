// Stand-in for the push server: POST /push/v1.3/appkey/<appKey>/tokens keeps a token's fields for
// that appKey; GET on the same path with pushType and token answers them under "token", or not
// successful when that token is unknown.
package server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushServer extends StubServer {

    private static final String OK = "{\"isSuccessful\":true,\"resultCode\":0,\"resultMessage\":\"SUCCESS\"}";

    private final Map<String, JSONObject> tokens = new HashMap<>();

    @Override
    protected synchronized Object[] answer(String method, String path, Map<String, String> query, String body) throws Exception {
        String[] parts = path.split("/");
        if (parts.length != 6 || !path.startsWith("/push/v1.3/appkey/") || !"tokens".equals(parts[5])) {
            return new Object[]{404, ""};
        }
        String appKey = parts[4];
        if ("POST".equals(method)) {
            JSONObject fields = new JSONObject(body);
            tokens.put(appKey + "/" + fields.optString("pushType") + "/" + fields.optString("token"), fields);
            return new Object[]{200, "{\"header\":" + OK + "}"};
        }
        JSONObject fields = tokens.get(appKey + "/" + query.get("pushType") + "/" + query.get("token"));
        if (fields == null) {
            return new Object[]{200, "{\"header\":{\"isSuccessful\":false,\"resultCode\":404,\"resultMessage\":\"token not found\"}}"};
        }
        return new Object[]{200, "{\"header\":" + OK + ",\"token\":" + fields + "}"};
    }

    /** The fields kept for a token, or null. */
    public synchronized JSONObject token(String appKey, String pushType, String token) {
        return tokens.get(appKey + "/" + pushType + "/" + token);
    }
}
