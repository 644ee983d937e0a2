/*
 * Shared checks and answers of the file actions: the file name's extension and characters, JSON error
 * answers, and the file permission extension that records and checks who may read a stored file.
 */
package kd.bos.web.actions;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.attachment.extend.permission.FilePermissionExtension;
import kd.bos.service.image.ImgFileService;

public class AttachmentAction {
    private static final String SPECIAL_SYMBOLS = "\\/:*?\"<>|";
    private static final FilePermissionExtension filePermissionExtension = new FilePermissionExtension();

    /**
     * Refuses a name whose extension (after the last dot, any case) is forbidden, or missing from a
     * non-empty allow list, after writing the error to the response.
     */
    public static boolean fileExtCheck(String fileName, HttpServletResponse response) throws IOException {
        ImgFileService fileService = new ImgFileService();
        String ext = StringUtils.substringAfterLast(fileName, ".").toLowerCase();
        List<String> allowExtensions = fileService.getAllowExtensions();
        if (fileService.getForbiddenExtensions().contains(ext) || !allowExtensions.isEmpty() && !allowExtensions.contains(ext)) {
            writeErrorMessage(response, String.format(ResManager.loadKDString("不支持上传该类型的文件：%s。", "AttachmentAction_1", "bos-webactions"), ext));
            return false;
        }
        return true;
    }

    /**
     * Returns the characters of \ / : * ? " < > | that the name holds, or an empty string.
     */
    public static String checkSpeSymbol(String fileName, HttpServletResponse response) {
        StringBuilder found = new StringBuilder();
        for (char symbol : SPECIAL_SYMBOLS.toCharArray()) {
            if (fileName.indexOf(symbol) >= 0) {
                found.append(symbol);
            }
        }
        return found.toString();
    }

    public static void writeErrorMessage(HttpServletResponse response, String msg) throws IOException {
        writeErrorMessage(response, msg, null);
    }

    public static void writeErrorMessage(HttpServletResponse response, String msg, String code) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "error");
        result.put("description", msg);
        if (code != null) {
            result.put("code", code);
        }
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    public static FilePermissionExtension getFilePermissionExtension() {
        return filePermissionExtension;
    }
}
