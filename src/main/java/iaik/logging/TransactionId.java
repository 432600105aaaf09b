package iaik.logging;

/**
 * Identifies one activity (transaction) in the log output.
 */
public interface TransactionId {

    /**
     * @return the identifier included in the log output
     */
    public String getLogID();
}
