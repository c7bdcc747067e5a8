/*
 * Buffers bytes until a newline, then logs the buffered line as one message at the fixed level.
 * Carriage returns are dropped, so CRLF and LF input log alike.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An OutputStream that logs each line written to it at the given level.
 */
public class Log4jOutputStream extends OutputStream {
	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public Log4jOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			flush();
		} else if (b != '\r') {
			line.write(b);
		}
	}

	@Override
	public synchronized void flush() {
		// Empty lines are never logged. ByteArrayOutputStream.toString() turns the bytes into text
		// with the platform charset.
		if (line.size() > 0) {
			logger.log(level, line.toString());
			line.reset();
		}
	}
}
