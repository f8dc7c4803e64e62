// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
