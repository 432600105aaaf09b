/*
 * Holds the fixed index table names as an unmodifiable set. Callers can test membership with
 * contains, but any attempt to add or remove a name throws UnsupportedOperationException.
 */
package iaik.pki.store.certstore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The names of the built in index tables of the directory, indexed directory and database cert
 * stores.
 */
public class SupportedStores {

  /**
   * All supported names: "subjectdn", "mail", "issuerserial", "keyvalue" and "subjectkeyid".
   */
  public static final Set ALL = Collections.unmodifiableSet(new HashSet(Arrays.asList(
    new String[] { "subjectdn", "mail", "issuerserial", "keyvalue", "subjectkeyid" })));

  /**
   * The private constructor keeps this holder of constants from being instantiated.
   */
  private SupportedStores() {
  }
}
