package com.welromex.validate;

import com.welromex.schema.Selection;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * A Watch (or IDC) defines behaviour that is common to the three forms
 * of identity constraint: key, keyref, and unique.
 */
public interface Watch {

  /**
   * Key, keyref and unique constraints all implement this interface, so these members must not
   * assume one kind of constraint.
   */
  public Selection getSelection();

  public void setPipelineConfiguration(PipelineConfiguration config);
  public void setNamespaceResolver(NamespaceResolver resolver);
  public void setOriginDepth(int originDepth);
  public int getOriginDepth();

  /**
   * Events for which a watch is required will be sent to the Receiver that is
   * returned here
   * @param locationId
   * @param matchKind
   * @return the Receiver to receive events for the watch
   * @throws ValidationException
   */
  public Receiver activate(int locationId, int matchKind) throws ValidationException;

  /**
   * Takes a location id in the same way as activate.
   */
  public void deactivate(int locationId) throws XPathException;
  /**
   * Ends use of the watch. This may throw an XPathException.
   */
  public void close() throws XPathException;
}
