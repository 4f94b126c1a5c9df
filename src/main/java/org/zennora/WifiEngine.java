/*
 * Finds the device's local IPv4 address from the Wi-Fi connection, and its public address by
 * asking a remote server over RTP. getPublicInetaddress builds a new RtpEngine on each call, sends
 * one query packet and waits for one reply. It always stops the engine in finally. The reply text
 * before the first colon is taken as the public address. The MediaFrameListener callbacks do
 * nothing.
 */
package org.zennora;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;

import org.quaroro.rtp.MediaFrameListener;
import org.quaroro.rtp.ReceiverDatabean;
import org.quaroro.rtp.RtpEngine;
import org.quaroro.rtp.RtpPacket;

public class WifiEngine implements MediaFrameListener {
    private Context context;
    private RtpEngine rtpEngine = null;

    public WifiEngine(Context context) {
        this.context = context;
    }

    public String getLocalInetaddress() {
        String localInetAddress = null;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        int ip = wi.getIpAddress();
        Log.i("call123", ".............Local ip address from wifi" + ip);
        localInetAddress = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff),
                (ip >> 16 & 0xff), (ip >> 24 & 0xff));
        Log.i("call123", ".............Local ip address" + localInetAddress);
        return localInetAddress;
    }

    public String getPublicInetaddress(String ipaddress, int port) {
        String publicInetAddress = null;
        try {
            rtpEngine = new RtpEngine(0);
            System.out.println("##### Using ipadress :" + ipaddress + " Port :" + port);
            byte[] recByte = "what is my public ip".getBytes();
            RtpPacket packet = new RtpPacket(recByte, recByte.length);
            rtpEngine.setRemoteAddress(InetAddress.getByName(ipaddress));
            rtpEngine.setRemotePort(port);
            rtpEngine.send(packet);
            // 1036 bytes holds the 12-byte header plus up to 1024 payload bytes.
            recByte = new byte[1036];
            packet = new RtpPacket(recByte, recByte.length);
            ReceiverDatabean rdb = new ReceiverDatabean();
            rtpEngine.getRtpSocket().receive(packet, rdb);
            // payload follows the 12-byte RTP header
            byte[] data = new byte[packet.getLength() - 12];
            for (int i = 0; i < data.length; i++) {
                data[i] = recByte[i + 12];
            }
            String publicip = new String(data);
            System.out.println("Public IP Result :" + publicip);
            Log.i("call", "@@@@@@@@@@@@@@@@@+ public ip result" + publicip);
            if (publicip.contains(":")) {
                publicInetAddress = publicip.split(":")[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a reply shorter than 12 bytes (a negative array size),
            // returns null.
            publicInetAddress = null;
        } finally {
            if (rtpEngine != null) {
                rtpEngine.stopRTPEngine();
            }
        }
        return publicInetAddress;
    }

    @Override
    public void notifyError(String error) {
    }

    @Override
    public void notifyMediaFrame(byte[] bytes, long ssrc) {
    }

    @Override
    public void notifyPacketRequestMessage(long ssrc, int seqNo, String message) {
    }
}
