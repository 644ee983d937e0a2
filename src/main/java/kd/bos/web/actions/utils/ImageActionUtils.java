package kd.bos.web.actions.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.common.io.ByteStreams;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ImageActionUtils {
    private static final String THUMBNAILS_IDENTITY = "_thumbnails_";

    /**
     * Answers from the first bytes whether the stream holds a jpg, png, gif or bmp picture. The
     * counter holds the checks in progress; past the setting "image.check.maxThreads" (20 by
     * default) the check is refused with the error code "limit_image_upload_thread_numbers!".
     */
    public static boolean isImage(InputStream in, AtomicInteger counter) throws IOException {
        try {
            if (counter.incrementAndGet() > Integer.getInteger("image.check.maxThreads", 20)) {
                throw new KDException(new ErrorCode("limit_image_upload_thread_numbers!",
                        ResManager.loadKDString("同时上传的图片过多，请稍后再试。", "ImageActionUtils_0", "bos-webactions")));
            }
            byte[] head = new byte[4];
            String magic = new String(head, 0, ByteStreams.read(in, head, 0, head.length), StandardCharsets.ISO_8859_1);
            return magic.startsWith("\u00FF\u00D8\u00FF") || magic.startsWith("\u0089PNG") || magic.startsWith("GIF8") || magic.startsWith("BM");
        } finally {
            counter.decrementAndGet();
        }
    }

    /**
     * Without a tag, the path itself, given the file name's extension when its last segment has none.
     * A tag is put before the last segment's extension: "x/a.png" and "small" give
     * "x/a_thumbnails_small.png".
     */
    public static String processThumbnailsPath(String path, String tag, String fileName) {
        String lastSegment = path.substring(path.lastIndexOf('/') + 1);
        if (!lastSegment.contains(".") && StringUtils.contains(fileName, ".")) {
            path = path + "." + StringUtils.substringAfterLast(fileName, ".");
        }
        if (StringUtils.isBlank(tag)) {
            return path;
        }
        int dot = path.lastIndexOf('.');
        if (dot < path.lastIndexOf('/')) {
            return path + THUMBNAILS_IDENTITY + tag;
        }
        return path.substring(0, dot) + THUMBNAILS_IDENTITY + tag + path.substring(dot);
    }

    /**
     * The picture MIME type by the name's extension; image/jpeg when it is not known.
     */
    public static String getImageContentType(String fileName) {
        switch (StringUtils.substringAfterLast(fileName, ".").toLowerCase()) {
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "bmp":
                return "image/bmp";
            default:
                return "image/jpeg";
        }
    }
}
