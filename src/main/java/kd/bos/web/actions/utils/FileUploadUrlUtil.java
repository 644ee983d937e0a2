package kd.bos.web.actions.utils;

import java.util.UUID;

import kd.bos.dataentity.utils.StringUtils;

public class FileUploadUrlUtil {
    /**
     * The setting "fileupload.withUrl" (true by default) keeps the readable upload path.
     */
    public static boolean isFileUploadWithUrl() {
        return Boolean.parseBoolean(System.getProperty("fileupload.withUrl", "true"));
    }

    /**
     * A random relative path that hides the file name but keeps its extension.
     */
    public static String getImageRandomUrl(String fileName) {
        String ext = fileName.contains(".") ? "." + StringUtils.substringAfterLast(fileName, ".") : "";
        return "images/" + UUID.randomUUID().toString().replace("-", "") + ext;
    }
}
