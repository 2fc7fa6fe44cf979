/*
 * Splits a TCP byte stream into PureMessage requests using Netty's ReplayingDecoder. It skips
 * leading control and whitespace bytes, reads an initial line ended by LF or CRLF, parses it, then
 * consumes and discards the number of content bytes the line announces before emitting the
 * message. When input runs out mid-step, the decoder replays from the last checkpoint. The current
 * message and its byte count are kept in fields between calls, and each case falls through to the
 * next within a single call.
 */
package com.brinoro.net.pure.server.codec;

import com.brinoro.net.pure.protocol.PureMessage;
import com.brinoro.net.pure.protocol.PureProtocolUtil;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.replay.ReplayingDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PureTcpMessageDecoder extends ReplayingDecoder<PureTcpMessageDecoder.State> {

	protected enum State {
		SKIP_CONTROL_CHARS, READ_INITIAL, READ_CONTENT
	}

	private static final Logger logger = LoggerFactory.getLogger(PureTcpMessageDecoder.class);

	/**
	 * Static and shared by all instances; gates most of the debug logging, though the frame count
	 * is logged regardless.
	 */
	private static boolean detailedDebug = true;

	private final int maxInitialLineLength;
	private PureMessage message;
	
	/**
	 * Content bytes already discarded for the current message; reset clears it so it never carries
	 * over to the next message.
	 */
	private int readContentBytes = 0;
	/**
	 * Counts READ_CONTENT passes for the current message and is only logged.
	 */
	private int frames = 0;

	public PureTcpMessageDecoder() {
		this(64);
	}

	protected PureMessage createMessage(String initialLine) throws Exception {
		return PureProtocolUtil.parseMessageRequestLine(initialLine);
	}

	protected PureTcpMessageDecoder(int maxInitialLineLength) {
		// Starts by skipping control characters. The true flag asks the base class to unfold
		// returned collections into separate messages.
		super(State.SKIP_CONTROL_CHARS, true);

		if (maxInitialLineLength <= 0) {
			throw new IllegalArgumentException("maxInitialLineLength must be a positive integer: " + maxInitialLineLength);
		}
		this.maxInitialLineLength = maxInitialLineLength;
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer, State state) throws Exception {

		switch (state) {
		case SKIP_CONTROL_CHARS: {

			if (detailedDebug) {
				logger.debug("SKIP_CONTROL_CHARS");
			}

			try
			{
				skipControlCharacters(buffer);
				// Checkpointing after the skip means a replay caused by a short initial line does
				// not skip the same bytes again; the case then falls through.
				checkpoint(State.READ_INITIAL);
			}
			finally
			{
				checkpoint();
			}
		}

		case READ_INITIAL: {
			if (detailedDebug) {
				logger.debug("READ_INITIAL");
			}

			message = createMessage(readLine(buffer, maxInitialLineLength));
			// Returning null emits nothing, and the next decode starts over by skipping control
			// characters.
			if (message == null) {
				checkpoint(State.SKIP_CONTROL_CHARS);
				return null;
			}

			// Nothing follows the line when the length is zero or negative or the code is
			// RETRIEVE, so the message is emitted at once.
			if (message.getLength() <= 0 || message.getCode() == PureMessage.RETRIEVE) {
				return reset();
			}

			// Marks the buffer position after the initial line, so a later replay resumes with the
			// content instead of rereading the line.
			checkpoint(State.READ_CONTENT);

			// Do not break, directly process the following state
		}

		case READ_CONTENT: {
			// Consume the fixed-length content announced in the initial line.
			if (detailedDebug)
			{
				logger.debug("READ_CONTENT");
			}
			return readFixedLengthContent(buffer);
		}

		default: {
			throw new Error("Shouldn't reach here.");
		}
		}

	}

	/**
	 * Hands back the finished message and clears all per-message state, so the next input starts
	 * at SKIP_CONTROL_CHARS.
	 */
	private Object reset() {
		PureMessage message = this.message;
		this.message = null;
		this.readContentBytes = 0;
		this.frames = 0;
		checkpoint(State.SKIP_CONTROL_CHARS);
		return message;
	}

	/**
	 * Content is skipped, not stored, and progress accumulates across calls. Example: length 100
	 * and 40 bytes available, so 40 are skipped and null is returned. When 60 more arrive, the
	 * rest is skipped, the total reaches 100, and reset emits the message.
	 */
	private Object readFixedLengthContent(ChannelBuffer buffer) {
		frames++;
		int length = message.getLength();
		int bytesToBeRead = length - readContentBytes;
		int readableBytes = actualReadableBytes();
		if (detailedDebug) {
			logger.debug("Bytes to be read: {}", bytesToBeRead);
			logger.debug("Readable bytes: {}", readableBytes );
		}
		if (bytesToBeRead < buffer.readableBytes()) {
			int localBytesToRead = Math.min(bytesToBeRead, readableBytes);
			if (detailedDebug)
			{
				logger.debug("Skip bytes: {}",localBytesToRead);
			}
			buffer.skipBytes(localBytesToRead);
			readContentBytes += localBytesToRead;
		}
		
		if (detailedDebug)
		{
			logger.debug("Read bytes: {}", readContentBytes);
		}
		logger.debug("Frames: {}", frames);
		
		//Make sure we read at least bytesToBeRead
		if (readContentBytes < message.getLength()) {
			return null;
		}
		
		//total number of bytes has been read
		return reset();
	}

	/**
	 * Each byte is appended as a char. A CR not followed by LF drops both bytes, so "AB\rCD\n"
	 * yields "ABD". Only appended chars count toward the limit: with 64, a 65th char throws
	 * TooLongFrameException.
	 */
	private static String readLine(ChannelBuffer buffer, int maxLineLength) throws TooLongFrameException {
		StringBuilder sb = new StringBuilder(64);
		int lineLength = 0;
		for (;;) {
			byte nextByte = buffer.readByte();
			if (nextByte == 0x0d) {
				nextByte = buffer.readByte();
				if (nextByte == 0x0a) {
					return sb.toString();
				} else {
					continue;
				}
			} else if (nextByte == 0x0a) {
				return sb.toString();
			} else {
				if (lineLength >= maxLineLength) {
					throw new TooLongFrameException("An PURE line is larger than " + maxLineLength + " bytes.");
				}

				lineLength++;
				sb.append((char) nextByte);
			}
		}
	}

	/**
	 * Stops at the first byte that is neither an ISO control nor a whitespace char and steps the
	 * reader index back one, so readLine sees that byte.
	 */
	private static void skipControlCharacters(ChannelBuffer buffer) {
		for (;;) {
			char c = (char) buffer.readUnsignedByte();
			if (!Character.isISOControl(c) && !Character.isWhitespace(c)) {
				buffer.readerIndex(buffer.readerIndex() - 1);
				break;
			}
		}
	}
}
