/*
 * Holds the process-wide map of sent RTP packets by sequence number, shared by every relay.
 */
package org.quaroro.rtp;

import java.util.concurrent.ConcurrentHashMap;

public class Store
{
    public static ConcurrentHashMap<Integer,RtpPacket> packetStoreForSend = new ConcurrentHashMap<Integer, RtpPacket>();
    private static int seqno = 0;
    private static final int CHUNK_SIZE = 1024;
}
