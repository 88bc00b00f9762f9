package app.net;

import okio.Buffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Url {
    public final String host;
    public final int port;
    public final List<String> pathSegments;
    public final String url;

    public Url(UrlBuilder builder) {
        this.host = builder.host;
        // -1 marks an unset port, so "https" then gives 443, while an unknown scheme stays at -1.
        this.port = builder.port != -1 ? builder.port : defaultPort(builder.scheme);
        // Passing false keeps '+' as written in path segments; only '%' escapes are decoded.
        this.pathSegments = canonicalizeAll(builder.encodedPathSegments, false);
        this.url = builder.toString();
    }

    /**
     * Decodes input from start up to limit. For example "a%20b" gives "a b", both "50%" and "%G1"
     * keep the '%' as written, and with alreadyEncoded true "a+b" gives "a b".
     */
    public static String canonicalize(String input, int start, int limit, boolean alreadyEncoded) {
        int i = start;
        while (i < limit) {
            char c = input.charAt(i);
            // Fast scan: as long as no character needs decoding, nothing is allocated and the
            // final substring is returned.
            if (c != '%' && (c != '+' || !alreadyEncoded)) {
                i++;
            } else {
                Buffer out = new Buffer();
                // Copies the untouched prefix that comes before the first character needing
                // decoding.
                out.writeUtf8(input, start, i);
                while (i < limit) {
                    int codePoint = input.codePointAt(i);
                    // An escape needs two more characters before limit, and both must be hex;
                    // otherwise the '%' is kept as a literal.
                    if (codePoint == '%' && i + 2 < limit) {
                        int highDigit = hexDigitValue(input.charAt(i + 1));
                        int lowDigit = hexDigitValue(input.charAt(i + 2));
                        if (!(highDigit == -1 || lowDigit == -1)) {
                            // Escapes are written as raw bytes, so "%C3%A9" becomes two bytes that
                            // readUtf8 later joins into the single character U+00E9.
                            out.writeByte((highDigit << 4) + lowDigit);
                            // Skips the two hex digits, and the next line skips the '%' itself,
                            // for three characters in all.
                            i += 2;
                            i += Character.charCount(codePoint);
                            continue;
                        }
                    } else if (codePoint == '+' && alreadyEncoded) {
                        // '+' is read as a space only when alreadyEncoded.
                        out.writeByte(' ');
                        i += Character.charCount(codePoint);
                        continue;
                    }
                    // Other code points are written as their UTF-8 bytes, e.g. 233 gives 195 then
                    // 169; an unpaired surrogate becomes '?'.
                    out.writeUtf8CodePoint(codePoint);
                    i += Character.charCount(codePoint);
                }
                return out.readUtf8();
            }
        }
        return input.substring(start, limit);
    }

    /**
     * Null segments stay null, and the returned list cannot be modified.
     */
    public final List<String> canonicalizeAll(List<String> input, boolean alreadyEncoded) {
        List<String> result = new ArrayList<>(input.size());
        for (String segment : input) {
            result.add(segment != null ? canonicalize(segment, 0, segment.length(), alreadyEncoded) : null);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Accepts either case: 'b' and 'B' both give 11, and any non-hex character gives -1.
     */
    public static int hexDigitValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c < 'a' || c > 'f') {
            return (c < 'A' || c > 'F') ? -1 : (c - 'A') + 10;
        }
        return (c - 'a') + 10;
    }

    public static int defaultPort(String scheme) {
        if (scheme.equals("http")) {
            return 80;
        }
        if (scheme.equals("https")) {
            return 443;
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Url) && ((Url) o).url.equals(this.url);
    }

    @Override
    public int hashCode() {
        return this.url.hashCode();
    }

    @Override
    public String toString() {
        return this.url;
    }

    /**
     * Mutable parts of a URL. scheme and host must be set before toString, since both are
     * dereferenced there.
     */
    public static final class UrlBuilder {
        public String host;
        public final List<String> encodedPathSegments = new ArrayList<>();
        public int port = -1;
        public String scheme;

        public UrlBuilder() {
            this.encodedPathSegments.add("");
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append(this.scheme);
            result.append("://");
            // IPv6 hosts are wrapped in brackets
            if (this.host.indexOf(':') != -1) {
                result.append('[');
                result.append(this.host);
                result.append(']');
            } else {
                result.append(this.host);
            }
            // The port is written only when it differs from the scheme default. "https" with 443
            // prints no port, while 8443 prints ":8443"; for an unknown scheme an unset port stays
            // -1 and is left out.
            int effectivePort = this.port;
            if (effectivePort == -1) {
                effectivePort = Url.defaultPort(this.scheme);
            }
            if (effectivePort != Url.defaultPort(this.scheme)) {
                result.append(':');
                result.append(effectivePort);
            }
            List<String> pathSegments = this.encodedPathSegments;
            int size = pathSegments.size();
            // Each segment is appended as stored, without re-encoding, after a '/'.
            for (int i = 0; i < size; i++) {
                result.append('/');
                result.append(pathSegments.get(i));
            }
            return result.toString();
        }
    }
}
