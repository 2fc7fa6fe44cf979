package com.brinoro.net.pure.server.oio;

import com.brinoro.net.pure.client.PureNetClientSocketOptions;
import com.brinoro.net.pure.protocol.PureMessage;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler class for Oio TCP server to handle connection to client
 * and handle all requests/responses from this client within this connection.
 *
 */
public class PureOioTcpHandler implements Runnable {

	/** Logger. */
	private static final Logger logger = LoggerFactory.getLogger(PureOioTcpHandler.class);

	/** PureOioTcpServerConnection. */
	private PureOioTcpServerConnection connection;

	/**
	 * Constructor.
	 * @param socket socket
	 * @param sockOpt PureNetClientSocketOptions socket options
	 * @throws IOException exception
	 */
	PureOioTcpHandler(final Socket socket, final PureNetClientSocketOptions sockOpt) throws IOException {
		// The socket options are applied here. An IOException reaches the server, which closes the
		// socket.
		connection = new PureOioTcpServerConnection(socket, sockOpt);
	}

	/**
	 * Run.
	 * Read all requests in loop (until connection closed), handle them and make response,
	 * until connection terminated by timeout or CLOSE request.
	 */
	public void run() {
		// SocketTimeoutException is a subclass of IOException, so its catch must stay first. A
		// null read means the peer ended the stream, and that ends the loop.
		try {
    		PureMessage requestMessage = connection.read();
    		while (requestMessage != null) {
    			logger.debug("Received request message: {}", requestMessage);
    			PureMessage responseMessage = handleRequest(requestMessage);
    			logger.debug("Send response message: {}", responseMessage);
    			connection.write(responseMessage);
    			// The reply to CLOSE is written before closing. The finally block then closes
    			// again, which only repeats closes whose errors are ignored.
    			if (requestMessage.getCode() == PureMessage.CLOSE) {
    				connection.close();
    				break;
    			} else {
    				requestMessage = connection.read();
    			}
    		}
    	} catch (SocketTimeoutException e) {
    		if (logger.isDebugEnabled()) {
				logger.debug("Read timeout. Connection: " + this.connection);
			}
    	} catch (IOException e) {
    		if (logger.isDebugEnabled()) {
				logger.debug("IO Exception: " + e.getMessage() + " Connection: " + this.connection);
				logger.debug("IO Exception", e);
			}
    	} finally {
    		if (logger.isDebugEnabled()) {
				logger.debug("Close connection: " + this.connection);
			}
			connection.close();
    	}
	}

	private PureMessage handleRequest(final PureMessage request) {
		PureMessage resp;
		switch (request.getCode()) {
		case PureMessage.SEND:
			resp = handleSendRequest(request);
			break;
		case PureMessage.RETRIEVE:
			resp = handleRetrRequest(request);
			break;
		case PureMessage.CLOSE:
			resp = handleCloseRequest(request);
			break;
		// An unknown code gets an error reply, but the connection stays open.
		default:
			resp = new PureMessage(PureMessage.ERROR_RESPONSE);
			break;
		}
		return resp;
	}

	PureMessage handleRetrRequest(final PureMessage req) {
		// The reply carries a body of the requested length, which the connection fills with
		// generated bytes.
		return new PureMessage(PureMessage.OK_RESPONSE, req.getLength());
	}

	/**
	 * The connection has already drained the body and kept only its first bytes on the request.
	 */
	PureMessage handleSendRequest(final PureMessage req) {
		return new PureMessage(PureMessage.OK_RESPONSE);
	}

	PureMessage handleCloseRequest(final PureMessage req) {
		return new PureMessage(PureMessage.OK_RESPONSE);
	}
}
