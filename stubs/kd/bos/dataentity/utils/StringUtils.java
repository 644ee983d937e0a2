// Stand-in for the platform's string utilities: commons-lang's, plus the Object overloads callers use.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang.StringUtils {
    public static boolean isNotBlank(Object value) {
        return value != null && isNotBlank(value.toString());
    }
}
