/*
 * Wraps the image file service from FileServiceFactory and forwards every FileService call to it.
 * Downloads, existence checks and deletes first rewrite the request path through handRequestPath,
 * and uploads get the item's extension appended to the returned path. Path rewriting can insert a
 * thumbnail marker and, unless ImageManageService accepts the result as a file path, map a marked
 * path through getThumbnailPathByOri. getInputStream, batch, preview and limit or ticket calls
 * pass straight through. The only state is the two services fixed at construction.
 */
package kd.bos.service.image;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.attachment.manage.ImageManageService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.web.actions.utils.FilePathUtil;

public class ImgFileService implements FileService {
    /**
     * Delegate that receives every call; it is set once in the constructor.
     */
    private FileService targetService;
    /**
     * Used only to classify and resolve paths, never to store or read file content.
     */
    private ImageManageService manageService = new ImageManageService();

    public ImgFileService() {
        this.targetService = FileServiceFactory.getImageFileService();
    }

    /**
     * Appends the item's extension when the delegate's path lacks it: an item path "a/b.png" with
     * upload "x/123" gives "x/123.png", while "x/123.png" comes back unchanged. The contains check
     * matches the suffix anywhere in the string. An item path with no dot leaves the upload as
     * returned.
     */
    private String getReturnUpload(FileItem fileItem, final String upload) {
        final String path = fileItem.getPath();
        if (path.lastIndexOf(".") < 0) {
            return upload;
        }
        // The suffix keeps its leading dot, so "b.png" yields ".png".
        final String suffix = path.substring(path.lastIndexOf("."));
        if (!upload.contains(suffix)) {
            return upload + suffix;
        }

        return upload;
    }

    public String dealPath(String path) {
        return dealPath(path, "");
    }

    /**
     * Normalises the path with FilePathUtil, applies any thumbnail size, and returns it if it is a
     * file path; otherwise it resolves it through getAttachPath.
     */
    public String dealPath(String path, final String thumbnails) {
        path = FilePathUtil.dealPathParam(path);
        path = this.handRequestPath(path, thumbnails);
         if (this.manageService.isFilePath(path)) {
           return path;
         }

        return this.manageService.getAttachPath(path);
    }

    /**
     * With no size given, only paths that already carry the marker are mapped.
     */
    private String handRequestPath(String path) {
        return this.handRequestPath(path, "");
    }
    /**
     * Example: "img/a.jpg" with thumbnails "200" becomes "img/a_thumbnails_200.jpg". A path that
     * already has the marker is not marked again. A blank size or a path without a dot skips the
     * insertion.
     */
    private String handRequestPath(String path, final String thumbnails) {
        // insert the thumbnail marker before the extension when a thumbnail size is requested
        if (!path.contains("_thumbnails_") && StringUtils.isNotBlank(thumbnails) && path.contains(".")) {
            int lastIndex = path.lastIndexOf(".");
            path = path.substring(0, lastIndex) + "_thumbnails_" + thumbnails + path.substring(lastIndex);
        }

        // Recognised file paths return early, so they are never mapped by getThumbnailPathByOri.
        if (this.manageService.isFilePath(path)) {
            return path;
        }

        if (path.contains("_thumbnails_")) {
            path = this.manageService.getThumbnailPathByOri(path);
        }

        return path;
    }

    @Override
    public String compressPicUpload(FileItem fileItem, long capacity) {
        final String upload = this.targetService.compressPicUpload(fileItem, capacity);
        return this.getReturnUpload(fileItem, upload);
    }

    @Override
    public void download(String path, OutputStream out, String userAgent) {
        // Rewriting here lets thumbnail requests reach their mapped location; the other download
        // overloads and exists do the same.
        path = this.handRequestPath(path);

        this.targetService.download(path, out, userAgent);
    }

    @Override
    public boolean exists(String path) {
        path = this.handRequestPath(path);

        return this.targetService.exists(path);
    }

    @Override
    public void download(String path, HttpServletResponse servletResponse, String userAgent) {
        path = this.handRequestPath(path);

        this.targetService.download(path, servletResponse, userAgent);
    }

    @Override
    public Map<String, Object> download(String path, String userAgent, String ext) {
        path = this.handRequestPath(path);

        return this.targetService.download(path, userAgent, ext);
    }

    @Override
    public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
        path = this.handRequestPath(path);

        return this.targetService.download(path, header, resHeader);
    }

    @Override
    public InputStream getInputStream(String path) {
        // Unlike download, the path reaches the delegate without thumbnail mapping.
        return this.targetService.getInputStream(path);
    }

    @Override
    public String upload(FileItem fileItem) {
        final String upload = this.targetService.upload(fileItem);
        return this.getReturnUpload(fileItem, upload);
    }

    @Override
    public List<String> upload(FileItem[] fileItems) {
        // Results are paired with items by index, so the delegate's list needs at least one entry
        // per item, in item order.
        final List<String> uploads = this.targetService.upload(fileItems);
        List<String> returns = new ArrayList<>(uploads.size());
        for (int i=0; i<fileItems.length; i++) {
            returns.add(this.getReturnUpload(fileItems[i], uploads.get(i)));
        }

        return returns;
    }

    @Override
    public void delete(String path) {
        // Deletes the rewritten path, so a marked path removes the mapped thumbnail location.
        path = this.handRequestPath(path);

        this.targetService.delete(path);
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        // Paths in the batch request are passed on as given, without rewriting.
        this.targetService.batchDownload(request, out, userAgent);
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
        this.targetService.batchDownload(request, servletResponse, userAgent);
    }

    @Override
    public List<String> getForbiddenExtensions() {
        return this.targetService.getForbiddenExtensions();
    }

    @Override
    public List<String> getAllowExtensions() {
        return this.targetService.getAllowExtensions();
    }

    @Override
    public int getMaxUploadSize() {
        return this.targetService.getMaxUploadSize();
    }

    @Override
    public String getTicket() {
        return this.targetService.getTicket();
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        // Preview calls and their cache and WPS forms forward fileName, path and config unchanged.
        return this.targetService.preview(fileName, path, userAgent);
    }

    @Override
    public void removePreview(String id) {
        this.targetService.removePreview(id);
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        return this.targetService.previewFromCache(fileName, path, userAgent, cacheIn);
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        return this.targetService.previewWPS(fileName, path, userAgent, config);
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn, Map<String, String> config) {
        return this.targetService.previewFromCacheWPS(fileName, path, userAgent, cacheIn, config);
    }

    @Override
    public void deletePreviewCacheWps(String url, Map<String, String> config) {
        this.targetService.deletePreviewCacheWps(url, config);
    }

    @Override
    public void deletePreviewWps(String path, Map<String, String> config) {
        this.targetService.deletePreviewWps(path, config);
    }
}
