/*
 * Runs an exchange of one packet each way between two SRT sockets on the loopback interface, each
 * side on its own thread. ClientRunnable opens a TargetSrtSocket on port 21000, waits for a
 * connection, and receives before it sends. ServerRunnable binds a SourceSrtSocket on port 19000,
 * connects to port 21000, and sends before it receives. The test thread joins both and fails if
 * either one is still running or threw.
 */
package com.norvanix.test.udp;

import com.norvanix.srt.SourceSrtSocket;
import com.norvanix.srt.SrtSocket;
import com.norvanix.srt.TargetSrtSocket;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Assert;

import org.junit.Test;

public class UdpSocketTest {



	/**
	 * A packet of SrtSocket.MAX_PAYLOAD_SIZE bytes is shared by both sides, and receiveFully
	 * checks incoming lengths against it.
	 */
	public static final byte[] PACKET = new byte[SrtSocket.MAX_PAYLOAD_SIZE];

	private static void sendFully(SrtSocket sock) {
		int res = sock.send(PACKET, PACKET.length);
		assert res == PACKET.length;
	}

	private static void receiveFully(SrtSocket conn) {
		int res = 0;
		// Polls until receive returns a positive count, using a fresh 1500-byte buffer on each
		// try. A zero or negative result counts as nothing received, and the wait of up to 500 ms
		// keeps the loop from spinning.
		while (res <= 0) {
			byte[] buffer = new byte[1500];
			res = conn.receive(buffer, buffer.length);
			assert res <= 0 || res == PACKET.length;
			//trick to idle thread
			synchronized (Thread.currentThread()) {
				try {
					Thread.currentThread().wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Test
	public void testUdpExchange() throws InterruptedException {
		InetSocketAddress serverAddr = new InetSocketAddress("127.0.0.1", 21000);
		// The listening side starts first, and then the connecting side targets its address.
		ClientRunnable client = new ClientRunnable(serverAddr);
		Thread clientThread = new Thread(client);
		List<Throwable> failures = new CopyOnWriteArrayList<>();
		clientThread.setUncaughtExceptionHandler((t, e) -> failures.add(e));
		clientThread.start();
		ServerRunnable server = new ServerRunnable(serverAddr);
		Thread thread = new Thread(server);
		thread.setUncaughtExceptionHandler((t, e) -> failures.add(e));
		thread.start();
		// Both sides must finish their exchange in time, and a failure in either thread fails the test.
		thread.join(10000);
		// The joins run one after the other, so the test waits at most about 20 seconds in total.
		clientThread.join(10000);
		Assert.assertFalse("the exchange did not finish", thread.isAlive() || clientThread.isAlive());
		Assert.assertTrue("failures: " + failures, failures.isEmpty());
	}


	public static class ServerRunnable implements Runnable {

		private final InetSocketAddress serverAddr;

		public ServerRunnable(InetSocketAddress serverAddr) {
			this.serverAddr = serverAddr;
		}

		@Override
		public void run() {
			InetSocketAddress sockAddr = new InetSocketAddress("127.0.0.1", 19000);
			SourceSrtSocket sock = new SourceSrtSocket(sockAddr);
			sock.connectTo(serverAddr);
			assert sock.isOpen();
			assert serverAddr.equals(sock.getPeerAddress());
			sendFully(sock);
			receiveFully(sock);
			//trick to idle thread
			synchronized (Thread.currentThread()) {
				try {
					Thread.currentThread().wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			sock.close2();
		}
	}

	public static class ClientRunnable implements Runnable {

		private final InetSocketAddress serverAddr;

		public ClientRunnable(InetSocketAddress serverAddr) {
			this.serverAddr = serverAddr;
		}

		@Override
		public void run() {
			TargetSrtSocket listener = new TargetSrtSocket(serverAddr);
			// The listener reports open only after acceptPendingConnection has taken a connection.
			assert !listener.isOpen();
			listener.acceptPendingConnection();
			assert listener.isOpen();
			receiveFully(listener);
			sendFully(listener);
			//trick to idle thread
			synchronized (Thread.currentThread()) {
				try {
					Thread.currentThread().wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			listener.close2();
		}
	}

}
