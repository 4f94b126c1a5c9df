/*
 * Sends and receives UDP datagrams through a UDPServer socket and hands each received payload to a
 * UDPDataListener on a background thread. startUDPListener starts a new thread that runs this
 * object's receive loop, and setUdpListener must be called first because the loop passes every
 * datagram to it. stopUDPListener clears the running flag and closes the socket, which makes the
 * blocking receive throw and ends the loop. Outgoing data goes either synchronously to the stored
 * remote address and port or, with an explicit address, on a new thread per call. Socket failures
 * are appended to a log file on external storage.
 */
package org.quaroro.udp;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.sql.Timestamp;

public class UDPEngine extends Thread {

	private UDPServer server;
	private Thread thread;
	private boolean running = true;
	private DatagramPacket packet = null;
	private static String TAG = "UDP Engine";
	private int remotePort = 0;
	
	private InetAddress remoteAddress = null;
	private UDPDataListener udpListener = null;
	public int getRemotePort() {
		return remotePort;
	}

	public StringBuffer sbuf;
	private String message;

	public UDPEngine(int bindPort) throws Exception {

		server = new UDPServer(bindPort);
		

	}

	
	public UDPEngine() throws Exception {
		server = new UDPServer();
		
	}

	public void send(DatagramPacket packet) {
		try {
			server.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void receive(DatagramPacket packet) throws IOException {
		try {
			this.server.receive(packet);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void startUDPListener() {
		sbuf = new StringBuffer();
		// A new Thread wraps this object and runs its loop.
		this.thread = new Thread(this);
		
		thread.start();
	}

	public int getBindPort() {
		if(server!=null)
		return server.getLocalPort();
		else return -1;
	}

	
	
	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(InetAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public UDPDataListener getUdpListener() {
		return udpListener;
	}

	public void setUdpListener(UDPDataListener udpListener) {
		this.udpListener = udpListener;
	}
	
	public void setRemotePort(int port) {
		this.remotePort = port;
	}

	public void run() {

		try {
			

			System.out.println("#### #### ### UDP Server Listening");
			Log.d("BL","#### #### ### UDP Server Listening");
			while(running) {

				// Datagrams longer than 4096 bytes are cut to that size, and the listener gets a
				// copy exactly packet.getLength() bytes long.
				byte[] buf = new byte[4096];
				packet = new DatagramPacket(buf, buf.length);

				server.receive(packet);

				byte[] socketData = packet.getData();
				byte[] message = new byte[packet.getLength()];
				System.arraycopy(socketData, 0, message, 0, packet
						.getLength());
				
				// InetAddress.toString gives "hostname/address", so the string starts with a slash
				// when no host name is known.
				String sourceIp = packet.getAddress().toString();
				int sourcePort = packet.getPort();
				udpListener.notifyUDPPackets(message, sourceIp, sourcePort);
				packet = null;

			}
		} catch (Exception e) {
			// Any exception, including the one caused by closing the socket in stopUDPListener,
			// ends the loop for good; it is logged to file and to logcat.
			e.printStackTrace();
			setLogWriter(e.getMessage(), e);
			Log.e("BL","Running UDP Engeine******************************* exception");
			Log.e(TAG, "Erro"+e.getMessage());
		}

	}

	public void setLogWriter(String message, Throwable e) {
		try {
			// Appends to the log file. createNewFile fails when the COMMedia directory does not
			// exist, and that failure is only printed.
			File logFile = new File(Environment.getExternalStorageDirectory()
					+ "/COMMedia/socketlog.txt");

			if (!logFile.exists()) {
				logFile.createNewFile();
			}

			FileOutputStream fw = new FileOutputStream(logFile, true);
			PrintStream logWriter = new PrintStream(fw, true);

			logWriter.println(getCurrentTime() + " :: " + "Socket Error : "
					+ message);
			e.printStackTrace(logWriter);
			logWriter.close();
		} catch (Exception e1) {

			e1.printStackTrace();
		}
	}

	public void setLogWriterForCall(String message) {
		try {
			File logFile = new File(Environment.getExternalStorageDirectory()
					+ "/COMMedia/socketlog.txt");

			if (!logFile.exists()) {
				logFile.createNewFile();
			}

			FileOutputStream fw = new FileOutputStream(logFile, true);
			PrintStream logWriter = new PrintStream(fw, true);

			logWriter.println(getCurrentTime() + " :: " + "CALL123 SENDUDP : "
					+ message);
			logWriter.close();
		} catch (Exception e1) {

			e1.printStackTrace();
		}
	}

	private String getCurrentTime() {
		// Formats the current time in java.sql.Timestamp's form, wrapped in square brackets.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		String str = "[" + ts.toString() + "]";
		return str;
	}
	
	
	public void sendUDP(byte[] data)throws IOException{
	// Synchronous send to the address and port set by setRemoteAddress and setRemotePort; both
	// must be set before this is called.
	DatagramPacket datagram	= new DatagramPacket(new byte[1],1);                
	datagram.setData(data);
	datagram.setLength(data.length);
	datagram.setAddress(remoteAddress); 
	datagram.setPort(remotePort);
	server.send(datagram);
	}
	
	public void sendUDP(final byte[] data,final InetAddress address,final int port)throws IOException{
		// Each call starts its own thread and returns at once, so sends may go out in any order,
		// and errors are only printed on that thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
				DatagramPacket datagram	= new DatagramPacket(new byte[1],1);                
				datagram.setData(data);
				datagram.setLength(data.length);
				setLogWriterForCall("CALL123 Using remote address " + address + " remote port=" + port);
				// Logs the payload decoded with the platform default charset.
				Log.d("lg9", "send udp "+new String(data));
				datagram.setAddress(address); 
				datagram.setPort(port);
				server.send(datagram);
				}catch(Exception exp){
					exp.printStackTrace();
				}
				
			}
		}).start();
		
		}


	public void stopUDPListener() {
		// The flag alone cannot stop a receive that is blocking, but closing the socket makes that
		// receive throw. Exceptions from close are ignored.
		running = false;
		Log.i(TAG, "Datagram Socket :" + server);
		if (server != null) {
			try {
				server.close();
				Log.i(TAG, "UDP Engine Stopped");
			} catch (Exception ex) {
			}
		}

	}

}
