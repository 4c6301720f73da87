/*
 * Sends form-encoded HTTP requests to a configurable service and turns the replies into JSONObject
 * results, with license, configuration, backup and device calls built on top. Each service call
 * fills a parameter map and goes through callService, callServiceWithOptions, callWithRetry,
 * callUrl and executeRequest. executeRequest opens an HttpURLConnection, adds Basic, Bearer or
 * Digest authorization and reads the body, while sendRawRequest writes a hand-built request on a
 * plain or TLS socket. Timeouts, retry count, the logger and the list of queued calls are static
 * and shared by all instances; base URL, credentials, cookies and HTTP settings belong to each
 * instance. Calls queued with addCachedCall are replayed later by flushCache. The static logger is
 * assigned only in the constructor, so an instance must exist before any static method that logs
 * is used.
 */
package app.config;

import android.os.Build;
import android.text.Html;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.AesDecryptor;
import app.data.CallParams;
import app.data.UserSession;
import app.device.DeviceUtils;
import app.error.CodedException;
import app.util.DateUtils;
import app.util.FileUtils;
import app.util.Formats;
import app.util.HexUtils;
import app.util.JsonUtils;
import app.util.StringUtils;

@SuppressWarnings({"StaticInitializerReferencesSubClass"})
public class RestApiClient{
    // Settings for replaying a cached call over a raw socket. flushCache copies httpVersion,
    // sendBlankLine and sendHostHeader onto a fresh client and passes the method, waitForResponse
    // and body to sendRawRequest. A cached call whose options are null is replayed through
    // callService instead.
    public static class CacheOptions {
        private String httpVersion;
        private String body;
        private boolean sendBlankLine;
        private boolean sendHostHeader;
        private boolean waitForResponse;

        public String getBody() {
            return body;
        }

        public String getHttpVersion() {
            return httpVersion;
        }

        public boolean isSendBlankLine() {
            return sendBlankLine;
        }

        public boolean isSendHostHeader() {
            return sendHostHeader;
        }

        public boolean isWaitForResponse() {
            return waitForResponse;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setSendBlankLine(boolean sendBlankLine) {
            this.sendBlankLine = sendBlankLine;
        }

        public void setHttpVersion(String httpVersion) {
            this.httpVersion = httpVersion;
        }

        public void setSendHostHeader(boolean sendHostHeader) {
            this.sendHostHeader = sendHostHeader;
        }

        public void setWaitForResponse(boolean waitForResponse) {
            this.waitForResponse = waitForResponse;
        }
    }

    // One queued request, kept in the static cache until flushCache replays it with a responseCode
    // of 0 or finds it older than 60 minutes. method defaults to POST, and timestamp records the
    // creation time that flushCache measures the 60 minutes from; downloadPath is only shown by
    // toString.
    private static class CachedCall {
        private String url;
        private String method = "POST";
        private HashMap params;
        private UserSession credentials;
        private long timestamp = System.currentTimeMillis();
        private String downloadPath;
        private CacheOptions options;

        public CachedCall() {

        }

        /**
         * Serialises params as key=value pairs joined by '&', URL-encoding each value as UTF-8, so
         * {"a":"x y"} gives "a=x+y". With masked set, the values of keys containing "password"
         * become "***". Null or blank values are left out and only logged. Keys and values must be
         * Strings or the casts fail. isCached compares calls by this text, so two maps match only
         * if their iteration order yields the same string.
         */
        private static String encodeParams(String url, Map params, boolean masked) throws UnsupportedEncodingException {
            StringBuilder sb = new StringBuilder();
            Iterator i = params.entrySet().iterator();

            Map.Entry param;
            while (i.hasNext()) {
                param = (Map.Entry) i.next();
                if (param.getValue() != null && ((String) param.getValue()).trim().length() != 0) {
                    if (((String) param.getKey()).contains("password") && masked) {
                        sb.append((String) param.getKey());
                        sb.append('=');
                        sb.append(URLEncoder.encode("***", "UTF-8"));
                    } else {
                        sb.append((String) param.getKey());
                        sb.append('=');
                        sb.append(URLEncoder.encode((String) param.getValue(), "UTF-8"));
                    }
                } else {
                    log.warn("ATTENTION parameter '" + (String) param.getKey() + "' empty calling " + url);
                }

                if (i.hasNext()) {
                    sb.append('&');
                }
            }

            return sb.toString();
        }

        /**
         * Unmasked form, which is what isCached compares against.
         */
        public String getEncodedParams() throws UnsupportedEncodingException {
            return encodeParams(url, params, false);
        }

        public String getMethod() {
            return method;
        }

        public CacheOptions getOptions() {
            return options;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getUrl() {
            return url;
        }

        public UserSession getCredentials() {
            return credentials;
        }

        public HashMap getParams() {
            return params;
        }

        public void setOptions(CacheOptions options) {
            this.options = options;
        }

        @Override
        public String toString() {
            // Formats the creation time with a local-time pattern, followed by URL and download
            // path, and ends in a newline so several entries log as separate lines.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp)) + " " + url + " " + downloadPath + "\n";
        }

        @SuppressWarnings({"ParameterHidingMemberVariable"})
        public CachedCall(String url, UserSession credentials, HashMap params, String downloadPath) {
            this();
            this.url = url;
            this.credentials = credentials;
            this.params = params;
            this.downloadPath = downloadPath;
        }
    }

    // Static logger shared by all instances; each construction of a RestApiClient replaces it, and
    // it is null before the first one.
    protected static AppLogger log;
    // When true, callWithRetry gives the first attempt timeoutUnset (500 ms) for both timeouts and
    // restores the saved values on later attempts.
    private static boolean adaptiveTimeout = false;
    // Attempt count for callWithRetry when no CallParams are given; because it is static,
    // setMaxRetries affects every instance.
    protected static int maxRetries = 5;
    protected static final Random random = new Random();
    // Timeouts in milliseconds. The two initial values are what restoreTimeouts falls back to;
    // connectTimeout and readTimeout are the live values executeRequest uses when CallParams give
    // no positive timeout, and all instances share them.
    protected static int initialConnectTimeout = 25000;
    protected static int initialReadTimeout = 20000;
    protected static int connectTimeout = initialConnectTimeout;
    protected static int readTimeout = initialReadTimeout;
    private static String applicationName;
    // Read by the constructor as the starting value of urlEncodeParams.
    private static boolean defaultUseCache = true;

    // Looks up the default HttpsURLConnection verifier at the moment of each check, so a default
    // installed later still applies to connections opened here.
    static final HostnameVerifier defaultHostnameVerifier = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    // Static list of pending calls in insertion order. Index 0 is the oldest and is the one
    // addCachedCallWithOptions drops when the list is full. The ArrayList has no synchronisation,
    // so adding and flushing from different threads needs outside coordination.
    protected static ArrayList<CachedCall> cache = new ArrayList<>();

    // Drops every queued call without sending it; the log line appears only when something was
    // dropped.
    public static void clearCache() {
        if (!cache.isEmpty()) {
            log.info("Url cache with " + cache.size() + " urls invalidated");
        }

        cache.clear();
    }

    public static boolean isCacheEmpty() {
        return cache.isEmpty();
    }

    public static boolean isDefaultUseCache() {
        return defaultUseCache;
    }

    public static boolean isAdaptiveTimeout() {
        return adaptiveTimeout;
    }

    // Linear search for an entry with the same URL and the same unmasked encoded parameters. The
    // entries' options and credentials are not compared.
    private static boolean isCached(String url, HashMap params) throws UnsupportedEncodingException {
        String encodedParams = CachedCall.encodeParams(url, params, false);

        for (int i = 0; i < cache.size(); ++i) {
            if (cache.get(i).getUrl().equals(url) && cache.get(i).getEncodedParams().equals(encodedParams)) {
                return true;
            }
        }
        return false;
    }

    // 500 has two roles: it is the short timeout of the first adaptive attempt, and it is the
    // marker that saveTimeouts and restoreTimeouts test for. A live timeout of exactly 500 is
    // therefore treated as not worth saving.
    private int timeoutUnset = 500;
    // Per-instance copies of the static timeouts, taken before the short first attempt; both start
    // at 0.
    private int savedConnectTimeout;
    private int savedReadTimeout;
    // Each non-blank name is sent as a Cookie request header by executeRequest; the map starts
    // empty in the constructor.
    private HashMap<String, String> cookies;
    // Decides whether buildQueryString URL-encodes values. When false, keys and values are joined
    // as they are.
    private boolean urlEncodeParams = true;

    /**
     * @return True se i parametri vanno encodati
     */
    protected boolean isUrlEncodeParams() {
        return urlEncodeParams;
    }

    // HTML form that buildQueryString rebuilds on every call while htmlEnabled is true, mirroring
    // the method, action and parameters of the request.
    private String htmlDump;

    public static int getReadTimeout() {
        return readTimeout;
    }

    public UserSession getCredentials() {
        return credentials;
    }

    // Switches buildQueryString into also building htmlDump.
    private boolean htmlEnabled;

    // Puts the static timeouts back after the short first attempt. It uses the saved pair, or the
    // initial defaults when the saved connect timeout equals the 500 marker.
    private void restoreTimeouts() {
        if (savedConnectTimeout == timeoutUnset) {
            connectTimeout = initialConnectTimeout;
            readTimeout = initialReadTimeout;
        } else {
            connectTimeout = savedConnectTimeout;
            readTimeout = savedReadTimeout;
        }

    }

    // Records the current static timeouts unless the connect timeout already equals 500, so a
    // value left at the short timeout never overwrites a saved pair.
    private void saveTimeouts() {
        if (connectTimeout != timeoutUnset) {
            savedConnectTimeout = connectTimeout;
            savedReadTimeout = readTimeout;
        }
    }

    // Queues a call with no options, which flushCache later replays through callService with the
    // stored URL, parameters and credentials.
    protected static void addCachedCall(String url, UserSession credentials, HashMap urlParams, String downloadPath) throws UnsupportedEncodingException {
        addCachedCallWithOptions(url, credentials, urlParams, downloadPath, null);
    }

    // Stores the call unless an identical one is already queued; calls that carry options are
    // stored every time. The map is kept by reference and receives a "_source"="fromCache" entry,
    // which the caller also sees and which takes part in the duplicate check. With more than 100
    // entries the oldest is removed first, so the list peaks at 101: at 101 entries, one removal
    // and one add leave 101.
    protected static void addCachedCallWithOptions(String url, UserSession credentials, HashMap urlParams, String downloadPath, CacheOptions options) throws UnsupportedEncodingException {
        // A null map is replaced so that the marker entry can be put.
        if (urlParams==null) urlParams=new HashMap();
        urlParams.put("_source", "fromCache");
        if (options != null || !isCached(url, urlParams)) {
            if (cache.size() > 100) {
                cache.remove(0);
            }

            CachedCall c = new CachedCall(url, credentials, urlParams, downloadPath);
            c.setOptions(options);
            cache.add(c);
        }
    }

    public static void setApplicationName(String applicationName) {
        RestApiClient.applicationName = applicationName;
    }

    // Changes the shared live connect timeout. When adaptive timeouts are on, restoreTimeouts may
    // later overwrite it with the saved or initial value.
    public static void setConnectTimeout(int connectTimeout) {
        RestApiClient.connectTimeout = connectTimeout;
    }

    public static void setMaxRetries(int maxRetries) {
        RestApiClient.maxRetries = maxRetries;
    }

    public static void setReadTimeout(int readTimeout) {
        RestApiClient.readTimeout = readTimeout;
    }

    /**
     * Installs a TLS socket factory (TLSv1.2 on older devices) that uses the default trust managers
     */
    private static void installTlsSocketFactory() {
        try {
            SSLContext sc;
            // API 22 and up use the generic "TLS" context; older releases request TLSv1.2
            // explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                sc = SSLContext.getInstance("TLS");
            } else {
                sc = SSLContext.getInstance("TLSv1.2");
            }

            // Null key and trust managers make the context use the platform defaults.
            sc.init(null, null, new SecureRandom());
            // Replaces the process-wide default factory, which affects every HttpsURLConnection
            // opened afterwards, not only those opened by this class.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // A failure is only printed, and the previous default factory stays in place.
            e.printStackTrace();
        }

    }

    // True only when debug logging is on, AppLicenseManager reports tracing enabled, and the URL
    // does not contain "keepalive".
    protected static boolean shouldLogCall(String url) {
        return log.isDebugEnabled() &&
                AppLicenseManager.isTraceEnabled() &&
                url.indexOf("keepalive") == -1;
    }

    // Answers an HTTP Digest challenge with qop=auth. HA1 hashes user:realm:password and HA2
    // hashes method:uri. The response hashes HA1:nonce:nc:cnonce:auth:HA2, each step using the
    // algorithm the server named. cnonce is a random number below 1000, and nc is "1" unless the
    // challenge supplies one.
    private String buildDigestAuthorization(String wwwAuthenticateHeader, String method, String uri, String user, String pass) throws NoSuchAlgorithmException {
        String response;
        String algorithm;
        String realm;
        String nonce;
        String cnonce = Integer.toString(new Random().nextInt(1000));
        String nc = "1";
        String authorization = "Digest username=\"" + user + "\", ";

        // Strip off the "Digest" scheme and split the challenge into its parts
        String s = wwwAuthenticateHeader.substring(6);
        // Splits on commas followed by an even number of quotes, that is, commas outside quoted
        // strings, so a quoted value such as qop="auth,auth-int" stays whole. For ` realm="r",
        // nonce="n"` the tokens are ` realm="r"` and ` nonce="n"`.
        String[] tokens = s.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");

        HashMap<String, String> values = new HashMap<>();
        // Build the hashmap of the values which the server has sent to us
        for (String value : tokens) {
            // Splits at the first '=' only, so a value that itself contains '=' stays intact. A
            // token without '=' throws ArrayIndexOutOfBoundsException.
            String[] keyValue = value.split("=", 2);
            values.put(keyValue[0].trim(), keyValue[1].trim());
        }
        // realm and nonce are required: a challenge lacking either throws NullPointerException
        // here. Quotes are stripped before the values are reused in the header and in the hashes.
        realm = values.get("realm").replace("\"", "");
        nonce = values.get("nonce").replace("\"", "");
        if (values.containsKey("nc")) {
            nc = values.get("nc").replace("\"", "");
        }
        algorithm = values.get("algorithm");

        authorization += "realm=\"" + realm + "\", ";
        authorization += "nonce=\"" + nonce + "\", ";
        authorization += "uri=\"" + uri + "\", ";
        authorization += "algorithm=\"" + algorithm + "\", ";
        authorization += "qop=auth, cnonce=\"" + cnonce + "\", nc=" + nc;

        String ha1 = DeviceUtils.digestString(user + ":" + realm + ":" + pass, values.get("algorithm"));
        String ha2 = DeviceUtils.digestString(method + ":" + uri, values.get("algorithm"));
        ha1 += ":" + nonce + ":" + nc + ":" + cnonce;
        response = DeviceUtils.digestString(ha1 + ":auth:" + ha2, values.get("algorithm"));

        authorization += ",response=\"" + response + "\"";
        return authorization;
    }

    // Unmasked query, used for the request body or the GET URL; the masked variant serves only log
    // lines.
    private String buildQuery(String url, Map parameters) throws UnsupportedEncodingException {
        return buildQueryString(url, parameters, false);
    }

    // Builds key=value pairs joined by '&'. Values are URL-encoded as UTF-8 when isUrlEncodeParams
    // is true and left as they are otherwise. masked replaces the values of keys containing
    // "password" with "***", which is how every log line built here hides them. A null map yields
    // an empty string. Null or blank values are left out with a warning. Values must be Strings or
    // the casts fail.
    private String buildQueryString(String url, Map parameters, boolean masked) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();

        // htmlDump is rebuilt from scratch on every call, so it reflects the last query built,
        // including those built only for logging.
        if (htmlEnabled) {
            htmlDump = "<HTML><BODY>";
            htmlDump += "<FORM method=\"" + getHttpMethod() + "\" action=\"" + url + "\">\n";
        }

        if (parameters != null) {
            Iterator i = parameters.entrySet().iterator();

            Map.Entry param;
            while (i.hasNext()) {
                param = (Map.Entry) i.next();
                if (param.getValue() != null && ((String) param.getValue()).trim().length() != 0) {
                    if (htmlEnabled) {
                        htmlDump += "<INPUT name=\"" + (String) param.getKey() + "\" value=\"" + (String) param.getValue() + "\" /><br>";
                    }

                    if (isUrlEncodeParams()) {
                        if (((String) param.getKey()).contains("password") && masked) {
                            sb.append((String) param.getKey());
                            sb.append('=');
                            sb.append(URLEncoder.encode("***", "UTF-8"));
                        } else {
                            sb.append((String) param.getKey());
                            sb.append('=');
                            sb.append(URLEncoder.encode((String) param.getValue(), "UTF-8"));
                        }

                        if (htmlEnabled) {
                            htmlDump += "<INPUT name=\"" + (String) param.getKey() + "\" type=\"text\" value=\"" + URLEncoder.encode((String) param.getValue(), "UTF-8") + "\" /><br>";
                        }
                    } else {
                        if (((String) param.getKey()).contains("password") && masked) {
                            sb.append((String) param.getKey());
                            sb.append('=');
                            sb.append("***");
                        } else {
                            sb.append((String) param.getKey());
                            sb.append('=');
                            sb.append((String) param.getValue());
                        }

                        if (htmlEnabled) {
                            htmlDump += "<INPUT name=\"" + (String) param.getKey() + "\" type=\"text\" value=\"" + (String) param.getValue() + "\" /><br>";
                        }
                    }
                } else {
                    log.warn("ATTENTION parameter '" + (String) param.getKey() + "' empty calling " + url);
                }

                if (i.hasNext()) {
                    sb.append('&');
                }
            }

            if (htmlEnabled) {
                htmlDump += "<INPUT type=\"submit\" value=\"submit\" /><br>";
                htmlDump += "</FORM>\n";
                htmlDump += "</BODY></HTML>";
            }
        }

        return sb.toString();
    }

    // Replays each queued call once, in order. Entries older than 60 minutes are dropped unsent.
    // The rest are sent from a fresh client with the stored credentials and method, and each is
    // removed only when the resulting responseCode is 0. Failed entries stay for the next flush,
    // and an exception on one entry is logged before the loop moves on.
    public static int flushCache() {
        String raw = null;
        log.info("Try to flush " + cache.size() + " Urls Cached");

        int responseCode;
        for (int i = 0; i < cache.size(); ++i) {

            try {

                // After a removal the index steps back, so the element that shifted into position
                // i is not skipped.
                if (DateUtils.minutesSince(cache.get(i).getTimestamp()) > 60) {
                    log.info("Removed from cache, because it is older than 60 minutes." + cache.get(i).toString());
                    cache.remove(i);
                    --i;
                } else {
                    // A fresh client per entry keeps one entry's credentials and raw-socket
                    // settings from carrying over to the next.
                    RestApiClient client = new RestApiClient();
                    JSONObject response = null;
                    // Credentials are applied only when a username is present; otherwise the
                    // replay sends no Authorization header.
                    if (cache.get(i).getCredentials() != null && !StringUtils.isBlank(cache.get(i).getCredentials().getUsername())) {
                        client.setCredentials(cache.get(i).getCredentials());
                    }

                    client.setHttpMethod(cache.get(i).getMethod());

                    // Entries with options go through sendRawRequest. The reply is shaped into the
                    // same responseCode/responseDescription object that callService returns, so
                    // the removal check below treats both paths alike.
                    if (cache.get(i).getOptions() != null) {
                        client.setSendBlankLine(cache.get(i).getOptions().isSendBlankLine());
                        client.setSendHostHeader(cache.get(i).getOptions().isSendHostHeader());
                        client.setHttpVersion(cache.get(i).getOptions().getHttpVersion());
                        raw = client.sendRawRequest(cache.get(i).getMethod(), cache.get(i).getUrl(), cache.get(i).getOptions().isWaitForResponse(), cache.get(i).getOptions().getBody());
                        response = new JSONObject();
                        if (cache.get(i).getOptions().isWaitForResponse()) {
                            // The status code is the second space-separated token of the status
                            // line, so "HTTP/1.1 200 OK" gives 200. A reply without a space,
                            // including an empty one, counts as 9999 and, having no second token,
                            // is reported as code 3. A non-numeric token throws and is caught by
                            // the outer handler.
                            String[] tokens = raw.split(" ");
                            if (tokens.length > 1) {
                                responseCode = Integer.parseInt(tokens[1]);
                            } else {
                                responseCode = +9999;
                            }

                            if (responseCode == 200) {
                                // For URLs ending in "service.xml", a 200 counts as success only
                                // when the body has an <Rslt> element; the texts of <Rslt> and
                                // <ID> are logged.
                                if (cache.get(i).getUrl().endsWith("service.xml")) {
                                    if (raw.contains("Rslt")) {
                                        String type = raw.substring(raw.indexOf("<Rslt>") + 6, raw.indexOf("</Rslt>"));
                                        String id = raw.substring(raw.indexOf("<ID>") + 4, raw.indexOf("</ID>"));
                                        log.info("SMS Gateway Message Rslt :" + type + " ID:" + id);
                                        response.put("responseCode", 0);
                                        response.put("responseDescription", "Ok");
                                    } else {
                                        response.put("responseCode", 1);
                                        response.put("responseDescription", "Call SMS Gateway without Rslt in response");
                                    }
                                } else {
                                    response.put("responseCode", 0);
                                    response.put("responseDescription", "Ok");
                                }
                            } else if (tokens.length > 1) {
                                response.put("responseCode", 2);
                                response.put("responseDescription", "responseCode:" + responseCode);
                            } else {
                                response.put("responseCode", 3);
                                response.put("responseDescription", "No response");
                            }
                        } else {
                            response.put("responseCode", 0);
                            response.put("responseDescription", "Ok");
                        }
                    } else {
                        // Entries without options go through the normal retry and JSON path.
                        response = client.callService(cache.get(i).getUrl(), cache.get(i).getParams());
                    }

                    if (response.getInt("responseCode") == 0) {
                        log.info("Url call flushed :" + cache.get(i).toString());
                        cache.remove(i);
                        --i;
                    } else if (log.isDebugEnabled()) {
                        log.debug(cache.get(i).toString() + " not flushed from cache for :" + response.getString("responseDescription"));
                    }
                }
            } catch (Exception e) {
                log.error("Error flushing cache url: " + cache.toString(), e);
            }
        }

        log.info("Sent 0 Urls." + cache.size() + " items left in cache");
        return 0;
    }

    public static String getApplicationName() {
        return applicationName;
    }

    // Derives the key for decrypting the license. The applicationName, activationCode, language
    // and deviceId values, each followed by ';', are hashed with MD5 and cut to the first 16
    // characters. The same map that was sent is read, so the key depends on exactly the values the
    // server received; a missing entry contributes the text "null".
    private String computeLicenseHash(HashMap params) throws NoSuchAlgorithmException {
        String secretKey = params.get("applicationName") + ";";
        secretKey += params.get("activationCode") + ";";
        secretKey += params.get("language") + ";";
        secretKey += params.get("deviceId") + ";";
        log.debug("Computing license hash");
        return DeviceUtils.digestString(secretKey, "MD5").substring(0, 16);
    }

    // Prefix for relative service names. setBaseUrl keeps it ending in '/', and several methods
    // swap it temporarily so that buildFullUrl leaves an absolute URL untouched.
    private String baseUrl;
    private UserSession credentials;
    private String deviceToken;
    // Only "GET" puts the query into the URL and only "POST" sends a body; any other value is sent
    // as a GET without parameters.
    private String httpMethod = "POST"; // default "POST","GET"
    // These three are used only by sendRawRequest: whether an empty line follows the headers,
    // whether a Host header is sent, and the version written in the request line.
    protected boolean sendBlankLine = false;
    protected boolean sendHostHeader = false;
    protected String httpVersion = "1.1";

    // Also reassigns the shared static logger, so every construction replaces the logger that all
    // other instances use.
    public RestApiClient() {
        log = new AppLogger(AppLicenseManager.getContext(),AppLicenseManager.getAppName()+"_RestApiBase");
        cookies = new HashMap<>();
        urlEncodeParams = isDefaultUseCache();
    }

    public RestApiClient(String baseUrl) {
        this();
        setBaseUrl(baseUrl);
    }

    public boolean isSendBlankLine() {
        return sendBlankLine;
    }

    public boolean isSendHostHeader() {
        return sendHostHeader;
    }

    // Calls activateLicense when activationType is 1 and deactivateLicense for any other value. A
    // nonzero responseCode becomes CodedException E050. When licenseResponseType is 1, the license
    // field is replaced by its decryption, keyed by computeLicenseHash over the very params that
    // were sent. Any failure in this step is logged with the full response and rethrown.
    public JSONObject changeLicenseActivation(int activationType, String language, String activationCode, String deviceId, JSONObject currentLicense, int appBuild, String vmDeviceId) throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException, CodedException {
        HashMap params = new HashMap();
        params.put("applicationName", getApplicationName());
        params.put("activationCode", activationCode);
        params.put("language", language);
        params.put("deviceId", deviceId);
        params.put("vmDeviceId", vmDeviceId);
        params.put("deviceOsVersion", "Android " + Build.VERSION.RELEASE);
        params.put("deviceBrand", Build.BRAND);
        // licenseProg is sent only when the current license carries prog.
        if (currentLicense != null && currentLicense.has("prog")) {
            params.put("licenseProg", currentLicense.getString("prog"));
        }

        params.put("appBuild", Integer.toString(appBuild));
        JSONObject response = callService(activationType == 1 ? "activateLicense" : "deactivateLicense", params);

        try {
            if (response.getInt("responseCode") != 0) {
                throw new CodedException("E050", response.getString("responseDescription"));
            }

            if (response.getInt("licenseResponseType") == 1) {
                response.put("license", AesDecryptor.decrypt(response.getString("license"), computeLicenseHash(params)));
            }

            return response;
        } catch (Exception e) {
            log.error("Errore with response: " + response.toString(), e);
            throw e;
        }
    }

    public JSONObject putConfig(String fileName, String configJson) throws UnsupportedEncodingException, JSONException, CodedException {
        HashMap params = new HashMap();
        params.put("configFilename", fileName);
        params.put("jsonConfig", configJson);
        // Credentials go into the form only when the conditions of addCredentials hold.
        addCredentials(params);
        String savedBaseUrl = getBaseUrl();
        String url = getBaseUrl();
        if (url.contains("GetConfig")) {
            url = url.replace("GetConfig", "PutConfig");
        } else {
            url = url.concat("PutConfig");
        }

        if (url.endsWith("\\") || url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        baseUrl = url;
        JSONObject response = callService(url, params);
        baseUrl = savedBaseUrl;
        if (response.getInt("responseCode") != 0) {
            throw new CodedException("E050", response.getString("responseDescription"));
        } else {
            return response;
        }
    }

    // Appends "/getBackupConfig" to the base URL, which already ends in '/', and uses the same
    // swap-and-restore of baseUrl as putConfig. Unlike putConfig, no credentials are added to the
    // form.
    public JSONObject getBackupConfig(String id, String fileName) throws UnsupportedEncodingException, JSONException, CodedException {
        HashMap params = new HashMap();
        params.put("configFilename", fileName);
        params.put("backupId", id);
        String savedBaseUrl = getBaseUrl();
        String url = getBaseUrl() + "/getBackupConfig";
        baseUrl = url;
        JSONObject response = callService(url, params);
        baseUrl = savedBaseUrl;
        if (response.getInt("responseCode") != 0) {
            throw new CodedException("E050", response.getString("responseDescription"));
        } else {
            return response;
        }
    }

    /**
     * Imposta l'indirizzo del web service su cui basare tutte le chiamate
     */
    @SuppressWarnings({"ParameterHidingMemberVariable"})
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        // A null URL is stored as null. Otherwise exactly one trailing '/' is ensured, which
        // buildFullUrl relies on when joining relative names.
        if (baseUrl != null) {
            this.baseUrl += this.baseUrl.endsWith("/") ? "" : "/";
        }
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setSendBlankLine(boolean t) {
        sendBlankLine = t;
    }

    public void setHttpVersion(String h) {
        httpVersion = h;
    }

    public void setSendHostHeader(boolean t) {
        sendHostHeader = t;
    }

    // Adds username and password to the form only if the base URL does not already contain
    // "username", the map has no username key, and credentials are set. Because it reads
    // getBaseUrl, a base URL must be set before calling it.
    protected void addCredentials(HashMap params) {
        if (!getBaseUrl().contains("username") && !params.containsKey("username") && getCredentials() != null) {
            params.put("username", getCredentials().getUsername());
            params.put("password", getCredentials().getPassword());
        }

    }

    @SuppressWarnings({"ParameterHidingMemberVariable"})
    public void setCredentials(UserSession credentials) {
        this.credentials = credentials;
    }

    // Sends the configuration backup. When logFiles is given, each existing file is then uploaded
    // as a separate call tagged with the returned backupId; missing files are skipped, and the
    // per-file replies are only logged. withAttach is set to "true" whenever a list is passed,
    // even if none of its files exist. A nonzero responseCode on the first call throws E050 before
    // any file is sent.
    public JSONObject putBackupConfig(String fileName, String configJson, String[] logFiles, String sender, String triggerName) throws IOException, JSONException, CodedException {
        HashMap params = new HashMap();
        params.put("configFilename", fileName);
        params.put("jsonConfig", configJson);
        params.put("senderEmail", sender);
        params.put("message", triggerName);
        if (logFiles != null) {
            params.put("withAttach", "true");
        }

        String savedBaseUrl = getBaseUrl();
        String url = getBaseUrl() + "/putBackupConfig";
        baseUrl = url;
        JSONObject response = callService(url, params);
        baseUrl = savedBaseUrl;
        if (response.getInt("responseCode") != 0) {
            throw new CodedException("E050", response.getString("responseDescription"));
        }

        if (logFiles != null) {
            for (int i = 0; i < logFiles.length; ++i) {
                File logFile = new File(logFiles[i]);
                if (logFile.exists()) {
                    HashMap paramsLog = new HashMap();
                    paramsLog.put("backupId", response.getString("backupId"));
                    paramsLog.put("logFileName", logFile.getName());
                    // The file bytes are decoded with the platform charset into a form field.
                    paramsLog.put("logFileContent", new String(FileUtils.readFileBytes(logFiles[i])));
                    // baseUrl is set to the absolute upload address for the call, so buildFullUrl
                    // leaves it unchanged, and is restored right after.
                    baseUrl = "https://api.example/restful//addLogToBackupConfig";
                    JSONObject requestResponse = callService("https://api.example/restful//addLogToBackupConfig", paramsLog);
                    baseUrl = savedBaseUrl;
                    log.info("logResponse:" + requestResponse.toString());
                }
            }
        }

        return response;
    }

    // Hook used by callWithRetry. It passes no download path, so the body comes back as a String.
    protected String callUrl(String url, Map parameters, CallParams callParams) throws Exception {
        return executeRequest(url, parameters, callParams, null);
    }

    // Unlike addCredentials, this adds username and password whenever credentials exist,
    // regardless of the base URL or of keys already present.
    public JSONObject registerDevice(String deviceId, String deviceToken) throws UnsupportedEncodingException, JSONException {
        HashMap params = new HashMap();
        if (getCredentials() != null) {
            params.put("username", getCredentials().getUsername());
            params.put("password", getCredentials().getPassword());
        }

        params.put("deviceId", deviceId);
        params.put("msgDeviceToken", deviceToken);
        params.put("applicationName", getApplicationName());
        return callService("registerDevice", params);
    }

    // Performs one HTTP exchange: build the query, open the connection, set timeouts and
    // authorization, send, answer one 401 Digest challenge, map error statuses to exceptions, then
    // read the body into a String or, with downloadPath, into that file, in which case it returns
    // null. Statuses other than 200 and 404 throw. An ErrorDetails header carrying JSON gives
    // CodedException E005 or E004; otherwise an IOException is thrown, which callWithRetry
    // retries. The baseUrl parameter hides the field of the same name.
    protected String executeRequest(String baseUrl, Map parameters, CallParams callParams, String downloadPath) throws Exception {

        HttpURLConnection conn = null;

        String resultString;
        long before;
        try {
            String url = baseUrl;

            before = System.currentTimeMillis();
            // The log line uses the masked query, so passwords stay out of the log.
            if (log.isDebugEnabled()) {
                log.debug("Calling " + baseUrl + "?" + buildQueryString(baseUrl, parameters, true) + (callParams != null ? " with CallParam" + callParams.toString() : ""));
            }

            byte[] postData = null;
            String query = "";
            // With no parameters the request carries no body and the GET URL is left as is.
            if (parameters != null && !parameters.isEmpty()) {
                query = buildQuery(baseUrl, parameters);
                if (shouldLogCall(baseUrl)) {
                    log.debug("Calling Posting " + baseUrl + "?" + buildQueryString(baseUrl, parameters, true));
                }

                // The same bytes are reused if a Digest retry is needed below.
                postData = query.getBytes();
            } else {
                log.warn("No parameters calling " + baseUrl);
            }

            URL realUrl;
            try {
                if (getHttpMethod().equals("GET")) {
                    if (query.length() > 0) {
                        url = baseUrl.contains("?") ? baseUrl + "&" + query : baseUrl + "?" + query;
                    }
                    log.debug("completeUrl :" + url);
                    realUrl = new URL(url);
                } else {
                    realUrl = new URL(baseUrl);
                }
            } catch (MalformedURLException e) {
                // A malformed URL surfaces as IllegalArgumentException. callWithRetry catches it
                // in its general branch, logs it and moves to the next attempt without a pause.
                throw new IllegalArgumentException("invalid url: " + baseUrl);
            }

            if (realUrl.getProtocol().toLowerCase().equals("https")) {
                // The TLS factory is reinstalled before every HTTPS connection.
                installTlsSocketFactory();
                HttpsURLConnection https = (HttpsURLConnection) realUrl.openConnection();
                conn = https;
                https.setHostnameVerifier(defaultHostnameVerifier);
            } else {
                conn = (HttpURLConnection) realUrl.openConnection();
            }

            conn.setUseCaches(false);
            // CallParams timeouts win only when positive; zero or negative values fall back to the
            // shared static ones.
            if (callParams != null && callParams.getReadTimeout() > 0) {
                conn.setReadTimeout(callParams.getReadTimeout());
            } else {
                conn.setReadTimeout(readTimeout);
            }

            if (callParams != null && callParams.getConnectTimeout() > 0) {
                conn.setConnectTimeout(callParams.getConnectTimeout());
            } else {
                conn.setConnectTimeout(connectTimeout);
            }

            String basicAuth;
            // A non-blank token selects Bearer; otherwise username:password is sent as Basic. A
            // blank or missing username sends no Authorization header.
            if (credentials != null && !StringUtils.isBlank(credentials.getUsername())) {
                if (!StringUtils.isBlank(credentials.getToken())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Authorization with token");
                    }

                    conn.setRequestProperty("Authorization", "Bearer " + credentials.getToken());
                } else {
                    basicAuth = credentials.getUsername().concat(":").concat(credentials.getPassword());
                    if (log.isDebugEnabled()) {
                        log.debug("Authorization with Basic authentication.");
                    }

                    byte[] auth = Base64.encode(basicAuth.getBytes(), 2);
                    conn.setRequestProperty("Authorization", "Basic " + new String(auth));
                }
            }

            if (!cookies.isEmpty()) {
                Iterator<String> it = cookies.keySet().iterator();

                while (it.hasNext()) {
                    String key = it.next();
                    // Cookies with a blank name are skipped.
                    if (!StringUtils.isBlank(key)) {
                        conn.setRequestProperty("Cookie", key + "=" + cookies.get(key));
                        if (log.isDebugEnabled()) {
                            log.debug("Cookie " + key + "=" + cookies.get(key));
                        }
                    }
                }
            }

            boolean status;
            if (getHttpMethod().equals("POST")) {
                conn.setDoOutput(true);
                // Fixed-length streaming needs the exact byte count before the body is written; a
                // missing body declares length 0.
                conn.setFixedLengthStreamingMode(postData != null ? postData.length : 0);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" + ";charset=" + "UTF-8");
                conn.setRequestProperty("WWW-Authenticate", "Basic realm=\"fake\"");
                OutputStream out = conn.getOutputStream();
                if (postData != null && postData.length > 0) {
                    out.write(postData);
                }

                // status records whether the first response was 200; later it decides whether read
                // failures are logged.
                status = conn.getResponseCode() == 200;
            } else {
                conn.setRequestMethod("GET");
                status = conn.getResponseCode() == 200;
            }

            // On a 401 that carries a challenge header, the request is repeated once on a new
            // connection with a Digest Authorization built from the challenge, keeping the method
            // and timeouts. The hashed uri is the path plus query, matching the request line. This
            // path reads getCredentials, so credentials must be set.
            if (conn.getResponseCode() == 401) {
                String authString = conn.getHeaderField("WWW-Authenticate");
                if (authString != null) {
                    log.debug("Autenticazione negata con status " + 401 + ", tento l'autenticazione Digest");
                    HttpURLConnection challenged = conn;
                    conn = (HttpURLConnection) realUrl.openConnection();
                    conn.setRequestMethod(challenged.getRequestMethod());
                    conn.setReadTimeout(challenged.getReadTimeout());
                    conn.setConnectTimeout(challenged.getConnectTimeout());
                    String uri = conn.getURL().getPath() + (StringUtils.isBlank(conn.getURL().getQuery()) ? "" : "?" + conn.getURL().getQuery());
                    String authContent = buildDigestAuthorization(authString, conn.getRequestMethod(), uri, getCredentials().getUsername(), getCredentials().getPassword());
                    conn.setRequestProperty("Authorization", authContent);
                    if (conn.getRequestMethod().equals("POST")) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" + ";charset=" + "UTF-8");
                        conn.getOutputStream().write(postData != null ? postData : new byte[0]);
                    }
                    status = conn.getResponseCode() == 200;
                }
            }

            // 404 is let through here and handled below; every other non-200 status becomes an
            // exception after the error body has been read for the log.
            if (conn.getResponseCode() != 200 && conn.getResponseCode() != 404) {
                String result = null;
                String error = null;

                try {
                    byte[] data;
                    if (conn.getErrorStream() != null && (data = FileUtils.readFully(conn.getErrorStream())) != null) {
                        result = new String(data);
                    }

                    if (shouldLogCall(baseUrl)) {
                        log.debug("Response : " + result);
                    }
                } catch (Exception ex) {
                    if (status) {
                        log.error("E004", "Error reading http response calling " + baseUrl + "?" + buildQueryString(baseUrl, parameters, true), ex);
                        if (baseUrl.indexOf("keepalive") == 0 && baseUrl.indexOf("getContactList") == 0) {
                            log.warn(baseUrl + ":No data response");
                        }
                    }
                }

                if (shouldLogCall(baseUrl)) {
                    log.debug("Status:" + conn.getResponseCode() + " Description Error :" + conn.getHeaderField("ErrorDetails") + " " + (result != null ? result : ""));
                }
                // ErrorDetails holds HTML-escaped JSON. Html.fromHtml unescapes it before parsing,
                // and its description becomes the exception message. A header that is not JSON
                // makes a JSONException escape instead.
                if (conn.getHeaderField("ErrorDetails") != null && conn.getHeaderField("ErrorDetails").length() > 0) {
                    error = Html.fromHtml(conn.getHeaderField("ErrorDetails")).toString();
                    JSONObject errorDescription = new JSONObject(error);
                    if (conn.getResponseCode() == 401) {
                        throw new CodedException("E005", errorDescription.getString("description"));
                    }

                    throw new CodedException("E004", errorDescription.getString("description"));
                }
                // Of the outcomes here, this IOException is the one that callWithRetry retries.
                throw new IOException("Service error :" + conn.getResponseCode() + " " + (result != null ? result : ""));
            }

            // A 404 with a download path fails, so no error page is written to the file.
            if (conn.getResponseCode() != 200) {
                log.warn("Http Status " + conn.getResponseCode() + " calling " + baseUrl);
                if (!StringUtils.isBlank(downloadPath)) {
                    throw new Exception("Error status :" + conn.getResponseCode());
                }
            }

            resultString = null;
            try {
                byte[] data;
                // With a download path the bytes go to the file and the result stays null.
                if (conn.getInputStream() != null && (data = FileUtils.readFully(conn.getInputStream())) != null) {
                    if (StringUtils.isBlank(downloadPath)) {
                        resultString = new String(data);
                    } else {
                        FileUtils.writeBytes(downloadPath, data);
                    }
                }

                try {
                    conn.getInputStream().close();
                } catch (Throwable ignored) {
                }

                if (shouldLogCall(baseUrl)) {
                    log.debug("Response : " + resultString);
                }
                if (conn.getResponseCode() != 200) {
                    throw new CodedException("E009", resultString, conn.getResponseCode());
                }
            } catch (Exception e) {
                if (status) {
                    log.error("E004", "Error reading http response calling " + baseUrl + (parameters != null && parameters.size() > 0 ? "?" + buildQueryString(baseUrl, parameters, true) : ""), e);
                }
            }

            conn.disconnect();

        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

        }

        // The elapsed time is logged only when no CallParams were passed.
        log.info("Called " + baseUrl + "?" + buildQueryString(baseUrl, parameters, true) + (callParams != null ? " with CallParam" + callParams.toString() : " in " + (System.currentTimeMillis() - before) + "ms"));
        return resultString;
    }

    // Writes a hand-built HTTP request on a plain or TLS socket. When waitForResponse is set, it
    // returns the header lines joined by newlines followed by up to Content-Length characters of
    // body; otherwise it returns an empty string. The request line uses httpVersion, and a Host
    // header is added only when sendHostHeader is set. Basic authorization comes from the URL's
    // user info or, failing that, from the credentials.
    public String sendRawRequest(String method, String fullUrl, boolean waitForResponse, String body) throws Exception {
        String response = "";
        URL url = new URL(fullUrl);
        String host = url.getHost();
        int port = url.getPort();
        // Without an explicit port, https maps to 443 and http to 80. The https test comes first
        // because "https" also starts with "http".
        if (port == -1) {
            if (fullUrl.startsWith("https")) {
                port = 443;
            } else if (fullUrl.startsWith("http")) {
                port = 80;
            }
        }

        // TLS sockets come from the default factory, which installTlsSocketFactory may have
        // replaced. Endpoint identification "HTTPS" makes the handshake check the certificate
        // against the host name.
        Socket socket = fullUrl.startsWith("https") ? HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port) : new Socket(host, port);
        if (socket instanceof SSLSocket) {
            SSLParameters tls = ((SSLSocket) socket).getSSLParameters();
            tls.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) socket).setSSLParameters(tls);
        }
        // The read timeout is the shared static readTimeout; CallParams are not consulted here.
        socket.setSoTimeout(getReadTimeout());
        if (!socket.isConnected()) {
            throw new Exception("Socket is not connected");
        }

        String uri = url.getFile();
        // A trailing '/' after a query is dropped, so "/send?to=1/" becomes "/send?to=1".
        if (uri.contains("?") && uri.endsWith("/")) {
            uri = uri.substring(0, uri.length() - 1);
        }

        int contentLength = 0;
        String httpCommand = method + " " + uri + " HTTP/" + httpVersion + "\r\n";
        httpCommand = httpCommand + "User-Agent: ExampleRestApi\r\n";
        if (isSendHostHeader()) {
            httpCommand = httpCommand + "Host: " + host + "\r\n";
        }

        String credential;
        if (!StringUtils.isBlank(url.getUserInfo())) {
            log.debug("Using basic authentication from url");
            credential = url.getUserInfo();
            httpCommand = httpCommand + "Authorization: Basic " + new String(Base64.encode(credential.getBytes(), 2)) + "\r\n";
        } else if (credentials != null && !StringUtils.isBlank(credentials.getUsername())) {
            credential = credentials.getUsername().concat(":").concat(credentials.getPassword());
            log.debug("Using basic authentication with " + credentials.getUsername());
            httpCommand = httpCommand + "Authorization: Basic " + new String(Base64.encode(credential.getBytes(), 2)) + "\r\n";
        }

        // With sendBlankLine the header block ends here with an empty line.
        if (isSendBlankLine()) {
            httpCommand = httpCommand + "\r\n";
        }

        // A body adds Content-Length, counted in characters of the String, followed by the empty
        // line that ends the headers.
        if (!StringUtils.isBlank(body)) {
            httpCommand = httpCommand + "Content-Length: " + body.length() + "\r\n\r\n";
        }

        // The logged copy hides the credentials of the Authorization header
        String loggedCommand = httpCommand.replaceAll("Authorization: Basic [^\\r\\n]*", "Authorization: Basic ***");
        log.debug("Sending command: -" + loggedCommand + "-" + HexUtils.toHex(loggedCommand.getBytes()));
        log.debug("Sending content: -" + body);
        DataOutputStream os = new DataOutputStream(socket.getOutputStream());
        BufferedReader is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        os.write(httpCommand.getBytes());
        if (!StringUtils.isBlank(body)) {
            os.write(body.getBytes());
        }

        os.flush();
        // A 100 ms pause follows the send, before any reading starts.
        Formats.sleepQuietly(100L);
        StringBuffer resp = new StringBuffer();
        String responseLine;
        if (waitForResponse) {
            // Header lines are collected until an empty line or the end of the stream. A
            // Content-Length header sets how many characters of body to read next.
            while ((responseLine = is.readLine()) != null && responseLine.length() > 0) {
                if (responseLine.startsWith("Content-Length: ")) {
                    contentLength = Integer.parseInt(responseLine.substring(responseLine.indexOf(58) + 1).trim());
                }

                resp.append(responseLine);
                resp.append("\n");
            }

            if (contentLength > 0) {
                StringBuilder content = new StringBuilder();

                int i;
                // Reads one char at a time until Content-Length characters have arrived or the
                // stream ends. Without Content-Length no body is read.
                while ((i = is.read()) != -1) {
                    content.append((char) i);
                    if (content.length() >= contentLength) {
                        break;
                    }
                }

                resp.append(content);
            }
        }

        is.close();
        response = resp.toString();
        socket.close();
        return response;
    }

    // Resolves the URL against the base URL and calls callUrl up to CallParams.getMaxRetries()
    // times, or the static maxRetries when no CallParams are given. Plain IOExceptions are retried
    // with a pause that doubles from 100 ms: with 5 attempts the waits are 100, 200, 400 and 800
    // ms, and the fifth failure is rethrown. UnknownHostException and CodedException are rethrown
    // at once. Other Throwables are logged and the next attempt starts without a pause; if every
    // attempt ends that way, or the count is 0, null is returned.
    public String callWithRetry(String url, Map parameters, CallParams callParams) throws IOException, JSONException, CodedException {
        String fullUrl = buildFullUrl(url);
        if (shouldLogCall(fullUrl)) {
            log.debug("call url " + fullUrl);
        }

        long sleepMillis = 100L;
        String result = null;
        int max = callParams != null ? callParams.getMaxRetries() : maxRetries;

        for (int retryCount = 1; retryCount <= max; ++retryCount) {
            if (shouldLogCall(fullUrl)) {
                log.debug("Attempt #" + retryCount + " to call " + fullUrl);
            }

            try {
                // In adaptive mode the first attempt runs with 500 ms timeouts after the current
                // ones are saved, and later attempts restore them. The timeouts are static, so
                // this also affects other instances calling at the same time.
                if (isAdaptiveTimeout()) {
                    if (retryCount == 1) {
                        saveTimeouts();
                        connectTimeout = timeoutUnset;
                        readTimeout = timeoutUnset;
                    } else {
                        restoreTimeouts();
                    }
                }

                result = callUrl(fullUrl, parameters, callParams);
                if (shouldLogCall(fullUrl) || retryCount > 1) {
                    log.info("url " + fullUrl + "?" + buildQueryString(fullUrl, parameters, true) + " called successfully");
                }

                return result;
            } catch (UnknownHostException uhe) {
                log.error("Failed to call " + fullUrl + "?" + buildQueryString(fullUrl, parameters, true), uhe);
                throw uhe;
            } catch (CodedException ce) {
                log.error(ce.getDetail(), "Failed to call " + fullUrl + "?" + buildQueryString(fullUrl, parameters, true), ce);
                throw ce;
            } catch (IOException ioe) {
                // On an emulator, a proxy-authentication error ends the call with null instead of
                // retrying.
                if (AppLicenseManager.isEmulator() && ioe.getMessage() != null && ioe.getMessage().indexOf("HTTP_PROXY_AUTH") > 0) {
                    return null;
                }

                if (retryCount == max) {
                    log.error("E004", "Failed " + retryCount + " calling " + fullUrl + "?" + buildQueryString(fullUrl, parameters, true), ioe);
                    throw ioe;
                }

                log.warn("Failed " + retryCount + ".Sleeping for " + sleepMillis + " ms before retry call " + fullUrl + "?" + buildQueryString(fullUrl, parameters, true));

                try {
                    // An interrupt restores the thread's interrupt flag and gives up with null.
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException ex2) {
                    log.warn("Thread interrupted: abort remaining retries!");
                    Thread.currentThread().interrupt();
                    return null;
                }

                if (sleepMillis == 1L) {
                    sleepMillis = 2000 + random.nextInt(1000);
                } else {
                    sleepMillis *= 2L;
                }
            } catch (Throwable e) {
                if (AppLicenseManager.isEmulator() && e.getMessage() != null && e.getMessage().indexOf("HTTP_PROXY_AUTH") > 0) {
                    return null;
                }

                log.error("E004", "Error during url call " + fullUrl, e);
            }
        }

        log.error("Failed to call " + fullUrl + "?" + buildQueryString(fullUrl, parameters, true));
        return result;
    }

    // Entry point for service calls. url may be a service name relative to the base URL or a full
    // URL equal to the current base URL.
    public JSONObject callService(String url, Map parameters) throws UnsupportedEncodingException, JSONException {
        return callServiceWithOptions(url, parameters, null);
    }

    // Turns the text from callWithRetry into a JSONObject and fills in responseCode and
    // responseDescription when they are missing. Codes set here: 0 for JSON without a code, 996
    // for text not starting with '{' (kept in responseRaw), 997 for a CodedException, 998 for any
    // other exception including unparsable JSON, and 999 for a null or empty reply. These codes
    // are stored as Strings, and callers read them with getInt, which converts numeric strings.
    public JSONObject callServiceWithOptions(String url, Map urlParams, CallParams callParams) throws UnsupportedEncodingException, JSONException {
        JSONObject responseObject = null;
        log.isDebugEnabled();

        String json = null;

        try {
            json = callWithRetry(url, urlParams, callParams);
            if (json != null && json.length() > 0) {
                boolean alreadyExpanded = false;
                if (!json.startsWith("{")) {
                    responseObject = new JSONObject();
                    responseObject.put("responseRaw", json);
                    alreadyExpanded = true;
                } else {
                    responseObject = new JSONObject(json);
                }

                if (!responseObject.has("responseCode")) {
                    responseObject.put("responseCode", alreadyExpanded ? "996" : "0");
                }

                if (!responseObject.has("responseDescription")) {
                    responseObject.put("responseDescription", alreadyExpanded ? "Json format error.detail in responseRaw" : (!responseObject.getString("responseCode").equals("0") ? "Error" : "Ok"));
                }
            } else {
                responseObject = (new JSONObject()).put("responseCode", "999");
                responseObject.put("responseDescription", "No response calling " + buildFullUrl(url) + "?" + buildQueryString(url, urlParams, true));
            }
        } catch (CodedException ce) {
            responseObject = (new JSONObject()).put("responseCode", "997");
            responseObject.put("responseDescription", ce.toString() + " calling " + buildFullUrl(url) + "?" + buildQueryString(url, urlParams, true) + " status:" + ce.getCode() + " " + json);
        } catch (Exception ex) {
            responseObject = (new JSONObject()).put("responseCode", "998");
            responseObject.put("responseDescription", ex.toString() + " calling " + buildFullUrl(url) + "?" + buildQueryString(url, urlParams, true) + " cause:" + (ex.getCause() != null ? ex.getCause().toString() : "unknow") + " " + json);
        }

        return responseObject;
    }

    // Sends the build and identifiers to the getLastVersion service relative to the base URL and
    // returns the callService result as is, error codes included.
    public JSONObject getLastVersion(String appName, String appBuild, String licenseId, String deviceId, String language, String vmDeviceId) throws UnsupportedEncodingException, JSONException {
        Map params = new HashMap();
        params.put("appName", appName);
        params.put("language", language);
        params.put("deviceId", deviceId);
        params.put("licenseId", licenseId);
        params.put("appBuild", appBuild);
        params.put("vmDeviceId", vmDeviceId);
        return callService("getLastVersion", params);
    }

    // Returns the slash-terminated base, or the temporary absolute URL while a swapped call is
    // running.
    public String getBaseUrl() {
        return baseUrl;
    }

    public String buildFullUrl(String url) {
        if (!StringUtils.isBlank(baseUrl) && !baseUrl.equals(url)) {
            String s = baseUrl;
            if (baseUrl.endsWith("/") && StringUtils.isBlank(url)) {
                s = baseUrl.substring(0, baseUrl.length() - 1);
            }

            url = s + url;
        }

        return url;
    }

    public JSONObject getConfig(String licenseId, String dateToCheck, JSONObject currentLicense) throws UnsupportedEncodingException, JSONException, CodedException {
        return getConfigWithHash(licenseId, dateToCheck, currentLicense, null);
    }

    // Requests the configuration. When the base URL already contains "GetConfig", the empty name
    // makes buildFullUrl use the base without its trailing '/'. Response codes 0 and 1 are
    // accepted and anything else throws E050. Only importLicense, and config when
    // JsonUtils.hasValue reports one, are copied into the returned object.
    public JSONObject getConfigWithHash(String licenseId, String dateToCheck, JSONObject currentLicense, String hash) throws UnsupportedEncodingException, JSONException, CodedException {
        HashMap params = buildConfigParams(licenseId, dateToCheck, currentLicense);
        addCredentials(params);
        // The hash and the device token are sent only when non-blank.
        if (!StringUtils.isBlank(hash)) {
            params.put("filesRepositoryHash", hash);
        }

        if (!StringUtils.isBlank(getDeviceToken())) {
            params.put("msgDeviceToken", getDeviceToken());
        }

        JSONObject returnElements = new JSONObject();
        JSONObject response = callService(getBaseUrl().contains("GetConfig") ? "" : "GetConfig", params);
        if (response.getInt("responseCode") != 0 && response.getInt("responseCode") != 1) {
            throw new CodedException("E050", response.getString("responseDescription"));
        }

        if (response.has("importLicense")) {
            returnElements.put("importLicense", response.getBoolean("importLicense"));
        }

        if (JsonUtils.hasValue(response, "config")) {
            returnElements.put("config", response.getString("config"));
        }

        return returnElements;
    }

    // Missing license data becomes licenseDeviceId "" and licenseId "0", both when license is null
    // and when a field is absent. buildQueryString leaves out blank values, so the ""
    // licenseDeviceId does not reach the request. A JSONException while reading is logged and
    // leaves the map partly filled.
    public HashMap buildConfigParams(String licenseId, String dateToCheck, JSONObject license) {
        HashMap params = new HashMap();
        params.put("applicationName", getApplicationName());
        params.put("id", licenseId);
        params.put("setConfigTimestamp", dateToCheck);
        if (license != null) {
            try {
                if (license.has("deviceId")) {
                    params.put("licenseDeviceId", license.getString("deviceId"));
                } else {
                    params.put("licenseDeviceId", "");
                }

                if (license.has("prog")) {
                    params.put("licenseId", license.getString("prog"));
                } else {
                    params.put("licenseId", "0");
                }
            } catch (JSONException ex) {
                log.error(ex);
            }
        } else {
            params.put("licenseDeviceId", "");
            params.put("licenseId", "0");
        }

        return params;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getHttpVersion() {
        return httpVersion;
    }

    // Same pattern as getLastVersion: a relative service name, and the callService result returned
    // as is.
    public JSONObject getRenewal(String licenseId, String deviceId, String prefLanguage, String expirationDate) throws UnsupportedEncodingException, JSONException {
        Map params = new HashMap();
        params.put("language", prefLanguage);
        params.put("deviceId", deviceId);
        params.put("licenseId", licenseId);
        params.put("expirationDate", expirationDate);
        return callService("getRenewal", params);
    }
}
