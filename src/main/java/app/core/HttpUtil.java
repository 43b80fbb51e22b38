/*
 * Wraps a single HttpURLConnection request. The static helpers create one instance per request,
 * set its fields, call execute, read the body when needed and disconnect in finally. execute opens
 * the connection, sends postValues as a URL-encoded form body when present and records the status
 * code. When readResponse is set, it also prepares a buffered input stream, gunzipped when the
 * response is gzip-encoded. readBody then decodes that stream in the detected charset and closes
 * everything. getRedirectLocation uses its own connection and none of the instance state.
 */
package app.core;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class HttpUtil
{
    private String url;
    /**
     * Used for both the connect and the read timeout, in seconds.
     */
    int timeoutSeconds = 15;
    private ContentValues postValues;
    /**
     * When false, execute disconnects as soon as it has the status code.
     */
    private boolean readResponse = true;
    private HttpURLConnection connection = null;
    /**
     * Stays -1 until a status code arrives. execute works only while the code is -1, so an
     * instance handles one request.
     */
    private int responseCode = -1;
    FilterInputStream inputStream;
    private String charset;
    private String responseBody;
    /** Sent as If-None-Match when set. */
    private String eTag;

    HttpUtil(String address)
    {
        this.url = address;
    }

    int execute()
    {
        // A second call on an instance that already has a code returns 0, not the stored code.
        if (this.responseCode != -1)
        {
            return 0;
        }
        else
        {
            URL requestUrl;
            try
            {
                requestUrl = new URL(this.url);
            }
            catch (MalformedURLException e)
            {
                // A malformed address returns -1 without opening a connection.
                return this.responseCode;
            }

            try
            {
                this.connection = (HttpURLConnection)requestUrl.openConnection();
                this.connection.setReadTimeout(this.timeoutSeconds * 1000);
                this.connection.setConnectTimeout(this.timeoutSeconds * 1000);
                // Both branches below replace this Content-Type.
                this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                if (this.eTag != null)
                {
                    this.connection.setRequestProperty("If-None-Match", this.eTag);
                }
                Uri.Builder uriBuilder = new Uri.Builder();
                // Without postValues the request has no body. With them, setDoOutput(true) makes
                // HttpURLConnection send a POST.
                if (this.postValues == null)
                {
                    this.connection.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
                    this.connection.setDoOutput(false);
                }
                else
                {
                    this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    this.connection.setDoOutput(true);
                    Iterator<Map.Entry<String, Object>> iterator = this.postValues.valueSet().iterator();
                    this.postValues.size();

                    while (iterator.hasNext())
                    {
                        Map.Entry entry = iterator.next();
                        String key = entry.getKey().toString();
                        Object value = entry.getValue();
                        // Entries with a null value are skipped. Uri.Builder percent-encodes each
                        // pair in the set's iteration order; for example, a=1 and b="x y" become
                        // a=1&b=x%20y.
                        if (key != null && value != null)
                        {
                            uriBuilder.appendQueryParameter(key, value.toString());
                        }
                    }

                    String query = uriBuilder.build().getEncodedQuery();
                    OutputStream outputStream = this.connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    outputStream.close();
                }

                // Blocks until the response headers arrive or the timeout expires.
                this.responseCode = this.connection.getResponseCode();
                if (this.readResponse)
                {
                    // For 4xx and 5xx statuses getInputStream throws, and the catch below returns
                    // the recorded code. inputStream then stays null, so readBody returns null.
                    this.inputStream = new BufferedInputStream(this.connection.getInputStream());
                    String contentType = this.connection.getContentType();
                    if (contentType != null)
                    {
                        // The charset comes from the first charset= parameter, matched
                        // case-insensitively; for example, "text/html; Charset=ISO-8859-1" gives
                        // ISO-8859-1. When none is found or it is empty, UTF-8 is used.
                        String[] parts = contentType.split(";");
                        this.charset = null;
                        int count = parts.length;

                        for (int index = 0; index < count; ++index)
                        {
                            String part = parts[index].trim();
                            if (part.toLowerCase().startsWith("charset="))
                            {
                                this.charset = part.substring("charset=".length());
                                break;
                            }
                        }
                    }

                    if (TextUtils.isEmpty(this.charset))
                    {
                        this.charset = "UTF-8";
                    }

                    if (this.connection.getContentEncoding() != null && this.connection.getContentEncoding().toLowerCase().equals("gzip"))
                    {
                        // The GZIPInputStream constructor reads the gzip header, so a malformed
                        // header throws IOException into the catch below.
                        this.inputStream = new GZIPInputStream(this.inputStream);
                    }
                }
                else
                {
                    this.disconnect();
                }

                return this.responseCode;
            }
            catch (IOException e)
            {
                // A failure is logged and returns the recorded code, which is -1 if no response
                // arrived.
                Log.e("HttpUtil", "Execute Failed with Exception: " + e.toString());
                return this.responseCode;
            }
        }
    }

    private String readBody()
    {
        // Reads only once: the text is cached and the connection closed, so later calls return the
        // cached text. The result is null when no stream was opened or reading failed.
        if (this.responseBody == null && this.inputStream != null)
        {
            this.responseBody = readStream(this.inputStream, this.charset);
            this.disconnect();
        }

        return this.responseBody;
    }

    void disconnect()
    {
        // Can be called repeatedly: each field is nulled after it is closed, and close errors are
        // ignored.
        if (this.inputStream != null)
        {
            try
            {
                this.inputStream.close();
            }
            catch (Exception e)
            {
                ;
            }

            this.inputStream = null;
        }

        if (this.connection != null)
        {
            try
            {
                this.connection.disconnect();
            }
            catch (Exception e)
            {
                ;
            }

            this.connection = null;
        }

    }

    private static String readStream(FilterInputStream stream, String charsetName)
    {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[1024];

        try
        {
            InputStreamReader reader;
            try
            {
                reader = new InputStreamReader(stream, charsetName);
            }
            catch (Exception e)
            {
                // An unknown charset name makes the first constructor throw; the reader then uses
                // the platform default charset.
                reader = new InputStreamReader(stream);
            }

            while (true)
            {
                // Reads 1024 chars at a time until the end of the stream.
                int read = reader.read(buffer);
                if (read < 0)
                {
                    break;
                }

                builder.append(buffer, 0, read);
            }
        }
        catch (Exception e)
        {
            // Any read error is reported to Crashlytics, and the partial text is dropped in favor
            // of null.
            Crashlytics.logException(e);
            return null;
        }

        return builder.toString();
    }

    public static String requestText(String address, ContentValues values, int timeout)
    {
        String result = null;
        HttpUtil request = new HttpUtil(address);

        try
        {
            request.postValues = values;
            // A negative timeout keeps the 15-second default.
            if (timeout >= 0)
            {
                request.timeoutSeconds = timeout;
            }

            request.readResponse = true;
            // Only status 200 gives a body; every other code, including other 2xx codes, returns
            // null.
            if (request.execute() == 200)
            {
                result = request.readBody();
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            // Runs even when readBody has already disconnected, which disconnect allows.
            request.disconnect();
        }

        return result;
    }

    public static int postForCode(String address, ContentValues values)
    {
        // Uses a 30-second timeout.
        return postForCode(address, values, 30);
    }

    /**
     * Posts the values with the saved ETag. A 304 response gives "HTTP_NOT_MODIFIED", a 200
     * response its body, anything else null.
     */
    public static String postForBody(String address, ContentValues values, String eTag)
    {
        String result = null;
        HttpUtil request = new HttpUtil(address);

        try
        {
            request.postValues = values;
            // A null eTag sends no If-None-Match header. The request keeps the 15-second default
            // timeout and reads the response stream.
            request.eTag = eTag;
            int code = request.execute();
            if (code == 304)
            {
                result = "HTTP_NOT_MODIFIED";
            }
            else if (code == 200)
            {
                result = request.readBody();
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            request.disconnect();
        }

        return result;
    }

    /**
     * Returns the Location header of a redirect response, or null when the address does not
     * redirect or cannot be reached.
     */
    public static String getRedirectLocation(String address)
    {
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection)new URL(address).openConnection();
            // Redirects are not followed, so the 3xx response itself and its Location header can
            // be read. Every status from 300 to 399 is treated this way, including 304.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400)
            {
                return connection.getHeaderField("Location");
            }
        }
        catch (Exception e)
        {
            Log.e("HttpUtil", "Redirect lookup failed: " + e.toString());
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Never reads the body. Returns -1 when no response code was obtained.
     */
    public static int postForCode(String address, ContentValues values, int timeout)
    {
        int code = -1;
        HttpUtil request = new HttpUtil(address);

        try
        {
            request.postValues = values;
            request.timeoutSeconds = timeout;
            // Makes execute disconnect right after the status code arrives.
            request.readResponse = false;
            code = request.execute();
        }
        catch (Exception e)
        {
            // An exception that execute does not handle itself returns the code as it was, -1 when
            // execute did not finish.
            return code;
        }
        finally
        {
            request.disconnect();
        }

        return code;
    }
}
