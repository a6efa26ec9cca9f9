// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {

    void debug(String message);

    void info(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void warn(String message, Object... args);

    void warn(Throwable t);

    void error(String message);

    void error(String message, Throwable t);
}
