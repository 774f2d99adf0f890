/*
 * Parses comma-separated lines, skipping blank lines and # comments, into accounts keyed by user;
 * a later line for the same user wins. save rewrites the whole file with a header line and
 * balances rounded to two decimals.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in data for the operator's servers: the accounts file (user, password, balance, currency
 * code, currency symbol) that the switch and billing stand-ins share. Read afresh on each use.
 */
public class Accounts {
    public static class Account {
        public String user;
        public String password;
        public double balance;
        public String currencyCode;
        public String currency;
    }

    private final File file;

    public Accounts(File file) {
        this.file = file;
    }

    public synchronized Map<String, Account> load() throws IOException {
        Map<String, Account> accounts = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            Account a = new Account();
            a.user = f[0];
            a.password = f[1];
            a.balance = Double.parseDouble(f[2]);
            a.currencyCode = f[3];
            a.currency = f[4];
            accounts.put(a.user, a);
        }
        return accounts;
    }

    public synchronized void save(Map<String, Account> accounts) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("# user,password,balance,currency code,currency symbol");
        for (Account a : accounts.values()) {
            lines.add(a.user + "," + a.password + "," + String.format("%.2f", a.balance) + ","
                    + a.currencyCode + "," + a.currency);
        }
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    /** The account when the password matches, else null. */
    public Account check(String user, String password) throws IOException {
        Account a = load().get(user);
        return a != null && a.password.equals(password) ? a : null;
    }
}
