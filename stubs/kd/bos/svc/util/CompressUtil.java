// Stand-in for the platform's picture compression: thumbnails through Thumbnailator, in the source's format.
package kd.bos.svc.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.coobird.thumbnailator.Thumbnails;

public class CompressUtil {

    /** Width and height when given (the picture keeps its proportions), else the scale. */
    public static void createThumbnailsForSmallImage(InputStream in, OutputStream out, String scale, Integer width, Integer height, double rotateDegree) throws IOException {
        Thumbnails.Builder<? extends InputStream> builder = Thumbnails.of(in);
        if (width != null && height != null) {
            builder.size(width, height);
        } else {
            builder.scale(Double.parseDouble(scale));
        }
        builder.rotate(rotateDegree).toOutputStream(out);
    }

    public static void createThumbnailsForBigImage(OutputStream out, Integer width, Integer height, double scale, byte[] picture) throws IOException {
        createThumbnailsForSmallImage(new ByteArrayInputStream(picture), out, String.valueOf(scale), width, height, 0.0D);
    }
}
