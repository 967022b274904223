/*
 * Starts an embedded Jetty server on a loopback address at a port chosen at runtime, and maps five
 * servlet classes to the paths their WebPath annotations give. initRPC is the single entry point.
 * The static port field and the synchronized modifier make setup run at most once. Every call,
 * including later ones, returns the same base URL built from that port.
 */
package astral.dice.api;

import astral.dice.api.handler.DiceConfig;
import astral.dice.api.handler.DiceFileManager;
import astral.dice.api.handler.DiceKeywords;
import astral.dice.api.handler.DicePage;
import astral.dice.api.handler.DicePing;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.Source;

public class DiceWebsocketsServer {
    private static int port = 0;
    /**
     * Binding port 0 lets the OS pick an unused port; the socket is closed straight away so Jetty
     * can bind that number itself.
     */
    private static int getFreePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
    /**
     * The annotation's path becomes the servlet mapping, so a class without WebPath throws
     * IllegalArgumentException before anything is added to the context.
     */
    private static void registerPath(ServletContextHandler context, Class<? extends Servlet> clazz){
        ServletHolder holder = new ServletHolder(Source.EMBEDDED);
        WebPath annotation = clazz.getAnnotation(WebPath.class);
        if(annotation == null){
            throw new IllegalArgumentException("Not found WebPath Annotation in class");
        }
        holder.setHeldClass(clazz);
        context.addServlet(holder, annotation.path());
    }
    public synchronized static String initRPC() throws IOException {
        // Zero means the server was never started; once set, port stays set even if server.start()
        // fails, so later calls return the URL without trying again.
        if(port == 0) {
            port = getFreePort();
            InetSocketAddress inetSocketAddress = new InetSocketAddress("localhost", port);
            Server server = new Server(inetSocketAddress);
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            context.setContextPath("/");
            server.setHandler(context);
            registerPath(context,DiceConfig.class);
            registerPath(context, DicePage.class);
            registerPath(context, DicePing.class);
            registerPath(context,DiceFileManager.class);
            registerPath(context,DiceKeywords.class);
            try {
                server.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "http://localhost:"+port;
    }
}
