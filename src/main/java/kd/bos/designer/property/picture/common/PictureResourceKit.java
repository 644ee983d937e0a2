package kd.bos.designer.property.picture.common;

import java.util.regex.Pattern;

public class PictureResourceKit {
    private static final Pattern VALID_PATH = Pattern.compile("[A-Za-z0-9_\\- /]*");
    /**
     * The three category forms that the message "ImageAction_5" lists.
     */
    private static final Pattern CATEGORY_PATH = Pattern.compile("/(icons|images|kingdee/[^/]+/images)/.*");

    /**
     * Only English letters, digits, "-", "_", space and "/".
     */
    public static boolean checkPathValidity(String path) {
        return VALID_PATH.matcher(path).matches();
    }

    public static boolean checkPathCategoryValidity(String path) {
        return CATEGORY_PATH.matcher(path).matches();
    }
}
