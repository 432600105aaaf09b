/*
 * Keeps one section's parameters in two structures held in step: a Hashtable for lookup by key and
 * a Vector recording each key once, in first-seen order. setParameter is the only writer and is
 * package-private, so only classes of this package fill a section.
 */
package iaik.pki.config.plain;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One section of a plain configuration file: the name given in its <code>[Name]</code> header
 * and the <code>key = value</code> parameters that follow it.
 */
public class Section {

  /** The name of this section, without brackets. */
  protected String name_;

  /** The parameter values, by key. */
  protected Hashtable parameters_ = new Hashtable();

  /** The parameter keys in the order they first appeared in the file. */
  protected Vector keys_ = new Vector();

  /**
   * Creates an empty section.
   *
   * @param name the name of the section, without brackets
   */
  public Section(String name) {
    name_ = name;
  }

  /**
   * Returns the name of this section.
   *
   * @return the name given in the section header, without brackets
   */
  public String getName() {
    return name_;
  }

  /**
   * Returns the value of a parameter of this section.
   *
   * @param key the (case-sensitive) key of the parameter
   * @return the value, or <code>null</code> if the section has no such parameter
   */
  public String getParameter(String key) {
    return (String) parameters_.get(key);
  }

  /**
   * Returns the keys of all parameters of this section.
   *
   * @return an enumeration of the keys (Strings), in file order
   */
  public Enumeration getParameters() {
    return keys_.elements();
  }

  /**
   * Sets a parameter of this section. A later value for the same key replaces the earlier one.
   *
   * @param key the key of the parameter
   * @param value the value of the parameter
   */
  void setParameter(String key, String value) {
    // A repeated key keeps its first position in keys_ but takes the newer value; e.g. a=1, b=2,
    // a=3 enumerates a then b, and getParameter("a") returns "3".
    if (!parameters_.containsKey(key)) {
      keys_.addElement(key);
    }
    // Hashtable throws NullPointerException on a null key or value; PlainReader only passes
    // trimmed, non-null strings.
    parameters_.put(key, value);
  }
}
