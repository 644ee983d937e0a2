// Stand-in for the platform's attachment exception handler: reports nothing itself, so callers answer.
package kd.bos.attachment.util;

import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.KDException;

public class AttachExceptionHandler {
    public static boolean dealException(KDException e, HttpServletResponse response) {
        return false;
    }
}
