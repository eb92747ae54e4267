// Stand-in of the host platform API: a logger, handed on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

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
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(msg, from, at).append(arg);
            from = at + 2;
        }
        return text.append(msg.substring(from)).toString();
    }
}
