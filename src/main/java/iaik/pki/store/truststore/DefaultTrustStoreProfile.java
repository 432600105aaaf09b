/*
 * Immutable holder of the id, type and URI that TrustStoreFactory and the handlers read. The
 * factory selects the handler by type, and handlers cache stores by id.
 */
package iaik.pki.store.truststore;

/**
 * Default implementation of a trust store profile.
 */
public class DefaultTrustStoreProfile implements TrustStoreProfile {

  /**
   * The id of the trust store.
   */
  protected String id_;

  /**
   * The type of the trust store.
   */
  protected String type_;

  /**
   * The URI of the trust store's data.
   */
  protected String uri_;

  /**
   * Creates a trust store profile.
   *
   * @param id the id of the trust store
   * @param type the type of the trust store: "memory", "directory", "database" or "TSL"
   * @param uri the URI of the trust store's data, may be <code>null</code> for a memory trust
   *        store
   */
  public DefaultTrustStoreProfile(String id, String type, String uri) {
    // Id and type are required because they are the lookup keys; the URI may be null.
    if (id == null) {
      throw new NullPointerException("Argument \"id\" must not be null.");
    }
    if (type == null) {
      throw new NullPointerException("Argument \"type\" must not be null.");
    }
    // The type value itself is not checked here. An unknown type fails only later, in
    // TrustStoreFactory.getInstance.
    id_ = id;
    type_ = type;
    uri_ = uri;
  }

  /**
   * Gets the id of the trust store.
   *
   * @return the id
   */
  public String getId() {
    return id_;
  }

  /**
   * Gets the type of the trust store.
   *
   * @return the type
   */
  public String getType() {
    return type_;
  }

  /**
   * Gets the URI of the trust store's data.
   *
   * @return the URI, may be <code>null</code>
   */
  public String getURI() {
    return uri_;
  }
}
