/*
 * Wraps the server API as static calls that each send an HTTPS POST with URL-encoded form fields
 * and interpret the reply. Each call builds a parameter list that starts with the token t and the
 * platform p, and most also add the app version v and parser generation pg. The list is turned
 * into a body by getQuery and handed to apiCall or apiCallWithContentType. The public methods
 * other than downloadConfigPart catch every exception and report failure as -1, null, false or
 * "ERROR". downloadConfigPart fetches a config file with a plain GET and lets its exceptions
 * propagate.
 */
package at.selvonix.selvonix;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SelvoNixAPI {

    /**
     * Endpoint URLs for the POST calls below.
     */
    private static String GET_CURRENT_CONFIG_VERSION_URL = "https://db.example/api/get_current_config_version.php";
    private static String GET_CURRENT_CONFIG_URL = "https://db.example/api/get_current_config.php";
    private static String CONFIG_FEEDBACK_URL = "https://db.example/api/config_feedback.php";
    private static String PN_REGISTER_URL = "https://db.example/api/pn_register.php";
    private static String PN_DEREGISTER_URL = "https://db.example/api/pn_deregister.php";
    private static String CONTACT_FORM_URL = "https://db.example/api/contact_form.php";
    public static String SHARED_URL = "https://db.example/shared";

    /**
     * Host only, without a scheme, because downloadConfigPart passes it as the authority to the
     * multi-argument URI constructor.
     */
    private static String SELVONIX_APPCONFIG_BASEURL = "db.example";


    /**
     * Sends params as a POST body and returns the open response stream together with the
     * Content-Type header, so the caller can tell a config document from an error line; the caller
     * must close the stream. Any status outside 200 to 299 is logged and thrown as an Exception.
     */
    private static Pair<InputStream, String> apiCallWithContentType(String urlString, List<NameValuePair> params) throws Exception {
        URL url = new URL(urlString);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        // Connecting may take up to 15 seconds and each read up to 10 seconds before a timeout
        // exception is thrown.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // The body must be written and closed before getResponseCode, which sends the request and
        // waits for the reply.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(params));
        writer.close();
        os.close();
        conn.connect();
        int response = conn.getResponseCode();
        if (response < 200 || response > 299) {
            Log.e("at.selvonix.selvonix.SelvoNixAPI.apiCall", "Error with API call: HTTP response: " + response);
            throw new Exception("Error with API call");
        }
        InputStream is = conn.getInputStream();

        return new Pair<InputStream, String>(is, conn.getContentType());
    }

    /**
     * Same request as apiCallWithContentType, but returns a UTF-8 reader over the body that the
     * caller must close.
     */
    private static BufferedReader apiCall(String urlString, List<NameValuePair> params) throws Exception {
        URL url = new URL(urlString);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(params));
        writer.close();
        os.close();
        conn.connect();
        int response = conn.getResponseCode();
        if (response < 200 || response > 299) {
            Log.e("at.selvonix.selvonix.SelvoNixAPI.apiCall", "Error with API call: HTTP response: " + response);
            throw new Exception("Error with API call");
        }
        InputStream is = conn.getInputStream();

        return new BufferedReader(new InputStreamReader(is, "UTF-8"));
    }

    /**
     * Returns the server's config version, or -1 on any failure. A reply line such as "OK 42" is
     * parsed from index 3, skipping OK and one separator, which gives 42. A line not starting with
     * OK, a missing line or a non-numeric remainder all end in -1.
     */
    public static int getCurrentConfigVersion(String securityToken, int parserGeneration, String appVersion) {

        int rval = -1;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("t", securityToken));
            params.add(new BasicNameValuePair("p", "android"));
            params.add(new BasicNameValuePair("v", appVersion));
            params.add(new BasicNameValuePair("pg", Integer.valueOf(parserGeneration).toString()));

            BufferedReader r = apiCall(GET_CURRENT_CONFIG_VERSION_URL, params);
            String l = r.readLine();
            r.close();
            if (!l.startsWith("OK")) {
                Log.e("at.selvonix.selvonix.SelvoNixAPI.getCurrentConfigVersion", "Error getting the current config version: " + l);
                rval = -1;
            } else {
                rval = Integer.parseInt(l.substring(3));
                Log.d("at.selvonix.selvonix.SelvoNixAPI.getCurrentConfigVersion", "getCurrentConfigVersion: " + Integer.valueOf(rval).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rval;
    }

    /**
     * Returns the config body stream when the server labels it text/xml. Otherwise it reads the
     * first line as an error message and returns null. A returned stream belongs to the caller,
     * who must close it.
     */
    public static InputStream getCurrentConfig(String securityToken, int parserGeneration, String appVersion) {
        InputStream rval = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("t", securityToken));
            params.add(new BasicNameValuePair("p", "android"));
            params.add(new BasicNameValuePair("v", appVersion));
            params.add(new BasicNameValuePair("pg", Integer.valueOf(parserGeneration).toString()));

            Pair<InputStream, String> p = apiCallWithContentType(GET_CURRENT_CONFIG_URL, params);
            // A missing Content-Type header is treated like an error reply.
            if (p.b != null && p.b.startsWith("text/xml")) {
                Log.d("at.selvonix.selvonix.SelvoNixAPI.getCurrentConfig", "getCurrentConfig success");
                rval = p.a;
            } else {
                // The error line is decoded with the platform default charset, unlike apiCall,
                // which uses UTF-8.
                BufferedReader rdr = new BufferedReader(new InputStreamReader(p.a));
                String l = rdr.readLine();
                rdr.close();
                Log.e("at.selvonix.selvonix.SelvoNixAPI.getCurrentConfig", "Error getting the current config: " + l);
                rval = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rval;
    }

    /**
     * Reports to the server how applying configVersion went, with the error code, message and
     * extra info; null texts are sent as empty fields. Returns true only when the reply starts
     * with OK.
     */
    public static boolean configFeedback(String securityToken, int parserGeneration, String appVersion,
                                         int configVersion, int errorCode, String errorMessage,
                                         String additionalInfo) {

        boolean rval = false;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("t", securityToken));
            params.add(new BasicNameValuePair("p", "android"));
            params.add(new BasicNameValuePair("v", appVersion));
            params.add(new BasicNameValuePair("pg", Integer.valueOf(parserGeneration).toString()));
            params.add(new BasicNameValuePair("cv", Integer.valueOf(configVersion).toString()));
            params.add(new BasicNameValuePair("ec", Integer.valueOf(errorCode).toString()));
            params.add(new BasicNameValuePair("em",  errorMessage == null ? "" : errorMessage));
            params.add(new BasicNameValuePair("ai",  additionalInfo == null ? "" : additionalInfo));

            BufferedReader r = apiCall(CONFIG_FEEDBACK_URL, params);
            String l = r.readLine();
            r.close();
            if (!l.startsWith("OK")) {
                Log.e("at.selvonix.selvonix.SelvoNixAPI.configFeedback", "Error providing config feedback: " + l);
                rval = false;
            } else {
                rval = true;
                Log.d("at.selvonix.selvonix.SelvoNixAPI.configFeedback", "Successfully provided config feedback: " + errorMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rval;
    }

    /**
     * Sends the push registration id rt together with the token. Returns true only for an OK
     * reply, and false for any other reply, a missing line or an exception.
     */
    public static boolean pnRegister(String securityToken, String registerId,
                                     int parserGeneration, String appVersion) {
        try {
            boolean rval = false;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("t", securityToken));
            params.add(new BasicNameValuePair("rt", registerId));
            params.add(new BasicNameValuePair("p", "android"));
            params.add(new BasicNameValuePair("v", appVersion));
            params.add(new BasicNameValuePair("pg", Integer.valueOf(parserGeneration).toString()));

            BufferedReader r = apiCall(PN_REGISTER_URL, params);
            String l = r.readLine();
            r.close();
            if (!l.startsWith("OK")) {
                Log.e("at.selvonix.selvonix.SelvoNixAPI.pnRegister", "Error registering GCM with the server: " + l);
            } else {
                Log.d("at.selvonix.selvonix.SelvoNixAPI.pnRegister", "Successfully registered GCM with the server");
                rval = true;
            }

            return rval;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Works like pnRegister but sends only the token, the id and the platform, without version
     * fields.
     */
    public static boolean pnDeregister(String securityToken, String registerId) {

        try {
            boolean rval = false;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("t", securityToken));
            params.add(new BasicNameValuePair("rt", registerId));
            params.add(new BasicNameValuePair("p", "android"));

            BufferedReader r = apiCall(PN_DEREGISTER_URL, params);
            String l = r.readLine();
            r.close();
            if (!l.startsWith("OK")) {
                Log.e("at.selvonix.selvonix.SelvoNixAPI.pnDeregister", "Error deregistering GCM from the server: " + l);
            } else {
                Log.d("at.selvonix.selvonix.SelvoNixAPI.pnDeregister", "Successfully deregistered GCM from the server");
                rval = true;
            }

            return rval;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Joins the pairs into a form-encoded body in list order, UTF-8 encoding names and values; t =
     * "a b" and p = "android" give t=a+b&p=android, and an empty list gives an empty body.
     */
    private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            // The first flag puts an ampersand only between pairs, never before the first one.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Downloads one config file into outputFile from a path built from the app id, token, config
     * version and parser generation. With appId 12, version 7, generation 3 and file a.xml, the
     * path is /appconfig/app12_<token>/7_3/a.xml. Network and file errors propagate to the caller.
     */
    public static void downloadConfigPart(String filename, String securityToken, int parserGeneration,
                                          String appId, int configVersion, File outputFile) throws IOException, MalformedURLException, URISyntaxException {

        // Locale.US keeps the %d output in ASCII digits whatever the device locale is.
        String urlPath = String.format(Locale.US, "/appconfig/app%s_%s/%d_%d/%s",
                appId, securityToken, configVersion, parserGeneration, filename);
        // The multi-argument URI constructor quotes characters that are not allowed in a path, and
        // toASCIIString then percent-encodes any non-ASCII ones, so the token and file name need
        // no manual escaping.
        URI uri = new URI("https", SELVONIX_APPCONFIG_BASEURL, urlPath, null);
        // The URL contains the security token, so only the file name is logged
        Log.d("at.selvonix.selvonix.SelvoNixAPI.downloadConfigPart", "Downloading " + filename);
        // FileUtils.copyURLToFile creates missing parent directories and overwrites an existing
        // outputFile.
        FileUtils.copyURLToFile(new URL(uri.toASCIIString()), outputFile);
    }


    /**
     * Submits the contact form fields after the fixed parameters and returns the server's first
     * reply line as it is, whether or not it starts with OK. Only an exception or a missing reply
     * line gives "ERROR".
     */
    public static String contactFormSubmit(List<NameValuePair> fields,
                                           String securityToken, String installationId, int parserGeneration,
                                           String appVersion, int configVersion) {
        String rval = "ERROR";
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("t", securityToken));
            params.add(new BasicNameValuePair("p", "android"));
            params.add(new BasicNameValuePair("v", appVersion));
            params.add(new BasicNameValuePair("pg", Integer.valueOf(parserGeneration).toString()));
            params.add(new BasicNameValuePair("cv", Integer.valueOf(configVersion).toString()));
            params.add(new BasicNameValuePair("iid", installationId));
            // Form fields follow the fixed pairs, so a field named like one of them is sent as a
            // second entry with that key.
            params.addAll(fields);

            BufferedReader r = apiCall(CONTACT_FORM_URL, params);
            String l = r.readLine();
            r.close();
            if (!l.startsWith("OK")) {
                Log.e("at.selvonix.selvonix.SelvoNixAPI.contactFormSubmit", "Error submitting the contact form: " + l);
            } else {
                Log.d("at.selvonix.selvonix.SelvoNixAPI.contactFormSubmit", "contactFormSubmit: " + l);
            }
            rval = l;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rval;
    }
}
