// Stand-in for the platform's upload parser: the multipart request's file part with its appId and fId parameters.
package kd.bos.fileservice;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class FileItemParser {
    public static FileItem parseHttpRequest(HttpServletRequest request) throws IOException {
        try {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() != null) {
                    FileItem item = new FileItem(part.getSubmittedFileName(), null, part.getInputStream());
                    item.setAppId(request.getParameter("appId"));
                    item.setFId(request.getParameter("fId"));
                    return item;
                }
            }
        } catch (ServletException e) {
            throw new IOException(e);
        }
        throw new IOException("no file part in the request");
    }
}
