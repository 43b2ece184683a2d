/*
 * Checks OtpAccountParser end to end: parsing an otpauth URI into an account, mapping it to
 * settings, generating the RFC 6238 code at a pinned clock and refusing malformed input. It also
 * checks that ConfigRecord equality covers label and extra.
 */
package app.account.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import app.account.AccountSettings;
import app.account.NamedImpl;
import app.sdk.core.data.record.ConfigRecord;

public class OtpAccountParserTest {

    /** RFC 6238's SHA-1 secret "12345678901234567890" in Base32. */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    public void plainAccountGivesTheRfcTimeBasedCode() {
        OtpAccountParser parser = new OtpAccountParser();
        NamedImpl account = new NamedImpl();
        assertEquals(0, parser.parseUri("otpauth://totp/My%20Site%3Aalice%40example.com?secret=" + SECRET
                + "&issuer=My%20Site", account));

        AccountSettings settings = new AccountSettings();
        assertEquals(0, parser.parseToSettings(account, settings));
        assertEquals("My Site", settings.getIssuer());
        // The type differs by issuer, 100 here and 102 for Google below. The known issuer also
        // loses its prefix from the label, while this one keeps it.
        assertEquals(100, settings.getType());
        assertEquals("My Site:alice@example.com", settings.getLabel());

        // An offset that puts the clock at 45 s after the epoch: RFC 6238 gives 94287082 for T = 1.
        StringBuffer code = new StringBuffer();
        // If the clock ticks between this line and the next, the time reads 46 or so, still inside
        // step T = 1 (30 to 59 s). The check fails only if the two lines run 15 s apart.
        int offset = 45 - (int) (System.currentTimeMillis() / 1000);
        assertEquals(0, parser.generateCode(account, code, offset));
        assertEquals("287082", code.toString());
    }

    @Test
    public void knownIssuerTakesTheProviderName() {
        OtpAccountParser parser = new OtpAccountParser();
        NamedImpl account = new NamedImpl();
        assertEquals(0, parser.parseUri("otpauth://totp/Google%3Abob%40example.com?secret=" + SECRET
                + "&issuer=Google", account));
        AccountSettings settings = new AccountSettings();
        parser.parseToSettings(account, settings);
        assertEquals("Google", settings.getIssuer());
        assertEquals(102, settings.getType());
        assertEquals("bob@example.com", settings.getLabel());
    }

    @Test
    public void badUrisAreRefused() {
        OtpAccountParser parser = new OtpAccountParser();
        NamedImpl account = new NamedImpl();
        // Each refusal is a negative code: -5 for a scheme other than otpauth and for a secret
        // outside Base32, and -4 for the counter-based hotp kind.
        assertEquals(-5, parser.parseUri("https://example.com", account));
        assertEquals(-4, parser.parseUri("otpauth://hotp/a?secret=" + SECRET + "&counter=1", account));
        assertEquals(-5, parser.parseUri("otpauth://totp/a?secret=not*base32", account));
        // The account object is reused after the failed parses, and generating a code from it
        // still gives -5.
        assertEquals(-5, parser.generateCode(account, new StringBuffer(), 0));
    }

    @Test
    public void accountRecordsWithoutAnIssuerCompare() {
        ConfigRecord a = new ConfigRecord();
        ConfigRecord b = new ConfigRecord();
        a.setLabel("alice");
        b.setLabel("alice");
        assertEquals(a, b);
        b.setExtra("My Site");
        // Setting extra on one side only breaks equality, so equals covers extra as well as label.
        assertFalse(a.equals(b));
    }
}
