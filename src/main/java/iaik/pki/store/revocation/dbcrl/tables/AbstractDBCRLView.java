package iaik.pki.store.revocation.dbcrl.tables;

/**
 * Base class for CRL views.
 */
public abstract class AbstractDBCRLView extends DBAbstractRevCertTable
{
	/**
	 * Creates a CRL view with the default column names.
	 * @param tableName the table name.
	 * @param tableNameAlias the table name alias.
	 */
	public AbstractDBCRLView(final String tableName,
			 				 	final String tableNameAlias)
	{
		this(tableName, tableNameAlias, new String[]{"url",
													 "version",
													 "crlissuer",
													 "thisupdate",
													 "nextupdate",
													 "verificationdate",
													 "signature",
													 "filename",
													 "crlidhash",
													 "issuercertificate",
													 "signaturealgorithm",
													 "signatureok",
													 "unsupcritcrlextensions",
													 "crlnumber",
													 "distibutionpointextension"});
	}
	
	/**
	 * Creates a CRL view.
	 * @param tableName the table name.
	 * @param tableNameAlias the table name alias.
	 * @param columns the column names.
	 */
	public AbstractDBCRLView(final String tableName,
			 					final String tableNameAlias,
								final String[] columns)
	{
		super(tableName, tableNameAlias, columns);
	}

	/**
	 * @see iaik.pki.store.revocation.dbcrl.tables.DBAbstractRevCertTable#getStringCreateTable()
	 */
	protected String getStringCreateTable()
	{
		// A preset string takes precedence; otherwise the statement is rebuilt on every call
		// without being stored.
		if (createTableString_ != null){
			return createTableString_;
		}
		
		// Creating the view.
		StringBuffer sb = new StringBuffer("CREATE VIEW ");
		// The view exposes every column of revcert_crldown unchanged.
		sb.append(tableName_); sb.append(" AS SELECT ");
		sb.append("*");
		sb.append(" FROM ");
		sb.append("revcert_crldown");
		return sb.toString();
	}

	/**
	 * All views cannot be inserted, so this returns a select just incase it is tried to use the view there an error message can be thrown.
	 * @see iaik.pki.store.revocation.dbcrl.tables.DBAbstractRevCertTable#getStringInsert()
	 */
	protected String getStringInsert()
	{
		// Views take no inserts, so a harmless SELECT stands in for the insert statement.
		return "SELECT * FROM " + tableName_;
	}
	
	/**
	 * @see iaik.pki.store.revocation.dbcrl.tables.DBAbstractRevCertTable#getStringSelect()
	 */
	protected abstract String getStringSelect();
	
	/**
	 * All views should be deleted so this will work for all implementing classes.
	 * @see iaik.pki.store.revocation.dbcrl.tables.DBAbstractRevCertTable#getStringDelete()
	 */
	protected String getStringDelete()
	{
		if (deleteString_ != null){
			return deleteString_;
		}
		// Deleting a view drops the view itself, not rows from revcert_crldown.
		StringBuffer sb = new StringBuffer("DROP VIEW ");
		sb.append(tableName_);
		return sb.toString();
	}

	/**
	 * @see iaik.pki.store.revocation.dbcrl.tables.DBAbstractRevCertTable#getStringUpdate()
	 */
	protected String getStringUpdate()
	{
		// Views take no updates either, so a SELECT stands in here as well.
		return "SELECT * FROM " + tableName_;
	}
}
