// Stand-in for the platform API, written from the project's calls.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable e);
}
