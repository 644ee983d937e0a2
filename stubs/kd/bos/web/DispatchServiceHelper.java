// Stand-in for the platform's service dispatcher: only SystemParamService's public parameters, from "param.<name>".
package kd.bos.web;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String serviceName, String methodName, Object... params) {
        if ("SystemParamService".equals(serviceName) && "loadPublicParameterFromCache".equals(methodName)) {
            return System.getProperty("param." + params[0]);
        }
        throw new UnsupportedOperationException(serviceName + "." + methodName + " is not served here");
    }
}
