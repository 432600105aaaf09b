/*
 * Builds the PostgreSQL statement that creates a two-column table keyed by a 40-character column
 * and holding a binary BYTEA value.
 */
package iaik.pki.store.certstore.database.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBCertTable;

public class DBCertTablePostgreSQL extends DBCertTable implements DBTablePostgreSQL
{

	protected String getStringCreateTable()
	{
        if (createTableString_ != null) return createTableString_;

		// This is a plain CREATE TABLE, so PostgreSQL raises an error if the table already exists.
		StringBuffer sb = new StringBuffer("CREATE TABLE ");
		sb.append(tableName_);
		sb.append(" (");
		sb.append(columnNames_[0]).append(" CHAR(40) NOT NULL PRIMARY KEY, ");
		sb.append(columnNames_[1]).append(" BYTEA NOT NULL)");

		return sb.toString();
	}

}
