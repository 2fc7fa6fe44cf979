package com.brinoro.net.pure.server.oio;

import com.brinoro.net.pure.client.PureNetClientSocketOptions;
import com.brinoro.net.pure.protocol.PureMessage;
import com.brinoro.net.pure.protocol.PureProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection class for Oio TCP server.
 * It provides methods for reading and writing pure messages
 *
 */
public class PureOioTcpServerConnection {
	/** Logger. */
	private static final Logger logger = LoggerFactory.getLogger(PureOioTcpServerConnection.class);

	private PureNetClientSocketOptions sockOpt;
	/**
	 * The constructor replaces this with the options' timeout, so this default never reaches the
	 * socket.
	 */
	private int timeout = 10000;
	/**
	 * This stays -1 until init() stores the sizes the socket actually uses.
	 */
	private int sendBufferSize = -1;
	private int receiveBufferSize = -1;

	private Socket socket;
	private OutputStream out;
	private InputStream in;

	/**
	 * This is the line limit. At most 255 bytes before CR LF are accepted.
	 */
	private static final int MAX_REQRESP_LEN = 256;
	/**
	 * Only this many leading body bytes are kept; the rest is read and dropped.
	 */
	private static final int SAVE_MAX_BYTES = 32;
	/**
	 * This is the chunk size both for dropping body bytes and for generating reply bodies.
	 */
	private static final int TMP_BYTES_BUFFER_SIZE = 4096;
	/**
	 * This is scratch space for dropped body bytes. Each connection has its own, and only its
	 * handler thread reads into it.
	 */
	private byte[] tmpByteBuffer = new byte[TMP_BYTES_BUFFER_SIZE];

	/**
	 * Constructor.
	 * @param socket socket
	 * @param sockOpt client socket options
	 * @throws IOException exception
	 */
    public PureOioTcpServerConnection(final Socket socket, final PureNetClientSocketOptions sockOpt) throws IOException {
        this.socket = socket;
        setSocketOptions(sockOpt);
        init();
    }

    /**
     * Set Socket Options and Timeout.
     * @param sockOpt socket options
     */
    public void setSocketOptions(final PureNetClientSocketOptions sockOpt) {
    	this.sockOpt = sockOpt;
    	// Only the timeout is copied here; init() reads the buffer sizes from sockOpt.
    	this.timeout = sockOpt.getTimeout();
    }

    public void setSoTimeout(final int timeout) throws SocketException {
    	// The value is kept so that a later init() applies the same timeout.
    	this.timeout = timeout;
    	if (this.socket != null) {
    		this.socket.setSoTimeout(timeout);
    	}
    }

    /**
     * Init.
     * @throws IOException if socket setup fails
     */
    public void init() throws IOException {
		socket.setSoTimeout(timeout);

		// Sizes of zero or less keep the system defaults.
		if (sockOpt.getSendBufferSize() > 0) {
			logger.debug("Set Send Buffer Size: {}", sockOpt.getSendBufferSize());
			socket.setSendBufferSize(sockOpt.getSendBufferSize());
		}
		if (sockOpt.getReceiveBufferSize() > 0) {
			logger.debug("Set Receive Buffer Size: {}", sockOpt.getReceiveBufferSize());
			socket.setReceiveBufferSize(sockOpt.getReceiveBufferSize());
		}

		sendBufferSize = socket.getSendBufferSize();
		receiveBufferSize = socket.getReceiveBufferSize();

		if (logger.isDebugEnabled()) {
			logger.debug("Client TCP socket bound: {} ", socket.getLocalAddress());
			logger.debug("Actual Send Buffer Size: {}", sendBufferSize);
			logger.debug("Actual Receive Buffer Size: {}", receiveBufferSize);
		}

		in = socket.getInputStream();
		out = socket.getOutputStream();
    }

	/**
	 * Write Pure Message to TCP socket.
	 * @param pureMsg pure message
	 * @throws IOException if something went wrong
	 */
	public void write(final PureMessage pureMsg) throws IOException {
		if (out != null && socket.isConnected()) {
			encodeAndWrite(pureMsg);
		} else {
			throw new IOException("Connection closed");
		}
	}

	/**
	 * Read incoming Pure Message from TCP socket.
	 * Read and parse only first line of message and one body if there is, if needed.
	 * If there is some other content, just ignore it.
	 * @return pure message object
	 * @throws IOException if something went wrong
	 */
	public PureMessage read() throws IOException {
		if (in != null && socket.isConnected()) {
			return readAndDecode();
		} else {
			throw new IOException("Connection closed");
		}
	}

	/**
	 * Close streams and socket.
	 */
	public void close() {
		// Each close ignores its own error so the later ones still run. A second call just repeats
		// them.
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// Ignore
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// Ignore
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

// WRITE PART

	private void encodeAndWrite(final PureMessage pureMsg) throws IOException {
		encodeMessageAndWrite(pureMsg);
	}

	/**
	 * Encode Pure Message and Write it into OutputStream.
	 * @param pureMsg pure message object
	 * @throws IOException in case of any issue
	 */
	private void encodeMessageAndWrite(final PureMessage pureMsg) throws IOException {
		byte[] respLineBytes = PureProtocolUtil.createResponseLine(pureMsg);
		out.write(respLineBytes);
		if (pureMsg.getLength() > 0) {
			generateAndWriteBody(pureMsg.getLength());
		}
	}

	private void generateAndWriteBody(final int length) throws IOException {
		int bytesToGenerate = length;
		// The body is written in chunks of at most 4096 bytes. For example, 10000 is written as
		// 4096, 4096 and 1808.
		while (bytesToGenerate > 0) {
			if (bytesToGenerate <= TMP_BYTES_BUFFER_SIZE) {
				generateAndWriteBytes(bytesToGenerate);
				bytesToGenerate = 0;
			} else {
				generateAndWriteBytes(TMP_BYTES_BUFFER_SIZE);
				bytesToGenerate -= TMP_BYTES_BUFFER_SIZE;
			}
		}
	}

	private void generateAndWriteBytes(final int length) throws IOException {
		byte[] bytes = PureProtocolUtil.createRandomBytes(length);
		out.write(bytes);
	}

// READ PART

	private PureMessage readAndDecode() throws IOException {
		String line = readLine();
		if (line == null) {
			return null;
		}
		return parseFirstLineAndReadBody(line);
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(MAX_REQRESP_LEN);
		int count = 0;
		// Bytes are read one pair at a time until CR (13) followed by LF (10). A lone CR or LF
		// stays in the line.
		int firstByte = in.read();
		int secondByte = -1;
		if (firstByte >= 0) {
			secondByte = in.read();
		}
		// End of stream before CR LF gives null, even when no byte was read.
		while (firstByte != 13 || secondByte != 10) {
			if (firstByte >= 0 && secondByte >= 0) {
				bos.write(firstByte);
				firstByte = secondByte;
				secondByte = in.read();
				count++;
				// This fails once 256 bytes are stored, so a 256-byte line fails even if CR LF
				// follows, while a 255-byte line passes.
				if (count >= MAX_REQRESP_LEN) {
					throw new ProtocolException("Protocol Error: Can not decode message (can't find request line)");
				}
			} else {
				// End of stream before line end
				return null;
			}
		}
		// CR LF is not part of the returned line.
		return new String(bos.toByteArray(), PureProtocolUtil.PURE_CHARSET);
	}

	/**
	 * Parse Request Line and read body if there is.
	 * @param line first line of pure message
	 */
	PureMessage parseFirstLineAndReadBody(final String line) throws IOException {
		PureMessage requestMessage = PureProtocolUtil.parseMessageRequestLine(line);
		// Only SEND carries a body on input. A RETRIEVE length is the size of the body to send
		// back.
		if (requestMessage.getCode() == PureMessage.SEND && requestMessage.getLength() > 0) {
			byte[] bytes = readBodyBytes(requestMessage.getLength());
			requestMessage.setContent(bytes);
		}
		return requestMessage;
	}

	/**
	 * Read all bytes of body and save first bytes.
	 * @param length message length
	 * @return array of first bytes
	 * @throws IOException
	 */
	private byte[] readBodyBytes(final int length) throws IOException {
		// For example, length 10000 keeps 32 bytes and drops 9968 as 4096, 4096 and 1776.
		if (length <= SAVE_MAX_BYTES) {
			return readBytes(length);
		}

		// Save first bytes from body
		byte[] firstBytes = readBytes(SAVE_MAX_BYTES);

        int totalBytesToRead = length - SAVE_MAX_BYTES;
        while (totalBytesToRead > 0) {
        	if (totalBytesToRead <= TMP_BYTES_BUFFER_SIZE) {
        		readBytesIntoArray(tmpByteBuffer, totalBytesToRead);
        		totalBytesToRead = 0;
        	} else {
        		readBytesIntoArray(tmpByteBuffer, TMP_BYTES_BUFFER_SIZE);
        		totalBytesToRead -= TMP_BYTES_BUFFER_SIZE;
        	}
        }

        return firstBytes;
	}

	/**
	 * Create and read bytes.
	 * @param length number of bytes
	 * @return array of bytes
	 * @throws IOException
	 */
	private byte[] readBytes(final int length) throws IOException {
		byte[] bytes = new byte[length];
		readBytesIntoArray(bytes, length);
        return bytes;
	}

	/**
	 * Read bytes.
	 * @param bytes array of bytes
	 * @param length number of bytes
	 * @throws IOException
	 */
	private void readBytesIntoArray(final byte[] bytes, final int length) throws IOException {
        int offset = 0;
        while (offset < length) {
        	// read() may return fewer bytes than asked, so the loop runs until the range is full.
        	// End of stream in mid-body throws EOFException.
        	int numRead = in.read(bytes, offset, (length - offset));
        	if (numRead < 0) {
        		throw new EOFException("Connection closed before the end of the body");
        	}
        	offset += numRead;
        }
	}

}
