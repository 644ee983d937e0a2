// Stand-in for the platform's file action extension: keeps the file name as it is.
package kd.bos.service.attachment.extend.action;

public class FileActionExtension {
    public String getFileName(String path, String fileName) {
        return fileName;
    }
}
