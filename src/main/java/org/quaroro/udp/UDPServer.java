/*
 * A DatagramSocket subclass whose methods call the socket's own methods unchanged, with a few
 * renamed helpers for timeouts and buffer sizes. The port constructor binds to that local port,
 * and the no-argument one binds to any free port, which getLocalPort then reports.
 */
package org.quaroro.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPServer extends DatagramSocket {

	 public static boolean loaded = false;

	 public UDPServer(int port) throws SocketException, UnknownHostException {
	  super(port);
	 }
	 
	 public UDPServer() throws SocketException, UnknownHostException {
		  super();
		 }
	 
	 
	 public void close() {
		 super.close();
	 }
	 
	 public void setSoTimeout(int val) throws SocketException {
		 super.setSoTimeout(val);
	 }
	 
	 public void receive(DatagramPacket pack) throws IOException {
		 super.receive(pack);
	 }
	 
	 public void send(DatagramPacket pack) throws IOException {
		 super.send(pack);
	 }
	 
	 public boolean isConnected () {
		 return super.isConnected();
		 
	 }
	 
	 public void disconnect () {
		  super.disconnect();
	 }


		/**
		 * A timeout of 0 waits forever; otherwise receive throws SocketTimeoutException when the
		 * timeout expires.
		 */
		public void setReceiveTimeout(int timeout) throws Exception {
			super.setSoTimeout(timeout);
	 }
	
		public void setReceiveBuffer(int size) throws Exception {
			super.setReceiveBufferSize(size);
	 }

		public void setSendBuffer(int size) throws Exception {
			super.setSendBufferSize(size);
	 }

		/**
		 * Once connected, the socket only sends to and receives from that address and port.
		 */
		public void connect (InetAddress addr, int port) {
			super.connect(addr,port);
		}

	 

}
