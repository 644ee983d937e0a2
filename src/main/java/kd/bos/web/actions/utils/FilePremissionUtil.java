/*
 * Permission checks of picture downloads and removals. The files' references from bills are the rows of
 * the data store entity "bos_billfilemapping" (path, type, entitynum).
 */
package kd.bos.web.actions.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class FilePremissionUtil {
    private static final String VIEW_PERMISSION = "view";
    private static final String HAS_RIGHT = "hasRight";

    /**
     * The token names the form that shows the picture: blank when the current user may view that
     * form, else the no-permission message.
     */
    public static String checkImagePermission(String token) {
        if (PermissionServiceHelper.hasPermission(token, VIEW_PERMISSION)) {
            return "";
        }
        return ResManager.loadKDString("无权查看该图片。", "FilePremissionUtil_0", "bos-webactions");
    }

    public static boolean tryGetHasRightValue(HttpServletRequest request) {
        return Boolean.parseBoolean(String.valueOf(request.getAttribute(HAS_RIGHT)));
    }

    public static List<Map<String, Object>> getFileRefListByPath(String path, Boolean isAttachment) {
        QFilter[] filters = {new QFilter("path", "=", path), new QFilter("type", "=", isAttachment ? "attachment" : "image")};
        List<Map<String, Object>> refList = new ArrayList<>();
        for (DynamicObject mapping : BusinessDataServiceHelper.loadFromCache("bos_billfilemapping", "id, entitynum", filters).values()) {
            Map<String, Object> ref = new HashMap<>();
            ref.put("entityNum", mapping.getString("entitynum"));
            refList.add(ref);
        }
        return refList;
    }

    /**
     * True when the current user holds each reference's "permItem" on its "entityNum".
     */
    public static boolean hasEntityPermission(List<Map<String, Object>> refList) {
        for (Map<String, Object> ref : refList) {
            if (!PermissionServiceHelper.hasPermission((String) ref.get("entityNum"), (String) ref.get("permItem"))) {
                return false;
            }
        }
        return true;
    }
}
