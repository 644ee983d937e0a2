// Stand-in for the platform's file item that knows where it comes from.
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

public class FileItemExt extends FileItem {
    private FileSource source;

    public FileItemExt(String fileName, String path, InputStream in) {
        super(fileName, path, in);
    }

    public void setSource(FileSource source) {
        this.source = source;
    }
}
