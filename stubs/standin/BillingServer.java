package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the operator's billing server: an HTTP server on loopback over the accounts file and
 * a recharge records file (user,number,date,time,amount,note). It moves balance between accounts
 * (api/addFundAPI.jsp), hands out each account's recharge history behind a nonce
 * (api/rechargeHistoryAPINew.jsp), lists the recharge amounts of an amounts file (sku,amount) and
 * credits in-app purchases, each purchase token once (api/rechargeByAPI.jsp).
 */
public class BillingServer implements Closeable {
    private final HttpServer server;
    private final Accounts accounts;
    private final File records;
    private final File amounts;
    private final Map<String, String> nonces = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public BillingServer(File accountsFile, File recordsFile, File amountsFile) throws IOException {
        accounts = new Accounts(accountsFile);
        records = recordsFile;
        amounts = amountsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/addFundAPI.jsp", handler(this::addFund));
        server.createContext("/api/rechargeHistoryAPINew.jsp", handler(this::history));
        server.createContext("/api/rechargeByAPI.jsp", handler(this::rechargeBy));
        server.start();
    }

    interface Handler {
        void handle(HttpExchange exchange) throws IOException, JSONException;
    }

    static HttpHandler handler(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        };
    }

    /** The URL the app's billing_url setting takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private synchronized void addFund(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> p = query(exchange);
        Map<String, Accounts.Account> all = accounts.load();
        Accounts.Account from = accounts.check(p.get("user"), p.get("password"));
        Accounts.Account to = all.get(p.get("number"));
        double amount;
        try {
            amount = Double.parseDouble(p.get("amount"));
        } catch (RuntimeException e) {
            amount = -1;
        }
        String message;
        int status = 1;
        if (from == null) {
            message = "Invalid user or password";
        } else if (amount <= 0) {
            message = "Invalid amount";
        } else if (to == null || to.user.equals(from.user)) {
            message = "Unknown number";
        } else if (from.balance < amount) {
            message = "Insufficient balance";
        } else {
            all.get(from.user).balance -= amount;
            to.balance += amount;
            accounts.save(all);
            addRecord(to.user, to.user, amount, "Transfer from " + from.user);
            message = String.format(Locale.US, "Transferred %.2f %s to %s", amount, from.currencyCode, to.user);
            status = 0;
        }
        reply(exchange, 200, new JSONObject().put("statusCode", status).put("message", message).toString());
    }

    public void addRecord(String user, String number, double amount, String note) throws IOException {
        Date now = new Date();
        String line = String.join(",", user, number, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now),
                new SimpleDateFormat("HH:mm:ss", Locale.US).format(now), String.format(Locale.US, "%.2f", amount), note);
        Files.write(records.toPath(), Collections.singletonList(line), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    private synchronized void history(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> p = query(exchange);
        String user = p.get("user");
        JSONArray answer = new JSONArray();
        if ("-1".equals(p.get("password"))) {
            if (accounts.load().containsKey(user)) {
                String nonce = Long.toHexString(random.nextLong());
                nonces.put(user, nonce);
                answer.put(new JSONObject().put("statusCode", 110).put("nonce", nonce));
            } else {
                answer.put(new JSONObject().put("statusCode", 109));
            }
            reply(exchange, 200, answer.toString());
            return;
        }
        String nonce = nonces.remove(user);
        Accounts.Account account = accounts.load().get(user);
        if (nonce == null || account == null || !nonce.equals(p.get("nonce"))
                || !md5(nonce + user + account.password).equals(p.get("password"))) {
            answer.put(new JSONObject().put("statusCode", 109));
            reply(exchange, 200, answer.toString());
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(records.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            reply(exchange, 500, "records unavailable");
            return;
        }
        for (String line : lines) {
            String[] f = line.split(",", -1);
            if (line.startsWith("#") || f.length < 6 || !f[0].equals(user)) {
                continue;
            }
            answer.put(new JSONObject().put("number", f[1]).put("date", f[2]).put("time", f[3])
                    .put("amount", f[4]).put("note", f[5]));
        }
        reply(exchange, 200, answer.toString());
    }

    private synchronized void rechargeBy(HttpExchange exchange) throws IOException {
        Map<String, String> p = query(exchange);
        Map<String, String> offered = new java.util.LinkedHashMap<>();
        StringBuilder list = new StringBuilder("amounts");
        for (String line : Files.readAllLines(amounts.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split(",");
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                list.append("<br/>").append(line.trim());
                if (f.length == 2) {
                    offered.put(f[0], f[1]);
                }
            }
        }
        if ("getPossibleAmount".equals(p.get("paymentType"))) {
            reply(exchange, 200, list.toString());
            return;
        }
        Map<String, Accounts.Account> all = accounts.load();
        Accounts.Account account = all.get(p.get("CustomerID"));
        String token = p.get("prod_id");
        String sku = p.get("Transaction_Ref");
        if (account == null || token == null || Files.readString(records.toPath()).contains("In-app purchase " + token)) {
            reply(exchange, 200, "1<br/>Recharge refused");
        } else if (!offered.containsKey(sku)) {
            reply(exchange, 200, "2<br/>Please use another payment method");
        } else {
            double amount = Double.parseDouble(offered.get(sku));
            account.balance += amount;
            accounts.save(all);
            addRecord(account.user, account.user, amount, "In-app purchase " + token);
            reply(exchange, 200, "0<br/>Recharge successful");
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
