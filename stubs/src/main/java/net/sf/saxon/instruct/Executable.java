/* Part of the engine stand-in: a compiled query or stylesheet, shared by the runs that use it. */
package net.sf.saxon.instruct;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.KeyManager;

/**
 * The run-time parts of a compiled query or stylesheet shared between runs: configuration, key
 * definitions and host language.
 */
public class Executable {

    private Configuration config;
    private KeyManager keyManager;
    private int hostLanguage = Configuration.XQUERY;

    public Executable(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setKeyManager(KeyManager km) {
        keyManager = km;
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    public void setHostLanguage(int language) {
        hostLanguage = language;
    }

    public int getHostLanguage() {
        return hostLanguage;
    }

    /**
     * Prepare the controller's store of global variable values. The stand-in has no global
     * variables of its own to allocate.
     */
    public void initializeBindery(Object bindery) {
    }
}
