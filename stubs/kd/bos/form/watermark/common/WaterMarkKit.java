// Stand-in for the platform's watermark kit: the text set as "watermark.<formId>" is drawn on that form's pictures.
package kd.bos.form.watermark.common;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import com.google.common.io.ByteStreams;

import kd.bos.fileservice.FileService;
import kd.bos.model.WaterMarkSource;

public class WaterMarkKit {
    public static Map<String, Object> getWaterMarkMap(String fileName, String formId, WaterMarkSource source) {
        Map<String, Object> result = new HashMap<>();
        result.put("isAddWaterMark", formId != null && System.getProperty("watermark." + formId) != null);
        return result;
    }

    public static Map<String, Object> doWatermark(String formId, FileService fileService, String path, String userAgent, String fileName, WaterMarkSource source) throws IOException {
        BufferedImage image;
        try (InputStream in = fileService.getInputStream(path)) {
            image = ImageIO.read(in);
        }
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.RED);
        graphics.drawString(System.getProperty("watermark." + formId), 2, Math.max(12, image.getHeight() / 2));
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String format = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        ImageIO.write(image, ImageIO.getImageWritersBySuffix(format).hasNext() ? format : "png", out);
        Map<String, Object> result = new HashMap<>();
        result.put("inputStream", new ByteArrayInputStream(out.toByteArray()));
        return result;
    }

    public static void writeInputStreamToResponse(InputStream in, HttpServletResponse response) throws IOException {
        ByteStreams.copy(in, response.getOutputStream());
    }
}
