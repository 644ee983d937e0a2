// Stand-in for the platform's file service factory: the image file server is replaced by LocalFileService.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService IMAGE_FILE_SERVICE = new LocalFileService();

    public static FileService getImageFileService() {
        return IMAGE_FILE_SERVICE;
    }
}
