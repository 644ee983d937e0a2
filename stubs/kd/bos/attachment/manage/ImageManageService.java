// Stand-in for the platform's image management: no attachment mapping is kept, so paths map to themselves.
package kd.bos.attachment.manage;

import kd.bos.fileservice.FileServiceFactory;

public class ImageManageService {
    public boolean isFilePath(String path) {
        return FileServiceFactory.getImageFileService().exists(path);
    }

    public String getAttachPath(String path) {
        return path;
    }

    public String getThumbnailPathByOri(String path) {
        return path;
    }
}
