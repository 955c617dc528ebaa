// Stand-in for the Log & Crash settings server: GET /v2/<project>/logsconf answers the
// configuration it was started with; any other GET (a network-insight URL) answers 200.
package server;

import java.util.Map;

public class SettingsServer extends StubServer {

    private final String configuration;

    public SettingsServer(String configuration) {
        this.configuration = configuration;
    }

    @Override
    protected Object[] answer(String method, String path, Map<String, String> query, String body) {
        if (path.matches("/v2/[^/]+/logsconf")) {
            return new Object[]{200, configuration};
        }
        return new Object[]{200, "ok"};
    }
}
