/*
 * Wraps either a UDPEngine or a UDPServer and moves RtpPacket byte arrays in and out as datagrams.
 * When built over a UDPEngine, every send and receive goes through it and the remote endpoint
 * comes from the engine; otherwise the UDPServer and the r_addr/r_port pair are used. Receiving
 * fills the packet's own buffer and records the sender in a ReceiverDatabean.
 */
package org.quaroro.rtp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Date;

import org.quaroro.udp.UDPEngine;
import org.quaroro.udp.UDPServer;

public class RtpSocket {

    UDPEngine udpEngine;
    UDPServer socket;
    public InetAddress r_addr;
    public int r_port;
    public String media = null;

    /* the constructor */
    public RtpSocket(UDPEngine udpEngine) {
       this.udpEngine = udpEngine;
    }

    /**
     * Without a remote address, send(RtpPacket) needs r_addr and r_port to be set first.
     */
    public RtpSocket(UDPServer datagram_socket) {
        socket = datagram_socket;
        r_addr = null;
        r_port = 0;
    }

    public RtpSocket(UDPServer datagram_socket, InetAddress remote_address, int remote_port) {
        socket = datagram_socket;
        r_addr = remote_address;
        r_port = remote_port;

    }

    /* return the datagram socket */
    public UDPServer getDatagramSocket() {
        return socket;
    }

    /* Connects the socket to the remote address and port; over a UDPEngine, sets the engine's. */

    public void connectRemote(InetAddress address, int port) {
        if (udpEngine != null) {
            udpEngine.setRemoteAddress(address);
            udpEngine.setRemotePort(port);
        } else if (!socket.isConnected()) {
            socket.connect(address, port);
        }
    }
    /* Receives an RTP or RTCP packet from a socket. */

    public void receive(RtpPacket rtpp, ReceiverDatabean rdb) throws IOException {
        // The datagram writes straight into rtpp.packet, so the packet's buffer length caps what
        // can be received.
        DatagramPacket datagram = new DatagramPacket(new byte[1], 1);
        datagram.setData(rtpp.packet);
        datagram.setLength(rtpp.packet.length);
        if (udpEngine != null) {
            udpEngine.receive(datagram);
        } else {
            socket.receive(datagram);
        }
        
        // The address text comes from InetAddress.toString(), which may include a host-name part
        // before the slash.
        String sourceIp = datagram.getAddress().toString();
        int sourcePort = datagram.getPort();
        rdb.setIpAddress(sourceIp);
        rdb.setPort(sourcePort);
        // The true received length is recorded separately because the buffer keeps its full
        // allocated size.
        rtpp.packet_len = datagram.getLength();
    }
    /* Sends an RTP or RTCP packet to the given address and port. */

    public void send(RtpPacket rtpp, InetAddress address, int port) {
    	
    	DatagramPacket datagram = new DatagramPacket(new byte[1], 1);
        datagram.setData(rtpp.packet);
        // Uses packet_len, not the array length, so only the filled part of the buffer is sent.
        datagram.setLength(rtpp.packet_len);
        datagram.setAddress(address);
        datagram.setPort(port);

        sendDatagram(datagram);
    }
    
    /* Sends raw bytes to the given address and port. */

    public void sendByte(byte[] rtpp, InetAddress address, int port) {
    	
    	DatagramPacket datagram = new DatagramPacket(new byte[1], 1);
        datagram.setData(rtpp);
        datagram.setLength(rtpp.length);
        datagram.setAddress(address);
        datagram.setPort(port);

        sendDatagram(datagram);
    }

    /**
     * Over an engine the destination is whatever setRemoteAddress and setRemotePort last stored
     * there.
     */
    public void send(RtpPacket rtpp) throws IOException {
        if (udpEngine == null) {
            send(rtpp, r_addr, r_port);
            return;
        }
        Log.d("call", new Date() + "Send SSRC "+rtpp.getSscr()+ udpEngine.getRemoteAddress() + "," + udpEngine.getRemotePort()+" ssrc"+rtpp.getSscr()+" Seq No"+rtpp.getSequenceNumber());

        /* construct the IP-datagram packet */
    	DatagramPacket datagram = new DatagramPacket(new byte[1], 1);
        datagram.setData(rtpp.packet);
        datagram.setLength(rtpp.packet_len);
        datagram.setAddress(udpEngine.getRemoteAddress());
        datagram.setPort(udpEngine.getRemotePort());

        sendDatagram(datagram);
    }

    /* Sends through the UDP engine, or through the given socket when there is none. */
    private void sendDatagram(DatagramPacket datagram) {
        // Only the UDPServer path catches IOException here; the engine path hands the datagram to
        // udpEngine.send as is.
        if (udpEngine != null) {
            udpEngine.send(datagram);
            return;
        }
        try {
            socket.send(datagram);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a UDPServer is closed here; an engine-backed socket leaves shutdown to its owner.
     */
    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
