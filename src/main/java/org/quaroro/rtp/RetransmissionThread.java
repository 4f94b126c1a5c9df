/*
 * Runs a polling loop that hands buffered video packets to the reassembler in 16-bit sequence
 * order and asks the peer to resend the ones that are missing. Packets come from a StoreQueue
 * keyed by sequence number. The newest received sequence number, the last key-frame number and the
 * SSRCs are read from the RtpEngine passed in. Each pass either drains the consecutive run
 * starting at expectedSequenceNumber or, when the engine has seen a later number, sends
 * payload-type-11 request packets for the gap; after two unanswered rounds it skips ahead to the
 * last key frame. The loop repeats until stopThread is called.
 */
package org.quaroro.rtp;

import java.util.concurrent.ConcurrentHashMap;

public class RetransmissionThread extends Thread {

    /**
     * Next sequence number owed to the reassembler, kept in 0..65535; every advance masks with
     * 0xFFFF, so 65535 + 1 becomes 0.
     */
    private int expectedSequenceNumber;
    private volatile boolean running = true;

    private ConcurrentHashMap<Integer, RtpPacket> packetStoreForReceive;
    private RtpEngine rtpEngine = null;
    private FrameReassembling packetsReassembling = null;

    private int lastSequenceNumber = 0;
    private int lastKeyFrame = 0;
    /**
     * Request rounds sent since the last in-order delivery: at 0 or 1 another round is sent, and
     * at 2 the key-frame skip is allowed instead.
     */
    int count = 0;
    private StoreQueue storeQueue = null;

    public RetransmissionThread(RtpEngine rtpEngine, StoreQueue storeQueue, int expectedSequenceNumber) {
        this.rtpEngine = rtpEngine;
        // Read once here, so the engine's registerFrameListener must have run before this
        // constructor, or this field stays null.
        this.packetsReassembling = rtpEngine.getPacketsReassembling();
        this.storeQueue = storeQueue;
        this.expectedSequenceNumber = expectedSequenceNumber;
    }

    public int getExpectedSequenceNumber() {
        return expectedSequenceNumber;
    }

    @Override
    public void run() {
        while (running) {
            try {

                if (storeQueue.containsKey(expectedSequenceNumber)) {
                    packetsReassembling.addPacket(storeQueue
                            .remove(expectedSequenceNumber));
                    expectedSequenceNumber = (expectedSequenceNumber + 1) & 0xFFFF;
                    count = 0;

                    // Drains the rest of the consecutive run so packets that arrived ahead of the
                    // gap go out in order.
                    while (storeQueue.containsKey(expectedSequenceNumber)) {
                        packetsReassembling.addPacket(storeQueue
                                .get(expectedSequenceNumber));
                        storeQueue.remove(expectedSequenceNumber);
                        expectedSequenceNumber = (expectedSequenceNumber + 1) & 0xFFFF;
                    }

                } else {

                    lastSequenceNumber = rtpEngine
                            .getLastSequenceNumber();

                    // Sequence numbers are 16 bits and wrap: (short) of a difference tells which
                    // number comes later.
                    if ((short) (lastSequenceNumber - expectedSequenceNumber) > 0) {

                        // a last key frame of 0 means none seen yet
                        if (count == 2
                                && rtpEngine.getLastKeyFrame() != 0
                                && (short) (rtpEngine
                                .getLastKeyFrame() - expectedSequenceNumber) > 0) {
                            packetsReassembling.clear(rtpEngine
                                    .getBuddyVideoSsrc());
                            // drop stored packets that precede the last key frame
                            for (int i = expectedSequenceNumber; i != rtpEngine
                                    .getLastKeyFrame(); i = (i + 1) & 0xFFFF) {
                                storeQueue.remove(i);
                            }
                            expectedSequenceNumber = rtpEngine.getLastKeyFrame();
                        }

                        if (count < 2) {
                            RtpPacket requestPacket = new RtpPacket(
                                    new byte[12], 12);
                            requestPacket.setSscr(rtpEngine
                                    .getMyVideoSsrc());
                            requestPacket.setSequenceNumber(expectedSequenceNumber);
                            requestPacket.setPayloadType(11);

                            // Example: expected 100 and last 105 requests 100 through 104, three
                            // copies each, for 15 sends; the last number itself is not requested
                            // because it has already arrived.
                            for (int i = expectedSequenceNumber; i != lastSequenceNumber; i = (i + 1) & 0xFFFF) {
                                int x = 0;
                                while (x < 3) {
                                    if (rtpEngine.getRtpSocket() != null) {
                                        try {
                                            requestPacket
                                                    .setSequenceNumber(i);
                                            rtpEngine.getRtpSocket()
                                                    .send(requestPacket);
                                        } catch (Exception e) {
                                        }
                                    }
                                    x++;
                                }
                            }
                            count++;
                        }
                    }
                }

            } catch (Exception e) {
                // Errors are printed and the loop goes on with the next pass.
                e.printStackTrace();
            }
        }
    }

    public void stopThread() {
        running = false;
    }

}
