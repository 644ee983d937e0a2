// Stand-in for the platform's error code constants: only the one the image action uses.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode apiIO = new ErrorCode("apiIO", "%s");
}
