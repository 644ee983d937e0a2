// Stand-in for the platform's database service: new string ids.
package kd.bos.servicehelper;

import java.util.UUID;

public class DBServiceHelper {
    public static String genStringId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
