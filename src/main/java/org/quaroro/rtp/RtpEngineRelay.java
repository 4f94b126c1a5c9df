/*
 * Runs a receive loop for one relayed RTP session and sends outgoing media through the same UDP
 * engine. Each incoming datagram is sorted by kind. Resend requests are answered from the shared
 * sent-packet store. The buddy's video stream is put back into 16-bit sequence order in
 * packetStoreForReceive before it reaches FrameReassembling, and every other stream goes to
 * reassembly as it arrives. Gaps trigger resend requests and, after two rounds, a jump to the last
 * key frame, while resetRetransmision makes the loop wait for a fresh key frame. Callers must
 * register a frame listener and SSRC tables before calling start(), and stopRTPEngine ends the
 * loop and stops the sender and engine.
 */
package org.quaroro.rtp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.quaroro.udp.UDPEngine;

public class RtpEngineRelay extends Thread {

    private int rtpPayloadType;
    private boolean audioFirstSeqno = true;
    private int audioExpectedSequenceNumber = 0;
    private volatile boolean running = true;
    public RtpSocket rtpSocket = null;
    private UDPEngine udpEngine = null;
    private FrameReassembling packetsReassembling = null;
    private Queue dataQueue = null;
    private EndpointData endpointData = null;
    private DataSenderRelay dataSender = null;

    /*
     * To check weather packet is come first time or not. Initially is true and from onwards is false
     */

    private boolean firstSeqNum = true;

    /*
     * After receiving packet the value of expectedseqnum is increment so that get values from the
     * packetstorerecive ds(dataStructure)
     */

    private int expectedSequenceNumber = 0;

    private boolean checkConferenceCondition = true;

    /* Whether packets from the buddy's video stream are processed */
    private boolean receive = true;
    /**
     * Sequence number of the most recent packet of any kind, including resend requests.
     */
    private int lastSequenceNumber = 0;

    /*
     * updating last keyframe at the time of receiving packet so when store for difrrence packet req.
     * if found packet is after that new key frame so no use of it
     */
    private int lastKeyFrame = 0;
    /**
     * Resend-request rounds sent for the current gap; reset to 0 whenever the expected packet is
     * delivered.
     */
    int count = 0;

    /**
     * Both remote fields are mirrored into udpEngine by their setters, so
     * RtpSocket.send(RtpPacket) goes to this endpoint.
     */
    private int remotePort = 0;
    private InetAddress remoteAddress = null;

    private long buddyAudioSsrc;
    private long buddyVideoSsrc;
    private String buddyName = null;
    private long myVideoSsrc;
    private long myAudioSsrc;

    boolean flag = false;
    MediaFrameListener frameListener;
    /**
     * Same map object as the static Store map, so every relay in the process answers requests from
     * one store of sent video packets.
     */
    private ConcurrentHashMap<Integer, RtpPacket> packetStoreForSend = Store.packetStoreForSend;
    /**
     * Buddy video packets waiting for delivery, keyed by 16-bit sequence number; keys at or after
     * expectedSequenceNumber are drained in order.
     */
    private ConcurrentHashMap<Integer, RtpPacket> packetStoreForReceive = new ConcurrentHashMap<Integer, RtpPacket>();

    Thread receiverPacketStoreThread = null;
    Thread threadCheckDifference = null;
    RetransmissionThread retransmissionThread = null;
    boolean starting = true;

    /**
     * Set when retransmission is reset; buddy video packets are then ignored until the next key
     * frame arrives, which becomes the new expected sequence number
     */
    boolean sFlag = false;

    /**
     * Keys are the SSRC's decimal text followed directly by the IP string, the same form sendData
     * and sendDummyPackets build; DataSenderRelay reads this map.
     */
    private HashMap<String, RemoteEndpoint> endpointMap = new HashMap<String, RemoteEndpoint>();

    Queue queue = new Queue();
    StoreQueue storeQueue = new StoreQueue();
    private HashMap<Long, String> audiossrcTable;
    private HashMap<Long, String> videossrcTable;

    /**
     * Binds the UDP engine, builds the socket over it and starts the sender thread; the receive
     * loop itself runs only after start() is called.
     */
    public RtpEngineRelay(int bindPort) throws Exception {
        udpEngine = new UDPEngine(bindPort);
        rtpSocket = new RtpSocket(udpEngine);
        dataQueue = new Queue();
        dataSender = new DataSenderRelay(dataQueue);
        dataSender.setEndpointMap(endpointMap);
        dataSender.setRtpEngineRelay(this);
        dataSender.start();
    }

    /* To store MediaId(SSRC)+ip of all buddies in conference for forwarding data */
    public void setSsrcTables(HashMap<Long, String> audioSsrcTable, HashMap<Long, String> videoSsrcTable) {
        audiossrcTable = audioSsrcTable;
        videossrcTable = videoSsrcTable;
    }

    public FrameReassembling getPacketsReassembling() {
        return packetsReassembling;
    }

    public int getExpectedSequenceNumber() {
        return expectedSequenceNumber;
    }

    public int getLastSequenceNumber() {
        return lastSequenceNumber;
    }

    public void setBuddy(String buddy) {
        buddyName = buddy;
    }

    public int getLastKeyFrame() {
        return lastKeyFrame;
    }

    /**
     * Registers a forwarding target; adding the same SSRC and IP again replaces the earlier
     * endpoint.
     */
    public void addRemoteEndpoint(long ssrc, String ipaddress, int port) {
        RemoteEndpoint endpoint = new RemoteEndpoint();
        endpoint.setIpaddress(ipaddress);
        endpoint.setPort(port);
        endpoint.setSsrc(ssrc);
        System.out.println("SSRC " + ssrc + " " + ipaddress);
        endpointMap.put((Long.toString(ssrc) + ipaddress), endpoint);
    }

    public void removeRemoteEndpoint(long ssrc, String ipaddress) {
        if (endpointMap.containsKey(Long.toString(ssrc) + ipaddress)) {
            endpointMap.remove(Long.toString(ssrc) + ipaddress);
        }
    }

    /**
     * Must run before the thread receives buddy video, because the ordering path calls
     * packetsReassembling without a null check.
     */
    public void registerFrameListener(MediaFrameListener mediaFrameListener) {
        frameListener = mediaFrameListener;
        packetsReassembling = new FrameReassembling();
        packetsReassembling.setMediaFrameListener(frameListener);
    }

    public long getBuddyAudioSsrc() {
        return buddyAudioSsrc;
    }

    public void setBuddyAudioSsrc(long buddyAudioSsrc) {
        this.buddyAudioSsrc = buddyAudioSsrc;
    }

    public long getBuddyVideoSsrc() {
        return buddyVideoSsrc;
    }

    public void setBuddyVideoSsrc(long buddyVideoSsrc) {
        this.buddyVideoSsrc = buddyVideoSsrc;
    }

    public long getMyVideoSsrc() {
        return myVideoSsrc;
    }

    public void setMyVideoSsrc(long myVideoSsrc) {
        this.myVideoSsrc = myVideoSsrc;
    }

    public long getMyAudioSsrc() {
        return myAudioSsrc;
    }

    public void setMyAudioSsrc(long myAudioSsrc) {
        this.myAudioSsrc = myAudioSsrc;
    }

    public boolean isFirstSeqNum() {
        return firstSeqNum;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
        udpEngine.setRemotePort(remotePort);
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(InetAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
        udpEngine.setRemoteAddress(remoteAddress);
    }

    /*
     * Receiver Thread which receive data
     */
    public void run() {
        while (running) {
            Log.d("call", new Date() + "received Video Frame on RTP Relay ");
            try {
                // A fresh buffer each pass is needed because received packets are kept in
                // packetStoreForReceive and in reassembly, and reusing one array would overwrite
                // them.
                byte[] buffer = new byte[1036];
                RtpPacket rtpPacket = new RtpPacket(buffer, buffer.length);

                ReceiverDatabean rdb = new ReceiverDatabean();

                if (rtpSocket != null)
                    rtpSocket.receive(rtpPacket, rdb);

                rtpPayloadType = rtpPacket.getPayloadType();

                lastSequenceNumber = rtpPacket.getSequenceNumber();
                Log.d("VODO", "Receive seqNo" + rtpPacket.getSequenceNumber());
                // Payload type 11 is a peer asking for a resend of the packet whose sequence
                // number is carried in the header; it is answered from packetStoreForSend.
                if (rtpPayloadType == 11) {
                    Log.d("RECEIVEDREQUEST", "Received packet  request" + rtpPacket.getSequenceNumber());
                    try {
                        if (packetStoreForSend.containsKey(lastSequenceNumber)) {
                            RtpPacket reSendPacket = packetStoreForSend.get(lastSequenceNumber);
                            if (rtpSocket != null)
                                rtpSocket.send(reSendPacket);

                            Log.d("RECEIVEDREQUEST", " Packet  sequence number " + rtpPacket.getSequenceNumber()
                                    + " Sent");
                        } else {
                            Log.d("RECEIVEDREQUEST", " Packet  sequence number " + rtpPacket.getSequenceNumber()
                                    + " not in the packet store");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // Only the buddy's video stream is reordered, and only while receive is true;
                    // all other packets take the direct path below.
                    if (rtpPacket.getSscr() == buddyVideoSsrc && (rtpPayloadType != 11) && receive) {
                        /* If transmission req then ignore all packet until key frame found */
                        if (sFlag) {
                            // After a reset expectedSequenceNumber is 0, so the first type-14
                            // packet of any sequence number restarts delivery from that key frame.
                            if (rtpPayloadType == 14 && lastSequenceNumber >= expectedSequenceNumber) {
                                packetsReassembling.clear(buddyVideoSsrc);
                                packetStoreForReceive.put(lastSequenceNumber, rtpPacket);

                                sFlag = false;
                                firstSeqNum = false;
                                expectedSequenceNumber = rtpPacket.getSequenceNumber();

                                packetsReassembling.addPacket(packetStoreForReceive.get(expectedSequenceNumber));
                                packetStoreForReceive.remove(expectedSequenceNumber);
                                /* increment expected no by 1 so that in next step get the value after this no */
                                expectedSequenceNumber = (expectedSequenceNumber + 1) & 0xFFFF;
                            }
                        } else {

                            /* sequence numbers are 16 bits and wrap: (short) of a difference tells which comes later */
                            if (firstSeqNum || (short) (lastSequenceNumber - expectedSequenceNumber) >= 0) {
                                // Packets behind the expected number are dropped rather than
                                // stored, e.g. expected 500 and arrival 498 gives (short)(-2) < 0.
                                packetStoreForReceive.put(lastSequenceNumber, rtpPacket);

                            }
                            if (rtpPayloadType == 14) {
                                // Remembered as the skip target used once two request rounds go
                                // unanswered.
                                lastKeyFrame = lastSequenceNumber;
                            }

                            // The first packet of the stream sets the starting point, so it is
                            // delivered immediately by the lookup below.
                            if (firstSeqNum) {
                                firstSeqNum = false;
                                expectedSequenceNumber = rtpPacket.getSequenceNumber();
                            }
                            int key = expectedSequenceNumber;

                            // Delivers the expected packet, then drains any stored run that
                            // follows it. For example, with 101 and 102 already stored, the
                            // arrival of 100 leaves expectedSequenceNumber at 103.
                            if (packetStoreForReceive.containsKey(key)) {
                                packetsReassembling.addPacket(packetStoreForReceive.get(key));
                                packetStoreForReceive.remove(key);
                                expectedSequenceNumber = (expectedSequenceNumber + 1) & 0xFFFF;
                                count = 0;
                                while (packetStoreForReceive.containsKey(expectedSequenceNumber)) {
                                    packetsReassembling.addPacket(packetStoreForReceive.get(expectedSequenceNumber));
                                    packetStoreForReceive.remove(expectedSequenceNumber);
                                    expectedSequenceNumber = (expectedSequenceNumber + 1) & 0xFFFF;

                                }
                            } else {
                                // The arrival lies ahead of a missing packet. With wrap, expected
                                // 65534 and arrival 2 give (short)(2 - 65534) = 4, which counts as
                                // later.
                                if ((short) (lastSequenceNumber - expectedSequenceNumber) > 0) {
                                    if (count == 2) {
                                        /* after two unanswered requests skip ahead to the last key frame */
                                        /* lastKeyFrame 0 means none seen yet */
                                        if (lastKeyFrame != 0 && (short) (lastKeyFrame - expectedSequenceNumber) > 0) {
                                            packetsReassembling.clear(buddyVideoSsrc);
                                            // Discards stored packets before the key frame; the
                                            // key frame itself stays stored and is delivered when
                                            // the next packet arrives.
                                            for (int i = expectedSequenceNumber; i != lastKeyFrame; i = (i + 1) & 0xFFFF) {
                                                packetStoreForReceive.remove(i);
                                            }
                                            expectedSequenceNumber = lastKeyFrame;

                                        }

                                    }
                                    // Requests every missing number from expected up to but
                                    // excluding the arrival, three datagrams each. Expected 100
                                    // and arrival 103 send 100, 101 and 102 three times, nine in
                                    // total. Once count reaches 2, no more requests go out until a
                                    // delivery resets it.
                                    if (count < 2) {
                                        RtpPacket requestPacket = new RtpPacket(new byte[12], 12);
                                        requestPacket.setSscr(myVideoSsrc);
                                        requestPacket.setSequenceNumber(expectedSequenceNumber);
                                        requestPacket.setPayloadType(11);
                                        for (int i = expectedSequenceNumber; i != lastSequenceNumber; i = (i + 1) & 0xFFFF) {
                                            int x = 0;
                                            Log.d("PACKETREQUEST", "going to send packet req" + x);
                                            while (x < 3) {
                                                Log.d("PACKETREQUEST", "rtpsocket is" + rtpSocket);

                                                if (rtpSocket != null) {
                                                    try {
                                                        requestPacket.setSequenceNumber(i);
                                                        rtpSocket.send(requestPacket);
                                                        Log.d("PACKETREQUEST", "Packet request sent for seq no" + i);

                                                    } catch (Exception e) {
                                                    }

                                                }

                                                x++;
                                            }
                                        }
                                        count++;
                                    }

                                } else {
                                    // Reached for duplicate or late arrivals, where the arrival is
                                    // not ahead of expectedSequenceNumber.
                                    while (packetStoreForReceive.containsKey(expectedSequenceNumber)) {
                                        packetsReassembling.addPacket(packetStoreForReceive.get(expectedSequenceNumber));
                                        packetStoreForReceive.remove(expectedSequenceNumber);
                                        expectedSequenceNumber = (expectedSequenceNumber + 1) & 0xFFFF;

                                    }
                                }
                            }
                        }

                    } else {
                        // Requires setSsrcTables to have been called; both branches pass the
                        // packet to reassembly unordered.
                        if (audiossrcTable.containsKey(rtpPacket.getSscr())) {
                            packetsReassembling.addPacket(rtpPacket);

                        } else {
                            if (packetsReassembling != null)
                                packetsReassembling.addPacket(rtpPacket);
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                if (frameListener != null) {
                    frameListener.notifyError(e.getMessage());
                }
            }
        }

    }

    private void packetRequestMessage(long ssrc, int seqNo) {
        frameListener.notifyPacketRequestMessage(ssrc, seqNo, buddyName);
        Log.d("REQUESTP", "Request missed packet " + frameListener);
    }

    /**
     * The loop sees running == false only after its current receive returns; the stores and
     * references are dropped afterwards, so later sends become no-ops or are reported as a null
     * queue.
     */
    public void stopRTPEngine() {

        running = false;
        starting = false;

        if (retransmissionThread != null) {
            retransmissionThread.stopThread();
            retransmissionThread = null;
        }

        if (udpEngine != null) {
            udpEngine.stopUDPListener();
            udpEngine = null;
        }

        if (dataSender != null) {
            dataSender.stopDataSender();
            dataSender = null;
        }

        dataQueue = null;
        rtpSocket = null;
        endpointMap = null;
        packetsReassembling = null;
        packetStoreForSend = null;
        packetStoreForReceive = null;
        queue = null;

    }

    /**
     * Initial make every thing as a defaults value When packet data is corrupt then clear data and
     * make that all value as a deafault. to retransmission
     */
    public void resetRetransmision(boolean value) {
        try {
            if (value) {
                packetStoreForReceive.clear();
                firstSeqNum = value;
                receive = value;
                sFlag = value;
                packetsReassembling.clear(buddyVideoSsrc);
                expectedSequenceNumber = 0;
            }

        } catch (Exception e) {
        }
    }

    /*
     * Queues data for the dataSender thread
     */
    public void sendData(long ssrc, String ipaddress, byte[] data) {

        // The SSRC and IP pair becomes the endpointMap key that DataSenderRelay uses to look up
        // the destination.
        if (dataQueue != null) {

            endpointData = new EndpointData();

            endpointData.setData(data);
            endpointData.setKey(Long.toString(ssrc) + ipaddress);

            dataQueue.addMsg(endpointData);
        } else {
            System.out.println("Data Queue NULL");
        }
    }

    public RtpSocket getRtpSocket() {
        return rtpSocket;
    }

    public void setRtpSocket(RtpSocket rtpSocket) {
        this.rtpSocket = rtpSocket;
    }

    public void send(RtpPacket rtpp, InetAddress address, int port) {
        if (rtpSocket != null)
            rtpSocket.send(rtpp, address, port);
    }

    /**
     * Prepends 12 zero bytes as header space, then stamps the SSRC, the current time in
     * milliseconds as timestamp and the marker bit before sending to the given host and port.
     */
    public void sendSpecialMessage(byte[] data, String ip, int port, long ssrc) {
        try {
            InetAddress inet = InetAddress.getByName(ip);

            long timespan = new Date().getTime();

            ByteArrayOutputStream dataArray = new ByteArrayOutputStream();

            dataArray.write(new byte[12]);

            dataArray.write(data, 0, data.length);

            byte[] rtpadata = dataArray.toByteArray();

            RtpPacket rtpp = new RtpPacket(rtpadata, rtpadata.length);

            rtpp.setSscr(ssrc);
            rtpp.setTimestamp(timespan);
            rtpp.setMarker(true);

            if (rtpSocket != null)
                rtpSocket.send(rtpp, inet, port);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Own video packets are kept by sequence number so that type-11 requests in run() can resend
     * them; because numbers are 16-bit, a later packet with the same number replaces an older one.
     * Nothing is sent while audiossrcTable is empty.
     */
    public void send(RtpPacket rtpp) throws IOException {
        if (rtpSocket != null) {
            if (rtpp.getSscr() == myVideoSsrc) {
                packetStoreForSend.put(rtpp.getSequenceNumber(), rtpp);
            }
            if (audiossrcTable.size() > 0)
                rtpSocket.send(rtpp);
        }
    }

    /**
     * Returns null both for a non-numeric string and for a number not in the store.
     */
    public RtpPacket getlostPacket(String seqNo) {
        try {
            int seqNum = Integer.parseInt(seqNo);
            if (!packetStoreForSend.containsKey(seqNum)) {
                return null;
            }
            return packetStoreForSend.get(seqNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Queues 20 entries that all share one zero-filled 555-byte array, keyed the same way as
     * sendData.
     */
    public void sendDummyPackets(String ipaddress, long ssrc) {
        byte[] data = new byte[555];

        for (int i = 0; i < 20; i++) {
            endpointData = new EndpointData();

            endpointData.setData(data);
            endpointData.setKey(Long.toString(ssrc) + ipaddress);

            dataQueue.addMsg(endpointData);
        }
    }

}
