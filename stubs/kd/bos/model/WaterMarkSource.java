// Stand-in for the platform's watermark sources.
package kd.bos.model;

public enum WaterMarkSource {
    IMAGE_DOWNLOAD
}
