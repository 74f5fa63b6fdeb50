/*
 * Keeps one line-delimited TCP connection to the chat server. Connecting, writing and heartbeats
 * all queue on one scheduler thread, so they run in the order they were submitted, and an open
 * always runs before the writes queued after it. Each connection gets a daemon reader thread that
 * posts lines to the main thread. The volatile connected, closed and socket fields are shared by
 * these threads; dropped resets them and tells the listener, and resume or the next send connects
 * again. close shuts the scheduler down for good.
 */
package com.elmetia.chat.socket;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The connection to the chat server's socket: JSON messages, one a line (UTF-8), both ways. The
 * first send connects to {@link #address} ("host:port", from the chat service's connect answer);
 * connecting and writing run on the socket's own thread in order, and what the server sends
 * reaches the listener on the main thread.
 */
public class ChatSocket {
	/** The chat server's socket address, "host:port". */
	public static String address;

	ChatNetworkChecker networkChecker;
	ChatMessageListener listener;
	final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor();
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	volatile Socket socket;
	/**
	 * Set only by a successful open; while it is false, write drops messages without queuing them
	 * for later.
	 */
	volatile boolean connected;
	/**
	 * Set by close and cleared by the connecting send; while it is true, sends, heartbeats, resume
	 * and the onClosed callback are all skipped.
	 */
	volatile boolean closed;

	public ChatSocket() {
	}

	public void setNetworkChecker(ChatNetworkChecker checker) {
		networkChecker = checker;
	}

	/** Connects if not connected (the listener then hears this connection), and sends the message. */
	public void send(String message, ChatMessageListener listener) throws ChatSocketException {
		if (networkChecker != null && !networkChecker.isAvailable()) {
			throw new ChatSocketException("network unavailable");
		}
		if (address == null || address.indexOf(':') < 0) {
			throw new ChatSocketException("no chat server address");
		}
		this.listener = listener;
		closed = false;
		// The open is queued ahead of the message, so the single writer thread connects before it
		// writes.
		if (!connected) {
			final String target = address;
			writer.execute(new Runnable() {
				@Override
				public void run() {
					open(target);
				}
			});
		}
		send(message);
	}

	/** Sends the message on the open connection; dropped when there is none. */
	public void send(final String message) {
		if (closed || writer.isShutdown()) {
			return;
		}
		writer.execute(new Runnable() {
			@Override
			public void run() {
				write(message);
			}
		});
	}

	/** Sends a heartbeat after the delay (ms). */
	public void heartbeat(long delay) {
		if (closed || writer.isShutdown()) {
			return;
		}
		writer.schedule(new Runnable() {
			@Override
			public void run() {
				// Goes through write, so a heartbeat that falls while not connected is dropped;
				// each call sends only one.
				write("{\"cmd\":\"heartbeat\"}");
			}
		}, Math.max(0, delay), TimeUnit.MILLISECONDS);
	}

	/** Connects again after the connection dropped, for the same listener. */
	public void resume() {
		// Needs the listener from an earlier send; without one, or after close, nothing is queued.
		if (!connected && !closed && listener != null && address != null) {
			final String target = address;
			writer.execute(new Runnable() {
				@Override
				public void run() {
					open(target);
				}
			});
		}
	}

	public void close() {
		closed = true;
		connected = false;
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		// Closing the socket first ends the reader's readLine; shutdownNow then discards queued
		// writes and heartbeats.
		writer.shutdownNow();
	}

	public boolean isConnected() {
		return connected;
	}

	void open(String target) {
		if (connected || closed) {
			return;
		}
		// lastIndexOf splits "host:9000" into "host" and 9000; a port that doesn't parse throws
		// and is handled like a failed connect.
		int colon = target.lastIndexOf(':');
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1))), 10000);
			socket = s;
			// connected is set before the reader starts, so the writes queued behind this open
			// find the socket.
			connected = true;
			final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					read(in);
				}
			}, "ChatSocket");
			reader.setDaemon(true);
			reader.start();
		} catch (Exception e) {
			dropped();
		}
	}

	void write(String message) {
		Socket s = socket;
		if (!connected || s == null) {
			return;
		}
		try {
			OutputStream out = s.getOutputStream();
			// Newlines inside a message become spaces so each message stays one line: "a\nb" goes
			// out as "a b\n".
			out.write((message.replace('\n', ' ') + "\n").getBytes("UTF-8"));
			out.flush();
		} catch (IOException e) {
			dropped();
		}
	}

	void read(BufferedReader in) {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				final String message = line;
				// Each line is posted on its own, so the listener gets messages on the main thread
				// in arrival order.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onMessage(message);
						}
					}
				});
			}
		} catch (IOException e) {
		}
		dropped();
	}

	void dropped() {
		// One onClosed is posted if a connection existed or the socket isn't closed, so a failed
		// first connect is reported too.
		boolean was = connected || socket != null;
		connected = false;
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		if (was || !closed) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// closed is checked again on the main thread, so a close in between suppresses
					// the callback.
					if (listener != null && !closed) {
						listener.onClosed();
					}
				}
			});
		}
	}
}
