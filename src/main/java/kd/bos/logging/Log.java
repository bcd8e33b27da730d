package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {

	private final Logger logger;

	Log(Class<?> type) {
		this.logger = LoggerFactory.getLogger(type);
	}

	public void info(String format, Object... args) {
		logger.info(format, args);
	}

	public void error(String msg, Throwable t) {
		logger.error(msg, t);
	}
}
