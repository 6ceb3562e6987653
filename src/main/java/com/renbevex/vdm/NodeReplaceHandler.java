/*
 * Single-method callback taking session id and type, URI bytes with length, content format and
 * MAC.
 */
package com.renbevex.vdm;

public interface NodeReplaceHandler
{
    public void onReplaceNode(String sessionId, int sessionType, byte[] uri, int uriSize, int contentFormat, String contentFormatType, String mac, int size, int type);

} // ↑ interface NodeReplaceHandler
