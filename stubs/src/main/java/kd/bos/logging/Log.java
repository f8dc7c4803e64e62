// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String format, Object... args);

    void error(String message, Throwable throwable);

    void error(String format, Object... args);
}
