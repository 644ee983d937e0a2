// Stand-in for the platform's file permission parameter: which form and app a file URL belongs to.
package kd.bos.service.attachment.extend.permission;

import javax.servlet.http.HttpServletRequest;

public class FilePermissionParam {
    private final String fId;
    private final String url;

    public FilePermissionParam(String fId, String appId, String url, FileTypeEnum fileType, HttpServletRequest request) {
        this.fId = fId;
        this.url = url;
    }

    public String getFId() {
        return fId;
    }

    public String getUrl() {
        return url;
    }
}
