/* Part of the engine stand-in: a locator usable both as a SAX Locator and a SourceLocator. */
package net.sf.saxon.event;

import javax.xml.transform.SourceLocator;

import org.xml.sax.Locator;

/**
 * A location in a source document.
 */
public interface SaxonLocator extends Locator, SourceLocator {
}
