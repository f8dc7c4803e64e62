// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging, filling "{}" placeholders in order; a Throwable passed last is
 * logged with its stack trace.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                log(Level.INFO, message);
            }

            @Override
            public void info(String format, Object... args) {
                log(Level.INFO, format, args);
            }

            @Override
            public void warn(String message) {
                log(Level.WARNING, message);
            }

            @Override
            public void warn(String format, Object... args) {
                log(Level.WARNING, format, args);
            }

            @Override
            public void error(String message, Throwable throwable) {
                logger.logp(Level.SEVERE, type.getName(), null, message, throwable);
            }

            @Override
            public void error(String format, Object... args) {
                log(Level.SEVERE, format, args);
            }

            private void log(Level level, String format, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                int from = 0;
                int used = 0;
                for (int at = format.indexOf("{}"); at >= 0 && used < args.length; at = format.indexOf("{}", from)) {
                    text.append(format, from, at).append(args[used++]);
                    from = at + 2;
                }
                text.append(format.substring(from));
                Object last = args.length > 0 ? args[args.length - 1] : null;
                logger.logp(level, type.getName(), null, text.toString(), last instanceof Throwable ? (Throwable) last : null);
            }
        };
    }
}
