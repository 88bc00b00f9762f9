/*
 * Tests Url's percent-decoding through canonicalize, and how a Url built from UrlBuilder's scheme,
 * host, port and encoded path segments renders and compares. canonicalize decodes a start-to-end
 * range of its input, with a flag that turns '+' into a space. The url helper clears whatever
 * segments a new builder starts with. A single empty segment therefore renders as the root path
 * "/".
 */
package com.melsaro.emadanilive;

import static org.junit.Assert.assertEquals;

import app.net.Url;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** app.net.Url's percent-decoding and rendered text. */
@RunWith(RobolectricTestRunner.class)
public class UrlTest {
    private static Url url(String scheme, String host, int port, String... segments) {
        Url.UrlBuilder builder = new Url.UrlBuilder();
        builder.scheme = scheme;
        builder.host = host;
        builder.port = port;
        builder.encodedPathSegments.clear();
        Collections.addAll(builder.encodedPathSegments, segments);
        return new Url(builder);
    }

    private static String decode(String input, boolean plusIsSpace) {
        return Url.canonicalize(input, 0, input.length(), plusIsSpace);
    }

    @Test
    public void pathSegmentsAreDecodedAndTheTextKeepsThemEncoded() {
        // Segments are passed encoded. pathSegments holds them decoded, while url keeps the input
        // text as given, lowercase escapes and '+' included.
        Url u = url("http", "radiohub.example", 8765, "recordings", "Friday%20Khutbah", "caf%C3%A9", "%e2%82%ac%F0%9F%98%80", "a+b");
        assertEquals(Arrays.asList("recordings", "Friday Khutbah", "café", "€😀", "a+b"), u.pathSegments);
        assertEquals("http://radiohub.example:8765/recordings/Friday%20Khutbah/caf%C3%A9/%e2%82%ac%F0%9F%98%80/a+b", u.url);
        assertEquals(8765, u.port);
    }

    @Test
    public void percentDecodingRules() {
        // Malformed escapes stay literal.
        assertEquals("100%", decode("100%", false));
        assertEquals("%4", decode("%4", false));
        assertEquals("%zz%4g", decode("%zz%4g", false));
        // The first '%' is followed by "%4", not two hex digits, so it stays literal; only the
        // following "%41" decodes.
        assertEquals("%A", decode("%%41", false));
        // '+' is a space only in already-encoded text.
        assertEquals("a b+", decode("a+b%2B", true));
        assertEquals("a+b+", decode("a+b%2B", false));
        // Characters beside an escape go through as UTF-8; an unpaired surrogate becomes '?'.
        assertEquals("é ß€😀!", decode("é%20ß€😀%21", false));
        // The high surrogate has no low half, so it becomes '?' ahead of the decoded 'A'.
        assertEquals("?A", decode("\uD800%41", false));
        // Start 2 and end 5 select "%41" inside "xx%41yy"; characters outside that range are
        // dropped.
        assertEquals("A", Url.canonicalize("xx%41yy", 2, 5, false));
    }

    @Test
    public void renderedTextOmitsTheSchemesDefaultPort() {
        assertEquals("https://radiohub.example/", url("https", "radiohub.example", 443, "").url);
        // Port -1 takes the scheme's default: 443 for https and 80 for http.
        assertEquals(443, url("https", "radiohub.example", -1, "").port);
        assertEquals(80, url("http", "radiohub.example", -1, "").port);
        // Port 80 stays in the text for https, because only the scheme's own default port is
        // omitted.
        assertEquals("https://radiohub.example:80/a/b", url("https", "radiohub.example", 80, "a", "b").url);
        // The IPv6 host is bracketed in the text so its colons are not read as a port separator.
        assertEquals("http://[::1]:8765/", url("http", "::1", 8765, "").url);
        assertEquals("http://radiohub.example/", new Url(builder()).url);
        // An explicit 80 and -1 under http resolve to the same port, so the two Urls are equal.
        assertEquals(url("http", "radiohub.example", 80, "x"), url("http", "radiohub.example", -1, "x"));
    }

    private static Url.UrlBuilder builder() {
        Url.UrlBuilder builder = new Url.UrlBuilder();
        builder.scheme = "http";
        builder.host = "radiohub.example";
        return builder;
    }
}
