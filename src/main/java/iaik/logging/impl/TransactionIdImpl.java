package iaik.logging.impl;

import iaik.logging.TransactionId;

/**
 * Simple implementation of the transaction id object
 * to satisfy the logging requirements of the pki.
 * It is used to distinguish and reference different logging
 * activities. 
 *
 */
public class TransactionIdImpl implements TransactionId {
    /**
     * Identifier included in the log output.
     */
    protected String logId_;

    /**
     * Stored as given. A null id appears in log output as "null", e.g. "n1: null: msg".
     */
    public TransactionIdImpl(String logId) {
        logId_ = logId;
    }

    /**
     * @see iaik.logging.TransactionId#getLogID()
     */
	public String getLogID() {
		return logId_;
	}
}
