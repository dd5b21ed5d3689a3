// Stand-in for the client platform's logging library: creates loggers that hand on to
// java.util.logging.
package com.sonyericsson.cs.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggingHandler {

    private LoggingHandler() {
    }

    /**
     * Returns a logger named after the calling class. debug is FINE and trace FINER.
     */
    public static LoggerInterface createLogger() {
        Logger vLogger = Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName());
        return new LoggerInterface() {
            public void debug(String pMessage) {
                vLogger.fine(pMessage);
            }

            public void debug(String pMessage, Throwable pThrowable) {
                vLogger.log(Level.FINE, pMessage, pThrowable);
            }

            public void info(String pMessage) {
                vLogger.info(pMessage);
            }

            public void warn(String pMessage) {
                vLogger.warning(pMessage);
            }

            public void warn(Enum<?> pErrorCode, String pMessage, Throwable pThrowable) {
                vLogger.log(Level.WARNING, pErrorCode + ": " + pMessage, pThrowable);
            }

            public void trace(Throwable pThrowable) {
                vLogger.log(Level.FINER, pThrowable.toString(), pThrowable);
            }

            // The stand-in writes one log for all sessions, so session bindings change nothing.
            public void bindToAllSessions() {
            }

            public void removeSessionBindings() {
            }
        };
    }
}
