// Stand-in for the platform's attachment URL utilities: paths are not encrypted here.
package kd.bos.form.attachment.util;

public class AttachmentUrlUtil {
    public static String decryptPath(String path) {
        return path;
    }
}
