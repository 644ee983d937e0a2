package kd.bos.web.actions.utils;

import kd.bos.dataentity.utils.StringUtils;

public class FilePathUtil {
    /**
     * Trims the path, turns back slashes into slashes and collapses repeated slashes; a blank path
     * comes back as given.
     */
    public static String dealPathParam(String path) {
        if (StringUtils.isBlank(path)) {
            return path;
        }
        return path.trim().replace('\\', '/').replaceAll("/{2,}", "/");
    }
}
