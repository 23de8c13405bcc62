/*
 * Serves Ivy's URL requests once initializeHandler has registered it as the default handler. For
 * http and https, every request goes through open, which applies the user agent and both timeouts.
 * getURLInfo turns any failure into UNAVAILABLE. openStream and download go through connect, which
 * throws unless the status is 200. Each connection is disconnected before the method returns, and
 * each failure is reported to Report once.
 */
package zero.cli.tasks.repo.management;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.util.CopyProgressListener;
import org.apache.ivy.util.FileUtil;
import org.apache.ivy.util.url.BasicURLHandler;
import org.apache.ivy.util.url.URLHandlerRegistry;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.core.logging.LogHelper;

/**
 * Ivy's URL handler with the HTTP connect and read timeouts of local.properties
 * (http.connect.timeout, http.read.timeout, in milliseconds; unset means no timeout). An HTTP
 * request that fails, by its status or by an exception, is reported to {@link Report} against the
 * module being resolved. URLs other than http and https are handled by Ivy's handler as they are.
 */
public class ZeroURLHandler extends BasicURLHandler {

    private static final String CLASS_NAME = ZeroURLHandler.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    private final int connectTimeout;

    private final int readTimeout;

    /**
     * Private, so instances come only from initializeHandler with timeouts already parsed.
     */
    private ZeroURLHandler(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Installs a handler with the timeouts of the repository's local.properties as Ivy's default
     * URL handler.
     *
     * @throws CliException if local.properties cannot be read or a timeout is not a number
     */
    public static void initializeHandler(Repository repository) throws CliException {
        // Both timeouts are parsed before setDefault runs, so a bad value throws CliException and
        // leaves the previous default handler in place.
        URLHandlerRegistry.setDefault(new ZeroURLHandler(getTimeout(repository, Repository.HTTP_CONNECT_TIMEOUT),
                getTimeout(repository, Repository.HTTP_READ_TIMEOUT)));
    }

    private static int getTimeout(Repository repository, String key) throws CliException {
        String value = repository.getLocalProperty(key);
        if (value == null) {
            return 0;
        }
        try {
            // Trimming lets " 5000 " parse as 5000; "5s" reaches the catch below.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            String msg = Messages.getString("UrlHandler.badTimeout", key, value);
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, "initializeHandler", msg);
            throw new CliException(msg, ex);
        }
    }

    @Override
    public URLInfo getURLInfo(URL url, int timeout) {
        if (!isHttp(url)) {
            return super.getURLInfo(url, timeout);
        }
        HttpURLConnection con = null;
        try {
            con = open(url);
            // Without this the connection keeps HttpURLConnection's default GET; HEAD fetches only
            // the headers.
            if (getRequestMethod() == REQUEST_METHOD_HEAD) {
                con.setRequestMethod("HEAD");
            }
            // A non-200 status was already reported inside isSuccess, so control falls through to
            // UNAVAILABLE without a second report.
            if (isSuccess(url, con)) {
                return new URLInfo(true, con.getContentLength(), con.getLastModified()) {
                };
            }
        } catch (IOException ex) {
            // Timeouts and unknown hosts land here; returning UNAVAILABLE instead of throwing
            // makes Ivy treat the resource as absent.
            Report.reportError(Level.WARNING, url, ex);
        } finally {
            // Runs after the URLInfo is built, whose length and date have already been read from
            // the connection.
            disconnect(con);
        }
        return UNAVAILABLE;
    }

    @Override
    public InputStream openStream(URL url) throws IOException {
        if (!isHttp(url)) {
            return super.openStream(url);
        }
        // Kept outside the try because connect reports its own failures; inside, they would be
        // reported twice.
        HttpURLConnection con = connect(url);
        try (InputStream in = con.getInputStream()) {
            // The whole body is buffered in memory so the finally block can disconnect before the
            // caller reads the returned stream.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            FileUtil.copy(in, content, null);
            return new ByteArrayInputStream(content.toByteArray());
        } catch (IOException ex) {
            Report.reportError(Level.WARNING, url, ex);
            throw ex;
        } finally {
            disconnect(con);
        }
    }

    @Override
    public void download(URL src, File dest, CopyProgressListener listener) throws IOException {
        if (!isHttp(src)) {
            super.download(src, dest, listener);
            return;
        }
        HttpURLConnection con = connect(src);
        try {
            FileUtil.copy(con.getInputStream(), dest, listener);
        } catch (IOException ex) {
            Report.reportError(Level.WARNING, src, ex);
            throw ex;
        } finally {
            disconnect(con);
        }
    }

    private static boolean isHttp(URL url) {
        return "http".equals(url.getProtocol()) || "https".equals(url.getProtocol());
    }

    private HttpURLConnection open(URL url) throws IOException {
        // The cast holds because every caller first checks isHttp.
        HttpURLConnection con = (HttpURLConnection) normalizeToURL(url).openConnection();
        con.setRequestProperty("User-Agent", "Apache Ivy/" + Ivy.getIvyVersion());
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        return con;
    }

    /**
     * @return true for status 200; any other status is reported
     */
    private static boolean isSuccess(URL url, HttpURLConnection con) throws IOException {
        // Reading the status sends the request, so connection errors surface here as IOException.
        // Only 200 succeeds: a 404 or a 304 is reported and gives false.
        int status = con.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            return true;
        }
        Report.reportError(Level.WARNING, url, con, status);
        return false;
    }

    /**
     * Opens a connection whose request succeeded, or reports the failure and throws.
     */
    private HttpURLConnection connect(URL url) throws IOException {
        HttpURLConnection con = open(url);
        boolean success;
        try {
            // The two failure paths differ: an IOException is reported here, while a bad status
            // was already reported in isSuccess and only becomes a new IOException below. On
            // success the caller owns the open connection and must disconnect it.
            success = isSuccess(url, con);
        } catch (IOException ex) {
            Report.reportError(Level.WARNING, url, ex);
            disconnect(con);
            throw ex;
        }
        if (!success) {
            disconnect(con);
            throw new IOException("The HTTP request for " + url + " did not succeed");
        }
        return con;
    }

    private static void disconnect(HttpURLConnection con) {
        if (con != null) {
            con.disconnect();
        }
    }
}
