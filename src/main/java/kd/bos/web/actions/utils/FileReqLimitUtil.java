/*
 * Request and size limits per minute: counters and running totals are kept per type for the current
 * minute and start again at zero in the next one.
 */
package kd.bos.web.actions.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.web.actions.AttachmentAction;

public class FileReqLimitUtil {
    private static final Map<String, long[]> minuteTotals = new HashMap<>();

    /**
     * True when the requests of this type in the current minute pass the maximum that the setting
     * "reqlimit.<type>" gives; there is none by default.
     */
    public static boolean checkLimitReq(String type, int size) {
        long max = Long.getLong("reqlimit." + type, 0L);
        return addInCurrentMinute("count:" + type, 1L) > max && max > 0L;
    }

    public static boolean checkMaxSize(HttpServletResponse response, String fileName, long size, long max, boolean isAttachment) throws IOException {
        if (size > max) {
            AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString("文件“%1$s”超过了大小上限%2$sKB。", "FileReqLimitUtil_0", "bos-webactions"), fileName, max / 1024L));
            return false;
        }
        return true;
    }

    /**
     * Adds the size to the type's total of the current minute and refuses once the total passes maxTotal.
     */
    public static boolean checkTotalFileSize(HttpServletResponse response, String type, long size, long maxTotal, String fileName, boolean isAttachment) throws IOException {
        if (addInCurrentMinute("size:" + type, size) > maxTotal) {
            AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString("文件“%1$s”上传失败：一分钟内上传的文件总大小超过了%2$sKB。", "FileReqLimitUtil_1", "bos-webactions"), fileName, maxTotal / 1024L));
            return false;
        }
        return true;
    }

    private static synchronized long addInCurrentMinute(String key, long amount) {
        long minute = System.currentTimeMillis() / 60000L;
        long[] total = minuteTotals.get(key);
        if (total == null || total[0] != minute) {
            total = new long[]{minute, 0L};
            minuteTotals.put(key, total);
        }
        total[1] += amount;
        return total[1];
    }
}
