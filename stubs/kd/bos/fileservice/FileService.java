// Stand-in for the platform's file service interface: the members ImgFileService implements.
package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface FileService {
    String upload(FileItem fileItem);

    List<String> upload(FileItem[] fileItems);

    String compressPicUpload(FileItem fileItem, long capacity);

    void download(String path, OutputStream out, String userAgent);

    void download(String path, HttpServletResponse servletResponse, String userAgent);

    Map<String, Object> download(String path, String userAgent, String ext);

    InputStream download(String path, Map<String, String> header, Map<String, String> resHeader);

    InputStream getInputStream(String path);

    boolean exists(String path);

    void delete(String path);

    void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent);

    void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent);

    List<String> getForbiddenExtensions();

    List<String> getAllowExtensions();

    int getMaxUploadSize();

    String getTicket();

    Map<String, Object> preview(String fileName, String path, String userAgent);

    void removePreview(String id);

    Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn);

    Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config);

    Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn, Map<String, String> config);

    void deletePreviewCacheWps(String url, Map<String, String> config);

    void deletePreviewWps(String path, Map<String, String> config);
}
