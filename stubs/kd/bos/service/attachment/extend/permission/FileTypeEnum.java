// Stand-in for the platform's file types.
package kd.bos.service.attachment.extend.permission;

public enum FileTypeEnum {
    IMAGE
}
