// Stand-in for the platform's file action extension factory.
package kd.bos.service.attachment.extend.action;

public class FileActionExtensionFactory {
    public static FileActionExtension getFileActionExtension() {
        return new FileActionExtension();
    }
}
