/*
 * Checks and produces license key strings of the form prefix.payload.signature, where the payload
 * is an encoded License and the signature is Ed25519 over those bytes, both in URL-safe Base64.
 * verify goes through whitespace stripping, the prefix check, Base64 decoding, loading the
 * embedded public keys, the signature check and finally License.decode, reporting the first
 * failing step as a Status. sign builds the same string shape from a License and a private key.
 * mask shortens a key for display.
 */
package net.lorletix.command.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public final class LicenseKey {

    private LicenseKey() {
    }

    /**
     * verify compares the prefix case-insensitively; any other SC plus digits prefix is reported
     * UNSUPPORTED rather than MALFORMED.
     */
    public static final String PREFIX = "SC1";

    /**
     * publicKeys joins each inner array before hashing and decoding; entry i must line up with
     * PUBLIC_FINGERPRINTS[i].
     */
    private static final String[][] PUBLIC_KEYS = {
            {
                    "MCowBQYDK2VwAyEABIp+oiRy",
                    "G0CZyxXH77f/3SyckaTt",
                    "o3xvDp7+xPnvEKY="
            },
            {
                    "MCowBQYDK2VwAyEAo8",
                    "XdgrEq7mohrOrlDZoHB08",
                    "Wi5XH2mzPO+OIeagxMPA="
            }
    };

    /**
     * Lowercase hex, compared directly with the output of hex over the SHA-256 of the joined key
     * text.
     */
    private static final String[] PUBLIC_FINGERPRINTS = {
            "e61225919eddd23be557c0ee6c44eed4489f4981efeba5aa3909655dfda06bb7",
            "c42411aa6c14111cce76e3ae441c25f3224b415c3dd95fbff07aa3d008d51e94"
    };

    public enum Status {OK, MISSING, MALFORMED, UNSUPPORTED, FORGED, TAMPERED}

    /**
     * bad always passes a null license, so ok is true only for a decoded, verified key.
     */
    public record Result(License license, Status status) {
        public boolean ok() {
            return this.status == Status.OK && this.license != null;
        }

        static Result bad(Status status) {
            return new Result(null, status);
        }
    }

    /**
     * Verifies a raw key string against the embedded public keys.
     */
    public static Result verify(String raw) {
        if (raw == null) {
            return Result.bad(Status.MISSING);
        }
        String key = raw.replaceAll("\\s+", ""); // tolerate wrapping or stray spaces
        if (key.isEmpty()) {
            return Result.bad(Status.MISSING);
        }

        int first = key.indexOf('.');
        int last = key.lastIndexOf('.');
        // Needs a non-empty prefix and at least two dots; with more than two, the extra dots fall
        // in the payload text and the Base64 decoder rejects them as MALFORMED.
        if (first <= 0 || last <= first) {
            return Result.bad(Status.MALFORMED);
        }

        String prefix = key.substring(0, first).toUpperCase(Locale.ROOT);
        if (!prefix.matches("SC\\d+")) {
            return Result.bad(Status.MALFORMED);
        }
        if (!prefix.equals(PREFIX)) {
            return Result.bad(Status.UNSUPPORTED);
        }

        final byte[] payload;
        final byte[] signature;
        try {
            // The URL decoder accepts the unpadded output that sign produces.
            Base64.Decoder decoder = Base64.getUrlDecoder();
            payload = decoder.decode(key.substring(first + 1, last));
            signature = decoder.decode(key.substring(last + 1));
        } catch (IllegalArgumentException e) {
            return Result.bad(Status.MALFORMED);
        }

        // any one embedded key validates this payload
        final List<PublicKey> keys;
        try {
            keys = publicKeys();
        } catch (Exception e) {
            return Result.bad(Status.TAMPERED);
        }
        if (keys.isEmpty()) {
            return Result.bad(Status.TAMPERED);
        }
        if (!signedByAny(keys, payload, signature)) {
            return Result.bad(Status.FORGED); // well-formed but not signed by any known issuer
        }

        // runs only after signature verification
        License license = License.decode(payload);
        // A valid signature over bytes that still fail decode, such as an unsupported version,
        // ends up MALFORMED.
        if (license == null) {
            return Result.bad(Status.MALFORMED);
        }
        return new Result(license, Status.OK);
    }

    /**
     * {@code true} if the signature verifies under any candidate key.
     */
    private static boolean signedByAny(List<PublicKey> keys, byte[] payload, byte[] signature) {
        // A fresh Signature per key; an exception for one key is swallowed so the next key is
        // still tried.
        for (PublicKey key : keys) {
            try {
                Signature ed = Signature.getInstance("Ed25519");
                ed.initVerify(key);
                ed.update(payload);
                if (ed.verify(signature)) {
                    return true;
                }
            } catch (Exception ignored) {

            }
        }
        return false;
    }

    /**
     * Loads the embedded public keys, subject to the integrity guard.
     */
    private static List<PublicKey> publicKeys() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("Ed25519");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        List<PublicKey> out = new ArrayList<>(PUBLIC_KEYS.length);
        // Keys whose fingerprint differs are skipped without error, so the returned list can be
        // shorter than PUBLIC_KEYS or empty.
        for (int i = 0; i < PUBLIC_KEYS.length; i++) {
            String encoded = String.join("", PUBLIC_KEYS[i]);
            // only keys whose SHA-256 matches the stored fingerprint are accepted
            byte[] digest = sha.digest(encoded.getBytes(StandardCharsets.US_ASCII));
            if (!PUBLIC_FINGERPRINTS[i].equals(hex(digest))) {
                continue;
            }
            // The joined text is standard Base64 of an X.509 encoded key, hence the plain decoder
            // here rather than the URL decoder used for keys.
            out.add(kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded))));
        }
        return out;
    }

    /**
     * Two lowercase digits per byte, high nibble first; masking with 0xf after the shift drops
     * sign extension, so byte 0xAB gives ab.
     */
    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16));
            out.append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }

    /**
     * Throws if the key does not suit Ed25519; the unpadded URL-safe encoding matches what verify
     * decodes.
     */
    public static String sign(License license, PrivateKey issuerKey) throws Exception {
        byte[] payload = license.encode();
        Signature ed = Signature.getInstance("Ed25519");
        ed.initSign(issuerKey);
        ed.update(payload);
        byte[] signature = ed.sign();

        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        return PREFIX + "." + enc.encodeToString(payload) + "." + enc.encodeToString(signature);
    }

    /**
     * Masks a key for display/logging - the full string is effectively a password.
     */
    public static String mask(String key) {
        if (key == null) {
            return "-";
        }
        String k = key.replaceAll("\\s+", "");
        // Keys of 16 characters or fewer are fully hidden; longer ones keep the first 8 and last 6
        // characters around an ellipsis, so a 40-character key shows 15.
        if (k.length() <= 16) {
            return "****";
        }
        return k.substring(0, 8) + "\u2026" + k.substring(k.length() - 6);
    }
}
