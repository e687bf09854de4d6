/*
 * Holds the fields of one license and turns them into and out of a compact binary payload. encode
 * writes the fields in a fixed order with DataOutputStream, and decode reads them back in that
 * same order. decode returns null rather than throwing on a bad version, an unknown enum ordinal
 * or short input. Dates are kept as epoch days, so isExpired, daysLeft and expiryDate compare them
 * with today's LocalDate, and an expiry of zero or less means no expiry at all. allows checks a
 * server-bound license's host patterns against candidate addresses through matches.
 */
package net.lorletix.command.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * issued and expires are epoch days; flags hold lowercase text when built by decode, which is what
 * isUniversal relies on.
 */
public record License(int version, String id, Platform platform, String buyer, String owner, long issued,
                     long expires, Bind bind, List<String> hosts, Set<String> flags) {

    /**
     * Only the ordinal of these constants is encoded, so reordering or inserting constants changes
     * what an existing payload decodes to.
     */
    public enum Platform {SPIGOT, MONOLITH, PATREON, DIRECT, CREATOR}

    public enum Bind {NONE, SERVER, ONLINE}

    /**
     * Highest payload version decode accepts; encode writes the record's own version field, not
     * this constant.
     */
    public static final int VERSION = 1;
    public static final String FLAG_UNIVERSAL = "universal";

    public boolean isUniversal() {
        return this.flags.contains(FLAG_UNIVERSAL);
    }

    public boolean isPerpetual() {
        return this.expires <= 0;
    }

    public boolean isExpired() {
        // The expiry day itself still counts as valid: with expires = 20000 the license is expired
        // only from epoch day 20001.
        return !this.isPerpetual() && LocalDate.now().toEpochDay() > this.expires;
    }

    /**
     * Returns -1 for perpetual licenses and clamps past expiries to 0; on the expiry day itself
     * the result is 0 while isExpired is still false.
     */
    public long daysLeft() {
        if (this.isPerpetual()) {
            return -1;
        }
        return Math.max(0, this.expires - LocalDate.now().toEpochDay());
    }

    public LocalDate issuedDate() {
        return LocalDate.ofEpochDay(this.issued);
    }

    public LocalDate expiryDate() {
        // Null marks a perpetual license, so callers must check before formatting.
        return this.isPerpetual() ? null : LocalDate.ofEpochDay(this.expires);
    }

    public boolean allows(List<String> addresses) {
        // only server-bound keys with a host list are restricted
        if (this.bind != Bind.SERVER || this.hosts.isEmpty()) {
            return true;
        }
        // Blank and null addresses are skipped, and both sides are trimmed and lowercased, so
        // matching ignores case; an empty address list gives false for a restricted license.
        for (String address : addresses) {
            if (address == null || address.isBlank()) {
                continue;
            }
            String needle = address.trim().toLowerCase(Locale.ROOT);
            for (String allowed : this.hosts) {
                if (matches(allowed.trim().toLowerCase(Locale.ROOT), needle)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean matches(String pattern, String value) {
        if (pattern.isEmpty()) {
            return false;
        }
        if (pattern.equals("*")) {
            return true;
        }
        if (pattern.indexOf('*') < 0) {
            return pattern.equals(value);
        }
        StringBuilder regex = new StringBuilder(pattern.length() + 8);
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if ("\\.[]{}()+-?^$|".indexOf(c) >= 0) {
                regex.append('\\').append(c);
            } else {
                regex.append(c);
            }
        }
        return value.matches(regex.toString());
    }

    public String describe() {
        return this.describe("perpetual", "expires on <date>");
    }

    /**
     * The owner segment is left out when blank, and <date> in the expires text becomes the ISO
     * form of expiryDate, giving for instance id - SPIGOT - owner - perpetual.
     */
    public String describe(String perpetual, String expires) {
        StringBuilder s = new StringBuilder();
        s.append(this.id).append(" - ").append(this.platform.name());
        if (!this.owner.isBlank()) {
            s.append(" - ").append(this.owner);
        }
        if (this.isPerpetual()) {
            s.append(" - ").append(perpetual);
        } else {
            s.append(" - ").append(expires.replace("<date>", String.valueOf(this.expiryDate())));
        }
        return s.toString();
    }

    /**
     * The field order here must mirror decode: version byte, id, platform ordinal, buyer, owner,
     * issued and expires as 4-byte ints, bind ordinal, then a count byte followed by UTF strings
     * for hosts and for flags.
     */
    public byte[] encode() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(128);
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(this.version);
            out.writeUTF(this.id);
            out.writeByte(this.platform.ordinal());
            out.writeUTF(this.buyer);
            out.writeUTF(this.owner);
            out.writeInt((int) this.issued);
            out.writeInt((int) this.expires);
            out.writeByte(this.bind.ordinal());
            out.writeByte(Math.min(255, this.hosts.size()));
            for (String host : this.hosts) {
                out.writeUTF(host);
            }
            out.writeByte(Math.min(255, this.flags.size()));
            for (String flag : this.flags) {
                out.writeUTF(flag);
            }
            out.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e); // in-memory writes never throw
        }
    }

    public static License decode(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            int version = in.readUnsignedByte();
            if (version < 1 || version > VERSION) {
                return null;
            }
            String id = in.readUTF();
            Platform platform = constant(Platform.values(), in.readUnsignedByte());
            String buyer = in.readUTF();
            String owner = in.readUTF();
            // readInt is signed, so each stored int comes back unchanged, widened to long.
            long issued = in.readInt();
            long expires = in.readInt();
            Bind bind = constant(Bind.values(), in.readUnsignedByte());
            // Both ordinals are read before this check so the stream position stays aligned with
            // encode's layout.
            if (platform == null || bind == null) {
                return null; // unknown enum ordinal
            }
            int hostCount = in.readUnsignedByte();
            List<String> hosts = new ArrayList<>(hostCount);
            for (int i = 0; i < hostCount; i++) {
                hosts.add(in.readUTF());
            }
            int flagCount = in.readUnsignedByte();
            Set<String> flags = new LinkedHashSet<>();
            for (int i = 0; i < flagCount; i++) {
                // Lowercased so that isUniversal matches the flag whatever case it was signed
                // with.
                flags.add(in.readUTF().toLowerCase(Locale.ROOT));
            }
            // Set.copyOf gives an unmodifiable set whose iteration order is unspecified, so the
            // insertion order kept by LinkedHashSet is not preserved.
            return new License(version, id, platform, buyer, owner, issued, expires, bind, List.copyOf(hosts),
                    Set.copyOf(flags));
        } catch (Exception e) {
            return null; // truncated or corrupt payload
        }
    }

    /**
     * Out-of-range ordinals give null, which decode turns into a null License.
     */
    private static <E> E constant(E[] values, int ordinal) {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
