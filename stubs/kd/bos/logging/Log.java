// Stand-in for the platform's logger, writing through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void debug(String msg) {
        logger.fine(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(Object msg) {
        log(Level.WARNING, msg);
    }

    public void error(Object msg) {
        log(Level.SEVERE, msg);
    }

    public void error(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }

    private void log(Level level, Object msg) {
        if (msg instanceof Throwable) {
            logger.log(level, ((Throwable) msg).getMessage(), (Throwable) msg);
        } else {
            logger.log(level, String.valueOf(msg));
        }
    }
}
