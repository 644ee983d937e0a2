// Stand-in for the platform's file permission extension: remembers each URL's form and refuses it to another form.
package kd.bos.service.attachment.extend.permission;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FilePermissionExtension {
    private final Map<String, String> formIdByUrl = new ConcurrentHashMap<>();

    public void dealPermissionParam(List<FilePermissionParam> params) {
        for (FilePermissionParam param : params) {
            if (param.getFId() != null) {
                formIdByUrl.put(param.getUrl(), param.getFId());
            }
        }
    }

    public PermissionResult checkPermission(FilePermissionParam param) {
        String formId = formIdByUrl.get(param.getUrl());
        if (formId != null && param.getFId() != null && !param.getFId().isEmpty() && !formId.equals(param.getFId())) {
            return new PermissionResult(false, "No permission: the file belongs to another form.");
        }
        return new PermissionResult(true, null);
    }
}
