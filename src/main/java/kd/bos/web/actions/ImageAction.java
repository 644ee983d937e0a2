/*
 * Handles the HTTP actions that upload, download and delete images for picture fields, storing
 * bytes through the ImgFileService returned by getFileService. Upload parses the multipart request
 * and checks the file name, size, request limit and actual image content. It then builds a
 * tenant/account/month storage path and passes the stream to one of two upload overloads: a single
 * file, or an original plus thumbnails. Download decodes and normalises the path parameter, falls
 * back between thumbnail variants when the exact file is missing, checks file permission, and
 * streams the bytes either watermarked or directly. Each action first lets
 * CtsyActionDispatchServiceHelper redirect matching requests, and reports results and failures
 * through the response.
 */
package kd.bos.web.actions;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.file.security.FileChecker;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.fileservice.FileService;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.watermark.common.WaterMarkKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.model.WaterMarkSource;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionParam;
import kd.bos.service.attachment.extend.permission.FileTypeEnum;
import kd.bos.service.attachment.extend.permission.PermissionResult;
import kd.bos.service.image.ImgFileService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.FileRecord;
import kd.bos.servicehelper.util.FileRecordUtil;
import kd.bos.svc.util.CompressUtil;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.CtsyActionDispatchServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.bos.web.actions.utils.FileReqLimitUtil;
import kd.bos.web.actions.utils.FileTypeUtil;
import kd.bos.web.actions.utils.FileUploadUrlUtil;
import kd.bos.web.actions.utils.ImageActionUtils;

import org.apache.commons.collections4.ListUtils;

/**
 * Holds no per-request fields; all request state lives in locals, and the only shared mutable
 * state is the static counter handed to ImageActionUtils.isImage.
 */
public class ImageAction {
    private static final Log log = LogFactory.getLog(ImageAction.class);
    private static final String THUMBNAILS_IDENTITY = "_thumbnails_";
    private static final String THUMBNAILS_TAG = "thumbnailsTag";
    private static final String THUMBNAILS_SCALE = "scale";
    private static final String THUMBNAILS_PARAMS = "thumbparam";
    public static final String FMT_IMAGE = "/%s/%s/%s/%s";
    private static final String STATUS = "status";
    private static final String SUCCESS = "success";
    /**
     * Read once when the class loads and true unless the system property says otherwise; it only
     * controls the timestamp info logs around uploads.
     */
    private static boolean enableLog = Boolean.parseBoolean(System.getProperty("imageAction.logCostTime.enable", "true"));
    /**
     * Used only to build the rejection message in uploadImage, by intersecting it with the
     * client's suffix parameter; entries keep their leading dot.
     */
    private static final List<String> supportFormat = Arrays.asList(".bmp", ".gif", ".jpg", ".png", ".jpeg");
    /**
     * 259200000 ms is exactly three days (3 × 86400000).
     */
    private static final long IMAGE_CACHE_MILLSECONDS = 259200000L;
    private static final String IMAGE_JPEG = "image/jpeg";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String UTF_8 = "UTF-8";
    private static final String ANDORID = "Andorid";
    private static final String ANDROID = "Android";
    private static final String ATTACHMENT_FILENAME = "attachment;filename=\"";
    private static final String ATTACHMENT_FILENAME_UTF8 = "attachment;filename*=UTF-8''";
    private static final String BOS_PICTURE = "bos-picture";
    private static final String IMAGELIST_THUMBNAILS_SCALEPIC = "_thumbnails_scalePic";
    private static final String IMAGELIST_THUMBNAILS_MOBLIEIMAGELIST = "_thumbnails_moblieImageList";
    /**
     * Shared by every instance and thread, because it is static; uploadImage passes it to
     * ImageActionUtils.isImage on each upload.
     */
    private static final AtomicInteger uploadThreadCount = new AtomicInteger(0);

    /**
     * Returns a fresh service on every call, so callers never share one instance. The dealPath
     * helpers cast this result to ImgFileService, so an override must still return that type or
     * those casts throw ClassCastException.
     */
    protected FileService getFileService() {
        return new ImgFileService();
    }

    /**
     * Validates in this order, stopping at the first failure: extension, forbidden characters,
     * maximum size, request limit, then real image content. After that it rewrites the storage
     * path and chooses the thumbnail or plain upload.
     */
    public void uploadImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
        } catch (Exception e) {
            log.error("uploadImage ctsy dispatch failed", e);
        }

        FileItem fileItem = FileItemParser.parseHttpRequest(request);
        String appId = fileItem.getAppId();
        String fId = fileItem.getFId();
        // Boolean.parseBoolean returns false for a missing parameter, so both flags default to
        // false.
        boolean uncompresspic = Boolean.parseBoolean(request.getParameter("uncompresspic"));
        boolean encryptStorage = Boolean.parseBoolean(request.getParameter("encryptStorage"));
        // This map carries the two flags into whichever upload overload runs; both overloads read
        // "encryptStorage", and the single-file one also unboxes "uncompresspic".
        Map<String, Object> uploadParam = new HashMap<>(16);
        uploadParam.put("uncompresspic", uncompresspic);
        uploadParam.put("encryptStorage", encryptStorage);
        if (enableLog) {
            log.info("imageupload.received time : " + (new Date()).getTime());
        }

        String fileName = fileItem.getFileName();
        // The default relative path is built first; when isFileUploadWithUrl is false, a random
        // URL from FileUploadUrlUtil replaces it.
        fileItem.setPath(this.getImagePath(fileItem));
        if (!FileUploadUrlUtil.isFileUploadWithUrl()) {
            fileItem.setPath(FileUploadUrlUtil.getImageRandomUrl(fileName));
        }

        // When the extension check fails, nothing more is done here, because the response object
        // was handed to that check.
        if (AttachmentAction.fileExtCheck(fileName, response)) {
            // Returns the forbidden characters found in the name; a non-blank result means
            // rejection with those characters shown in the message.
            String speSymbol = AttachmentAction.checkSpeSymbol(fileName, response);
            if (StringUtils.isNotBlank(speSymbol)) {
                AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentAction_15", "bos-webactions", new Object[0]), speSymbol));
            } else {
                // available() on the uploaded stream stands in for the byte size in both the
                // maximum-size check and the request-limit check.
                int fileByteSize = fileItem.getInputStream().available();
                if (!this.checkImgMaxSize(response, fileName, fileByteSize)) {
                    return;
                }
                // A true result means the upload traffic limit is reached, so the request is
                // refused with the limit tip.
                if (FileReqLimitUtil.checkLimitReq("uploadFile", fileByteSize)) {
                    AttachmentAction.writeErrorMessage(response, AttachmentUtil.getUploadOrDownloadLimitTips("uploadlimit"));
                    return;
                }

                // The nested try/catch/finally blocks close every stream in reverse order of
                // opening. A close failure is attached as suppressed to the primary error, the
                // same as try-with-resources.
                try {
                    InputStream sourceStream = fileItem.getInputStream();
                    Throwable sourceError = null;

                    try {
                        // Copies the upload into memory so it can be read twice: once to sniff the
                        // type, once to store.
                        ByteArrayOutputStream baos = FileTypeUtil.cloneInputStream(sourceStream);
                        Throwable baosError = null;

                        try {
                            // isSecond carries the bytes that are stored, while isFileType is used
                            // up by the content check below.
                            InputStream isSecond = new ByteArrayInputStream(baos.toByteArray());
                            Throwable secondError = null;

                            try {
                                InputStream isFileType = new ByteArrayInputStream(baos.toByteArray());
                                Throwable fileTypeError = null;

                                try {
                                    // Decides from the content, not the file name, so a renamed
                                    // non-image is refused here even though its extension passed.
                                    if (!ImageActionUtils.isImage(isFileType, uploadThreadCount)) {
                                        HashMap<String, String> result = new HashMap<>();
                                        result.put(STATUS, "error");
                                        result.put("description", ResManager.loadKDString("仅支持上传图片文件类型：“.jpg”、“.jpeg”、“.png”、“.bmp”、“.gif”。", "DESCRIPTION1", BOS_PICTURE, new Object[0]));
                                        // Example: suffix ".png,.png,.exe" splits into three
                                        // items, and retainAll against supportFormat keeps
                                        // [".png", ".png"]. The LinkedHashSet removes duplicates
                                        // and keeps order, so the message lists ".png". With no
                                        // match, the default message stays.
                                        String suffix = request.getParameter("suffix");
                                        if (StringUtils.isNotBlank(suffix)) {
                                            List<String> userSuffixConfig;
                                            if (suffix.contains(",")) {
                                                userSuffixConfig = Arrays.asList(suffix.split(","));
                                            } else {
                                                userSuffixConfig = Collections.singletonList(suffix);
                                            }

                                            List<String> supportedSuffixes = ListUtils.retainAll(userSuffixConfig, supportFormat);
                                            if (supportedSuffixes.size() != 0) {
                                                result.put("description", String.format(ResManager.loadKDString("仅支持上传图片文件类型：%s", "DESCRIPTION2", BOS_PICTURE, new Object[0]), org.apache.commons.lang.StringUtils.join(new LinkedHashSet<>(supportedSuffixes), ",")));
                                            }
                                        }

                                        String jsonResult = SerializationUtils.toJsonString(result);
                                        ActionUtil.writeResponseJson(response, jsonResult);
                                        return;
                                    }

                                    // This is the relative path chosen above; dealPath normalises
                                    // it before the tenant prefix is added.
                                    String path = fileItem.getPath();

                                    try {
                                        // If dealPath throws and AttachExceptionHandler does not
                                        // report it, the upload continues with the path as it was.
                                        path = this.dealPath(path);
                                    } catch (KDException e) {
                                        if (AttachExceptionHandler.dealException(e, response)) {
                                            return;
                                        }
                                    }

                                    // The stored stream is whatever addSecurityWaterMark returns
                                    // for isSecond, so any security watermark is applied before
                                    // upload.
                                    InputStream img = FileChecker.addSecurityWaterMark(fileName, isSecond);
                                    String tenantId = RequestContext.get().getTenantId();
                                    String accountId = RequestContext.get().getAccountId();
                                    String dateStr = this.getDateStr();
                                    // Example: tenant "t1", account "a1" and relative path
                                    // "app/images/u/a.png" give
                                    // "/t1/a1/<yyyyMM>/app/images/u/a.png".
                                    path = String.format(FMT_IMAGE, tenantId, accountId, dateStr, path);
                                    // Replaces the parsed item, so fId and appId are copied back
                                    // from the values saved at the start. The finally blocks below
                                    // close isSecond before upload reads img;
                                    // ByteArrayInputStream.close has no effect, so its bytes stay
                                    // readable.
                                    fileItem = this.createFileItem(fileName, path, img);
                                    fileItem.setFId(fId);
                                    fileItem.setAppId(appId);
                                    fileItem.setCreateNewFileWhenExists(true);
                                } catch (Throwable t) {
                                    fileTypeError = t;
                                    throw t;
                                } finally {
                                    if (isFileType != null) {
                                        if (fileTypeError != null) {
                                            try {
                                                isFileType.close();
                                            } catch (Throwable closeError) {
                                                fileTypeError.addSuppressed(closeError);
                                            }
                                        } else {
                                            isFileType.close();
                                        }
                                    }

                                }
                            } catch (Throwable t) {
                                secondError = t;
                                throw t;
                            } finally {
                                if (isSecond != null) {
                                    if (secondError != null) {
                                        try {
                                            isSecond.close();
                                        } catch (Throwable closeError) {
                                            secondError.addSuppressed(closeError);
                                        }
                                    } else {
                                        isSecond.close();
                                    }
                                }

                            }
                        } catch (Throwable t) {
                            baosError = t;
                            throw t;
                        } finally {
                            if (baos != null) {
                                if (baosError != null) {
                                    try {
                                        baos.close();
                                    } catch (Throwable closeError) {
                                        baosError.addSuppressed(closeError);
                                    }
                                } else {
                                    baos.close();
                                }
                            }

                        }
                    } catch (Throwable t) {
                        sourceError = t;
                        throw t;
                    } finally {
                        if (sourceStream != null) {
                            if (sourceError != null) {
                                try {
                                    sourceStream.close();
                                } catch (Throwable closeError) {
                                    sourceError.addSuppressed(closeError);
                                }
                            } else {
                                sourceStream.close();
                            }
                        }

                    }
                } catch (KDException e) {
                    log.error(e);
                    // The upload-thread limit error is reported with its own message; any other
                    // KDException goes to handleException. Either way the request ends here.
                    if (e.getErrorCode() != null && "limit_image_upload_thread_numbers!".equals(e.getErrorCode().getCode())) {
                        AttachmentAction.writeErrorMessage(response, e.getMessage());
                        return;
                    }
                    this.handleException(e, response);
                    return;
                }

                String thumbnailsParamsStr = request.getParameter(THUMBNAILS_PARAMS);
                // A blank thumbparam or the literal "[]" means no thumbnails are wanted, so the
                // single-file upload runs.
                if (!StringUtils.isBlank(thumbnailsParamsStr) && !"[]".equals(thumbnailsParamsStr)) {
                    this.upload(fileItem, thumbnailsParamsStr, request, response, uploadParam);
                } else {
                    this.upload(fileItem, request, response, uploadParam);
                }
            }
        }
    }

    /**
     * Example: appId "app", fId "f1" and file "a.png" give "app/f1/images/<32 hex chars>/a.png". A
     * blank appId leaves a leading "/f1", and a blank fId is simply skipped. The UUID has its
     * dashes removed so each upload gets its own folder.
     */
    private String getImagePath(FileItem fileItem) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(fileItem.getAppId())) {
            sb.append(fileItem.getAppId());
        }

        if (StringUtils.isNotBlank(fileItem.getFId())) {
            sb.append("/").append(fileItem.getFId());
        }

        sb.append("/").append("images");
        String uuid = UUID.randomUUID().toString().replace("-", "");
        sb.append("/").append(uuid).append("/").append(fileItem.getFileName());
        return sb.toString();
    }

    /**
     * Checks the single file against the image maximum, then checks the running total against
     * three times that maximum. For example, a 50 MB limit allows a 150 MB total. Either check
     * returns false after reporting through the response.
     */
    private boolean checkImgMaxSize(HttpServletResponse response, String fileName, long imageSize) throws IOException {
        long maxSize = this.getImgMaxSize();
        if (!FileReqLimitUtil.checkMaxSize(response, fileName, imageSize, maxSize, false)) {
            return false;
        } else {
            return FileReqLimitUtil.checkTotalFileSize(response, "uploadImage", imageSize, maxSize * 3L, fileName, false);
        }
    }

    /**
     * The public parameter is in megabytes, and null or "0" means no override. For example, a
     * setting of 10 gives min(10485760, service maximum). A service maximum of 0 is treated as
     * 52428800 bytes (50 MB).
     */
    private long getImgMaxSize() {
        Object sizeMb = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache", new Object[]{"maxuploadimagesize"});
        long serviceMaxSize = this.getFileService().getMaxUploadSize() == 0L ? 52428800L : this.getFileService().getMaxUploadSize();
        if (sizeMb != null && !"0".equals(sizeMb.toString())) {
            long size = Long.parseLong(String.valueOf(sizeMb));
            return Math.min(size * 1024L * 1024L, serviceMaxSize);
        } else {
            return serviceMaxSize;
        }
    }

    /**
     * Uploads one image, records it, registers it for file permission, and writes {url, filename,
     * status} as JSON. Any Exception becomes an error response through handleException, and
     * fileItem is always closed at the end.
     */
    private void upload(FileItem fileItem, HttpServletRequest request, HttpServletResponse response, Map<String, Object> uploadParam) throws IOException {
        Map<String, Object> result = new HashMap<>();

        try {
            InputStream in = fileItem.getInputStream();
            Throwable primaryError = null;

            try {
                String path = fileItem.getPath();
                if (enableLog) {
                    log.info("imageupload.beforupload time : " + (new Date()).getTime());
                }

                String url = "";
                // With a null tag, the same helper that names thumbnails builds the storage path
                // for the original.
                FileItem item = this.createFileItem(fileItem.getFileName(), ImageActionUtils.processThumbnailsPath(path, null, fileItem.getFileName()), in);
                long compressPicSize = AttachmentServiceHelper.getCompressPicSize();
                // Integer kilobytes from the stream's available bytes; for example, 300000 bytes
                // gives 292.
                int fileSize = in.available() / 1024;
                Object encryptStorageParam = uploadParam.get("encryptStorage");
                boolean encryptStorage = Boolean.parseBoolean(String.valueOf(encryptStorageParam));
                if (encryptStorage) {
                    // Encrypted storage puts "kdimg" in front of the last path segment. For
                    // example, "/t/a/m/x/a.png" becomes "/t/a/m/x/kdimga.png". The new item reads
                    // fileItem's stream again, not item's.
                    String pathPreffix = item.getPath().substring(0, StringUtils.lastIndexOf(item.getPath(), "/"));
                    String lastSegment = item.getPath().substring(StringUtils.lastIndexOf(item.getPath(), "/") + 1);
                    String kdImgPath = pathPreffix + "/kdimg" + lastSegment;
                    item = this.createFileItem(item.getFileName(), kdImgPath, fileItem.getInputStream());
                }

                log.info("before upload size is " + item.getInputStream().available());
                // Compression runs only when all three hold: uncompresspic is false, a compression
                // size is configured (non-zero), and the file is larger than that size.
                if ((Boolean) uploadParam.get("uncompresspic") || compressPicSize == 0L || fileSize <= compressPicSize) {
                    url = this.getFileService().upload(item);
                } else {
                    url = this.getFileService().compressPicUpload(item, compressPicSize);
                }

                if (enableLog) {
                    log.info("imageupload.afterupload time : " + (new Date()).getTime());
                }

                result.put("url", url);
                result.put("filename", fileItem.getFileName());
                result.put(STATUS, SUCCESS);
                // Each stored URL gets a FileRecord of type "1" for the current user, logged
                // through FileRecordUtil.
                FileRecord fileRecord = new FileRecord();
                fileRecord.setUrl(url);
                fileRecord.setType("1");
                fileRecord.setUserId(RequestContext.get().getCurrUserId());
                fileRecord.setCreateTime(new Date());
                FileRecordUtil.doLog(Collections.singletonList(fileRecord));
                // Registers the new URL with the file permission extension, tied to the form and
                // app ids parsed from the upload.
                FilePermissionParam filePermissionParam = new FilePermissionParam(fileItem.getFId(), fileItem.getAppId(), url, FileTypeEnum.IMAGE, request);
                AttachmentAction.getFilePermissionExtension().dealPermissionParam(Collections.singletonList(filePermissionParam));
                String jsonResult = SerializationUtils.toJsonString(result);
                ActionUtil.writeResponseJson(response, jsonResult);
            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                if (in != null) {
                    if (primaryError != null) {
                        try {
                            in.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        in.close();
                    }
                }

            }
        } catch (Exception e) {
            this.handleException(e, response);
        } finally {
            try {
                fileItem.close();
            } catch (Exception closeException) {
                log.error(closeException.getMessage());
            }

        }

    }

    /**
     * Runs limit check, path decoding, permission-token check, normalisation, existence fallback,
     * file permission check, then a watermarked or direct stream. Every failure is written to the
     * response rather than thrown.
     */
    @SuppressWarnings({"squid:S109", "squid:MethodCyclomaticComplexity"})
    public void downloadImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String path;
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }

            // The size is passed as 0 because the download size is not known yet.
            if (FileReqLimitUtil.checkLimitReq("download", 0)) {
                AttachmentAction.writeErrorMessage(response, AttachmentUtil.getUploadOrDownloadLimitTips("downloadlimit"));
                return;
            }

            String parameter = request.getParameter("path");
            if (StringUtils.isBlank(parameter)) {
                AttachmentAction.writeErrorMessage(response, ResManager.loadKDString("参数错误：缺少path参数。", "AttachmentAction_17", "bos-webactions", new Object[0]));
                return;
            }

            path = FilePathUtil.dealPathParam(parameter);
            // Turns the request parameter into the stored path by way of FilePathUtil and
            // AttachmentUrlUtil.decryptPath, before any "&" token is split off.
            path = AttachmentUrlUtil.decryptPath(path);
            log.debug("图片下载路径：" + path);
            // Everything after the first "&" is a permission token. For example, "x/a.png&tok"
            // gives path "x/a.png", and "tok" is checked by checkImagePermission. Segments after
            // the second "&" are dropped.
            if (path.contains("&")) {
                String[] split = path.split("&");
                path = split[0];
                String checkPermission = FilePremissionUtil.checkImagePermission(split[1]);
                if (StringUtils.isNotBlank(checkPermission)) {
                    AttachmentAction.writeErrorMessage(response, checkPermission, "NoPermission");
                    return;
                }
            }

            // Decoding comes after the split, so an encoded "%26" is not treated as the separator
            // and stays in the file path as '&'.
            path = URLDecoder.decode(path, UTF_8);

            try {
                String thumbnails = request.getParameter("thumbnails");
                if (StringUtils.isBlank(thumbnails)) {
                    path = this.dealPath(path);
                } else {
                    // ".." is removed from the thumbnails value and then from the resulting path,
                    // so neither can climb directories.
                    path = this.dealPath(path, thumbnails.replace("..", ""));
                }

                path = path.replace("..", "");
            } catch (KDException e) {
                // An exception that the handler does not report leaves path as it was before
                // dealPath.
                log.warn(e);
                if (AttachExceptionHandler.dealException(e, response)) {
                    return;
                }
            }

            // Returns the exact path if it exists, otherwise a thumbnail fallback, otherwise an
            // empty string, which is reported as a missing image.
            path = this.tryGetAvailablePath(path);
            if (StringUtils.isBlank(path)) {
                AttachmentAction.writeErrorMessage(response, ResManager.loadKDString("图片不存在。", "ImageAction_3", BOS_PICTURE, new Object[0]));
                return;
            }

            String userAgent = request.getHeader("USER-AGENT");
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            response.setCharacterEncoding(UTF_8);
            response.setContentType(ImageActionUtils.getImageContentType(fileName));
            // The fId and appId for the permission check come from request parameters, not
            // headers.
            FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"), request.getParameter("appId"), path, FileTypeEnum.IMAGE, request);
            PermissionResult permissionResult = AttachmentAction.getFilePermissionExtension().checkPermission(filePermissionParam);
            if (!permissionResult.getHasPermission()) {
                AttachmentAction.writeErrorMessage(response, permissionResult.getMsg());
                return;
            }

            fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(path, fileName);
            // Browsers get the RFC 5987 filename* form. User agents containing "Andorid" or
            // "Android" get a quoted plain filename. URLEncoder turns spaces into '+', so both
            // forms swap in %20; for example, "my pic.png" becomes "my%20pic.png".
            if (!StringUtils.isNotBlank(userAgent) || !userAgent.contains(ANDORID) && !userAgent.contains(ANDROID)) {
                response.addHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
            } else {
                response.addHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + "\"");
            }

            // Lets clients cache the image for three days.
            response.setDateHeader("Expires", System.currentTimeMillis() + IMAGE_CACHE_MILLSECONDS);
            // The form id comes from the billFormId header first, then the fId header, then the
            // fId request parameter.
            String formId = StringUtils.isNotBlank(request.getHeader("billFormId")) ? request.getHeader("billFormId") : request.getHeader("fId");
            formId = StringUtils.isNotBlank(formId) ? formId : request.getParameter("fId");
            if (this.isAddWaterMark(fileName, formId)) {
                // The watermarked image is written straight to the response, and the method
                // returns so the plain download below does not also write.
                Map<String, Object> resultMap = WaterMarkKit.doWatermark(formId, this.getFileService(), path, userAgent, fileName, WaterMarkSource.IMAGE_DOWNLOAD);
                InputStream waterMarked = (InputStream) resultMap.get("inputStream");
                WaterMarkKit.writeInputStreamToResponse(waterMarked, response);
                return;
            }

            this.getFileService().download(path, response, userAgent);
        } catch (KDException e) {
            log.error(e);
            // Only the "customImageInputStream error" code passes its own message to the client;
            // every other KDException gets the generic service-error text.
            if (e.getErrorCode() == null || !"customImageInputStream error".equals(e.getErrorCode().getCode())) {
                AttachmentAction.writeErrorMessage(response, ResManager.loadKDString("图片服务请求异常，请查看日志。", "ImageAction_1", BOS_PICTURE, new Object[0]));
            } else {
                AttachmentAction.writeErrorMessage(response, e.getMessage());
            }
        } catch (Exception e) {
            log.error(e);
            AttachmentAction.writeErrorMessage(response, ResManager.loadKDString("图片服务请求异常，请查看日志。", "ImageAction_1", BOS_PICTURE, new Object[0]));
        }

    }

    @SuppressWarnings("squid:S2111")
    private boolean isAddWaterMark(String fileName, String formId) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        Map<String, Object> watermarkMap = WaterMarkKit.getWaterMarkMap(fileName, formId, WaterMarkSource.IMAGE_DOWNLOAD);
        boolean isAddWaterMark = (Boolean) watermarkMap.get("isAddWaterMark");
        return "bmp,gif,jpg,png,jpeg,dib,emf,jfif,jpe,rle,wmf,tif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,webp,avif".contains(ext) && isAddWaterMark;
    }

    /**
     * Falls back only for the two image-list thumbnail kinds: a missing mobile thumbnail tries the
     * PC one, and the reverse. Any other missing file gives an empty string.
     */
    private String tryGetAvailablePath(String path) {
        if (this.getFileService().exists(path)) {
            return path;
        } else {
            boolean isMobImageListThumbnailsPicture = path.contains(IMAGELIST_THUMBNAILS_MOBLIEIMAGELIST);
            if (isMobImageListThumbnailsPicture) {
                log.info("isMobImageListThumbnailsPicture,path is " + path);
                return this.tryGetAvailablePath(path, IMAGELIST_THUMBNAILS_MOBLIEIMAGELIST, IMAGELIST_THUMBNAILS_SCALEPIC);
            } else {
                boolean isPCImageListThumbnailsPicture = path.contains(IMAGELIST_THUMBNAILS_SCALEPIC);
                if (isPCImageListThumbnailsPicture) {
                    log.info("isPCImageListThumbnailsPicture,path is " + path);
                    return this.tryGetAvailablePath(path, IMAGELIST_THUMBNAILS_SCALEPIC, IMAGELIST_THUMBNAILS_MOBLIEIMAGELIST);
                } else {
                    return "";
                }
            }
        }
    }

    /**
     * Only the last path segment is rewritten. For example, "d/a_thumbnails_moblieImageList.png"
     * first tries "d/a_thumbnails_scalePic.png", then the original "d/a.png". It returns an empty
     * string when neither exists, when the name lacks the suffix, or when the path has no "/".
     */
    private String tryGetAvailablePath(String path, String notFindThumbnailsSuffix, String replaceThumbnailsSuffix) {
        if (!StringUtils.isBlank(path) && path.contains("/")) {
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            if (!fileName.contains(notFindThumbnailsSuffix)) {
                return "";
            } else {
                String replaceFileName = fileName.replace(notFindThumbnailsSuffix, replaceThumbnailsSuffix);
                String pathPrefix = path.substring(0, path.lastIndexOf('/') + 1);
                path = pathPrefix + replaceFileName;
                if (this.getFileService().exists(path)) {
                    return path;
                } else {
                    replaceFileName = fileName.replace(notFindThumbnailsSuffix, "");
                    path = pathPrefix + replaceFileName;
                    return this.getFileService().exists(path) ? path : "";
                }
            }
        } else {
            return "";
        }
    }

    /**
     * A permission failure ends the request before anything is deleted. Deletion then removes
     * either the plain path or the original plus every thumbnail named in thumbparam, and writes
     * {status: success}.
     */
    public void removeImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
        } catch (Exception e) {
            log.error("removeImage ctsy dispatch failed", e);
        }

        String path = request.getParameter("path");

        try {
            path = this.dealPath(path);
            // The permission item id is passed as it stands to the entity permission check.
            this.checkImagePermission(request,path,"4715a0df000000ac");
        } catch (KDException e) {
            // The error is written here only when AttachExceptionHandler did not already report
            // it; either way nothing is deleted.
            if (!AttachExceptionHandler.dealException(e, response)) {
                AttachmentAction.writeErrorMessage(response, e.getMessage());
            }
            return;
        }

        Map<String, Object> result = new HashMap<>();

        try {
            String thumbParam = request.getParameter(THUMBNAILS_PARAMS);
            if (!StringUtils.isBlank(thumbParam) && !"[]".equals(thumbParam)) {
                // Each map must carry a "thumbnailsTag"; getCorrelationURLs turns those tags into
                // the thumbnail URLs to delete along with the original.
                List<Map<String, String>> thumbnailsParams = SerializationUtils.fromJsonString(thumbParam, List.class);
                List<String> correlationURLs = this.getCorrelationURLs(path, thumbnailsParams);
                for (String url : correlationURLs) {
                    this.getFileService().delete(url);
                    // Each pass removes the mapping record for the request path, not for the URL
                    // being deleted.
                    BillFileMappingWriter.removeMappingRecord(path, "image");
                }
            } else {
                this.getFileService().delete(path);
                BillFileMappingWriter.removeMappingRecord(path, "image");
            }

            result.put(STATUS, SUCCESS);
            String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseJson(response, jsonResult);
        } catch (Exception e) {
            this.handleException(e, response);
        }

    }

    /**
     * Access is granted when the request already carries a has-right value, or when any entity
     * referencing the file is on the picture white list. Otherwise hasEntityPermission decides
     * over all references, and a KDException is thrown when it returns false.
     */
    private void checkImagePermission(HttpServletRequest request, String path, String permissionItem) {
        if (FilePremissionUtil.tryGetHasRightValue(request)) {
            return;
        }
        List<Map<String, Object>> refList = FilePremissionUtil.getFileRefListByPath(path, Boolean.FALSE);

        // The white list is read through the cache on every call, and each row's whiteentity
        // number is collected for comparison.
        Map<Object,DynamicObject> whiteLists = BusinessDataServiceHelper.loadFromCache("bos_picture_white_list", "id, whiteentity", new QFilter[0]);
        List<String> entityNumber = new ArrayList<>(2);
        for (DynamicObject whiteList:whiteLists.values()){
            DynamicObject whiteEntity = whiteList.getDynamicObject("whiteentity");
            String number = whiteEntity.getString("number");
            entityNumber.add(number);
        }
        for (Map<String, Object> refMap : refList) {
            // permItem is set on each reference just before its white-list test. Because of the
            // early return, every reference is tagged only when none of them is white-listed,
            // which is exactly when hasEntityPermission sees the list.
            refMap.put("permItem", permissionItem);
            String entityNum = (String) refMap.get("entityNum");
            if(entityNumber.contains(entityNum)){
                return;
            }
        }
        Boolean hasPermission = FilePremissionUtil.hasEntityPermission(refList);
        if(!hasPermission){
            throw new KDException(
                    new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])),
                    new Object[0]);
        }

    }

    @SuppressWarnings("resource")
    private void upload(FileItem fileItem, String thumbnailParamsStr, HttpServletRequest request, HttpServletResponse response, Map<String, Object> uploadParam) throws IOException {
        Map<String, Object> result = new HashMap<>();
        List<FileRecord> recordList = new ArrayList<>(10);
        List<FilePermissionParam> permissionParamList = new ArrayList<>(10);
        log.info("thumbnails params：" + thumbnailParamsStr);
        try {
            try {
                InputStream inputStream = fileItem.getInputStream();
                Throwable inputError = null;

                try {
                    List<Map<String, Object>> thumbnailsParams = SerializationUtils.fromJsonString(thumbnailParamsStr, List.class);
                    // The whole source is read into memory so each thumbnail can be built from a
                    // fresh stream over the same bytes.
                    byte[] srcPicData = ByteStreams.toByteArray(inputStream);
                    ByteArrayInputStream srcPicStream = new ByteArrayInputStream(srcPicData);
                    Throwable srcPicError = null;

                    try {
                        FileItem newItem = this.createFileItem(fileItem.getFileName(), ImageActionUtils.processThumbnailsPath(fileItem.getPath(), null, fileItem.getFileName()), srcPicStream);
                        List<FileItem> picList = this.createThumbnails(newItem, thumbnailsParams, srcPicData);
                        // The original goes in at index 0, so urls.get(0) below is its URL,
                        // provided the service returns URLs in the order of picItems.
                        picList.add(0, newItem);
                        if (enableLog) {
                            log.info("imageupload.beforeupload time : " + (new Date()).getTime());
                        }

                        Object encryptStorageParam = uploadParam.get("encryptStorage");
                        boolean encryptStorage = Boolean.parseBoolean(String.valueOf(encryptStorageParam));
                        FileItem[] picItems = new FileItem[picList.size()];
                        if (encryptStorage) {
                            int i = 0;
                            // Each rebuilt item is stored at the next index, so picItems keeps the
                            // order of picList with each last segment prefixed by "kdimg".
                            for (FileItem item : picList) {
                                String pathPreffix = item.getPath().substring(0, StringUtils.lastIndexOf(item.getPath(), "/"));
                                String lastSegment = item.getPath().substring(StringUtils.lastIndexOf(item.getPath(), "/") + 1);
                                String kdImgPath = pathPreffix + "/kdimg" + lastSegment;
                                picItems[i++] = this.createFileItem(item.getFileName(), kdImgPath, item.getInputStream());
                            }
                        } else {
                            picItems = picList.toArray(new FileItem[picList.size()]);
                        }

                        // One batch call stores every image; unlike the single-file path, nothing
                        // here compresses.
                        List<String> urls = this.getFileService().upload(picItems);
                        if (enableLog) {
                            log.info("imageupload.afterupload time : " + (new Date()).getTime());
                        }

                        result.put("url", urls.get(0));
                        result.put("filename", fileItem.getFileName());
                        result.put(STATUS, SUCCESS);
                        // Every stored URL, thumbnails included, gets a FileRecord and a
                        // permission param, and each list is submitted in one call.
                        for (String url : urls) {
                            FileRecord fileRecord = new FileRecord();
                            fileRecord.setUrl(url);
                            fileRecord.setType("1");
                            fileRecord.setUserId(RequestContext.get().getCurrUserId());
                            fileRecord.setCreateTime(new Date());
                            recordList.add(fileRecord);
                            FilePermissionParam filePermissionParam = new FilePermissionParam(fileItem.getFId(), fileItem.getAppId(), url, FileTypeEnum.IMAGE, request);
                            permissionParamList.add(filePermissionParam);
                        }

                        FileRecordUtil.doLog(recordList);
                        AttachmentAction.getFilePermissionExtension().dealPermissionParam(permissionParamList);
                    } catch (Throwable t) {
                        srcPicError = t;
                        throw t;
                    } finally {
                        if (srcPicStream != null) {
                            if (srcPicError != null) {
                                try {
                                    srcPicStream.close();
                                } catch (Throwable closeError) {
                                    srcPicError.addSuppressed(closeError);
                                }
                            } else {
                                srcPicStream.close();
                            }
                        }

                    }

                    log.info("doJson");
                    // The JSON is written only after the batch upload and its logging succeed; any
                    // earlier failure is answered by handleException instead.
                    String jsonResult = SerializationUtils.toJsonString(result);
                    log.info("doJson:" + result);
                    ActionUtil.writeResponseJson(response, jsonResult);
                } catch (Throwable t) {
                    inputError = t;
                    throw t;
                } finally {
                    if (inputStream != null) {
                        if (inputError != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable closeError) {
                                inputError.addSuppressed(closeError);
                            }
                        } else {
                            inputStream.close();
                        }
                    }

                }
            } catch (Exception e) {
                this.handleException(e, response);
            }

        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.apiIO, new Object[]{ResManager.loadKDString("序列化结果失败！", "ImageAction_0", "bos-webactions", new Object[0])});
        } finally {
            try {
                fileItem.close();
            } catch (Exception closeException) {
                log.error(closeException.getMessage());
            }

        }
    }

    /**
     * KDExceptions that AttachExceptionHandler reports are answered by it; everything else is
     * logged and gets the generic image-service error message.
     */
    private void handleException(Exception e, HttpServletResponse response) throws IOException {
        log.error(e);
        if (e instanceof KDException && AttachExceptionHandler.dealException((KDException) e, response)) {
            return;
        }

        AttachmentAction.writeErrorMessage(response, ResManager.loadKDString("图片服务请求异常，请查看日志。", "ImageAction_1", BOS_PICTURE, new Object[0]));
    }

    /**
     * Builds one thumbnail item per parameter map, each named from the source path with its tag. A
     * blank tag throws IllegalArgumentException, which aborts the whole batch. Images over 5242880
     * bytes (5 MB) go through the big-image routine, which needs scale as a parseable double;
     * smaller ones use the stream-based routine with no rotation.
     */
    private List<FileItem> createThumbnails(FileItem srcPic, List<Map<String, Object>> thumbnailParams, byte[] srcPicBtyes) throws IOException {
        List<FileItem> fileItems = new ArrayList<>(10);

        for (int i = 0; i < thumbnailParams.size(); ++i) {
            ByteArrayInputStream bis = new ByteArrayInputStream(srcPicBtyes);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Map<String, Object> thumbnailsParam = thumbnailParams.get(i);
            String thumbTag = (String) thumbnailsParam.get(THUMBNAILS_TAG);
            if (StringUtils.isBlank(thumbTag)) {
                throw new IllegalArgumentException("params error: thumbnails tag is blank");
            }

            String scale = (String) thumbnailsParam.get(THUMBNAILS_SCALE);
            Integer width = (Integer) thumbnailsParam.get("width");
            Integer height = (Integer) thumbnailsParam.get("height");
            double rotateDegree = 0.0D;
            if (bis.available() > 5242880) {
                CompressUtil.createThumbnailsForBigImage(bos, width, height, Double.parseDouble(scale), srcPicBtyes);
            } else {
                CompressUtil.createThumbnailsForSmallImage(bis, bos, scale, width, height, rotateDegree);
            }

            String tmpUrl = ImageActionUtils.processThumbnailsPath(srcPic.getPath(), thumbTag, srcPic.getFileName());
            // The thumbnail bytes are copied out of the buffer into a new stream, so later
            // thumbnails cannot change this one.
            fileItems.add(this.createFileItem(srcPic.getFileName(), tmpUrl, new ByteArrayInputStream(bos.toByteArray())));
        }

        return fileItems;
    }

    /**
     * Example: "x/a_thumbnails_small.png" yields "small.png" after the last marker, then "small"
     * before the last dot. Replacing "_thumbnails_small" once gives "x/a.png". A URL without the
     * marker is returned unchanged.
     */
    private String getOriginalPictrue(String url) {
        if (StringUtils.isNotBlank(url) && StringUtils.contains(url, THUMBNAILS_IDENTITY)) {
            String subString = StringUtils.substringAfterLast(url, THUMBNAILS_IDENTITY);
            String thumbTag = StringUtils.substringBeforeLast(subString, ".");
            url = StringUtils.replaceOnce(url, THUMBNAILS_IDENTITY + thumbTag, "");
        }

        return url;
    }

    /**
     * Returns each tagged thumbnail URL built from the original, followed by the original itself.
     * A blank url returns an empty list, so removeImage then deletes nothing.
     */
    private List<String> getCorrelationURLs(String url, List<Map<String, String>> thumbnailsParams) {
        List<String> urls = new ArrayList<>();
        if (StringUtils.isNotBlank(url)) {
            String originalPictrue = this.getOriginalPictrue(url);
            for (Map<String, String> thumbnailsParameter : thumbnailsParams) {
                String thumbnailsTag = thumbnailsParameter.get(THUMBNAILS_TAG);
                String thumbnailsURL = ImageActionUtils.processThumbnailsPath(originalPictrue, thumbnailsTag, "");
                urls.add(thumbnailsURL);
            }

            urls.add(originalPictrue);
        }

        return urls;
    }

    /**
     * Creates a new formatter on each call because SimpleDateFormat is not thread-safe; the result
     * is the year and month folder in yyyyMM form.
     */
    private String getDateStr() {
        Calendar cale = Calendar.getInstance();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
        return sf.format(cale.getTime());
    }

    /**
     * Every item made here is marked as coming from a picture field, and it reads the stream it is
     * given rather than a copy.
     */
    private FileItem createFileItem(String fileName, String path, InputStream in) {
        FileItemExt fileItemExt = new FileItemExt(fileName, path, in);
        fileItemExt.setSource(FileSource.PICTURE_FIELD);
        return fileItemExt;
    }

    /**
     * Normalisation is delegated to ImgFileService; the cast ties this class to that service type.
     */
    private String dealPath(String path) {
        return ((ImgFileService) this.getFileService()).dealPath(path);
    }

    /**
     * Same as the one-argument form, but the service also applies the thumbnails value, which
     * downloadImage has already stripped of "..".
     */
    private String dealPath(String path, String thumbnails) {
        return ((ImgFileService) this.getFileService()).dealPath(path, thumbnails);
    }
}
