/*
 * Sends a Request over HttpURLConnection and turns the reply into a Response, trying again when
 * the connection drops. interceptRequest starts executeWithRetries with three attempts. Each
 * attempt opens a connection and sets headers. For POST it sizes the body with measureBody, fixes
 * the streaming length to that size, and then streams the same content with writeBody. The two
 * body methods must reach the same case for a given request, because the byte count from the first
 * is promised to the server before the second writes anything. A 200 reply is read fully into
 * memory and unzipped when gzip-encoded; other statuses keep only headers and status code.
 */
package com.elmetia.cache;

import android.text.TextUtils;

import com.elmetia.cache.multipart.MultipartBody;
import com.elmetia.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class ApacheNetConnector implements RequestInterceptor {

    /**
     * Package-private, so only code in com.elmetia.cache, such as ResponseDispatcher.getClient,
     * can create a connector.
     */
    ApacheNetConnector() {

    }

    /**
     * Adds the body size to w before any byte is sent, because the connection uses fixed-length
     * streaming and needs the total up front. Octet-stream requests count only their first file,
     * or their raw body when there are no params and no files.
     * With no params and no files, only the raw body counts. Multipart requests measure each field
     * and each byte[] file, then finish. Anything else counts the query string.
     */
    public void measureBody(final Request r, final MultipartBody w) {
        // flist may be null, and every branch that uses it checks for null or empty first.
        final Set<String> flist = r.getFileNames();
        if ("application/octet-stream".equalsIgnoreCase(r.contentType)) {
            // application/octet-stream 格式的，只允许有 1 个二进制文件，不允许有
            // 其它任何字段和文件
            if (!(null == flist || flist.isEmpty())) {
                // Only the first name in the file set is used. A byte[] counts its array length, a
                // String is taken as a path and counts the file's size on disk, and any other type
                // adds nothing.
                Object obj = r.getFile(flist.iterator().next());
                if (obj instanceof byte[]) {
                    w.addLength(((byte[]) obj).length);
                } else if (obj instanceof String) {
                    try {
                        obj = new File((String) obj);
                        w.addLength((int) ((File) obj).length());
                    } catch (Exception e) {
                        Logger.error("KTNetConnectorApache", "", e);
                    }
                }
            } else if ((null == r.getParamNames() || r.getParamNames().isEmpty()) && r.body != null) {
                // Octet-stream with no file falls back to the raw body, but only when there are no
                // params; with params and no file, nothing is counted.
                w.addLength(r.body.length);
            }
        } else {
            final Set<String> plist = r.getParamNames();
            // 无参数，无文件，直接计算body是否存在。
            if ((null == plist || plist.isEmpty()) && (null == flist || flist.isEmpty())) {
                // Neither params nor files: the body goes out as is, and a null body gives a
                // length of zero.
                if (r.body != null) {
                    w.addLength(r.body.length);
                }
            } else {
                // 有参数或者文件，按照标准的 multipart 格式进行处理。
                if (r.isMultipart()) {
                    if (null != plist) {
                        for (String pn : plist) {
                            // Each param value is sent in its toString form, so values need not be
                            // strings but must not be null.
                            w.measureField(pn, r.getParam(pn).toString());
                        }
                    }
                    if (null != flist) {
                        for (String pn : flist) {
                            final Object f = r.getFile(pn);
                            if (f instanceof byte[]) {
                                // byte[] files are measured with a fixed part content type and the
                                // file name "f". writeBody passes the same arguments, so the
                                // measured and written sizes line up.
                                w.measureFile(pn, "application/octet-stream; charset=ISO-8859-1", "f",
                                        (byte[]) f);
                            } else {
                                // anything else is a file path, written by writeBody as a file
                                w.measureFile(pn, null, new File((String) f));
                            }
                        }
                    }
                    // finish measuring
                    w.measureFinish();
                } else {
                    // Params or files on a non-multipart request are counted as the query string
                    // built from the params, which is the same string writeBody writes.
                    w.measureRaw(r.buildQuery(null));
                }
            }
        }
    }

    /**
     * Writes the body whose size measureBody counted: the raw body when there are no params or
     * files, a single file or byte array for octet-stream, multipart parts, or the query string.
     * Its checks run in a different order from measureBody, so a change to either must keep both
     * reaching the same case for each request.
     */
    public void writeBody(final Request r, final MultipartBody w) throws IOException {
        final Set<String> plist = r.getParamNames();
        final Set<String> flist = r.getFileNames();
        if ((null == plist || plist.isEmpty()) && (null == flist || flist.isEmpty())) {
            final byte[] body = r.body;
            if (null != body) {
                w.writeRaw(body);
            }
        } else if ("application/octet-stream".equalsIgnoreCase(r.contentType)) {

            // application/octet-stream 格式的，只允许有 1 个二进制文件，不允许有
            // 其它任何字段和文件
            if (!(null == flist || flist.isEmpty())) {
                // As in measureBody, only the first file entry is sent for octet-stream; params
                // and any other files are ignored.
                Object obj = r.getFile(flist.iterator().next());
                if (obj instanceof byte[]) {
                    w.writeRaw((byte[]) obj);
                } else if (obj instanceof String) {
                    try {
                        // A missing path is logged and nothing is written. measureBody counted
                        // zero for it, because File.length returns 0 for a file that does not
                        // exist, so both sides agree.
                        final InputStream in = new FileInputStream((String) obj);
                        final byte[] all = new byte[in.available()];
                        in.read(all);
                        in.close();
                        w.writeRaw(all);
                    } catch (FileNotFoundException e) {
                        Logger.error("KTNetConnectorApache", "", e);
                    }
                }
            }
        } else {
            // 有参数或者文件，按照标准的 multipart 格式进行处理。
            if (r.isMultipart()) {
                if (null != plist) {
                    for (String pn : plist) {
                        w.writeField(pn, r.getParam(pn).toString());
                    }
                }
                if (null != flist) {
                    for (String pn : flist) {
                        final Object f = r.getFile(pn);
                        if (f instanceof byte[]) {
                            w.writeFile(pn, "application/octet-stream; charset=ISO-8859-1", "f",
                                    (byte[]) f);
                        } else {
                            // A missing file is logged and skipped, while the remaining files and
                            // the closing call to finish still run.
                            try {
                                // anything else is a file path
                                w.writeFile(pn, null, new File((String) f));
                            } catch (FileNotFoundException e) {
                                Logger.error("KTNetConnectorApache", "", e);
                            }
                        }
                    }
                }
                // finish upload
                w.finish();
            } else {
                // The same buildQuery(null) string that measureRaw counted, so the length sent in
                // advance matches.
                w.writeRaw(r.buildQuery(null));
            }
        }
    }

    @Override
    public Response interceptRequest(final Request request) {
        // Starts as an empty Response, so the caller gets an object rather than null even if
        // executeWithRetries throws.
        Response response = new Response();
        try {
            // Three attempts in total. The count drops 3, 2, 1 on each EOF or socket failure, and
            // at 0 the last such exception is returned as the error.
            response = executeWithRetries(request, 3, null);
        } catch (Exception e) {
            Logger.error("KTNetConnectorApache", "", e);
        }
        return response;
    }

    /**
     * Makes one attempt and, on EOFException or SocketException, recurses with one attempt fewer,
     * passing the exception along so the Response carries it once the count reaches zero. Any
     * other exception ends at once with an error Response.
     */
    public Response executeWithRetries(final Request r, int nLeftRetry, final Exception e) {
        Response rep = null;
        if (nLeftRetry > 0) {
            HttpURLConnection conn = null;
            try {
                // method 1 is POST
                boolean bPost = (r.method == 1);

                // GET appends the params to the url through getFullUrl; POST keeps the bare url
                // because the params travel in the body.
                String url = bPost ? r.url : r.getFullUrl();
                int nResCode = 0;
                conn = (HttpURLConnection) new java.net.URL(url).openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod(bPost ? "POST" : "GET");
                if (Logger.loggable) {
                    String mode = bPost ? "[post]" : "[get]";
                    Logger.verbose("KTNetConnectorApache", mode + url);
                    if (bPost) {
                        Logger.verbose("KTNetConnectorApache", mode + r.buildQuery(null));
                    }
                }

                // build headers
                Set<String> keys = r.getHeaderNames();
                if (keys != null) {
                    for (String key : keys) {
                        String value = r.getHeader(key);
                        conn.addRequestProperty(key, value);
                    }
                }
                // Accept-Encoding is set by hand, so HttpURLConnection leaves the reply zipped;
                // the gzip check below unzips it.
                conn.addRequestProperty("Accept-Encoding", "gzip");
                if (r.withRequestId) {
                    // A fresh id is made on each attempt, so a request retried after a socket
                    // error reaches the server with a different X-Request-ID each time.
                    UUID uuid = UUID.randomUUID();
                    String requestId = uuid.toString();
                    conn.addRequestProperty("X-Request-ID", requestId);
                }

                if (bPost) {
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    // One boundary feeds both the Content-Type header and the MultipartBody so the
                    // parts match the header, which is why a caller's multipart/form-data type is
                    // replaced.
                    final String boundary = MultipartBody.generateBoundary();
                    if (!TextUtils.isEmpty(r.contentType)) {
                        if (r.contentType.startsWith("multipart/form-data")) {
                            conn.addRequestProperty("Content-Type", MultipartBody.contentType(boundary));
                        } else {
                            conn.addRequestProperty("Content-Type", r.contentType);
                        }
                    } else if (r.isMultipart()) {
                        conn.addRequestProperty("Content-Type", MultipartBody.contentType(boundary));
                        conn.addRequestProperty("Content-Encoding", "text/html; charset=UTF-8");
                    } else {
                        // With no content type and no multipart data, the body is the query
                        // string, hence form encoding.
                        conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    }

                    // prepare data
                    final MultipartBody w = new MultipartBody(boundary, r);
                    // Sizing must come first: setFixedLengthStreamingMode has to be set before the
                    // connection opens, and getOutputStream on the next step opens it.
                    measureBody(r, w);
                    conn.setFixedLengthStreamingMode(w.getLength());

                    // try upload
                    w.writeTo(conn.getOutputStream());
                    // writeBody writes through w only after w has been given the connection's
                    // output stream on the line above.
                    writeBody(r, w);
                }

                // 30 seconds, given in milliseconds.
                conn.setConnectTimeout(30 * 1000);
                conn.connect();
                // For statuses of 400 and above, HttpURLConnection's getInputStream throws, so
                // those replies end in the generic catch below with error set, not in the non-200
                // branch.
                InputStream stream = conn.getInputStream();
                nResCode = conn.getResponseCode();
                // Only 200 keeps a body; any other status that gets this far yields headers and
                // status code with null data.
                if (nResCode == 200) {
                    if ("gzip".equals(conn.getContentEncoding())) {
                        stream = new GZIPInputStream(new BufferedInputStream(stream));
                    }
                    // The whole reply is copied into memory in reads of up to 2048 bytes until
                    // read returns -1.
                    byte[] buf = new byte[2048];
                    ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
                    while (true) {
                        int nRead = stream.read(buf);
                        if (nRead == -1) {
                            break;
                        } else {
                            outBuf.write(buf, 0, nRead);
                        }
                    }
                    stream.close();
                    byte[] result = outBuf.toByteArray();
                    outBuf.close();
                    rep = new Response();
                    rep.data = result;
                    rep.headers = conn.getHeaderFields();
                    rep.statusCode = nResCode;
                } else {
                    rep = new Response();
                    rep.headers = conn.getHeaderFields();
                    rep.statusCode = nResCode;
                }
            } catch (EOFException e1) {
                Logger.error("Net", "", e1);
                // Retries with the same Request and one attempt fewer. This attempt's finally
                // still disconnects its own connection once the retry returns.
                rep = executeWithRetries(r, nLeftRetry - 1, e1);
            } catch (SocketException e2) {
                Logger.error("Net", "", e2);
                rep = executeWithRetries(r, nLeftRetry - 1, e2);
            } catch (Exception e3) {
                Logger.error("Net", "", e3);
                // Any other failure, such as a malformed url or an error status, is not retried.
                rep = new Response();
                rep.error = e3;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else {
            // Reached only by recursion once the attempts run out; e is the exception from the
            // final try.
            rep = new Response();
            rep.error = e;
        }
        return rep;
    }
}
