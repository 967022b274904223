package astral.dice.api.handler;

import astral.dice.api.WebPath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebPath(path = "/Admin/*")
public class DicePage extends HttpServlet {
    /**
     * Resolved once when the class loads; if the property is unset, the path begins with the text
     * "null".
     */
    static File webZip = new File(System.getProperty("zhao.dice.data.internal")+"/web.zip");
    /**
     * Entry names are found by streaming through ZipInputStream, while the matching bytes are read
     * through ZipFile, so the archive is opened twice. The first exact name match is copied and
     * the method returns. With no match nothing is written, and the response body stays empty.
     */
    private void getWebFile(String path, ServletOutputStream output){
        FileInputStream fis = null;
        ZipInputStream zin = null;
        ZipFile zipFile = null;
        try {
            zipFile  = new ZipFile(webZip);
            fis = new FileInputStream(webZip);
            zin = new ZipInputStream(fis);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                } else {
                    if (ze.getName().equals(path)) {
                        InputStream input = zipFile.getInputStream(ze);
                        BufferedInputStream bis = new BufferedInputStream(input);
                        BufferedOutputStream bos = new BufferedOutputStream(output);
                        int bytesRead;
                        byte[] buff = new byte[2048];
                        while(-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
                            bos.write(buff, 0, bytesRead);
                        }
                        bis.close();
                        // Closing the buffered wrapper flushes it and also closes the servlet
                        // output stream, which ends the response.
                        bos.close();
                        input.close();
                        return;
                    }
                }
            }
        } catch (IOException ex) {
            // IOException is rethrown unchecked so that doGet's catch handles every failure the
            // same way.
            throw new UncheckedIOException(ex);
        } finally {
            try {
                if (zin != null) {
                    zin.closeEntry();
                    zin.close();
                }
                if (fis != null) {
                    fis.close();
                }
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        String servletPath = req.getPathInfo();
        // The bare root maps to the index page. Example: /Admin/ has path info "/", which becomes
        // entry wwwroot/index.html; /Admin/js/app.js becomes wwwroot/js/app.js.
        if(servletPath == null || servletPath.isEmpty() || servletPath.equals("/")){
            servletPath = "index.html";
        }
        if(servletPath.startsWith("/")){
            servletPath = servletPath.substring(1);
        }
        try {
            // The FileNameMap returns null for unknown extensions, leaving no content type set.
            response.setContentType(URLConnection.getFileNameMap().getContentTypeFor(servletPath));
            getWebFile("wwwroot/"+servletPath,response.getOutputStream());
        }catch (Exception e){
            e.printStackTrace();
            // HttpServlet's own doGet answers with an error status, so a failed lookup does not
            // pass silently as success.
            super.doGet(req, response);
        }
    }
}
