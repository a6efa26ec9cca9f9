// Stand-in for the host platform: loggers, written through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        final Logger logger = Logger.getLogger(name);
        return new Log() {
            private String format(String message, Object... args) {
                if (args == null || args.length == 0 || message == null) {
                    return message;
                }
                StringBuilder sb = new StringBuilder();
                int from = 0;
                int i = 0;
                int at;
                while ((at = message.indexOf("{}", from)) >= 0 && i < args.length) {
                    sb.append(message, from, at).append(args[i++]);
                    from = at + 2;
                }
                return sb.append(message.substring(from)).toString();
            }

            // Debug text goes to Level.FINE, which java.util.logging drops under its default INFO
            // threshold, so it is not shown unless that level is lowered.
            public void debug(String message) {
                logger.fine(message);
            }

            public void info(String message) {
                logger.info(message);
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void warn(String message, Throwable t) {
                logger.log(Level.WARNING, message, t);
            }

            public void warn(String message, Object... args) {
                logger.warning(format(message, args));
            }

            public void warn(Throwable t) {
                logger.log(Level.WARNING, t.getMessage(), t);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }
        };
    }
}
