package iaik.pki.revocation.dbcrl.crl;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDBEntry;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLIndexer;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.stream.RevokedCertificatesCRLListener;

import java.io.File;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

/**
 * This class maps the values of a CRL to entries in a database.
 * 
 * 
 */
public class DBEntrysCRLListener extends RevokedCertificatesCRLListener {

    /**
     * the interface to the database.
     */
    private RevCertDBStore dbStore_;

    /**
     * The transaction id used for logging.
     */
    private TransactionId tid_;

    /**
     * Buffer which holds revoked certificate entries, before insertion into DB.
     */
    private HashSet<RevokedCertificateDBEntry> storedEntries_;

    /**
     * This String helps to buffer the issuerString of the CRL, because in this way building the
     * SQL statements will be faster.
     */
    private String oldIssuer_ = null;

    /**
     * The URL of the CRL where this entry is from.
     */
    private String crlURL_;

    /**
     * The offset, this is the beginning of the entry in the cachedCRL.
     */
    private int offset_;

    /**
     * The size of the entry in the file.
     */
    private int size_;

    /**
     * Contains the CRL ID for the revokedCertificates file table.
     */
    private String crlIdHash_;

    /**
     * Failure to store the CRL row in header(), reported by the later callbacks.
     */
    private DBStoreException headerStoreException_;

    /**
     * The tmp file, this CRL reads into.
     */
    private File tmpFile_;

    /**
     * The name of the final file for this CRL.
     */
    private String newFileName_;

    /**
     * This values hold stuff until storing the CRL stuff in the DB table.
     */
    private String crlIssuerName_;

    /**
     * temporary Version for this CRL.
     */
    private int crlVersion_;

    /**
     * thisUpdate date of the current CRL.
     */
    private Date thisUpdate_;

    /**
     * nextUpdate date of the current CRL.
     */
    private Date nextUpdate_;

    /**
     * Root directory for the storage of the CRLs.
     */
    private String crlRootDir_;

    /**
     * The certificate of the issuer of the CRL this listener is for.
     */
    private X509Certificate issuerCert_;

    /**
     * {@link IssuerSerialIndexer} interface to do indexer stuff.
     */
    private final IssuerSerialIndexer indexer_;

    /**
     * {@link RevCertCRLIndexer} interface to do CRL indexer stuff.
     */
    private final RevCertCRLIndexer crlIndexer_;

    /**
     * Threshold after which values are written to the database.
     */
    public static final int WRITE_TO_DB_THRESHOLD = 2000;

    private static final String DELIMITER = "";

    protected final Log log_ = LogFactory.getLog(getClass());

    /**
     * Digest of the normalized issuer name, used as the directory name of that issuer's CRL files.
     */
    private static final String DIGEST_ALGORITHM = "SHA-1";

    /**
     * When true, every entry is flushed at once. When false, entries are written in batches of
     * WRITE_TO_DB_THRESHOLD.
     */
    public static final boolean BUFFER_ALL_ENTRIES = false;

    /**
     * Constructor with a URL, the URL is used for the database updates.
     * 
     * @param issuerCert
     *            the certificate of the issuer of the CRL.
     * @param store
     *            the persistence layer interface.
     * @param crlURL
     *            identifier for the CRL which is being parsed.
     * @param tmpFile
     *            the tempoary file, this CRL reads into.
     * @param crlRootDir
     *            root directory for the storage of CRLs.
     * @param tid
     *            the transaction id used for logging purpose.
     */
    public DBEntrysCRLListener(final X509Certificate issuerCert,
            final RevCertDBStore store, final String crlURL,
            final File tmpFile, final String crlRootDir,
            final TransactionId tid) {

        // No certificate chain is given. The signature is checked against the issuer's public key
        // only.
        super(new X509Certificate[0], issuerCert.getPublicKey());

        dbStore_ = store;
        tid_ = tid;
        storedEntries_ = new HashSet<RevokedCertificateDBEntry>(
                DBEntrysCRLListener.WRITE_TO_DB_THRESHOLD);

        crlURL_ = crlURL;

        crlRootDir_ = crlRootDir;
        indexer_ = IssuerSerialIndexer.getInstance();
        crlIndexer_ = RevCertCRLIndexer.getInstance();

        tmpFile_ = tmpFile;
        issuerCert_ = issuerCert;
    }

    /**
     * Stores the header values of the CRL and creates its database entry.
     */
    @Override
    public void header(final int version, final Name issuer,
            final Date thisUpdate, final Date nextUpdate) {

        super.header(version, issuer, thisUpdate, nextUpdate);

        try {
            // Stored one higher than the value received, so 1 is stored as 2.
            crlVersion_ = version + 1;
            thisUpdate_ = thisUpdate;
            nextUpdate_ = nextUpdate;
            crlIssuerName_ = issuer.getName();

            StringBuffer sb = new StringBuffer();
            // Uses millisecond times. A CRL without nextUpdate gives 0 for it.
            sb.append(thisUpdate.getTime());
            sb.append("-");
            sb.append((nextUpdate == null) ? 0 : nextUpdate.getTime());
            sb.append(".clr");
            // Gives for example "1000-2000.clr". signature() later adds the CRL number and the
            // directory in front.
            newFileName_ = sb.toString();

            Timestamp thisUp =
                new Timestamp(thisUpdate_.getTime());

            // This id links the CRL row, the revoked entries and the update made in signature().
            // All three must use the same value.
            crlIdHash_ =
                crlIndexer_.getCRLIndex(issuer, thisUp, crlURL_);

            dbStore_.storeCRLEntry(new RevCertCRLDBEntry(
                    crlURL_, crlVersion_, issuer.getName(),
                    thisUp,
                    (nextUpdate_ == null) ? null : new Timestamp(nextUpdate_.getTime()),
                    crlIdHash_),
                tid_);
        } catch (DBStoreException e) {
            // a failure to store the CRL entry ends parsing at the next callback
            log_.error(tid_, "Error while storing the CRL entry into the database.", e);
            headerStoreException_ = e;
        } catch (UtilsException e) {
            // crlIdHash_ then keeps its previous value, and the entries stored afterwards carry
            // it.
            log_.error(tid_,
                "Error calclculating the primary key hash for the CRL table.",
                e);
        }
    }

    /**
     * Builds the database entry for one revoked certificate of the CRL.
     * 
     * @throws X509ExtensionException
     *             when the extensions of the revoked certificate could not be read.
     * @throws CRLException
     *             when the entry could not be written to the database.
     */
    public void revokedCertificate(
            final RevokedCertificate revokedCertificate)
            throws CRLException, X509ExtensionException {

        if (headerStoreException_ != null) {
            throw new CRLException("Could not store the CRL entry into the database",
                    headerStoreException_);
        }

        // Set only on entries that name their own certificate issuer.
        final X500Principal tmp = revokedCertificate.getCertificateIssuer();

        String currentIssuer = null;

        if (tmp != null) {
            // the text of the issuer's Name (RDNs in encoded order), as lookups build the key
            try {
                currentIssuer = new Name(new ASN1(tmp.getEncoded()).toASN1Object()).getName();
            } catch (CodingException e) {
                throw new CRLException("Could not decode the certificate issuer", e);
            }
        }

        try {
            // set the oldIssuer_ value
            if (oldIssuer_ == null && currentIssuer == null) {
                // Only the first entry without its own issuer falls back to the CRL issuer. Later
                // entries without one keep the issuer of the entry before them.
                currentIssuer = getIssuer().getName();
                oldIssuer_ = currentIssuer;
            } else if ((currentIssuer != null)
                    && !(currentIssuer.equals(oldIssuer_))) {
                oldIssuer_ = currentIssuer;
            }

            int reasonCode = getReasonCode(revokedCertificate);

            // The DB key of an entry is built from its issuer and serial number.
            String issuerSerialNrHash =
                indexer_.getIssuerSerialIndex(oldIssuer_,
                        false,
                        revokedCertificate.getSerialNumber());

            // offset_ and size_ must already have been set by setFileOffsetAndSize for this entry.
            storedEntries_.add(new RevokedCertificateDBEntry(issuerSerialNrHash,
                    reasonCode,
                    new Timestamp(revokedCertificate.getRevocationDate()
                            .getTime()),
                    revokedCertificate.hasUnsupportedCriticalExtension(),
                    offset_,
                    size_, crlIdHash_));

            // Because each flush starts a fresh set, the size reaches the threshold exactly.
            // Entries fewer than the threshold stay buffered until signature() is called.
            if (DBEntrysCRLListener.BUFFER_ALL_ENTRIES
                    || (storedEntries_.size() 
                                == DBEntrysCRLListener.WRITE_TO_DB_THRESHOLD)) {
                flushRevokedCertBufferToDB();
            }
        } catch (DBStoreException e) {

            log_.error(tid_,
                "Error while writing a CRL entry into the database.", e);

            // A store failure ends parsing of the whole CRL.
            throw new CRLException(
                    "error while writing a CRL entry into the database: " + e);
        } catch (UtilsException exc) {
            log_.error(tid_,
                "Error normalizing the issuer name while writing "
                    + "a CRL entry to DB.", exc);

            throw new CRLException("Could normalize issuer name", exc);

        } catch (CertStoreException exc) {
            log_.error(tid_,
                "Error could not calculate a serial/issuer hash for a CRL entry, "
                    + "while writing to a CRL entry to DB.", exc);

            throw new CRLException(
                    "Could generate a issuer serial number hash", exc);
        }
    }

    @Override
    public void signature(final AlgorithmID signatureAlgorithm,
            final byte[] signatureValue, final boolean verified)
            throws CRLException {

        super.signature(signatureAlgorithm, signatureValue, verified);

        if (headerStoreException_ != null) {
            throw new CRLException("Could not store the CRL entry into the database",
                    headerStoreException_);
        }

        // Local time at which the signature was handled, stored as the verification date.
        Date now = new Date();

        Timestamp verificationDate = new Timestamp(now.getTime());

        X509Extensions extensions = getExtensions();

        try {
            // intValue keeps only the low 32 bits, so CRL numbers above Integer.MAX_VALUE wrap.
            // A CRL without a CRL number (no extensions at all, or no CRLNumber) is stored with 0.
            final CRLNumber number = (extensions == null) ? null
                : (CRLNumber) extensions.getExtension(CRLNumber.oid);
            final int crlNumber = (number == null) ? 0 : number.getCRLNumber().intValue();

            /*
             * set the file name of the CRL to crlNumber-thisUpdate-nextUpdate.clr
             */
            StringBuffer sb = new StringBuffer();
            sb.append(crlNumber);
            sb.append("-");
            sb.append(newFileName_);
            // Relies on header() having set newFileName_. CRL number 7 turns "1000-2000.clr" into
            // "7-1000-2000.clr".
            newFileName_ = sb.toString();
            // Gives "<root><issuer hash><separator>7-1000-2000.clr", which is the path stored in
            // the DB.
            newFileName_ = buildFileNameFolderPrefix() + newFileName_;

            final IssuingDistributionPoint dp = (extensions == null) ? null
                : (IssuingDistributionPoint) extensions
                        .getExtension(IssuingDistributionPoint.oid);

            // The entries, the file and a flush of the store's entry cache (answers looked up
            // during the import) come first: the row created in header(), found by crlIdHash_,
            // is completed only then, and only a complete row is read.
            flushRevokedCertBufferToDB();
            renameTemporaryCRLFile(crlIssuerName_);
            dbStore_.flushDBCache();
            dbStore_.updateCRLEntry(new RevCertCRLDBEntry(
                    verificationDate,
                    getSignatureValue(), // signature value
                    newFileName_, // path of the file where the CRL is stored
                    crlIdHash_, // ID hash in the CRL table
                    isVerified(),
                    getSignature().toString(),
                    extensions != null && extensions
                            .hasUnsupportedCriticalExtension(),
                    crlNumber, dp,
                    issuerCert_, crlVersion_,
                    new Timestamp(thisUpdate_.getTime()),
                    (nextUpdate_ == null) ? null : new Timestamp(nextUpdate_.getTime())),
                tid_);
        } catch (X509ExtensionInitException e) {
            log_.fatal(tid_,
                "Error could not get the CRL number for a CRL .",
                e);
        } catch (DBStoreException e) {
            log_.fatal(tid_,
                "Error could not store the entries or update the entry of a CRL. Now CRL and DB "
                    + "do NOT have the same entries.", e);
            throw new CRLException("Could not store the entries or update the entry of a CRL", e);
        } catch (UtilsException e) {
            log_.fatal(tid_,
                "Error could not calcualte the folder prefix add the "
                    + "correct filepath of a CRL entry in the DB.", e);
            throw new CRLException("Could not place the CRL file", e);
        }
    }

    /**
     * Builds the folder prefix of a CRL depending on the crlIssuerName_.
     * 
     * @return the folder prefix of a CRL entry corresponding to the crlIssuerName_.
     * @throws UtilsException
     *             when the folder hash could not be computed.
     */
    private String buildFileNameFolderPrefix() throws UtilsException {

        StringBuffer sb = new StringBuffer();
        sb.append(crlRootDir_);
        // crlRootDir_ must end with a separator, because the hash is appended directly.
        sb.append(calculateIssuerDirectoryHash()); // the folder is named
        // hash(issuername)
        sb.append(System.getProperty("file.separator"));

        return sb.toString();
    }

    /**
     * Calculates the directory in which the CRL file is placed (hash of the normalized issuerDN of
     * this CRL).
     * 
     * @return hash of the normalized issuer DN.
     * @throws UtilsException
     *             when no normalized DN could be created
     **/
    private String calculateIssuerDirectoryHash() throws UtilsException {

        String directoryName = null;

        try {

            MessageDigest md =
                MessageDigest.getInstance(DBEntrysCRLListener.DIGEST_ALGORITHM);

            final String normalizedIssuer =
                NameUtils.getNormalizedName(crlIssuerName_);

            // The hex text of the digest of the normalized issuer name becomes the directory name.
            directoryName =
                Util.toString(md.digest(normalizedIssuer.getBytes()),
                        DBEntrysCRLListener.DELIMITER);

        } catch (Exception e) {
            log_.error(tid_,
                "Error could not compute the CRL files parrent directory from the issuerDN.",
                e);

            // Any failure, including an unknown digest algorithm, is reported as UtilsException.
            throw new UtilsException("Error computing directory name from "
                + "issuerDN:" + crlIssuerName_ + ".", e,
                    this.getClass().getName() + ":1");
        }

        return directoryName;
    }

    /**
     * Calculates the reason code for a revoked certificate.
     * 
     * @param revokedCertificate
     *            revoked certificate, revocation code is wanted.
     * @return the reason code for the revoked certificate entry.
     * @throws X509ExtensionInitException
     *             when the extensions of the revoked certificate could not be initialized.
     */
    private int getReasonCode(final RevokedCertificate revokedCertificate)
            throws X509ExtensionInitException {

        final ReasonCode revocationReason =
            (ReasonCode) revokedCertificate.getExtension(ReasonCode.oid);
        if (revocationReason != null) {
            return revocationReason.getReasonCode();
        }

        // 0 is returned when the entry has no ReasonCode extension.
        return 0;
    }

    /**
     * Store the buffer of revoked certificate values to the database.
     * 
     * @throws DBStoreException
     *             when the statement could not be executed
     */
    private void flushRevokedCertBufferToDB() throws DBStoreException {
        dbStore_.storeRevokedCertificateEntryBatch(storedEntries_, tid_);
        // A new set is started rather than clearing the one handed to the store.
        storedEntries_ =
            new HashSet<RevokedCertificateDBEntry>(
                    DBEntrysCRLListener.WRITE_TO_DB_THRESHOLD);
    }

    /**
     * Renames the temporary CRL file.
     * 
     * @param crlIssuerDN
     *            the dn of the crls issuer.
     * @throws DBStoreException
     *             when conntection to the database could not be established
     * @throws UtilsException
     *             when hash of the issuerDN could not be done correctly.
     */
    private void renameTemporaryCRLFile(final String crlIssuerDN)
            throws DBStoreException, UtilsException {

        File dirFile = new File(buildFileNameFolderPrefix());
        // Creates only the issuer directory, so the root directory must already exist.
        dirFile.mkdir();

        if (!tmpFile_.renameTo(new File(newFileName_))) {
            throw new UtilsException("Could not move the CRL file to " + newFileName_ + ".",
                    null, this.getClass().getName() + ":2");
        }
    }

    /**
     * Sets the offset and the size of
     * the RevokedCertificate which will be going to parsed.
     * 
     * @param offset
     *            the current position in the InputStream.
     * @param size
     *            the size of the RevokedCertificate, which will be parsed.
     */
    protected void setFileOffsetAndSize(final int offset, final int size) {
        // The -1 here and the +1 in the size given by the caller cancel each other. With start 101
        // and end 150, offset_ is 100 and size_ is 50, so offset_ + size_ equals the end position.
        offset_ = offset - 1;
        size_ = size;
    }
}
