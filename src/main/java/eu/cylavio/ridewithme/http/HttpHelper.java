/*
 * Builds and sends the app's HTTP and HTTPS requests and gives back the status code, response
 * stream and headers in one HttpConnectionResult. openHttpsConnection first installs a
 * process-wide hostname verifier that combines a configured suffix list with the platform check.
 * It then accepts only HTTPS URLs, adds the JSON content type and the session key from the shared
 * profile, and writes an optional JSON body. The legacy variants also accept plain HTTP.
 * openHttpConnectionGZIP posts compressed bytes and returns only the stream.
 * readFromHttpStandardOutput and readBytes turn a response stream into text or bytes. Every
 * request method catches URL and I/O errors, so callers see failure as a code of -1 or a null
 * stream, never as an exception.
 */
package eu.cylavio.ridewithme.http;

import eu.cylavio.ridewithme.LocalConfiguration;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.common.MyFrapServerError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class HttpHelper {
    public static final int DEFAULT_READ_TIMEOUT = 10000; // 10 sec
    /**
     * Passing 0 makes the readTimeout > 0 checks skip setReadTimeout, so the connection keeps its
     * own default.
     */
    public static final int NO_READ_TIMEOUT = 0;

    /**
     * Captured once at class load, before verifyOnlyAllowedHosts replaces the default. The custom
     * verifier therefore delegates to the platform check rather than to itself.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Reads the whole stream as UTF-8 text and ends every line with "\n": a body "a\r\nb" becomes
     * "a\nb\n". A null stream, which the request methods return for any non-200 status, gives "".
     */
    public static String readFromHttpStandardOutput(InputStream inputStream) {
        String body = "";
        try {
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    body += line + "\n";
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // a body cut off by a failed read is not handed on as if complete
            body = "";
        }
        return body;
    }


    /**
     * Installs the verifier as the default for HttpsURLConnection. It applies only to connections
     * created afterwards, which is why openHttpsConnection calls it before url.openConnection.
     * Each call replaces the previous default with an equivalent new instance, and any exception
     * is printed and ignored.
     */
    private static void verifyOnlyAllowedHosts() {
        try {
            // Accept only hosts whose names end with one of the configured suffixes
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // A host passes only if it ends with one of the configured suffixes and the
                    // platform verifier also accepts it for the session. For example, with a
                    // suffix "backend.example", "api.backend.example" passes the first step and
                    // "backend.example.org" does not.
                    boolean ok = false;
                    for (String allowedHostname : LocalConfiguration.AllowedSSLHostSuffixes) {
                        if (hostname.endsWith(allowedHostname)) {
                            ok = true;
                            break;
                        }
                    }
                    if (ok)
                        ok = PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
                    // A rejection is reported to the server with the host name through a
                    // background SendErrorToServerTask. The handshake still fails because false is
                    // returned.
                    if (!ok) {
                        new SendErrorToServerTask(null, "0101010101","na",
                                new MyFrapServerError("SSL: cannot verify:" + hostname, "Android_XX", "SSLVerify")).execute();
                    }
                    return ok;
                }
            };


            javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET with no body and the default 10-second read timeout.
     */
    public static HttpConnectionResult openHttpsConnection(String urlStr) {
        return openHttpsConnection(urlStr, null, DEFAULT_READ_TIMEOUT);
    }

    /**
     * Fixes the method to PUT, so every call through this overload that carries a body is sent as
     * a PUT.
     */
    public static HttpConnectionResult openHttpsConnection(String urlStr, JSONObject postObj, int readTimeout) {
        return openHttpsConnection(urlStr, postObj, "PUT", readTimeout);
    }

    /**
     * Returns -1, a null stream and null headers when the URL is malformed or the connection fails
     * before a status arrives. Once a status is read it is kept, but only a 200 gets a stream. A
     * 201 or 404 therefore comes back with is null, which readFromHttpStandardOutput turns into
     * "".
     */
    public static HttpConnectionResult openHttpsConnection(String urlStr,
                                                           JSONObject postObj,
                                                           String postMethod,
                                                           int readTimeout) {

        InputStream is = null;
        int responseCode = -1;
        Map<String, List<String>> headers = null;

        try {

            verifyOnlyAllowedHosts();
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            if (!(conn instanceof HttpsURLConnection))
                throw new IOException("URL is not an Https URL");
            HttpsURLConnection httpConn = (HttpsURLConnection) conn;
            httpConn.setRequestProperty("Content-Type", "application/json");
            // The session key is read from the static shared profile on every request, so the
            // header carries whatever key is stored when the request is built.
            httpConn.setRequestProperty("x-session", MapsActivityHelper.myProfile.getBackendSessionKey());
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setUseCaches(false);
            if (readTimeout > 0)
                httpConn.setReadTimeout(readTimeout);
            if (postObj != null) {
                // Content-Length counts encoded bytes, not characters. getBytes uses the platform
                // charset (UTF-8 on Android), so {"n":"é"} is 9 characters but 10 bytes.
                byte[] out = postObj.toString().getBytes();
                int length = out.length;
                httpConn.setRequestMethod(postMethod);
                httpConn.setDoOutput(true);
                httpConn.setRequestProperty("Content-Length", Integer.toString(length));

                // The body is written and the stream closed before connect and getResponseCode.
                try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
                    wr.write(out);
                }
            }
            else {
                // Without a body only DELETE and HEAD are kept. Any other name, including the PUT
                // set by the shorter overloads, becomes GET.
                if (postMethod.equals("DELETE"))
                    httpConn.setRequestMethod("DELETE");
                else if (postMethod.equals("HEAD"))
                    httpConn.setRequestMethod("HEAD");
                else
                    httpConn.setRequestMethod("GET");
            }

            httpConn.connect();

            responseCode = httpConn.getResponseCode();

            if (responseCode == 200) {
                is = httpConn.getInputStream();
            }

            // Headers are filled for any status that was reached, so callers can still inspect
            // them when is is null.
            headers = httpConn.getHeaderFields();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new HttpConnectionResult(responseCode, is, headers) ;
    }


    /**
     * Unlike openHttpsConnection, the legacy path accepts plain HTTP and does not install the
     * hostname verifier. It always uses the default read timeout, and without a body it always
     * sends GET.
     */
    public static HttpConnectionResult openHttpConnection_legacy(String urlStr) {
        return openHttpConnection_legacy(urlStr,null);
    }

    public static HttpConnectionResult openHttpConnection_legacy(String urlStr,
                                                                 JSONObject postObj) {
        return openHttpConnection_legacy(urlStr, postObj, "PUT");
    }

    public static HttpConnectionResult openHttpConnection_legacy(String urlStr,
                                                                 JSONObject postObj,
                                                                 String postMethod) {

        InputStream is = null;
        int responseCode = -1;
        Map<String, List<String>> headers = null;

        try {
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            if (!(conn instanceof HttpURLConnection))
                throw new IOException("URL is not an Http URL");
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestProperty("Content-Type", "application/json");
            // the session key goes out only over an encrypted connection
            if (httpConn instanceof HttpsURLConnection)
                httpConn.setRequestProperty("x-session", MapsActivityHelper.myProfile.getBackendSessionKey());
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setUseCaches(false);
            httpConn.setReadTimeout(DEFAULT_READ_TIMEOUT);


            if (postObj != null) {
                byte[] out = postObj.toString().getBytes();
                int length = out.length;
                httpConn.setRequestMethod(postMethod);
                httpConn.setDoOutput(true);
                httpConn.setRequestProperty("Content-Length", Integer.toString(length));

                try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
                    wr.write(out);
                }
            }
            else {
                httpConn.setRequestMethod("GET");
            }

            httpConn.connect();

            responseCode = httpConn.getResponseCode();

            if (responseCode == 200) {
                is = httpConn.getInputStream();
            }

            headers = httpConn.getHeaderFields();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new HttpConnectionResult(responseCode, is, headers) ;
    }

    /**
     * Posts postData gzip-compressed as application/octet-stream, with no session header. Only the
     * response stream comes back: it is null for any non-200 status and for any URL or I/O error
     * alike.
     */
    public static InputStream openHttpConnectionGZIP(String urlStr, byte[] postData) {
        InputStream is = null;
        try {
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            if (!(conn instanceof HttpURLConnection))
                throw new IOException("URL is not an Http URL");
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestProperty("Content-Type", "application/octet-stream");
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setUseCaches(false);
            httpConn.setReadTimeout(DEFAULT_READ_TIMEOUT);

            httpConn.setRequestMethod("POST");
            httpConn.setDoOutput(true);

            // Closing the GZIPOutputStream writes the gzip trailer and closes the connection's
            // output stream. This finishes the body before getResponseCode. No Content-Length is
            // set, so the compressed size need not be known in advance.
            try (OutputStream out = new GZIPOutputStream(new BufferedOutputStream(
                    httpConn.getOutputStream()))) {
                out.write(postData);
                out.flush();
            }

            httpConn.connect();

            int responseCode = httpConn.getResponseCode();

            if (responseCode == 200) {
                is = httpConn.getInputStream();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Builds a TLS context whose trust manager accepts chains leading to the one certificate read
     * from "server.crt" by a relative path. It installs the context on the given connection only.
     * Any failure is printed, and the connection keeps its existing socket factory.
     */
    private static void configureSocketFactory(HttpsURLConnection connection) {
        try {
            // read CA Cert
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput
                    = new BufferedInputStream(new FileInputStream("server.crt"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }
            // Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty keystore. setCertificateEntry needs an
            // initialised one.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            // Create a TrustManager that trusts the CAs in our KeyStore
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            connection.setSSLSocketFactory(context.getSocketFactory());

        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until end of stream. An empty stream gives
     * a zero-length array, and an IOException gives null.
     */
    public static byte[] readBytes(InputStream inputStream) {
        byte[] buffer = null;
        try {
            // this dynamically extends to take the bytes you read
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            // this is storage overwritten on each iteration with bytes
            int bufferSize = 1024;
            buffer = new byte[bufferSize];
            // we need to know how may bytes were read to write them to the byteBuffer
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            buffer = byteBuffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    /**
     * Works like openHttpsConnection, but an HttpURLConnection is enough. The installed verifier
     * only affects HTTPS connections. A positive readTimeout is honoured, and without a body the
     * method is always GET.
     */
    public static HttpConnectionResult openHttpConnectionLegacy(String urlStr,
                                                                JSONObject postObj,
                                                                String postMethod,
                                                                int readTimeout) {

        InputStream is = null;
        int responseCode = -1;
        Map<String, List<String>> headers = null;

        try {
            verifyOnlyAllowedHosts();
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            if (!(conn instanceof HttpURLConnection))
                throw new IOException("URL is not an Http URL");
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestProperty("Content-Type", "application/json");
            // the session key goes out only over an encrypted connection
            if (httpConn instanceof HttpsURLConnection)
                httpConn.setRequestProperty("x-session", MapsActivityHelper.myProfile.getBackendSessionKey());
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setUseCaches(false);
            if (readTimeout > 0)
                httpConn.setReadTimeout(readTimeout);

            if (postObj != null) {
                byte[] out = postObj.toString().getBytes();
                int length = out.length;
                httpConn.setRequestMethod(postMethod);
                httpConn.setDoOutput(true);
                httpConn.setRequestProperty("Content-Length", Integer.toString(length));

                try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
                    wr.write(out);
                }
            }
            else {
                httpConn.setRequestMethod("GET");
            }

            httpConn.connect();

            responseCode = httpConn.getResponseCode();

            if (responseCode == 200) {
                is = httpConn.getInputStream();
            }

            headers = httpConn.getHeaderFields();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new HttpConnectionResult(responseCode, is, headers) ;
    }

}
