package iaik.pki.store.certstore.selector.kn;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelectorFactory;

/**
 * This class provides static methods that can be used to create 
 * {@link KeyNameCertSelector} objects. 
 */
public class KeyNameCertSelectorFactory
extends CertSelectorFactory
{

	/**
	 * This is a lazily created instance shared by every static createCertSelector call. It is only
	 * assigned inside getInstance.
	 */
	private static KeyNameCertSelectorFactory instance_ = null;

	/**
	 * Creates an instance a sets the default handler in the internal 
	 * directory (association type name --> handler object).
	 * <br>
	 * Following type is supported by the default handler (name/class): 
	 * <br>
	 * DEFAULT - {@link DefaultKeyNameCertSelectorHandler}
	 * <br>
	 * <br>
	 * DEFAULT type is set as the default type, which means that 
	 * for example giving null as a type  in {@link #createCertSelector}
	 * factory will cause DefaultKeyNameCertSelector objects to be returned.
	 */
	protected KeyNameCertSelectorFactory() {

		// The handler is kept in a local variable because the same object is both registered and
		// made the default handler.
		DefaultKeyNameCertSelectorHandler defaultCertSelectorHandler = 
			new DefaultKeyNameCertSelectorHandler();

		addCertSelectorHandler(defaultCertSelectorHandler);
		// Only this one handler is registered, so the default and the "DEFAULT" type select the
		// same handler.
		setDefaultCertSelectorHandler(defaultCertSelectorHandler);
	}

	/**
	 * Creates an {@link KeyNameCertSelector} for the given key name.
	 * Which/using what parameters this selector will test the given
	 * keyname is type-specific.
	 * @param keyName The key name for which certificates should be
	 * retrieved. Must not be null.
	 * @param type Type of the storage. This parameter must match
	 * the storage type specified at the store instantiation.
	 * @return A CertSelector suitable for the given storage type.
	 * @throws IllegalArgumentException If the parameter "type" doesn't match the
	 * underlying storage.
	 * @throws CertStoreException If the underlying storage can't
	 * be accessed.
	 */
	public static KeyNameCertSelector createCertSelector(
		String keyName, 
		String type)
	throws CertStoreException
	{
		// This is the only null check on the key name. Neither the handler nor the selector
		// repeats it.
		if (null == keyName) {
			throw new NullPointerException(
				"Argument \"keyName\" must not be null.");
		}

		// getInstance returns nothing and only ensures instance_ is set, so the field is read
		// directly on the next line.
		getInstance();
		return instance_.getCertSelector(keyName, type);
	}
	
	/**
	 * Creates an {@link KeyNameCertSelector} for the given key name.
	 * Which/using what parameters this selector will test the given
	 * keyname is type-specific.
	 * @param keyName The key name for which certificates should be
	 * retrieved.
	 * @param type Type of the storage. This parameter must match
	 * the storage type specified at the store instantiation.
	 * @return A CertSelector suitable for the given storage type.
	 * @throws IllegalArgumentException If the parameter "type" doesn't match the
	 * underlying storage.
	 * @throws CertStoreException If the underlying storage can't
	 * be accessed.
	 */
	protected KeyNameCertSelector getCertSelector(
		String keyName, 
		String type)
	throws CertStoreException
	{
		// The cast requires the handler found for type to be a KeyNameCertSelectorHandler. Any
		// other handler would raise a ClassCastException here.
		KeyNameCertSelectorHandler csh = (KeyNameCertSelectorHandler)getCertSelectorHandler(type);
		return csh.getCertSelector(keyName);
	}


	/**
	 * Creates an instance of KeyNameCertSelectorFactory if not yet created and sets
	 * the default KeyNameCertSelectorHandler.
	 */
	private static void getInstance() {
		// The outer test avoids taking the lock once the factory exists. The inner test, made
		// under the class lock, stops two threads that both saw null from each building a factory.
		if (null == instance_) {
			synchronized (KeyNameCertSelectorFactory.class) {
				if (null == instance_) {
					instance_ = new KeyNameCertSelectorFactory();
				}
			}
		}
	}

}
