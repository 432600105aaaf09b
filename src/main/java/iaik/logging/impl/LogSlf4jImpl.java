/*
 * Wraps a log4j Logger as a Log. Each message is prefixed with the node id and, when one is given,
 * the transaction's log id, then passed with the throwable to the logger at the matching level.
 * The level checks query the same logger, so callers can skip building messages that would be
 * dropped.
 */
package iaik.logging.impl;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogSlf4jImpl implements Log {
    /**
     * Node id to be included in the output
     */
    private String node_id_ = null;
    
    /**
     * Set by a constructor; all output and level checks go through it.
     */
    Logger logger;

    /**
     * Protected, so outside this package only subclasses can create instances; LogSlf4jFactoryImpl
     * creates them, caches them and sets their node id.
     */
    protected LogSlf4jImpl(Class clazz) {
        logger = Logger.getLogger(clazz);
    }

    protected LogSlf4jImpl(String name) {
        logger = Logger.getLogger(name);
    }

    /**
     * @see iaik.logging.Log#debug(iaik.logging.TransactionId, java.lang.Object, java.lang.Throwable)
     */
    public void debug(TransactionId transactionId, Object message, Throwable t) {
        // Example: node id "n1", log id "T7" and message "done" give "n1: T7: done". A node id
        // that was never set prints as "null".
        if (transactionId != null) {
            logger.debug(node_id_ + ": " + transactionId
                    .getLogID() + ": " + message, t);
        } else {
            // Without a transaction id the middle part is dropped, giving "n1: done", whereas
            // Log4JCategoryLog inserts its Null-ID placeholder.
            logger.debug(node_id_ + ": " + message, t);
        }
    }

    /**
     * @see iaik.logging.Log#error(iaik.logging.TransactionId, java.lang.Object, java.lang.Throwable)
     */
    public void error(TransactionId transactionId, Object message, Throwable t) {
        if (transactionId != null) {
            logger.error(node_id_ + ": " + transactionId
                    .getLogID() + ": " + message, t);
        } else {
            logger.error(node_id_ + ": " + message, t);
        }
    }
    
    /**
     * @see iaik.logging.Log#fatal(iaik.logging.TransactionId, java.lang.Object, java.lang.Throwable)
     */
    public void fatal(TransactionId transactionId, Object message, Throwable t) {
        if (transactionId != null) {
            logger.fatal(node_id_ + ": " + transactionId
                    .getLogID() + ": " + message, t);
        } else {
            logger.fatal(node_id_ + ": " + message, t);
        }
    }

    /**
     * @see iaik.logging.Log#info(iaik.logging.TransactionId, java.lang.Object, java.lang.Throwable)
     */
    public void info(TransactionId transactionId, Object message, Throwable t) {
        if (transactionId != null) {
            logger.info(node_id_ + ": " + transactionId
                    .getLogID() + ": " + message, t);
        } else {
            logger.info(node_id_ + ": " + message, t);
        }
    }

    /**
     * @see iaik.logging.Log#warn(iaik.logging.TransactionId, java.lang.Object, java.lang.Throwable)
     */
    public void warn(TransactionId transactionId, Object message, Throwable t) {
        if (transactionId != null) {
            logger.warn(node_id_ + ": " + transactionId
                    .getLogID() + ": " + message, t);
        } else {
            logger.warn(node_id_ + ": " + message, t);
        }
    }

    /**
     * @see iaik.logging.Log#getNodeId()
     */
    public String getNodeId() {
        return node_id_;
    }

    /**
     * @see iaik.logging.Log#setNodeId(java.lang.String)
     */
    public void setNodeId(String node_id) {
        // Affects only messages built after the call; nothing already logged changes.
        node_id_ = node_id;
    }

    /**
     * @see iaik.logging.Log#isDebugEnabled()
     */
    public boolean isDebugEnabled() {
        // The message string in debug() is concatenated before log4j checks the level, so guarding
        // calls with this avoids building strings that get discarded.
        return logger.isDebugEnabled();
    }

    /**
     * @see iaik.logging.Log#isErrorEnabled()
     */
    public boolean isErrorEnabled() {
        // The log4j Logger has no dedicated check for ERROR, FATAL or WARN, hence isEnabledFor
        // with the Level constant.
        return logger.isEnabledFor(Level.ERROR);
    }

    /**
     * @see iaik.logging.Log#isFatalEnabled()
     */
    public boolean isFatalEnabled() {
        return logger.isEnabledFor(Level.FATAL);
    }

    /**
     * @see iaik.logging.Log#isInfoEnabled()
     */
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    /**
     * @see iaik.logging.Log#isWarnEnabled()
     */
    public boolean isWarnEnabled() {
        return logger.isEnabledFor(Level.WARN);
    }

}
