package com.welromex.validate;

import java.io.BufferedReader;
import java.io.Serializable;
import java.util.Properties;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateValue;

abstract public class PlatformVerifier implements Serializable {

    private static final int MS_A_DAY = 1000*60*60*24;   

    /**
    * Properties read from the license
    */

    protected Properties features;


    /**
     * Subclasses implement this to request the user for a license key.
     */
    public abstract void supplyLicenseKey(BufferedReader in);

    /**
     * Subclasses implement this to load the license file
     */

    public abstract void loadLicense();


    /**
     * Find out how many days remain until expiry of the license
     */

    protected int daysLeft() {
        // Later lines read features directly, so loadLicense is expected to fill it in before they
        // run.
        if (features==null) loadLicense();
        String expiryString = features.getProperty("Expiration");
        // Return codes: -1 means no Expiration property, 0 means an empty or "never" expiry, and a
        // positive value counts days.
        if (expiryString==null) {
            return -1;
        } else if (expiryString.trim().length()==0 || expiryString.indexOf("never")!=-1) {
            return 0;
        }
        try {
            DateValue expiryDate = new DateValue(expiryString);
            long expiryTimeMillis = expiryDate.getCalendar().getTime().getTime();
            long timeRemaining = expiryTimeMillis - System.currentTimeMillis();
            // Integer division drops any part day, and the result is then raised by one. For
            // example, 36 hours left gives 1 whole day, so the method returns 2.
            long daysRemaining = timeRemaining/MS_A_DAY;
            return 1 + (int) (daysRemaining);
        } catch (XPathException err) {
            // The checked parse error is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException("Invalid expiry date found in license");
        }
    }

    /**
     * Get the value of a named feature of the license
     */

    public String getFeature(String name) {
        if (features==null) {
            loadLicense();
        }
        return features.getProperty(name);
    }

    /**
     * Display message if license is about to expire
     */

    public void displayLicenseMessage() {
        if (features==null) {
            loadLicense();
        }
        int daysLeft = daysLeft();
        // A result of 0 or -1 prints nothing.
        if (daysLeft == 1) {
            System.err.println("****** Saxon-SA evaluation license expires tomorrow! ******");
        } else if (daysLeft > 0) {
            System.err.println("Saxon-SA evaluation license expires in " + daysLeft() + " days");
        }      
    }

}
