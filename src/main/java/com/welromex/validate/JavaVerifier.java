/*
 * Reads a license as name=value lines and checks its signature and expiry. Only after both checks
 * pass are the properties stored as features. loadLicense finds the file on the class path and
 * feeds it to supplyLicenseKey. supplyLicenseKey parses the lines, then calls checkSignature and
 * then checkExpiry. Any failure is a RuntimeException and leaves features unchanged. The signed
 * text is rebuilt from the parsed properties, so the result depends on the trimmed names and
 * values, not on the file's layout, comments or line order.
 */
package com.welromex.validate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * License verifier for the Java platform. The license is a file of name=value lines
 * (for example Licensee, Schema-Aware, SAT, SAQ, SAV, Expiration) with a Signature line.
 * The signature is an ECDSA (SHA256withECDSA, P-256) signature, in base64, over the other
 * properties sorted by name, each written as "name=value\n" in UTF-8. It is checked against
 * the public key held in this class.
 */

public class JavaVerifier extends PlatformVerifier {

    /**
     * The name of the license file, looked for at the root of the class path
     */

    public static final String LICENSE_FILE = "license.lic";

    /**
     * The public key (X.509 encoding, base64) against which license signatures are checked
     */

    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEc/Kc7eai0kZuDBJxDrA1USjNSsqpcOzhe1xR7Z5QqDIdinbOUf53" +
            "VU518YUGt294oYIt3ncMOGSV7XkM7vxF2Q==";

    public JavaVerifier() {
    }

    /**
     * Read and check a license supplied by the user.
     * @param in reads the text of the license
     * @throws RuntimeException if the license cannot be read, its signature is missing or
     * does not match, or it has expired
     */

    public void supplyLicenseKey(BufferedReader in) {
        Properties props = new Properties();
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                int eq = line.indexOf('=');
                // eq < 1 rejects a line with no '=' (-1) and a line with an empty name (0), such
                // as "=x". Only the first '=' splits the line, so a value may itself contain '='.
                // A repeated name keeps its last value.
                if (eq < 1) {
                    throw new RuntimeException("Invalid license file: bad line " + line);
                }
                props.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to read license file: " + e.getMessage());
        }
        // The signature is checked before the expiry, so a changed Expiration value fails the
        // signature check before it is ever read.
        checkSignature(props);
        checkExpiry(props.getProperty("Expiration"));
        // Assigned last, so features is set only when both checks have passed.
        features = props;
    }

    /**
     * Load the license file from the class path.
     * @throws RuntimeException if no license file is found, or it is not valid
     */

    public void loadLicense() {
        // Class.getResourceAsStream needs the leading slash to look at the class path root. The
        // context class loader's getResourceAsStream, used below, takes the bare name.
        InputStream is = JavaVerifier.class.getResourceAsStream("/" + LICENSE_FILE);
        if (is == null) {
            // Falls back to the thread's context class loader when this class's own loader cannot
            // see the file.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                is = loader.getResourceAsStream(LICENSE_FILE);
            }
        }
        if (is == null) {
            throw new RuntimeException("No license file " + LICENSE_FILE + " found on the class path");
        }
        try {
            // The text is decoded as UTF-8, the same encoding used for the bytes of the rebuilt
            // signed text. An IOException here can come from the encoding name.
            supplyLicenseKey(new BufferedReader(new InputStreamReader(is, "UTF-8")));
        } catch (IOException e) {
            throw new RuntimeException("Failed to read license file: " + e.getMessage());
        } finally {
            // The stream is closed whether or not the license is accepted. A failure to close is
            // ignored, so it cannot hide the outcome.
            try {
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Check the Signature property against the other properties
     */

    private static void checkSignature(Properties props) {
        String sig = props.getProperty("Signature");
        if (sig == null || sig.length() == 0) {
            throw new RuntimeException("Invalid license file: no signature found");
        }
        // Signature is removed and the other names are sorted in case-sensitive String order. For
        // example, {SAT=x, Licensee=y} becomes "Licensee=y\nSAT=x\n".
        List names = new ArrayList(props.stringPropertyNames());
        names.remove("Signature");
        Collections.sort(names);
        StringBuffer sb = new StringBuffer(256);
        for (Iterator it = names.iterator(); it.hasNext();) {
            String name = (String)it.next();
            sb.append(name).append('=').append(props.getProperty(name)).append('\n');
        }
        boolean ok;
        // Any failure while decoding the key, decoding the base64 signature or verifying is caught
        // and counted as a mismatch. A malformed Signature value therefore gives the same error as
        // a wrong one.
        try {
            KeyFactory kf = KeyFactory.getInstance("EC");
            PublicKey key = kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(sb.toString().getBytes("UTF-8"));
            ok = verifier.verify(Base64.getDecoder().decode(sig));
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) {
            throw new RuntimeException("Invalid license file: the signature does not match");
        }
    }

    /**
     * Check that the expiry date (yyyy-mm-dd, empty or "never") has not passed
     */

    private static void checkExpiry(String expiry) {
        // No Expiration, an empty one, or one containing "never" anywhere means the license does
        // not expire.
        if (expiry == null || expiry.length() == 0 || expiry.indexOf("never") != -1) {
            return;
        }
        // The date parses to midnight in the default time zone, so the extra day added below also
        // ends at local midnight.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Strict parsing rejects out-of-range parts, such as day 30 of February, instead of
        // rolling them into the next month.
        format.setLenient(false);
        Date date;
        try {
            // Only the first ten characters, the length of yyyy-MM-dd, are parsed, so any text
            // after the date is ignored.
            date = format.parse(expiry.length() > 10 ? expiry.substring(0, 10) : expiry);
        } catch (ParseException e) {
            throw new RuntimeException("Invalid expiry date found in license");
        }
        // the license is valid until the end of its expiry day
        if (date.getTime() + 1000L*60*60*24 <= System.currentTimeMillis()) {
            throw new RuntimeException("The license expired on " + expiry);
        }
    }
}
