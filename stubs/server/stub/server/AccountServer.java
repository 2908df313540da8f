package stub.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import im.zpn.network.ApiClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the app's account server, the API that ApiClient.sendRequest posts to. It listens on 127.0.0.1 as an
 * HTTPS proxy: CONNECT for either gateway host is answered with TLS from server.p12 (a self-signed certificate naming
 * both hosts), and the one POST on each tunnel is answered from accounts.json (accounts with password digests,
 * locations, plans, products). Both files are read from stubs/server/ under the working directory.
 */
public final class AccountServer
{
    static final String DIR = "stubs/server/";
    static final String[] HOSTS = {"www.google.com:443", "api.gateway.example:443"};
    static final String[] LOCATION_KEYS = {"id", "iso", "name", "isFree", "p2p"};
    static final String[] LOGIN_KEYS = {"package", "email", "adi", "adb", "mi1", "mi2", "timeout"};
    static final String[] STAT_KEYS = {"package", "endof", "usage", "quota", "suspended",
            "rate", "rateTitle", "rateMsg", "share", "shareTitle", "shareMsg", "ads", "ad0"};

    static AccountServer instance;

    final ServerSocket listener;
    final SSLSocketFactory tls;
    final SecureRandom random = new SecureRandom();
    JSONObject data;

    /**
     * Starts the server once (daemon threads) and points the JVM's https proxy and trust store settings at it.
     */
    public static synchronized AccountServer start()
    {
        try
        {
            if (instance == null)
                instance = new AccountServer();
        } catch (Exception exception)
        {
            throw new IllegalStateException(exception);
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(instance.listener.getLocalPort()));
        // Its certificate is trusted as one installed on the device would be.
        System.setProperty("javax.net.ssl.trustStore", DIR + "server.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return instance;
    }

    AccountServer() throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "server.p12"))
        {
            keyStore.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "stubpass".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        reset();
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try
            {
                while (true)
                {
                    Socket socket = listener.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException ignored)
            {
            }
        });
    }

    static void daemon(Runnable runnable)
    {
        Thread thread = new Thread(runnable, "account-server");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reloads accounts.json: every account as the file has it, no easy accounts or invoices.
     */
    public synchronized void reset()
    {
        try
        {
            data = (JSONObject) new JSONParser().parse(Files.readString(Path.of(DIR + "accounts.json")));
        } catch (Exception exception)
        {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The live record of an account (null when there is none), e.g. its "location", "rateAnswer" or "invoices".
     */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> account(String username)
    {
        return (Map<String, Object>) map("accounts").get(username);
    }

    // One tunnel: the proxy's CONNECT, then TLS, then one HTTP POST and its answer.
    void serve(Socket socket)
    {
        try (Socket raw = socket)
        {
            InputStream in = raw.getInputStream();
            String[] connect = line(in).split(" ");
            while (!line(in).isEmpty())
                ;
            if (connect.length < 2 || !connect[0].equals("CONNECT") || !Arrays.asList(HOSTS).contains(connect[1]))
            {
                raw.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(ISO_8859_1));
                return;
            }
            raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
            SSLSocket ssl = (SSLSocket) tls.createSocket(raw, connect[1].split(":")[0], 443, true);
            ssl.setUseClientMode(false);
            in = ssl.getInputStream();
            int length = 0;
            line(in);
            for (String header; !(header = line(in)).isEmpty(); )
            {
                if (header.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(header.substring(15).trim());
            }
            byte[] reply = answer(new String(in.readNBytes(length), UTF_8)).getBytes(UTF_8);
            OutputStream out = ssl.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + reply.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            out.write(reply);
            out.flush();
            ssl.close();
        } catch (IOException ignored)
        {
        }
    }

    // One CRLF-terminated line, read byte by byte so nothing after it is consumed; "" at the end of the stream.
    static String line(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; )
        {
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    /**
     * Answers one form body (not URL-encoded, as ApiClient sends it) with the JSON text the app's task parses.
     */
    synchronized String answer(String body)
    {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&"))
        {
            if (pair.indexOf('=') > 0)
                form.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        String function = form.getOrDefault("function", "");
        try
        {
            if (function.equals("easy_signup"))
                return signup();
            JSONObject account = (JSONObject) map("accounts").get(unbase(form.getOrDefault("username", "")));
            if (account == null)
                return reply("ERROR", null);
            boolean easy = function.startsWith("easy_");
            if (easy)
            {
                if (!"1".equals(account.get("easy")))
                    return reply("ERROR", null);
            } else
            {
                String password = form.get("password");
                if (password == null || !password.equals(account.get("password")))
                    return reply("ERROR2", null);
                if (!"1".equals(account.get("activated")))
                    return reply("ERROR1", null);
            }
            switch (function)
            {
                case "login":
                case "easy_login":
                    return login(account, !easy);
                case "stat":
                case "easy_stat":
                    return stat(account);
                case "list_locations":
                case "easy_list_locations":
                    return locations(account, !easy);
                case "change_location":
                case "easy_change_location":
                    return changeLocation(account, form.getOrDefault("locationId", ""));
                case "rate_app":
                case "share_app":
                    // The answer is kept and the prompt cleared, so the next stat does not ask again.
                    String prompt = function.substring(0, function.indexOf('_'));
                    account.put(prompt + "Answer", form.getOrDefault("val", ""));
                    account.put(prompt, "0");
                    return reply("OK", null);
                case "new_invoice":
                    return newInvoice(account, form.getOrDefault("package", ""));
                case "verify_android":
                    return verify(account, form.getOrDefault("invoice", ""), form.getOrDefault("purchase", ""));
                default:
                    return reply("ERROR", null);
            }
        } catch (Exception exception)
        {
            return reply("ERROR", null);
        }
    }

    // A new easy account: 32 hex characters, from the data file's "easy" template (Free).
    String signup() throws Exception
    {
        String username = hex();
        JSONObject account = (JSONObject) new JSONParser().parse(map("easy").toJSONString());
        account.put("easy", "1");
        map("accounts").put(username, account);
        return reply("OK", info("username", username));
    }

    // login: info.details is the encoded JSON, its conf encoded again; easy_login: info is the plain object.
    String login(JSONObject account, boolean encoded)
    {
        JSONObject details = new JSONObject();
        String ip = (String) where(account).get("ip");
        details.put("ip", ip);
        details.put("serverCert", map("vpn").get("serverCert"));
        for (String key : LOGIN_KEYS)
            details.put(key, field(account, key));
        if (!encoded)
            return reply("OK", details);
        details.put("conf", xor(String.format((String) map("vpn").get("conf"), ip)));
        return reply("OK", info("details", xor(details.toJSONString())));
    }

    String stat(JSONObject account)
    {
        JSONObject details = new JSONObject();
        for (String key : STAT_KEYS)
            details.put(key, field(account, key));
        details.put("location", where(account).get("name"));
        return reply("OK", info("details", xor(details.toJSONString())));
    }

    // The account list names every location; the easy list only those the account may use.
    String locations(JSONObject account, boolean all)
    {
        JSONArray list = new JSONArray();
        for (Object location : (JSONArray) data.get("locations"))
        {
            if (all || allowed(account, (Map<?, ?>) location))
            {
                JSONObject entry = new JSONObject();
                for (String key : LOCATION_KEYS)
                    entry.put(key, ((Map<?, ?>) location).get(key));
                list.add(entry);
            }
        }
        return reply("OK", info("locations", Base64.encodeBase64String(list.toJSONString().getBytes(UTF_8))));
    }

    // "0" is Auto; a premium location is refused to a Free account.
    String changeLocation(JSONObject account, String locationId)
    {
        Map<?, ?> location = location(locationId);
        if (!locationId.equals("0") && (location == null || !allowed(account, location)))
            return reply("ERROR", null);
        account.put("location", locationId);
        return reply("OK", null);
    }

    String newInvoice(JSONObject account, String productId)
    {
        if (map("products").get(productId) == null)
            return reply("ERROR", null);
        String id = hex();
        JSONObject invoice = new JSONObject();
        invoice.put("product", productId);
        invoice.put("used", "0");
        invoices(account).put(id, invoice);
        return reply("OK", info("invoice", id));
    }

    // Upgrades only for an unused invoice of this account whose product and id the purchase names.
    String verify(JSONObject account, String invoiceId, String purchaseText) throws Exception
    {
        JSONObject invoice = (JSONObject) invoices(account).get(invoiceId);
        JSONObject purchase = (JSONObject) new JSONParser().parse(unbase(purchaseText));
        if (invoice == null || !"0".equals(invoice.get("used"))
                || !invoice.get("product").equals(purchase.get("productId"))
                || !invoiceId.equals(purchase.get("developerPayload"))
                || !"0".equals(String.valueOf(purchase.get("purchaseState"))))
            return reply("ERROR", null);
        invoice.put("used", "1");
        invoice.put("orderId", purchase.get("orderId"));
        Map<?, ?> product = (Map<?, ?>) map("products").get(invoice.get("product"));
        // The same plan is extended from its end when that is still ahead; any other plan starts today.
        LocalDate from = LocalDate.now();
        String endof = (String) account.get("endof");
        if (product.get("package").equals(account.get("package")) && endof != null && !endof.isEmpty()
                && LocalDate.parse(endof).isAfter(from))
            from = LocalDate.parse(endof);
        account.put("package", product.get("package"));
        account.put("endof", from.plusDays(Long.parseLong((String) product.get("days"))).toString());
        return reply("OK", null);
    }

    static JSONObject invoices(JSONObject account)
    {
        return (JSONObject) account.computeIfAbsent("invoices", key -> new JSONObject());
    }

    JSONObject map(String key)
    {
        return (JSONObject) data.get(key);
    }

    Map<?, ?> location(Object id)
    {
        for (Object location : (JSONArray) data.get("locations"))
        {
            if (((Map<?, ?>) location).get("id").equals(id))
                return (Map<?, ?>) location;
        }
        return null;
    }

    // The account's location; for Auto ("0") the first in the data file, which is a free one.
    Map<?, ?> where(JSONObject account)
    {
        Map<?, ?> location = location(account.get("location"));
        return location != null ? location : (Map<?, ?>) ((JSONArray) data.get("locations")).get(0);
    }

    static boolean allowed(JSONObject account, Map<?, ?> location)
    {
        return "1".equals(location.get("isFree")) || !"Free".equals(account.get("package"));
    }

    // The account's own value, else its plan's, else "".
    String field(JSONObject account, String key)
    {
        Map<?, ?> plan = (Map<?, ?>) map("plans").getOrDefault(account.get("package"), new JSONObject());
        Object value = account.containsKey(key) ? account.get(key) : plan.get(key);
        return value == null ? "" : (String) value;
    }

    // 32 hex characters, for easy usernames and invoice ids.
    String hex()
    {
        return String.format("%032x", new BigInteger(128, random));
    }

    // ApiClient's URL-safe Base64 (- _ and , for + / =) back to text.
    static String unbase(String text)
    {
        return new String(Base64.decodeBase64(text.replace('-', '+').replace('_', '/').replace(',', '=')), UTF_8);
    }

    // The reverse of the tasks' decoding: XOR with the API version key, then Base64.
    static String xor(String text)
    {
        char[] key = ApiClient.getApiVersionKey().toCharArray();
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] ^= key[i % key.length];
        return Base64.encodeBase64String(new String(chars).getBytes());
    }

    static JSONObject info(String key, Object value)
    {
        JSONObject info = new JSONObject();
        info.put(key, value);
        return info;
    }

    static String reply(String status, Object info)
    {
        JSONObject reply = new JSONObject();
        reply.put("status", status);
        if (info != null)
            reply.put("info", info);
        return reply.toJSONString();
    }
}
