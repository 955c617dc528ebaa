/*
 * Sends log events to the report server named in a NeloHandle through a connector factory created
 * once per transport. Each send asks the factory for a connector, hands it the event, and then
 * calls close on it. close defers the actual release, so sends close together in time can reuse
 * the same connector.
 */
package com.pridalio.logncrashPlugin;

import android.util.Log;

public class NeloHttpTransport
{
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String TAG = "LOGNCRASH";

    public NeloHandle neloHandle = null;
    private NeloHttpConnectorFactory connectorFactory = null;

    public NeloHttpTransport(NeloHandle _neloHandle) throws Exception
    {
        neloHandle = _neloHandle;
        initConnectorFactory(neloHandle.reportServer, neloHandle.reportPort);
    }

    private void initConnectorFactory( String reportServer, int serverOpenPort )
    {
        // The lock and null check make sure a transport never builds a second factory.
        synchronized( this )
        {
            if( connectorFactory == null )
                connectorFactory = new NeloHttpConnectorFactory( reportServer, serverOpenPort );
        }
    }

    public void sendNeloEvent(NeloEvent dm)
    {
        sendNeloEvent(dm, true);
    }

    public void sendNeloEvent(NeloEvent dm, boolean isBufferingEnable)
    {
        NeloHttpConnector connector = null;
        try
        {
            connector = connectorFactory.getConnector();
            if( connector != null)
                connector.sendMessage(dm, isBufferingEnable);
            else
                Log.e( TAG, "[NeloHttpTransport] sendNeloEvent Unable to create connector : " + neloHandle.reportServer + ":" + neloHandle.reportPort );
        }
        catch( Exception ex ) { }

        // Runs even when the send threw, because the catch above swallows every exception. It
        // schedules a release rather than closing at once.
        if( connector != null )
            connector.close();
    }

}
