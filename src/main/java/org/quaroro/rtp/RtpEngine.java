/*
 * Receives RTP packets from a UDP socket on its own thread and routes them by payload type and
 * SSRC, and also sends media and data for the local side. Incoming payload-type-11 packets are
 * resend requests, answered from packetStoreForSend, which send(RtpPacket) fills with outgoing
 * video. Buddy video is put back in 16-bit sequence order through packetStoreForReceive before it
 * reaches the FrameReassembling created by registerFrameListener, with resend requests for gaps
 * and a skip to the last type-14 packet. Buddy audio is only filtered for old numbers. Outgoing
 * data goes through a Queue drained by a DataSender started in the constructor, and stopRTPEngine
 * ends the loop and drops every resource.
 */
package org.quaroro.rtp;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.quaroro.udp.UDPEngine;

public class RtpEngine extends Thread {
    // -------------------------------------------------------------------
    /* Buddy RTP Audio SSRC */
    private long buddyAudioSsrc;
    /* Buddy RTP Video SSRC */
    private long buddyVideoSsrc;
    /* Buddy RTP Audio sequence no. */
    private int audioExpectedSequenceNumber = 0;
    /**
     * True until the first buddy audio packet sets audioExpectedSequenceNumber.
     */
    private boolean audioFirstSeqno = true;

    /* send and received Packet store implementation */
    private ConcurrentHashMap<Integer, RtpPacket> packetStoreForSend = Store.packetStoreForSend;
    private ConcurrentHashMap<Integer, RtpPacket> packetStoreForReceive = null;

    private int rtpPayloadType;
    /** My RTP Audio SSRC */
    private long myAudioSsrc;
    /** My RTP Video SSRC */
    private long myVideoSsrc;

    Thread receiverPacketStoreThread = null;
    Thread threadCheckDifference = null;
    RetransmissionThread retransmissionThread = null;

    private volatile boolean running = true;
    public RtpSocket rtpSocket = null;

    private UDPEngine udpEngine = null;

    private FrameReassembling packetsReassembling = null;
    MediaFrameListener frameListener;
    private Queue dataQueue = null;
    private EndpointData endpointData = null;
    private DataSender dataSender = null;

    /**
     * True until the first buddy video packet fixes the starting expectedSequenceNumber;
     * resetRetransmision sets it again.
     */
    private boolean firstSeqNum = true;
    private int expectedSequenceNumber = 0;
    private boolean checkConferenceCondition = true;
    /**
     * While false, set by resetRetransmision(false), buddy video skips the reorder store and falls
     * through to the final branch of run.
     */
    private boolean receive = true;

    private int lastSequenceNumber = 0;
    private int lastKeyFrame = 0;
    /**
     * Resend-request rounds since the last in-order video delivery; see the gap branch in run.
     */
    int count = 0;

    private int remotePort = 0;
    private InetAddress remoteAddress = null;

    boolean flag = false;
    boolean starting = true;
    /**
     * Set by resetRetransmision(true): video is held back until a type-14 packet arrives to
     * restart from.
     */
    boolean sFlag = false;

    public boolean isHaveToSetPort() {
        return haveToSetPort;
    }

    public void setHaveToSetPort(boolean haveToSetPort) {
        this.haveToSetPort = haveToSetPort;
    }

    private HashMap<String, RemoteEndpoint> endpointMap = new HashMap<String, RemoteEndpoint>();
    Queue queue = new Queue();
    StoreQueue storeQueue = new StoreQueue();

    private boolean isSymmetric = false;
    SymmetricNatListener natListener;

    public boolean isSymmetric() {
        return isSymmetric;
    }

    public void setSymmetric(boolean isSymmetric) {
        this.isSymmetric = isSymmetric;
    }

    /**
     * When true, the source address of the next received packet is reported once to natListener,
     * and the flag is then cleared.
     */
    private boolean haveToSetPort = false;

    /**
     * Create Object
     *
     * @param bindPort
     * @throws Exception
     */
    public RtpEngine(int bindPort) throws Exception {
        Log.d("call", new Date() + "My Listening prot is ---->" + bindPort);
        this.packetStoreForReceive = new ConcurrentHashMap<>();

        udpEngine = new UDPEngine(bindPort);
        rtpSocket = new RtpSocket(udpEngine);
        dataQueue = new Queue();
        dataSender = new DataSender(dataQueue);
        dataSender.setEndpointMap(endpointMap);
        dataSender.setRtpEngine(this);
        // The sender thread starts right away and drains dataQueue independently of the receive
        // loop.
        dataSender.start();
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

    public int getLastKeyFrame() {
        return lastKeyFrame;
    }

    public void addRemoteEndpoint(long ssrc, String ipaddress, int port) {

        RemoteEndpoint endpoint = new RemoteEndpoint();
        endpoint.setIpaddress(ipaddress);
        endpoint.setPort(port);
        endpoint.setSsrc(ssrc);
        System.out.println("SSRC " + ssrc + " " + ipaddress);
        // The key is the SSRC digits followed by the address text, the same form sendData and
        // sendDummyPackets use for their EndpointData keys.
        endpointMap.put(Long.toString(ssrc) + ipaddress, endpoint);

    }

    public void removeRemoteEndpoint(long ssrc, String ipaddress) {
        if (endpointMap.containsKey(Long.toString(ssrc) + ipaddress)) {
            endpointMap.remove(Long.toString(ssrc) + ipaddress);
        }
    }

    /**
     * Register the media listener.
     *
     * @param mediaFrameListener
     */
    public void registerFrameListener(MediaFrameListener mediaFrameListener) {
        frameListener = mediaFrameListener;
        // A new reassembler is created on every registration, replacing the old one; the video
        // path in run uses it without a null check, so this must be called before buddy video
        // arrives.
        packetsReassembling = new FrameReassembling();
        packetsReassembling.setMediaFrameListener(frameListener);
    }

    /**
     * Register the Symmetric Nat listener.
     *
     * @param symListener
     */
    public void registerSymNatListener(SymmetricNatListener symListener) {
        natListener = symListener;
    }

    /**
     * @return the buddyAudioSsrc
     */
    public long getBuddyAudioSsrc() {
        return buddyAudioSsrc;
    }

    /**
     * @param buddyAudioSsrc the buddyAudioSsrc to set
     */
    public void setBuddyAudioSsrc(long buddyAudioSsrc) {
        this.buddyAudioSsrc = buddyAudioSsrc;
    }

    /**
     * @return the buddyVideoSsrc
     */
    public long getBuddyVideoSsrc() {
        return buddyVideoSsrc;
    }

    /**
     * @param buddyVideoSsrc the buddyVideoSsrc to set
     */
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

    /**
     * @param remotePort the remotePort to set
     */
    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
        udpEngine.setRemotePort(remotePort);
    }

    /**
     * @param remoteAddress the remoteAddress to set
     */
    public void setRemoteAddress(InetAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
        udpEngine.setRemoteAddress(remoteAddress);
    }

    @Override
    public void run() {
        while (running) {
            Log.d("call", new Date() + "PPPPPPPPPP to PPPPPPPPPPPPPPPPPP receiving");
            Log.d("call", new Date() + "Received packets in rtp engine");
            try {
                // Room for a 12-byte RTP header and 1024 payload bytes; a new packet is built on
                // each pass because received packets may be kept in packetStoreForReceive.
                byte[] buffer = new byte[1024 + 12];
                RtpPacket rtpPacket = new RtpPacket(buffer, buffer.length);

                // Receive RTP packet from the UDP engine.
                if (rtpSocket != null) {
                    ReceiverDatabean rdb = new ReceiverDatabean();
                    rtpSocket.receive(rtpPacket, rdb);
                    Log.d("call", new Date() + "Received IP Address :"
                            + rdb.getIpAddress() + "Received IP Port :"
                            + rdb.getPort() + "My Received SSRC :"
                            + rtpPacket.getSscr() + " Received seq no" + (rtpPacket.getSequenceNumber()));
                    // natListener must be registered before haveToSetPort is set, or this call
                    // throws into the outer catch.
                    if (isHaveToSetPort()) {
                        natListener.notifyMediaAddress(rdb.getIpAddress(),
                                rdb.getPort());
                        setHaveToSetPort(false);
                    }
                }

                rtpPayloadType = rtpPacket.getPayloadType();
                lastSequenceNumber = rtpPacket.getSequenceNumber();

                // Payload type 11 is a resend request from the peer: its sequence number names one
                // of our sent video packets.
                if (rtpPayloadType == 11) {
                    try {

                        // Numbers that are no longer in the store are ignored without a reply.
                        if (packetStoreForSend.containsKey(lastSequenceNumber)) {

                            RtpPacket reSendPacket = packetStoreForSend
                                    .get(lastSequenceNumber);
                            if (rtpSocket != null) {
                                rtpSocket.send(reSendPacket);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (rtpPacket.getSscr() == buddyVideoSsrc
                        && rtpPayloadType != 11 && receive) {

                    Log.d("RESETPKT", "ssrc " + rtpPacket.getSscr());
                    if (sFlag) {
                        // After a reset, video waits for a type-14 packet; the reset set
                        // expectedSequenceNumber to 0, so this plain >= comparison accepts any
                        // sequence number.
                        if (rtpPayloadType == 14
                                && lastSequenceNumber >= expectedSequenceNumber) {

                            // Drops partial frames from before the reset, then delivers this
                            // packet and expects the one after it.
                            packetsReassembling.clear(buddyVideoSsrc);
                            packetStoreForReceive.put(lastSequenceNumber,
                                    rtpPacket);
                            sFlag = false;
                            firstSeqNum = false;

                            expectedSequenceNumber = rtpPacket
                                    .getSequenceNumber();
                            packetsReassembling
                                    .addPacket(packetStoreForReceive
                                            .get(expectedSequenceNumber));
                            packetStoreForReceive
                                    .remove(expectedSequenceNumber);
                            expectedSequenceNumber = (expectedSequenceNumber + 1) & 0xFFFF;
                        }

                    } else {

                        // Sequence numbers are 16 bits and wrap: (short) of a difference tells
                        // which number comes later.
                        if (firstSeqNum || (short) (lastSequenceNumber - expectedSequenceNumber) >= 0) {
                            // Packets older than expectedSequenceNumber are not stored, so late
                            // copies of delivered packets are dropped; the very first packet is
                            // always stored.
                            packetStoreForReceive.put(lastSequenceNumber,
                                    rtpPacket);
                        }

                        // The latest type-14 number is the restart point used when a gap cannot be
                        // filled.
                        if (rtpPayloadType == 14) {
                            lastKeyFrame = lastSequenceNumber;
                        }

                        if (firstSeqNum) {
                            firstSeqNum = false;
                            expectedSequenceNumber = rtpPacket
                                    .getSequenceNumber();
                        }

                        // Check expected sequence packet is in store.
                        if (packetStoreForReceive
                                .containsKey(expectedSequenceNumber)) {

                            // Delivers the expected packet and the consecutive run behind it;
                            // count resets because the stream moved forward.
                            packetsReassembling
                                    .addPacket(packetStoreForReceive
                                            .get(expectedSequenceNumber));
                            packetStoreForReceive
                                    .remove(expectedSequenceNumber);
                            expectedSequenceNumber = (expectedSequenceNumber + 1) & 0xFFFF;
                            count = 0;

                            while (packetStoreForReceive
                                    .containsKey(expectedSequenceNumber)) {
                                packetsReassembling
                                        .addPacket(packetStoreForReceive
                                                .get(expectedSequenceNumber));
                                packetStoreForReceive
                                        .remove(expectedSequenceNumber);
                                expectedSequenceNumber = (expectedSequenceNumber + 1) & 0xFFFF;

                            }
                            // TODO Need to handle the case where
                            // lastSequence number is less than expected SeqNo.
                        } else if ((short) (lastSequenceNumber - expectedSequenceNumber) > 0) {

                            // lastKeyFrame 0 means none seen yet
                            if (count == 2 && lastKeyFrame != 0 && (short) (lastKeyFrame - expectedSequenceNumber) > 0) {
                                // On the third gap pass after two request rounds, the missing
                                // range is given up. Example: expected 200 and lastKeyFrame 230
                                // remove 200 to 229 from the store, clear partial frames, and
                                // expected becomes 230.
                                packetsReassembling.clear(buddyVideoSsrc);
                                // drop stored packets that precede the last key frame
                                for (int i = expectedSequenceNumber; i != lastKeyFrame; i = (i + 1) & 0xFFFF) {
                                    packetStoreForReceive.remove(i);
                                }
                                expectedSequenceNumber = lastKeyFrame;
                            }

                            // Requests go out only while count is 0 or 1; once count reaches 2 it
                            // stays there until an in-order delivery resets it.
                            if (count < 2) {
                                RtpPacket requestPacket = new RtpPacket(
                                        new byte[12], 12);
                                requestPacket.setSscr(myVideoSsrc);
                                requestPacket
                                        .setSequenceNumber(expectedSequenceNumber);
                                requestPacket.setPayloadType(11);

                                // Each number from expected up to, but not including, the packet
                                // just received is requested three times; expected 65534 with last
                                // 1 wraps and requests 65534, 65535 and 0.
                                for (int i = expectedSequenceNumber; i != lastSequenceNumber; i = (i + 1) & 0xFFFF) {
                                    int x = 0;
                                    while (x < 3) {

                                        if (rtpSocket != null) {
                                            try {
                                                requestPacket
                                                        .setSequenceNumber(i);
                                                rtpSocket.send(requestPacket);
                                            } catch (Exception e) {
                                            }
                                        }
                                        x++;
                                    }
                                }
                                count++;
                            }
                        } else {
                            // Reached when the packet is older than expected; any run already
                            // buffered at the expected number is flushed.
                            while (packetStoreForReceive
                                    .containsKey(expectedSequenceNumber)) {
                                packetsReassembling
                                        .addPacket(packetStoreForReceive
                                                .get(expectedSequenceNumber));
                                packetStoreForReceive
                                        .remove(expectedSequenceNumber);
                                expectedSequenceNumber = (expectedSequenceNumber + 1) & 0xFFFF;
                            }

                        }

                    }

                } else if (rtpPacket.getSscr() == buddyAudioSsrc) {
                    // Do not implement stored mechanism for audio packet
                    // receiving scenario.
                    if (audioFirstSeqno) {
                        audioFirstSeqno = false;
                        audioExpectedSequenceNumber = rtpPacket.getSequenceNumber();
                    }

                    // Audio is passed on at once with no store or resend: anything not older than
                    // expected goes through and moves expected past it, so a jump from 10 to 15
                    // skips 11 to 14 for good. The counter is incremented without masking, but the
                    // short cast keeps the comparison correct after 65535.
                    if ((short) (rtpPacket.getSequenceNumber() - audioExpectedSequenceNumber) >= 0
                            && packetsReassembling != null) {

                        packetsReassembling.addPacket(rtpPacket);
                        this.audioExpectedSequenceNumber = rtpPacket
                                .getSequenceNumber();
                        audioExpectedSequenceNumber++;
                    }

                } else {
                    // Packets with any other SSRC, and buddy video while receive is false, go
                    // straight to the reassembler with no ordering.
                    if (packetsReassembling != null) {

                        packetsReassembling.addPacket(rtpPacket);

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Errors are reported to the listener only while running, so failures during
                // stopRTPEngine teardown are not passed on.
                if (frameListener != null && running)
                    frameListener.notifyError(e.getMessage());
            }
        }
    }

    public void resetRetransmision(boolean value) {
        // Exceptions are swallowed; if packetsReassembling is null, the clear throws and
        // expectedSequenceNumber keeps its old value.
        try {

            // Runs when pausing (value false) or when resuming from a pause; calling with true
            // while already receiving changes nothing. Resuming sets sFlag, so video restarts at
            // the next type-14 packet.
            if (!receive || !value) {
                packetStoreForReceive.clear();
                firstSeqNum = value;
                receive = value;
                sFlag = value;

                packetsReassembling.clear(buddyVideoSsrc);

                // Buddy RTP Video SSRC sequence no.
                expectedSequenceNumber = 0;
            }
        } catch (Exception e) {

        }
    }

    public void stopRTPEngine() {

        // run exits at its next loop check rather than at once.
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
        // With these references nulled, later sendData calls log instead of queueing, and send
        // calls do nothing because rtpSocket is null.
        dataQueue = null;
        rtpSocket = null;
        endpointMap = null;
        packetsReassembling = null;
        packetStoreForSend = null;
        packetStoreForReceive = null;
        queue = null;

    }

    public void sendData(long ssrc, String ipaddress, byte[] data) {
        if (dataQueue != null) {
            endpointData = new EndpointData();
            endpointData.setData(data);
            endpointData.setKey(Long.toString(ssrc) + ipaddress);
            dataQueue.addMsg(endpointData);
        } else {
            System.out.println("Data Queue NULL");
            Log.e("audio123", "Data Queue NULL");
        }
    }

    public RtpSocket getRtpSocket() {
        return rtpSocket;
    }

    public void setRtpSocket(RtpSocket rtpSocket) {
        this.rtpSocket = rtpSocket;
    }

    public void send(RtpPacket rtpp, InetAddress address, int port) {
        if (rtpSocket != null) {
            rtpSocket.send(rtpp, address, port);
        }
    }

    public void sendSpecialMessage(byte[] data, InetAddress address, int port) {
        // Builds a packet whose first 12 bytes are a zeroed header and whose payload is data; the
        // timestamp is the current time in milliseconds and the marker bit is set.
        byte[] rtpadata = new byte[12 + data.length];
        System.arraycopy(data, 0, rtpadata, 12, data.length);
        RtpPacket rtpp = new RtpPacket(rtpadata, rtpadata.length);
        rtpp.setTimestamp(new Date().getTime());
        rtpp.setMarker(true);
        send(rtpp, address, port);
    }

    public void send(RtpPacket rtpp) throws IOException {
        if (rtpSocket != null) {
            // Only our own video is kept, keyed by 16-bit sequence number, so a later packet with
            // the same number replaces the older entry.
            if (rtpp.getSscr() == myVideoSsrc) {
                packetStoreForSend.put(rtpp.getSequenceNumber(), rtpp);
            }
            rtpSocket.send(rtpp);
        }
    }

    public void sendDummyPackets(String ipaddress, long ssrc) {
        // Queues twenty 555-byte zero payloads for DataSender under the same key form that
        // addRemoteEndpoint uses.
        byte[] data = new byte[555];
        for (int i = 0; i < 20; i++) {
            endpointData = new EndpointData();
            endpointData.setData(data);
            endpointData.setKey(Long.toString(ssrc) + ipaddress);
            dataQueue.addMsg(endpointData);
        }
    }

    public void sendDummyPackets(String ipaddress, int port) {
        try {
            // Sends two 555-byte zero buffers straight through rtpSocket to the given address and
            // port; name lookup or send errors are printed.
            byte[] data = new byte[555];
            for (int i = 0; i < 2; i++) {
                rtpSocket.sendByte(data, InetAddress.getByName(ipaddress), port);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
