// Stand-in of the host platform API: a logger, handed on to java.util.logging, its "{}" filled by SLF4J.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.helpers.MessageFormatter;

public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String msg, Object... args) {
        logger.info(format(msg, args));
    }

    public void warn(String msg, Object... args) {
        logger.warning(format(msg, args));
    }

    public void warn(Throwable throwable) {
        logger.log(Level.WARNING, throwable.toString(), throwable);
    }

    // Each "{}" takes the next argument.
    private static String format(String msg, Object... args) {
        return MessageFormatter.arrayFormat(msg, args).getMessage();
    }
}
