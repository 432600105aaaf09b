package iaik.pki.store.certstore.selector.email;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.email.DBEmailCertSelectorHandler;
import iaik.pki.store.certstore.directory.email.MailCertSelectorHandler;
import iaik.pki.store.certstore.directory.indexed.IndexedMailCertSelectorHandler;
import iaik.pki.store.certstore.ldap.LDAPMailCertSelectorHandler;
import iaik.pki.store.certstore.selector.CertSelectorFactory;

/**
 * This class provides static methods that can be used to create 
 * {@link EmailCertSelector} objects. 
 */
public class EmailCertSelectorFactory
extends CertSelectorFactory
{

	/**
	 * This is a lazily created instance shared by every static createCertSelector call. It is only
	 * assigned inside getInstance.
	 */
	private static EmailCertSelectorFactory instance_ = null;

	/**
	 * Creates an instance a sets default handlers in the internal 
	 * directory (association type name --> handler object).
	 * <br>
	 * Following types are supported by default handlers (name/class): 
	 * <br>
	 * DEFAULT - {@link DefaultEmailCertSelectorHandler}
	 * <br>
	 * DIRECTORY - {@link MailCertSelectorHandler}
	 * <br>
	 * INDEXED_DIRECTORY - {@link IndexedMailCertSelectorHandler}
	 * <br>
	 * LDAP - {@link LDAPMailCertSelectorHandler}
	 * <br> 
	 * DATABASE - {@link DBEmailCertSelectorHandler}
	 * <br>
	 * <br>
	 * DEFAULT type is set as the default type, which means that 
	 * for example giving null as a type  in {@link #createCertSelector}
	 * factory will cause DefaultEmailCertSelector objects to be returned.
	 */
	protected EmailCertSelectorFactory() {

		// The handler is kept in a local variable because the same object is both registered and
		// made the default handler. A second instance would be a different object from the
		// registered one.
		DefaultEmailCertSelectorHandler defaultCertSelectorHandler = 
			new DefaultEmailCertSelectorHandler();

		addCertSelectorHandler(defaultCertSelectorHandler);
		addCertSelectorHandler(new MailCertSelectorHandler());
		addCertSelectorHandler(new IndexedMailCertSelectorHandler());
		addCertSelectorHandler(new LDAPMailCertSelectorHandler());
		addCertSelectorHandler(new DBEmailCertSelectorHandler());
		setDefaultCertSelectorHandler(defaultCertSelectorHandler);
	}

	/**
	 * Creates an {@link EmailCertSelector} for the given email address.
	 * Which/using what parameters this selector will test the given
	 * email address is type-specific.
	 * @param emailAddress The email address for which certificates should be
	 * retrieved. Must not be null.
	 * @param type Type of the storage. This parameter must match
	 * the storage type specified at the store instantiation.
	 * @return A CertSelector suitable for the given storage type.
	 * @throws IllegalArgumentException If the parameter "type" doesn't match the
	 * underlying storage.
	 * @throws CertStoreException If the underlying storage can't
	 * be accessed.
	 */
	public static EmailCertSelector createCertSelector(
		String emailAddress, 
		String type)
	throws CertStoreException
	{
		// Null is rejected here, before the factory is built and before a handler is chosen. This
		// way a null address fails the same way whichever type is requested.
		if (null == emailAddress) {
			throw new NullPointerException(
				"Argument \"emailAddress\" must not be null.");
		}

		// getInstance returns nothing and only ensures instance_ is set, so the field is read
		// directly on the next line.
		getInstance();
		return instance_.getCertSelector(emailAddress, type);
	}
	
	/**
	 * Creates an {@link EmailCertSelector} for the given email address.
	 * Which/using what parameters this selector will test the given
	 * email address is type-specific.
	 * @param emailAddress The email address for which certificates should be
	 * retrieved.
	 * @param type Type of the storage. This parameter must match
	 * the storage type specified at the store instantiation.
	 * @return A CertSelector suitable for the given storage type.
	 * @throws IllegalArgumentException If the parameter "type" doesn't match the
	 * underlying storage.
	 * @throws CertStoreException If the underlying storage can't
	 * be accessed.
	 */
	protected EmailCertSelector getCertSelector(
		String emailAddress, 
		String type)
	throws CertStoreException
	{
		// The cast requires the handler found for type to be an EmailCertSelectorHandler. Any
		// other handler would raise a ClassCastException here.
		EmailCertSelectorHandler csh = (EmailCertSelectorHandler)getCertSelectorHandler(type);
		return csh.getCertSelector(emailAddress);
	}


	/**
	 * Creates an instance of EmailCertSelectorFactory if not yet created and sets
	 * the default store specific EmailCertSelectorHandlers.
	 */
	private static void getInstance() {
		// The outer test avoids taking the lock once the factory exists. The inner test, made
		// under the class lock, stops two threads that both saw null from each building a factory.
		if (null == instance_) {
			synchronized (EmailCertSelectorFactory.class) {
				if (null == instance_) {
					instance_ = new EmailCertSelectorFactory();
				}
			}
		}
	}

}
