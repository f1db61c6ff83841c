// Stand-in for the platform API, written from the project's calls.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message, null);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), null);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
    }
}
