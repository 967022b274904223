/*
 * Base servlet that turns every GET or POST into one call to handle and writes back a single JSON
 * object. The object holds code, data (whatever the handler put into the HttpRequest), success
 * and, when handle threw, the stack trace and message. Subclasses override only handle and fill
 * the reply through putRespond. Requests the browser marks as coming from another site are refused
 * with 403 before handle runs.
 */
package astral.dice.api;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.json.JSONObject;

public class HttpHandler extends HttpServlet {
    /**
     * Subclasses that do not override this still answer, with success true and code 114513.
     */
    public int handle(HttpRequest request){
        return ErrorCodes.HANDLE_NOT_IMPLEMENTED;
    }
    @Override
    @SneakyThrows
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        req.setCharacterEncoding("utf-8");
        resp.setContentType("application/json;charset=utf-8");
        // The allowed origin is rebuilt from the request's own scheme and Host header.
        resp.setHeader("access-control-allow-origin", req.getScheme() + "://" + req.getHeader("host"));
        // A browser marks a request that another site's page sends; such a request neither reads nor writes.
        String site = req.getHeader("sec-fetch-site");
        if (site != null && !site.equals("same-origin") && !site.equals("none")) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        Throwable error = null;
        HttpRequest request = new HttpRequest(req.getParameterMap());
        // Preset so that when handle throws, the reply carries code 114514 together with success
        // false, rather than a stale value.
        int code = ErrorCodes.HANDLE_INTERNAL_ERROR;
        try {
            code = handle(request);
        }catch (Throwable exception){
            error = exception;
        }
        // Serializes the JSON writes of concurrent requests that share this servlet instance.
        synchronized (this){
            try {
                JSONObject jb = new JSONObject();
                jb.put("code",code);
                jb.put("data",request.getServerResponse());
                jb.put("success",error == null);
                if(error != null) {
                    jb.put("errorDetail",getStackTrace(error));
                    jb.put("errorBrief",error.getMessage());
                }
                resp.getOutputStream().write(jb.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
        // POST takes the same path; the servlet parameter map also covers form-encoded bodies.
        doGet(req, resp);
    }
    /**
     * Renders the full trace, including causes, into a string for the errorDetail field.
     */
    private static String getStackTrace(Throwable throwable) {
        final StringWriter sw = new StringWriter();
        try (final PrintWriter pw = new PrintWriter(sw)) {
            throwable.printStackTrace(pw);
            return sw.toString();
        }
    }
}
