package iaik.pki.store.certstore.directory.indexed;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.store.certstore.SupportedStores;

import java.util.HashSet;
import java.util.Set;

/**
 * Default implementation for indexed directory cert store.
 * This implementation will create a cert store which builds indices for every certificate.
 * Additional index types can be added after creation.
 */
public class DefaultIndexedDirectoryCertStoreParameters extends
    GenericCertStoreParameters implements IndexedDirectoryCertStoreParameters {
  
  /**
   * The log instance for log messages concerning PKI.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The managed root directory.
   */
  protected String rootDirectory_;

  /**
   * Indicates whether a new store shall be created or not.
   */
  protected boolean createNew_;

  /**
   * Tables for additional indices.
   */
  protected Set indexTables_ = new HashSet(1);

  /**
   * Creates an instance for creating a new indexed directory cert store
   * or accessing an existing one.
   * <p>
   * The identifier which uniquely distinguishes the configuration of the cert store
   * within a configuration domain, that is a set of certificate stores
   * or cert selectors configured by the same application, can be specified via
   * parameter <code>storeId</code>.  If no storeId is given
   * it will be derived from the root directory.
   * @param storeId the id of this cert store configuration which will be used
   * as the return value of {@link #getCertStoreId()}, or <code>null</code>.
   * @param rootDirectory the name of the managed root directory or the existing
   * directory which is to be accessed
   * @param create_  defines whether to create a new cert store or access an existing one.
   * @param isReadonly_ defines whether the cert store shall be read only or read write.
   * A cert store which has been created as read/write store can be accessed in
   * read only mode later on.
   */
  public DefaultIndexedDirectoryCertStoreParameters(String storeId,
      String rootDirectory, boolean create_, boolean isReadonly_) {
    // super must run first, so the null check comes after it. Without a storeId the id is
    // "indexeddirectory" plus the root path, e.g. "/certs" gives "indexeddirectory/certs".
    super(storeId != null ? storeId : new StringBuilder("indexeddirectory").append(rootDirectory).toString(), isReadonly_, "indexeddirectory");
    if (rootDirectory == null)
      throw new NullPointerException("Argument \"rootDirectory\" must not be null.");

    rootDirectory_ = rootDirectory;

    createNew_ = create_;

    isReadOnly_ = isReadonly_;

    // Every store built from these parameters has a subject DN table. That is why the "subjectdn"
    // type below only logs and adds nothing.
    addIndexTable(new SubjectDNTable());
  }



   /**
   * Add an @link iaik.pki.store.certstore.directory.indexed.IndexTable.
   * @param indexTable_ the index table to add.
   */
  public void addIndexTable(IndexTable indexTable_) {
    if (indexTable_ == null) {
      throw new NullPointerException("Argument \"indexTable\" must not be null.");
    }

    indexTables_.add(indexTable_);

    return;
  }

 /**
   * Add a built in @link iaik.pki.store.certstore.directory.indexed.IndexTable of the given type.
   * @param indexType_ the type of the index table to add.
   * @param tid the transaction id used for logging.
   */
  public void addIndexTable(String indexType_, TransactionId tid) {
    if (indexType_ == null) {
      throw new NullPointerException("Argument \"type\" must not be null.");
    }

    // A type listed in SupportedStores.ALL but not matched below leaves indexTable null. It is
    // then skipped with only the debug message, and no error is raised.
    if (SupportedStores.ALL.contains(indexType_)) {
      IndexTable indexTable = null;
      if(indexType_.equals("subjectdn")) {
        log_.info(tid, indexType_ + " has already been added per default.", null);
      } else if(indexType_.equals("issuerserial")) {
        indexTable = new IssuerSerialTable();
      } else if (indexType_.equals("keyvalue")) {
        indexTable = new KeyValueTable();
      } else if (indexType_.equals("subjectkeyid")) {
        indexTable = new SubjectKeyIdentifierTable();
      } else if (indexType_.equals("mail")) {
        indexTable = new MailTable();
      }
      
      // This is logged even when nothing is added, e.g. for "subjectdn".
      log_.debug(tid, new StringBuilder("Adding ").append(indexType_).append(" index table.").toString(), null);
      if (indexTable != null) {
        indexTables_.add(indexTable);
      }
    } else {
      // A type outside SupportedStores.ALL throws here rather than being ignored.
      throw new IllegalArgumentException(new StringBuilder("No built in index table of type \"").append(indexType_).append("\" available.").toString());
    }

    return;
  }

  /**
   * If true the cert store could be newly created.  If false
   * an existing cert store is assumed.
   * @return  If true a new cert store will be created.  If false
   * an existing cert store is opened.
   */
  public boolean createNew() {
    return createNew_;
  }

  /**
   * Access to the name of the root directory managed by the cert store.
   * @return  the name of the root directory managed by the cert store
   */
  public String getRootDirectory() {
    return rootDirectory_;
  }


  /**
   * @return Returns the set of index tables.
   */
  public Set getIndexTables() {
    // The live set is returned, so tables added or removed through it change these parameters.
    return indexTables_;
  }

}
