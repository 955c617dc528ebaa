/*
 * Holds the settings and device details that describe where and how log events are reported, as
 * public mutable fields that other code reads and writes directly. The no-argument constructor
 * leaves every field empty, and the copy constructor takes a snapshot of another handle.
 */
package com.pridalio.logncrashPlugin;

import android.content.Context;

public class NeloHandle
{
    public String logVersion;
    public Context context;
    public String userId;
    public String sessionID;
    public String deviceID;
    public String projectName;
    public String projectVersion;
    public String reportServer;
    /**
     * Report server port. Being an int it can't be null, so -1 serves as its empty value, set by
     * the no-argument constructor.
     */
    public int reportPort;
    public String logType;
    public String logSource;
    public String networkType;
    public String host;
    public String sdkVersion;
    public String deviceModel;
    public String platform;
    public String symMethod;
    public String crashStyle;
    public String countryCode;
    public String carrier;
    public String sendTime;

    public NeloHandle()
    {
        logVersion = null;
        context = null;
        userId = null;
        sessionID = null;
        deviceID = null;
        projectName = null;
        projectVersion = null;
        reportServer = null;
        reportPort = -1;
        logType = null;
        logSource = null;
        networkType = null;
        host = null;
        sdkVersion = null;
        deviceModel = null;
        platform = null;
        symMethod = null;
        crashStyle = null;
        countryCode = null;
        carrier = null;
        sendTime = null;
    }

    /**
     * Copies each field in turn and shares references with the source. The strings are immutable,
     * so sharing them is harmless, but both handles point to the same Context object. Assigning a
     * field on either handle later doesn't change the other.
     */
    public NeloHandle(NeloHandle neloHandle)
    {
        logVersion = neloHandle.logVersion;
        context = neloHandle.context;
        userId = neloHandle.userId;
        sessionID = neloHandle.sessionID;
        deviceID = neloHandle.deviceID;
        projectName = neloHandle.projectName;
        projectVersion = neloHandle.projectVersion;
        reportServer = neloHandle.reportServer;
        reportPort = neloHandle.reportPort;
        logType = neloHandle.logType;
        logSource = neloHandle.logSource;
        networkType = neloHandle.networkType;
        host = neloHandle.host;
        sdkVersion = neloHandle.sdkVersion;
        deviceModel = neloHandle.deviceModel;
        platform = neloHandle.platform;
        symMethod = neloHandle.symMethod;
        crashStyle = neloHandle.crashStyle;
        countryCode = neloHandle.countryCode;
        carrier = neloHandle.carrier;
        sendTime = neloHandle.sendTime;
    }
}
