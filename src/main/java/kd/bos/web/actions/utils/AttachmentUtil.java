package kd.bos.web.actions.utils;

import kd.bos.dataentity.resource.ResManager;

public class AttachmentUtil {
    /**
     * The tip for a refused request: "uploadlimit" for uploads, anything else for downloads.
     */
    public static String getUploadOrDownloadLimitTips(String type) {
        if ("uploadlimit".equals(type)) {
            return ResManager.loadKDString("上传请求过多，请稍后再试。", "AttachmentUtil_0", "bos-webactions");
        }
        return ResManager.loadKDString("下载请求过多，请稍后再试。", "AttachmentUtil_1", "bos-webactions");
    }
}
