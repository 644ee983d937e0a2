// Stand-in for the platform's attachment service: the picture compression size in KB from "attachment.compressPicSize" (0 = none).
package kd.bos.servicehelper;

public class AttachmentServiceHelper {
    public static long getCompressPicSize() {
        return Long.getLong("attachment.compressPicSize", 0L);
    }
}
