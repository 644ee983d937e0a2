/*
 * Stand-in for the platform's image file server: keeps files in the folder set by "fileservice.dir"
 * (default: <tmp>/kd-fileservice). "fileservice.forbiddenExtensions" (default exe,bat,cmd,sh,jsp,html),
 * "fileservice.allowExtensions" (default none) and "fileservice.maxUploadSize" (bytes, default 0) are
 * read on each call. Preview and batch download are not served.
 */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import com.google.common.io.ByteStreams;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.svc.util.CompressUtil;

public class LocalFileService implements FileService {

    private static File file(String path) {
        return new File(System.getProperty("fileservice.dir", System.getProperty("java.io.tmpdir") + "/kd-fileservice"), path);
    }

    private static List<String> extensions(String setting, String defaults) {
        String value = System.getProperty(setting, defaults);
        return value.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(value.toLowerCase().split(","));
    }

    @Override
    public String upload(FileItem fileItem) {
        String path = fileItem.getPath();
        if (file(path).exists() && fileItem.isCreateNewFileWhenExists()) {
            int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
            path = path.substring(0, dot) + "_" + UUID.randomUUID().toString().replace("-", "") + path.substring(dot);
        }
        File target = file(path);
        try {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(fileItem.getInputStream(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    @Override
    public List<String> upload(FileItem[] fileItems) {
        List<String> paths = new ArrayList<>(fileItems.length);
        for (FileItem fileItem : fileItems) {
            paths.add(upload(fileItem));
        }
        return paths;
    }

    /** Scales the picture down until it fits in capacity KB, then stores it. */
    @Override
    public String compressPicUpload(FileItem fileItem, long capacity) {
        try {
            byte[] original = ByteStreams.toByteArray(fileItem.getInputStream());
            byte[] data = original;
            for (double scale = Math.sqrt(capacity * 1024D / original.length); data.length > capacity * 1024L && scale > 0.01D; scale *= 0.8D) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                CompressUtil.createThumbnailsForBigImage(out, null, null, scale, original);
                data = out.toByteArray();
            }
            FileItem compressed = new FileItem(fileItem.getFileName(), fileItem.getPath(), new ByteArrayInputStream(data));
            compressed.setCreateNewFileWhenExists(fileItem.isCreateNewFileWhenExists());
            return upload(compressed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void download(String path, OutputStream out, String userAgent) {
        try (InputStream in = getInputStream(path)) {
            ByteStreams.copy(in, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void download(String path, HttpServletResponse servletResponse, String userAgent) {
        try {
            download(path, servletResponse.getOutputStream(), userAgent);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Map<String, Object> download(String path, String userAgent, String ext) {
        Map<String, Object> result = new HashMap<>();
        result.put("inputStream", getInputStream(path));
        return result;
    }

    @Override
    public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
        return getInputStream(path);
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path).toPath());
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("fileNotFound", "file not found: %s"), path);
        }
    }

    @Override
    public boolean exists(String path) {
        return file(path).isFile();
    }

    @Override
    public void delete(String path) {
        file(path).delete();
    }

    @Override
    public List<String> getForbiddenExtensions() {
        return extensions("fileservice.forbiddenExtensions", "exe,bat,cmd,sh,jsp,html");
    }

    @Override
    public List<String> getAllowExtensions() {
        return extensions("fileservice.allowExtensions", "");
    }

    @Override
    public int getMaxUploadSize() {
        return Integer.getInteger("fileservice.maxUploadSize", 0);
    }

    @Override
    public String getTicket() {
        return UUID.randomUUID().toString();
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        throw new UnsupportedOperationException("batch download is not served here");
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
        throw new UnsupportedOperationException("batch download is not served here");
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        throw new UnsupportedOperationException("preview is not served here");
    }

    @Override
    public void removePreview(String id) {
        throw new UnsupportedOperationException("preview is not served here");
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        throw new UnsupportedOperationException("preview is not served here");
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        throw new UnsupportedOperationException("preview is not served here");
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn, Map<String, String> config) {
        throw new UnsupportedOperationException("preview is not served here");
    }

    @Override
    public void deletePreviewCacheWps(String url, Map<String, String> config) {
        throw new UnsupportedOperationException("preview is not served here");
    }

    @Override
    public void deletePreviewWps(String path, Map<String, String> config) {
        throw new UnsupportedOperationException("preview is not served here");
    }
}
