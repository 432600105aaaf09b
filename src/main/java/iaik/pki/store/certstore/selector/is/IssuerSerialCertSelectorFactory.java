package iaik.pki.store.certstore.selector.is;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.is.DBIssuerSerialCertSelectorHandler;
import iaik.pki.store.certstore.directory.indexed.IndexedIssuerSerialCertSelectorHandler;
import iaik.pki.store.certstore.ldap.LDAPIssuerSerialCertSelectorHandler;
import iaik.pki.store.certstore.selector.CertSelectorFactory;

import java.math.BigInteger;

/**
 * This class provides static methods that can be used to create 
 * {@link IssuerSerialCertSelector} and define what certificates does the
 * certselector want to retrieve or delete. 
 */
public class IssuerSerialCertSelectorFactory
extends CertSelectorFactory {

	/**
	 * This is a lazily created instance shared by every static createCertSelector overload. It is
	 * only assigned inside getInstance.
	 */
	private static IssuerSerialCertSelectorFactory instance_ = null;

	/**
	 * Creates an instance a sets default handlers in the internal 
	 * directory (association type name --> handler object).
	 * <br>
	 * Following types are supported by default handlers (name/class): 
	 * <br>
	 * DEFAULT - {@link DefaultIssuerSerialCertSelectorHandler}
	 * <br>
	 * DIRECTORY - {@link iaik.pki.store.certstore.directory.is.IssuerSerialCertSelectorHandler}
	 * <br>
	 * INDEXED_DIRECTORY - {@link IndexedIssuerSerialCertSelectorHandler}
	 * <br>
	 * LDAP - {@link LDAPIssuerSerialCertSelectorHandler}
	 * <br> 
	 * DATABASE - {@link DBIssuerSerialCertSelectorHandler}
	 * <br>
	 * <br>
	 * DEFAULT type is set as the default type, which means that 
	 * for example giving null as a type  in {@link #createCertSelector}
	 * factory will cause DefaultIssuerSerialCertSelector objects to be returned.
	 */
	protected IssuerSerialCertSelectorFactory() {

		// The handler is kept in a local variable because the same object is both registered and
		// made the default handler.
		DefaultIssuerSerialCertSelectorHandler defaultCertSelectorHandler = 
			new DefaultIssuerSerialCertSelectorHandler();

		addCertSelectorHandler(defaultCertSelectorHandler);
		addCertSelectorHandler(new IndexedIssuerSerialCertSelectorHandler());
		// The name is fully qualified because this class has the same simple name as the
		// IssuerSerialCertSelectorHandler interface of this package. The short name would refer to
		// the interface.
		addCertSelectorHandler(new iaik.pki.store.certstore.directory
		.is.IssuerSerialCertSelectorHandler());
		addCertSelectorHandler(new LDAPIssuerSerialCertSelectorHandler());
		addCertSelectorHandler(new DBIssuerSerialCertSelectorHandler());
		setDefaultCertSelectorHandler(defaultCertSelectorHandler);
	}

	/**
	 * Creates an issuer-serialnumber based selector, which will match certificates
	 * based on issuer name and serial number of the certificate.
	 * @param issuerDN The issuer name for which certificates should be retrieved.
	 * @param serialNumber The serial number of the certificate to be retrieved
	 * @param type Type of the storage. This parameter must match
	 * the storage type specified at the store instantiation.
	 * @return A CertSelector suitable for the given storage type.
	 * @throws IllegalArgumentException If the parameter "type" doesn't match the
	 * underlying storage.
	 * @throws CertStoreException If the underlying storage can't
	 * be accessed.
	 */
	public static IssuerSerialCertSelector createCertSelector(
		Name issuerDN, 
		BigInteger serialNumber, 
		String type)
	throws CertStoreException
	{
		// Both arguments are checked before the factory is built or a handler is chosen. This way
		// a null fails the same way whichever type is requested.
		if (null == issuerDN) {
			throw new NullPointerException("Argument \"name\" must not be null.");
		}

		if (null == serialNumber) {
			throw new NullPointerException("Argument \"serialNumber\" must not be null.");
		}

		// getInstance returns nothing and only ensures instance_ is set, so the field is read
		// directly on the next line.
		getInstance();
		return instance_.getCertSelector(issuerDN, serialNumber, type);
	}

	/**
	 * Returns an IssuerSerialCertSelector based on issuer name and issuer serial number.
	 * @param issuer The issuer name for which certificates should be retrieved, in format specified
	 * by RFC2253, or as a normalized name (see isNormalized for details).
	 * @param isNormalized If true, then the issuer parameter is taken as a normalized name
	 * and matched accordingly. If false, then this CertSelector will compare normalized
	 * names.
	 * @param serialNumber The serial number of the certificate to be retrieved
	 * @param type Type of the storage. This parameter must match
	 * the storage type specified at the store instantiation.
	 * @return A CertSelector suitable for the given storage type.
	 * @throws IllegalArgumentException If the parameter "type" doesn't match the
	 * underlying storage.
	 * @throws CertStoreException If the underlying storage can't
	 * be accessed.
	 */
	public static IssuerSerialCertSelector createCertSelector(
		String  issuer, 
		boolean isNormalized,
		BigInteger serialNumber, 
		String type)
	throws CertStoreException
	{
		// The string overload checks the same two arguments up front. isNormalized needs no check
		// because it is a primitive.
		if (null == issuer) {
			throw new NullPointerException("Argument \"issuer\" must not be null.");
		}

		if (null == serialNumber) {
			throw new NullPointerException("Argument \"serialNumber\" must not be null.");
		}
		getInstance();
		// isNormalized is passed on unchanged. Whether the name is normalized again is decided by
		// the handler chosen for type.
		return instance_.getCertSelector(issuer, isNormalized, serialNumber, type);
	}

	/**
	 * Creates an issuer-serialnumber based selector, which will match certificates
	 * based on issuer name and serial number of the certificate.
	 * @param issuerDN The issuer name for which certificates should be retrieved
	 * @param serialNumber The serial number of the certificate to be retrieved
	 * @param type Type of the storage. This parameter must match
	 * the storage type specified at the store instantiation.
	 * @return A CertSelector suitable for the given storage type.
	 * @throws IllegalArgumentException If the parameter "type" doesn't match the
	 * underlying storage.
	 * @throws CertStoreException If the underlying storage can't
	 * be accessed.
	 */
	protected IssuerSerialCertSelector getCertSelector(
		Name issuerDN, 
		BigInteger serialNumber, 
		String type)
	throws CertStoreException
	{
		// The cast requires the handler found for type to be an IssuerSerialCertSelectorHandler.
		// Any other handler would raise a ClassCastException here.
		IssuerSerialCertSelectorHandler csh 
			= (IssuerSerialCertSelectorHandler)getCertSelectorHandler(type);
		return csh.getCertSelector(issuerDN, serialNumber);
	}

	/**
	 * Returns an IssuerSerialCertSelector based on issuer name and issuer serial number.
	 * @param issuerName The issuer name for which certificates should be retrieved
	 * @param isNormalized If true, then the issuer name is taken as a normalized name
	 * @param serial The serial number of the certificate to be retrieved
	 * @param type Type of the storage. This parameter must match
	 * the storage type specified at the store instantiation.
	 * @return A CertSelector suitable for the given storage type.
	 * @throws IllegalArgumentException If the parameter "type" doesn't match the
	 * underlying storage.
	 * @throws CertStoreException If the underlying storage can't
	 * be accessed.
	 */
	protected IssuerSerialCertSelector getCertSelector(
		String issuerName, 
		boolean isNormalized,
		BigInteger serial, 
		String type)
	throws CertStoreException
	{
		IssuerSerialCertSelectorHandler csh = 
			(IssuerSerialCertSelectorHandler)getCertSelectorHandler(type);
		// The handler receives the name, the flag and the serial in the same order as its own
		// getCertSelector parameters.
		return csh.getCertSelector(issuerName, isNormalized,serial);
	}


	/**
	 * Creates an instance of IssuerSerialCertSelectorFactory if not yet created and sets
	 * the default store specific IssuerSerialCertSelectorHandlers.
	 */
	private static void getInstance() {
		// The outer test avoids taking the lock once the factory exists. The inner test, made
		// under the class lock, stops two threads that both saw null from each building a factory.
		if (null == instance_) {
			synchronized (IssuerSerialCertSelectorFactory.class) {
				if (null == instance_) {
					instance_ = new IssuerSerialCertSelectorFactory();
				}
			}
		}
	}
}
