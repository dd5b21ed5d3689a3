// Stand-in for the client platform's logging library: the logger the bundles log through.
package com.sonyericsson.cs.logging;

public interface LoggerInterface {
    void debug(String pMessage);

    void debug(String pMessage, Throwable pThrowable);

    void info(String pMessage);

    void warn(String pMessage);

    void warn(Enum<?> pErrorCode, String pMessage, Throwable pThrowable);

    void trace(Throwable pThrowable);

    void bindToAllSessions();

    void removeSessionBindings();
}
