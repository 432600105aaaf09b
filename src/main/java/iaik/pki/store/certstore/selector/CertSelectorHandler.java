package iaik.pki.store.certstore.selector;

/**
 * Creates the selectors of one store type for a {@link CertSelectorFactory}.
 */
public interface CertSelectorHandler {

  /**
   * Gets the store type this handler creates selectors for, e.g. "directory", or
   * "DEFAULT" for the default handler.
   *
   * @return the supported store type
   */
  String getSupportedType();
}
