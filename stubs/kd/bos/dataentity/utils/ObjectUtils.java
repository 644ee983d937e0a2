// Stand-in for the platform's object utilities.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
