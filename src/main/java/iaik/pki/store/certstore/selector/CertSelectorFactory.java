package iaik.pki.store.certstore.selector;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.store.certstore.CertStoreException;

import java.util.Hashtable;

/**
 * The purpose of a CertSelectorFactory is to return a suitable CertSelector,
 * depending on the search parameters (search type and additional (optional)
 * parameter.
 */
public class CertSelectorFactory
{

  /**
   * Constant for the default handler type.
   */
  public static final String DEFAULT_TYPE = "DEFAULT";

  /**
   * Reference to the logging subsystem.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Hashtable containing all CertSelectorHandlers.
   */
  protected Hashtable certSelectorHandlers_;


  /**
   * CertSelectorHandler designated as default.
   */
  protected CertSelectorHandler defaultHandler_;


  /**
   * The constructor.
   */
  public CertSelectorFactory() {
    // Starts with no handlers, so getCertSelectorHandler throws CertStoreException until a handler
    // with supported type "DEFAULT" or the requested type is added, or a default handler is set.
    certSelectorHandlers_ = new Hashtable();
    defaultHandler_ = null;
  } // end CertSelectorFactory()


  /**
   * Set the CertSelectorHandler for the CertSelector that return the
   * certificate to use if default is requested.
   *
   * @param handler The CertSelectorHandler.
   *
   * @throws NullPointerException If parameter <paramref>handler</paramref>
   *          does not point to a valid reference.
   */
  protected synchronized void setDefaultCertSelectorHandler(
    CertSelectorHandler handler
  ) {
    if (handler == null) {
      throw new NullPointerException("Handler must not be null.");
    } // end if (handler == null)

    defaultHandler_ = handler;
  } // end setDefaultCertSelectorHandler(CertSelectorHandler)


  /**
   * Adds the specified CertSelectorHandler to the CertSelectorFactory.
   * If a CertSelectorHandler for the specified type already exists, it is
   * replaced.
   *
   * @param handler The CertSelectorHandler to be added.
   *
   * @throws NullPointerException if parameter <paramref>handler</paramref> does
   *          not point to a valid reference.
   */
  public synchronized void addCertSelectorHandler(CertSelectorHandler handler)
  {
    if (handler == null) {
      throw new NullPointerException("Argument \"handler\" must not be null.");
    } // end if(handler == null)

    // The handler is keyed by its own supported type, so a later handler of the same type replaces
    // the earlier one. Hashtable rejects a null key, so a handler reporting a null type causes a
    // NullPointerException here.
    certSelectorHandlers_.put(handler.getSupportedType(), handler);

  } // end addCertSelectorHandler(CertSelectorHandler)


  /**
   * Removes the specified CertSelectorHandler from the CertSelectorFactory.
   *
   * @param handler The CertSelectorHandler to be removed.
   *
   * @throws NullPointerException If handler does not point to a valid
   *          reference.
   */
  public synchronized void removeCertSelectorHandler(
    CertSelectorHandler handler
  ) {
    if (handler == null) {
      throw new NullPointerException("Cannot remove handler that is null.");
    } // end if (handler == null)

    // Removal goes by type, not by identity: whatever handler is registered under this handler's
    // type is dropped, even if it is a different instance. If the type is not registered, nothing
    // happens.
    certSelectorHandlers_.remove(handler.getSupportedType());

  } // removeCertSelectorHandler(CertSelectorHandler)


  /**
   * Return the CertSelectorHandler asked for.
   *
   * @param type The type of the CertSelectorHandler to be returned. If
   * <code>null</code> or no handler of this type is registered, the handler
   * registered for type DEFAULT is returned.
   *
   * @return The matching CertSelectorHandler.
   *
   * @throws CertStoreException If no suitable CertSelectorHandler is found.
   */
  protected CertSelectorHandler getCertSelectorHandler(String type)
    throws CertStoreException
  {
    // This lookup is not synchronized; concurrent adds and removes are handled by the locking that
    // Hashtable does on each call.
    CertSelectorHandler handler = null;

    if (type == null) {
      // A null type goes straight to the entry stored under "DEFAULT", the same text as
      // DEFAULT_TYPE. That entry is looked up in certSelectorHandlers_ like any other type.
      handler = (CertSelectorHandler) certSelectorHandlers_.get("DEFAULT");
    } else {
      handler = (CertSelectorHandler) certSelectorHandlers_.get(type);
      if (handler == null) {
        // An unknown type falls back to the "DEFAULT" entry instead of failing, so a caller gets
        // the same result for an unknown type as for a null one.
        handler = (CertSelectorHandler) certSelectorHandlers_.get("DEFAULT");
      } // end if (handler == null)
    } // end if (type == null)

    if (handler == null) {
      handler = defaultHandler_;
    } // end if (handler == null)

    // Still null only when neither the requested type nor "DEFAULT" is registered and no default
    // handler is set, for example right after construction.
    if (handler == null) {
      throw new CertStoreException(
        "Neither a CertSelectorHandler of type \"" + type +
          "\" nor a default handler available.", null,
        getClass().getName() + ":1"
      );
    } // end if (handler == null)

    return handler;

  } // end getCertSelectorHandler(String)

} // class CertSelectorFactory
