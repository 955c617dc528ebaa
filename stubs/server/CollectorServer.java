// Stand-in for the Log & Crash collector server: keeps and prints each event posted to .../v2/log
// and confirms it as the collector does.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CollectorServer extends StubServer {

    private final List<JSONObject> events = new ArrayList<>();

    @Override
    protected Object[] answer(String method, String path, Map<String, String> query, String body) throws Exception {
        if (!"POST".equals(method) || !path.endsWith("/v2/log")) {
            return new Object[]{404, ""};
        }
        JSONObject event = new JSONObject(body);
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
        return new Object[]{200, "{\"header\":{\"isSuccessful\":true,\"resultCode\":0,\"resultMessage\":\"SUCCESS\"}}"};
    }

    /** The events received so far. */
    public List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** Waits up to timeoutMillis until at least count events have arrived; answers them. */
    public List<JSONObject> awaitEvents(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (events) {
            while (events.size() < count && System.currentTimeMillis() < end) {
                events.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(events);
        }
    }
}
