/*
 * Stand-in for the platform's permission service: the current user holds every permission except those
 * that "permission.deny" lists, comma separated, as "<entity>" (all of it) or "<entity>/<permItem>".
 */
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;

public class PermissionServiceHelper {
    public static boolean hasPermission(String entityNum, String permItem) {
        List<String> denied = Arrays.asList(System.getProperty("permission.deny", "").split(","));
        return !denied.contains(entityNum) && !denied.contains(entityNum + "/" + permItem);
    }
}
