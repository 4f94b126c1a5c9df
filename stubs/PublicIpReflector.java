/*
 * Stand-in, not part of the library: the public-IP reflector server that
 * org.zennora.WifiEngine.getPublicInetaddress asks cannot be had here. This is a UDP server on
 * this machine that answers each datagram with 12 empty RTP header bytes followed by the source
 * address and port it saw, as "address:port".
 *
 * Run: java stubs/PublicIpReflector.java PORT
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class PublicIpReflector {

	public static void main(String[] args) throws Exception {
		serve(new DatagramSocket(Integer.parseInt(args[0])));
	}

	/** Answers every datagram that reaches the socket, until the socket is closed. */
	public static void serve(DatagramSocket socket) throws Exception {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket request = new DatagramPacket(buffer, buffer.length);
			socket.receive(request);
			byte[] seen = (request.getAddress().getHostAddress() + ":" + request.getPort()).getBytes();
			byte[] reply = new byte[12 + seen.length];
			System.arraycopy(seen, 0, reply, 12, seen.length);
			socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
		}
	}
}
