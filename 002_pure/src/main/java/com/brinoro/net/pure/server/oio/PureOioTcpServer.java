package com.brinoro.net.pure.server.oio;

import com.brinoro.net.ip.IPAddressException;
import com.brinoro.net.ip.IPSocketNativeUtil;
import com.brinoro.net.pure.client.PureNetClientSocketOptions;
import com.brinoro.net.pure.server.util.PureServer;
import com.brinoro.net.pure.server.util.PureServerUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP Oio Server implementation.
 *
 */
public class PureOioTcpServer implements PureServer, Runnable {
	/** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(PureOioTcpServer.class);

	private Executor executor;

	protected InetSocketAddress[] bindAddresses;
	protected boolean sockOptIpTransparent;

	private int sendBufferSize;
	private int receiveBufferSize;
	private int backlog;

	private ServerSocket serverSocket;

	private volatile boolean stopping;
	private volatile boolean running;
	
	public PureOioTcpServer() {
		// A cached pool gives one thread to each open connection, with no upper limit.
		executor = Executors.newCachedThreadPool();
	}
	
	/**
	 * Set Local Host Address and Port.
	 * @param host local IP address (or range of IP addresses)
	 * @param port port
	 */
	public void setLocalHost(final String host, final int port) {
		// This is null when the host range can't be parsed; the error is only logged.
		bindAddresses = getBindAddresses(host, port);
	}

	/**
	 * Set Ip Transparent socket option.
	 * @param sockOptIpTransparent ip transparency socket option
	 */
	public void setIpTransparent(final boolean sockOptIpTransparent) {
		this.sockOptIpTransparent = sockOptIpTransparent;
	}

	/**
	 * Set Backlog.
	 * @param backlog back log value
	 */
	public void setBacklog(final int backlog) {
		// A value of zero or less lets ServerSocket.bind use its default backlog.
		this.backlog = backlog;
	}

	/**
	 * Set Send and Receive Buffer Sizes.
	 * @param sendBufferSize Send Buffer Size
	 * @param receiveBufferSize Receive Buffer Size
	 */
	public void setBufferSizes(final int sendBufferSize, final int receiveBufferSize) {
		this.sendBufferSize = sendBufferSize;
		this.receiveBufferSize = receiveBufferSize;
	}

	@Override
	public void setDatagramPacketSize(int datagramPacketSize) {
	}

	@Override
	public void setStatistics(final int interval, final String reportDir) {
	}

	/**
	 * Init.
	 */
	public void init() {
	}

	/**
	 * Start.
	 */
	public void start() throws Exception {
		// running is set by the accept thread in run(), not here.
		if (running) {
			throw new RuntimeException("Server already running");
		}
		new Thread(this, "PureOioTcpServer").start();
	}

	/**
	 * Stop.
	 */
	public void stop() {
		logger.info("Stop TCP server");

		// This is set before closing, so the exception accept() then throws is not logged as an
		// error.
		stopping = true;
		try {
			serverSocket.close();
		} catch (Exception e) {
			// Ignore
		}

		synchronized (this) {
			try {
				// The loop re-checks running while holding the lock. An interrupt ends the wait
				// early.
				while (running) {
					wait();
				}
			} catch (InterruptedException e) {
				// Ignore
			}
		}
	}

	/**
	 * Run.
	 */
	@Override
	public void run() {

		PureNetClientSocketOptions sockOpt = new PureNetClientSocketOptions();
		sockOpt.setReceiveBufferSize(receiveBufferSize);
		sockOpt.setSendBufferSize(sendBufferSize);
		// Zero means reads on client sockets block with no time limit. All handlers share this one
		// options object.
		sockOpt.setTimeout(0); // no timeout

		running = true;
		try {
			serverSocket = initServerSocket();
			logger.info("TCP Server started {}", bindAddresses);
			// running stays true inside this loop. The loop ends only by an exception, such as the
			// one accept() throws once stop() closes the socket.
			while (running) {
				Socket socket;
				try {
					socket = serverSocket.accept();
				} catch (SocketTimeoutException e) {
					continue; // no connection within the accept timeout: keep accepting
				}
				try {
					executor.execute(new PureOioTcpHandler(socket, sockOpt));
				} catch (IOException e) {
					socket.close(); // the connection could not be set up: the server keeps accepting
				}
			}
		} catch (Exception ex) {
			// A failure after stop() is expected and is not reported.
			if (!stopping) {
				logger.error(ex.getMessage());
				ex.printStackTrace(System.err);
			}
		} finally {
			logger.info("Server stopped");
			try {
				serverSocket.close(); // also when the loop ended by an error
			} catch (Exception e) {
				// Ignore
			}
			// This is cleared before the lock is taken to notify, so stop(), which checks and
			// waits under that lock, cannot miss the wake-up.
			running = false;
			synchronized (this) {
				notifyAll();
			}
		}
	}

	private ServerSocket initServerSocket() throws IOException {
		// Kept at once, so that run() closes it when the setup fails
		ServerSocket socket = serverSocket = new ServerSocket();

		// accept() wakes every 60 s with a SocketTimeoutException, which run() skips over.
		socket.setSoTimeout(60000);
		// This is set before bind, so the option is already in place when the address is bound.
		if (sockOptIpTransparent) {
			IPSocketNativeUtil.setIpTransparent(socket, sockOptIpTransparent);
		}
		for (InetSocketAddress bindAddress : bindAddresses) {
			socket.bind(bindAddress, backlog);
		}

		if (receiveBufferSize > 0) {
			logger.debug("Set Receive Buffer Size: {}", receiveBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
		}
		// The field now holds the size the OS applied. Handlers already took the configured value
		// at the start of run().
		receiveBufferSize = socket.getReceiveBufferSize();

		if (logger.isDebugEnabled()) {
			logger.debug("Ser TCP socket bound: {} ", bindAddresses);
			logger.debug("Actual Receive Buffer Size: {}", receiveBufferSize);
		}

		return socket;
	}

	/**
	 * Get Bind Addresses by given hosts (or address range) and port.
	 * @param hostRange IP address or range of IP addresses
	 * @param port port number
	 * @return InetSocketAddress of bind addresses if there is, null otherwise
	 */
	private static InetSocketAddress[] getBindAddresses(final String hostRange, final int port) {
		try {
			return PureServerUtil.parseAddresses(hostRange, port);
		} catch (IPAddressException ipae) {
			logger.error("Can't parse IP address range: " + hostRange);
			return null;
		}
	}
}
