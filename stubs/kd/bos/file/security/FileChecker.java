// Stand-in for the platform's file security checker: adds no security watermark.
package kd.bos.file.security;

import java.io.InputStream;

public class FileChecker {
    public static InputStream addSecurityWaterMark(String fileName, InputStream in) {
        return in;
    }
}
