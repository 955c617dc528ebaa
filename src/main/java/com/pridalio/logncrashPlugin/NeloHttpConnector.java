/*
 * Operations a log-event sender provides: send one event, report whether it is usable, and release
 * it now or later.
 */
package com.pridalio.logncrashPlugin;

public interface NeloHttpConnector
{
    public void sendMessage(NeloEvent evt, boolean isBufferingEnable) throws Exception;
    public boolean isValid();
    public void dispose();
    public boolean isOpen();
    public void close();
}
