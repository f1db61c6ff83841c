// Stand-in for the platform API, written from the project's calls.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
