/*
 * Sends form-encoded POST requests to the account backend and provides static helpers for loading
 * overlays and IPv4 checks. sendRequest reads the gateway type from the "MyPrefs" preferences and
 * builds the body from a function name and its arguments. It then installs process-wide TLS
 * settings from TrustAllManager and CertHostnameVerifier, posts the body and returns the response
 * text. Passwords are sent only as a salted SHA-256 hex digest from hexDigest, and usernames go
 * through base64UrlEncode.
 */
package im.zpn.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.vpn.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.conn.ssl.SSLSocketFactory;

public final class ApiClient
{
    final String secret = "";
    final String token = "";

    SharedPreferences prefs;

    /**
     * Uppercase digits; hexDigest lowercases its result afterwards.
     */
    protected static final char[] HEX_DIGITS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * The empty strings add nothing, so the result is 658 followed by 95, the string "65895".
     */
    public static String getApiVersionKey()
    {
        String apiVersionKey = new String(new char[] {});
        apiVersionKey = apiVersionKey + (new String(new char[] {}));

        apiVersionKey = apiVersionKey + Integer.toString(658);
        apiVersionKey = apiVersionKey + (new String(new char[] {}));
        apiVersionKey = apiVersionKey + Integer.toString(95);
        apiVersionKey = apiVersionKey + (new String(new char[] {}));

        return apiVersionKey;
    }

    public ApiClient(Activity activity)
    {
        super();
        this.prefs = activity.getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    public static void showLoadingPanel(View v)
    {
        try
        {
            int height = 0;
            WindowManager wm = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
            // API 13 and later use getSize; older devices fall back to Display.getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                // The panel's minimum height is set to the full display height in pixels.
                height = size.y;
            }
            else
            {
                Display display = wm.getDefaultDisplay();
                height = display.getHeight();  // deprecated
            }
            ((RelativeLayout) v.findViewById(R.id.loadingPanel)).setMinimumHeight(height);
            ((RelativeLayout) v.findViewById(R.id.loadingPanel)).setVisibility(View.VISIBLE);
        }
        catch (Exception ex){}
    }

    public static void hideLoadingPanel(View v)
    {
        try
        {
            ((RelativeLayout) v.findViewById(R.id.loadingPanel)).setVisibility(View.GONE);
        }
        catch (Exception ex){}
    }

    public static void showFullLoadingPanel(View v)
    {
        try
        {
            int height = 0;
            WindowManager wm = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                height = size.y;
            }
            else
            {
                Display display = wm.getDefaultDisplay();
                height = display.getHeight();  // deprecated
            }
            ((RelativeLayout) v.findViewById(R.id.loadingFullPanel)).setMinimumHeight(height);
            ((RelativeLayout) v.findViewById(R.id.loadingFullPanel)).setVisibility(View.VISIBLE);
        }
        catch (Exception ex){}
    }

    public static void hideFullLoadingPanel(View v)
    {
        try
        {
            ((RelativeLayout) v.findViewById(R.id.loadingFullPanel)).setVisibility(View.GONE);
        }
        catch (Exception ex){}
    }

    /**
     * Returns false when the panel is hidden, missing, or not a RelativeLayout.
     */
    public static boolean isLoadingPanelVisible(View v)
    {
        boolean isLoadingPanelVisible = false;
        try
        {
            isLoadingPanelVisible = ((RelativeLayout) v.findViewById(R.id.loadingPanel)).getVisibility() == View.VISIBLE;
        }
        catch (Exception ex){}
        return isLoadingPanelVisible;
    }

    /**
     * data[0] names the function, data[1] is the username, data[2] the password (the location id
     * for easy_change_location) and data[3] an extra value. A missing index throws, and any
     * failure, network or otherwise, returns the empty string, so callers cannot tell an error
     * from an empty reply.
     */
    public final String sendRequest(String[] data)
    {
        String output = "";
        String function = data[0];

        String gateway = this.prefs.getString("gwtype", "google");
        String api_key = "";
        // Traced: "15" + "" + "3" + "4" gives "1534"; the salt below is "24".
        api_key += Integer.toString(10 + 5);
        api_key += "";
        api_key += Integer.toString(2 + 1);
        api_key += "4";
        String salt = "" + Integer.toString(10 + 14);

        try
        {
            String connectTo = "https://www.google.com";

            if (gateway.equals("api"))
            {
                connectTo = "https://api.gateway.example/gw.php";
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new TrustAllManager(this) }, new SecureRandom());
            // Both defaults are static on HttpsURLConnection, so they apply to every HTTPS
            // connection opened afterwards in the process, not only this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new CertHostnameVerifier(this));

            String params = "device=android&version=" + this.prefs.getString("VERSION", "") + "&api_version=1.0.5&api_key=" + api_key + "&function=" + function;
            if (function.equals("change_location"))
            {
                // The password field is the SHA-256 hex of username + password + salt; for user
                // "a" and password "b", that is the digest of "ab24".
                params += "&locationId=" + data[3] + "&username=" + base64UrlEncode(data[1]) + "&password=" + hexDigest(data[1] + data[2] + salt);
            }
            else if (function.equals("list_locations"))
            {
                params += "&username=" + base64UrlEncode(data[1]) + "&password=" + hexDigest(data[1] + data[2] + salt);
            }
            else if (function.equals("new_invoice"))
            {
                // data[3] is appended as is, so it must already begin with "&" and be
                // form-encoded.
                params += data[3] + "&username=" + base64UrlEncode(data[1]) + "&password=" + hexDigest(data[1] + data[2] + salt);
            }
            else if (function.equals("verify_android"))
            {
                params += data[3] + "&username=" + base64UrlEncode(data[1]) + "&password=" + hexDigest(data[1] + data[2] + salt);
            }
            else if (function.equals("stat"))
            {
                params += "&username=" + base64UrlEncode(data[1]) + "&password=" + hexDigest(data[1] + data[2] + salt);
            }
            else if (function.equals("rate_app"))
            {
                // The val and locationId values are appended without URL encoding.
                params += "&val=" + data[3] + "&username=" + base64UrlEncode(data[1]) + "&password=" + hexDigest(data[1] + data[2] + salt);
            }
            else if (function.equals("share_app"))
            {
                params += "&val=" + data[3] + "&username=" + base64UrlEncode(data[1]) + "&password=" + hexDigest(data[1] + data[2] + salt);
            }
            else if (function.equals("login"))
            {
                params += "&username=" + base64UrlEncode(data[1]) + "&password=" + hexDigest(data[1] + data[2] + salt);
            }
            else if (function.equals("easy_signup"))
            {
                // no extra parameters
            }
            else if (function.equals("easy_login"))
            {
                params += "&username=" + base64UrlEncode(data[1]);
            }
            else if (function.equals("easy_stat"))
            {
                params += "&username=" + base64UrlEncode(data[1]);
            }
            else if (function.equals("easy_list_locations"))
            {
                params += "&username=" + base64UrlEncode(data[1]);
            }
            else if (function.equals("easy_change_location"))
            {
                // Here the location id comes from data[2], not data[3].
                params += "&locationId=" + data[2] + "&username=" + base64UrlEncode(data[1]);
            }

            URL url = new URL(connectTo);

            HttpURLConnection conn = ((HttpURLConnection) url.openConnection());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Close");
            // 120000 ms, two minutes, for connecting and again for reading.
            conn.setConnectTimeout(120000);
            conn.setReadTimeout(120000);

            if (gateway.equals("google"))
            {
                conn.setRequestProperty("Host", "");
            }
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(params);
            writer.flush();
            writer.close();

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line breaks, so a multi-line reply comes back joined on one line.
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }
            br.close();

            conn.disconnect();

            // The hostname verifier is reset to strict on both the success and failure paths.
            HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            output = sb.toString();
        }
        catch (Exception ex)
        {
            HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        }
        return output;
    }

    /**
     * Standard Base64 with plus replaced by minus, slash by underscore and equals padding by
     * comma, using the platform default charset for the bytes. "ab?" encodes to "YWI/" and becomes
     * "YWI_"; "a" gives "YQ==" and then "YQ,,".
     */
    public static String base64UrlEncode(String input){
        String result = Base64.encodeBase64String(input.getBytes());
        result = result.replace("+", "-");
        result = result.replace("/", "_");
        result = result.replace("=", ",");
        return result;
    }

    /**
     * Splits each digest byte into its high and low nibbles; a byte of -1 gives "FF", lowercased
     * to "ff", so the result is always 64 characters.
     */
    private static String hexDigest(String input) throws NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        digest.update(input.getBytes());
        byte[] bytes = digest.digest();
        char[] arrayOfChar = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking with 0xFF maps negative bytes to 0..255, so the shift and the low mask both
            // index HEX_DIGITS within 0..15.
            int bb = bytes[i] & 0xFF;
            arrayOfChar[(i * 2)] = HEX_DIGITS[(bb >>> 4)];
            arrayOfChar[(i * 2 + 1)] = HEX_DIGITS[(bb & 0xF)];
        }
        String hash = new String(arrayOfChar);
        hash = hash.toLowerCase(Locale.ENGLISH);
        return hash;
    }

    public static boolean isValidIpAddress(String address)
    {
        boolean isValid = false;
        try
        {
            if(address != null && !address.isEmpty()){
                address = address.trim();
                if(!(address.length() < 6 || address.length() > 15)){
                    Pattern pattern = Pattern.compile("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$");
                    Matcher matcher = pattern.matcher(address);
                    isValid = matcher.matches();
                }
            }
        }
        catch(PatternSyntaxException e){
            isValid = false;
        }
        return isValid;
    }
}
