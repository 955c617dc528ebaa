/*
 * Keeps at most one NeloHttpConnector for a report URL and hands it out, replacing it once it no
 * longer reports itself open. Which connector gets built depends only on the URL scheme. http and
 * https get a NeloHttp, and anything else is logged and yields null.
 */
package com.pridalio.logncrashPlugin;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

public class NeloHttpConnectorFactory
{
    private static final String TAG = "LOGNCRASH";

    private String protocol;
    private String host;
    private int port;
    private int timeout;
    private Charset charset;

    private NeloHttpConnector connector = null;

    public NeloHttpConnectorFactory(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    /**
     * Synchronized, so concurrent callers can't both replace the connector. A malformed URL leaves
     * protocol empty, which falls into the invalid branch and returns null.
     */
    public synchronized NeloHttpConnector getConnector() throws Exception
    {
        if (connector == null || !connector.isOpen())
        {
            if (connector != null)
                connector.dispose();

            connector = null;
            String protocol;
            try
            {
                URL obj = new URL(host);
                protocol = obj.getProtocol();
            }
            catch (MalformedURLException e)
            {
                protocol = "";
                Log.e(TAG, "[NeloHttpConnector]  " + e);
            }

            if ("http".equals(protocol) || "https".equals(protocol))
                connector = new NeloHttp(host);
            else
                Log.e(TAG, "[NeloHttpConnector]  invalid URL : " + host);
        }
        return connector;
    }

    public void dispose()
    {
        if (connector != null)
        {
            connector.dispose();
        }
    }
}
