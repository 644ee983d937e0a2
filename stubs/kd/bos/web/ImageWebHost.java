/*
 * Stand-in for the platform's web host: Jetty on the port "web.port" (8080 by default) hands
 * /image/uploadImage, /image/downloadImage and /image/removeImage to a new ImageAction. Each request runs
 * in a RequestContext from "context.tenant", "context.account", "context.userId", "context.userName"
 * and "context.lang" (tenant1, account1, 1, admin, zh_CN by default).
 */
package kd.bos.web;

import java.io.IOException;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.bos.context.RequestContext;
import kd.bos.web.actions.ImageAction;

public class ImageWebHost extends HttpServlet {

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("web.port", 8080)).join();
    }

    public static Server start(int port) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = context.addServlet(ImageWebHost.class, "/image/*");
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        RequestContext.set(new RequestContext(System.getProperty("context.tenant", "tenant1"), System.getProperty("context.account", "account1"),
                Long.getLong("context.userId", 1L), System.getProperty("context.userName", "admin"), System.getProperty("context.lang", "zh_CN")));
        ImageAction action = new ImageAction();
        try {
            switch (String.valueOf(request.getPathInfo())) {
                case "/uploadImage":
                    action.uploadImage(request, response);
                    break;
                case "/downloadImage":
                    action.downloadImage(request, response);
                    break;
                case "/removeImage":
                    action.removeImage(request, response);
                    break;
                default:
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            RequestContext.set(null);
        }
    }
}
