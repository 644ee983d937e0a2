// Stand-in for the platform's file sources.
package kd.bos.service.attachment;

public enum FileSource {
    PICTURE_FIELD
}
