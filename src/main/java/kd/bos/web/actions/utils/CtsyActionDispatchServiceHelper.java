/*
 * Sends a request to the node it asks for: a "ctsy" header or parameter whose value the setting
 * "ctsy.dispatch.<value>" maps to a base URL is redirected there with its own path and query.
 */
package kd.bos.web.actions.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.utils.StringUtils;

public class CtsyActionDispatchServiceHelper {

    public static boolean isCtsyRequest(HttpServletRequest request) {
        return getTargetUrl(request) != null;
    }

    public static void redirectHttpAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String query = request.getQueryString();
        response.sendRedirect(getTargetUrl(request) + request.getRequestURI() + (query == null ? "" : "?" + query));
    }

    private static String getTargetUrl(HttpServletRequest request) {
        String node = StringUtils.isNotBlank(request.getHeader("ctsy")) ? request.getHeader("ctsy") : request.getParameter("ctsy");
        return StringUtils.isBlank(node) ? null : System.getProperty("ctsy.dispatch." + node);
    }
}
