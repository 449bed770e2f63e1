package heed.logging;

import static java.util.Objects.isNull;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Static front to one java.util.logging logger. Messages are MessageFormat patterns, formatted only when their level
 * is logged, and each record names the class and method that called here as its source.
 */
public final class Logger {

    public static final void finer(final String pattern, final Object... arguments) {

        log(Level.FINER, pattern, arguments, null);
    }

    public static final void entering(final String pattern, final Object... arguments) {

        log(Level.FINER, "ENTRY " + pattern, arguments, null);
    }

    public static final void exiting() {

        log(Level.FINER, "RETURN", null, null);
    }

    public static final void exiting(final Object result) {

        log(Level.FINER, "RETURN {0}", new Object[] { result }, null);
    }

    public static final void throwing(final Throwable thrown) {

        log(Level.FINER, "THROW", null, thrown);
    }

    /**
     * The message is logged as given, so braces in it need no quoting.
     */
    public static final void severe(final String message) {

        log(Level.SEVERE, message, null, null);
    }

    private static void log(final Level level, final String pattern, final Object[] arguments,
            final Throwable thrown) {

        if (LOGGER.isLoggable(level)) {

            // Frame 0 is this method and frame 1 the public method above, so frame 2 is their caller.
            final StackTraceElement caller = new Throwable().getStackTrace()[2];
            final String message = isNull(arguments) ? pattern : MessageFormat.format(pattern, arguments);
            LOGGER.logp(level, caller.getClassName(), caller.getMethodName(), message, thrown);
        }
    }

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("heed");
}
