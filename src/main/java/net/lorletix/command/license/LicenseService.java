package net.lorletix.command.license;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Finds the licence key, verifies it and decides the edition. Without a key that counts the
 * plugin is the Free edition, with {@link Limits#FREE}.
 */
public final class LicenseService {

    public enum Tier {FREE, CREATOR, PREMIUM}

    /** Why the current edition is what it is. Only ACTIVE lets a licence count. */
    public enum State {NONE, ACTIVE, GRACE, INVALID, EXPIRED, WRONG_SERVER, ONLINE}

    /** The config.yml setting that holds the address of the licence service. */
    private static final String SERVICE_URL = "license.service-url";

    private final CommandCore core;
    /** Features already reported as missing, so each is told once. */
    private final Set<String> noted = ConcurrentHashMap.newKeySet();
    private Runnable onUpgrade;
    private String fingerprint;

    private volatile Tier tier = Tier.FREE;
    private volatile State state = State.NONE;
    private volatile Limits limits = Limits.FREE;
    private volatile License license;
    private volatile String rawKey;
    private volatile String reasonKey = "license.reason.missing";

    public LicenseService(CommandCore core) {
        this.core = core;
    }

    /** Runs on the global thread whenever the tier rises after start. */
    public void onUpgrade(Runnable callback) {
        this.onUpgrade = callback;
    }

    /** Decides the edition before returning: the database reads the limits right after. */
    public void start() {
        this.evaluate();
    }

    /** Reads the sources again; an upgrade reloads everything. */
    public void reload() {
        Tier before = this.tier;
        this.evaluate();
        this.upgraded(before);
    }

    /** Verifies the key and, when it is genuine, stores it in license.yml and re-evaluates. */
    public LicenseKey.Result activate(String key) {
        LicenseKey.Result result = LicenseKey.verify(key);
        if (!result.ok()) {
            return result;
        }
        try {
            this.store(key.replaceAll("\\s+", ""));
        } catch (IOException e) {
            this.core.logger().warning("Could not write license.yml: " + e.getMessage());
        }
        this.reload();
        return result;
    }

    /**
     * Sends a claim code to the licence service set in config.yml. A key the service returns
     * is activated like any other, so it must verify.
     */
    public void claim(CommandSender sender, String code) {
        ConfigFile config = this.core.configs().main();
        String url = config == null ? "" : config.getString(SERVICE_URL, "").trim();
        if (url.isEmpty()) {
            this.core.messages().send(sender, "license.claim-no-service", "setting", SERVICE_URL);
            return;
        }
        this.core.messages().send(sender, "license.claim-sent");
        this.core.scheduler().async(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(
                                "code=" + URLEncoder.encode(code.trim(), StandardCharsets.UTF_8)))
                        .build();
                HttpResponse<String> response = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(10)).build()
                        .send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                String body = response.body() == null ? "" : response.body().trim();
                if (response.statusCode() != 200) {
                    this.core.messages().send(sender, "license.claim-refused",
                            "status", String.valueOf(response.statusCode()), "reason", Text.escape(body));
                    return;
                }
                LicenseKey.Result result = this.activate(body);
                if (!result.ok()) {
                    this.core.messages().send(sender, "license.activate-failed", "status", result.status().name());
                    return;
                }
                this.core.messages().send(sender, "license.activate-ok", "licence", this.describe(sender, result.license()));
                this.core.messages().send(sender, "license.tier", "tier", this.tier.name());
            } catch (IOException | IllegalArgumentException e) {
                String error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                this.core.messages().send(sender, "license.claim-unreachable", "error", Text.escape(error));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    public Limits limits() {
        return this.limits;
    }

    public Tier tier() {
        return this.tier;
    }

    public State state() {
        return this.state;
    }

    /** The verified licence, even one that does not count; null without one. */
    public License license() {
        return this.license;
    }

    /** A lang key that tells why the state is what it is. */
    public String reasonKey() {
        return this.reasonKey;
    }

    public String maskedKey() {
        return LicenseKey.mask(this.rawKey);
    }

    /** No grace period is granted: a licence that stops counting falls back to Free at once. */
    public long graceDaysLeft() {
        return 0;
    }

    public boolean isPremium() {
        return this.tier != Tier.FREE;
    }

    /** Returns {@code allowed}; when false, tells the log once that the feature is not in this edition. */
    public boolean feature(String what, boolean allowed) {
        if (!allowed && this.noted.add(what)) {
            this.core.logger().info(this.core.messages().logText(
                    Msg.of("license.feature-locked", "feature", what, "tier", this.tier.name())));
        }
        return allowed;
    }

    /** The Free edition's short branding after a command. */
    public void brand(CommandSender sender) {
        if (this.limits.branding()) {
            this.core.messages().send(sender, "license.brand");
        }
    }

    public String describe(CommandSender sender, License licence) {
        String expires = licence.isPerpetual() ? ""
                : this.core.messages().text(sender, "license.expires", "date", String.valueOf(licence.expiryDate()));
        return licence.describe(this.core.messages().text(sender, "license.perpetual"), expires);
    }

    /** A stable id of this server: its host name and plugin folder, hashed. */
    public String fingerprint() {
        if (this.fingerprint == null) {
            String host;
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                host = "";
            }
            String seed = host + "|" + this.core.plugin().getDataFolder().getAbsolutePath();
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
                this.fingerprint = LicenseKey.hex(digest).substring(0, 16);
            } catch (Exception e) {
                this.fingerprint = Integer.toHexString(seed.hashCode());
            }
        }
        return this.fingerprint;
    }

    private synchronized void evaluate() {
        String raw = this.findKey();
        LicenseKey.Result result = LicenseKey.verify(raw);
        License found = result.ok() ? result.license() : null;
        State next;
        if (found == null) {
            next = result.status() == LicenseKey.Status.MISSING ? State.NONE : State.INVALID;
        } else if (found.isExpired()) {
            next = State.EXPIRED;
        } else if (found.bind() == License.Bind.ONLINE) {
            // Asks the licence service, which is not part of this check, so it does not count here.
            next = State.ONLINE;
        } else if (!found.allows(addresses())) {
            next = State.WRONG_SERVER;
        } else {
            next = State.ACTIVE;
        }

        this.rawKey = raw;
        this.license = found;
        this.state = next;
        // missing, malformed, unsupported, forged, tampered, active, expired, online, wrong-server
        String reason = next == State.NONE || next == State.INVALID ? result.status().name() : next.name();
        this.reasonKey = "license.reason." + reason.toLowerCase(Locale.ROOT).replace('_', '-');
        if (next == State.ACTIVE) {
            this.tier = found.platform() == License.Platform.CREATOR ? Tier.CREATOR : Tier.PREMIUM;
            this.limits = Limits.FULL;
        } else {
            this.tier = Tier.FREE;
            this.limits = Limits.FREE;
        }
        if (next != State.NONE && next != State.ACTIVE) {
            this.core.logger().warning("Licence key " + LicenseKey.mask(raw) + ": "
                    + this.core.messages().logText(Msg.of(this.reasonKey)));
        }
    }

    private void upgraded(Tier before) {
        if (this.tier.ordinal() > before.ordinal() && this.onUpgrade != null) {
            this.core.scheduler().global(this.onUpgrade);
        }
    }

    /** The first non-blank key, in the order license.yml documents. */
    private String findKey() {
        String key = System.getenv("SHADOWCOMMAND_LICENSE");
        if (blank(key)) {
            key = System.getProperty("shadowcommand.license");
        }
        File folder = this.core.plugin().getDataFolder();
        if (blank(key)) {
            key = read(new File(folder, "license.yml"), "key");
        }
        if (blank(key)) {
            key = read(new File(folder.getAbsoluteFile().getParentFile(), "ShadowControl/licenses.yml"), "shadowcommand");
        }
        return blank(key) ? null : key;
    }

    private static String read(File file, String path) {
        return file.isFile() ? YamlConfiguration.loadConfiguration(file).getString(path) : null;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /** Replaces the {@code key:} line of license.yml, keeping its comments. */
    private void store(String key) throws IOException {
        File file = new File(this.core.plugin().getDataFolder(), "license.yml");
        List<String> lines = file.isFile()
                ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
        String line = "key: \"" + key + "\"";
        boolean replaced = false;
        for (int i = 0; i < lines.size() && !replaced; i++) {
            if (lines.get(i).startsWith("key:")) {
                lines.set(i, line);
                replaced = true;
            }
        }
        if (!replaced) {
            lines.add(line);
        }
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    /** This machine's names and addresses, loopback left out, for a server-bound licence. */
    private static List<String> addresses() {
        List<String> out = new ArrayList<>();
        try {
            InetAddress local = InetAddress.getLocalHost();
            if (!local.isLoopbackAddress()) {
                out.add(local.getHostName());
                out.add(local.getHostAddress());
            }
        } catch (IOException ignored) {
        }
        try {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nic : nics == null ? List.<NetworkInterface>of() : Collections.list(nics)) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        out.add(address.getHostAddress());
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return out;
    }
}
