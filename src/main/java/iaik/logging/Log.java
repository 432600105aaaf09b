package iaik.logging;

/**
 * Logging interface of the pki. Every message is logged together with the
 * <code>TransactionId</code> of the activity it belongs to (which may be <code>null</code>)
 * and the node id of the logging instance.
 */
public interface Log {

    /**
     * Logs a message at debug level.
     *
     * @param transactionId the id of the current transaction, may be <code>null</code>
     * @param message the message to log
     * @param t the throwable to log, may be <code>null</code>
     */
    public void debug(TransactionId transactionId, Object message, Throwable t);

    /**
     * Logs a message at info level.
     *
     * @param transactionId the id of the current transaction, may be <code>null</code>
     * @param message the message to log
     * @param t the throwable to log, may be <code>null</code>
     */
    public void info(TransactionId transactionId, Object message, Throwable t);

    /**
     * Logs a message at warn level.
     *
     * @param transactionId the id of the current transaction, may be <code>null</code>
     * @param message the message to log
     * @param t the throwable to log, may be <code>null</code>
     */
    public void warn(TransactionId transactionId, Object message, Throwable t);

    /**
     * Logs a message at error level.
     *
     * @param transactionId the id of the current transaction, may be <code>null</code>
     * @param message the message to log
     * @param t the throwable to log, may be <code>null</code>
     */
    public void error(TransactionId transactionId, Object message, Throwable t);

    /**
     * Logs a message at fatal level.
     *
     * @param transactionId the id of the current transaction, may be <code>null</code>
     * @param message the message to log
     * @param t the throwable to log, may be <code>null</code>
     */
    public void fatal(TransactionId transactionId, Object message, Throwable t);

    /**
     * @return <code>true</code> if debug messages are logged
     */
    public boolean isDebugEnabled();

    /**
     * @param nodeId the node id to include in the log output
     */
    public void setNodeId(String nodeId);
}
