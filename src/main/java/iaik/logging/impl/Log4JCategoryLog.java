package iaik.logging.impl;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.util.Enumeration;

import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

/**
 * Implementation of a <code>Log</code>
 * to satisfy the pki when log4j should be used.
 * 
 * This implementation will configure log4j the first time a 
 * Log4JCategoryLog instance is created by
 * setting up an appender which will direct log output to System.err,
 * if the root category has no appenders yet.
 * 
 * This implementation uses a <code>Category</code> instance to provide
 * logging output facilities. To configure log4j, use the means
 * provided by log4j, e.g. setting system properties or using PropertyConfigurator.
 * Otherwise log4j will be initialized automatically when the first instance of this
 * logger is created.
 * 
 */
public final class Log4JCategoryLog implements Log {

	/**
	 * The fully qualified name of instance creation class
	 */
	private final static String FQCN = Log4JCategoryLog.class.getName();
	
    /**
     * Identifier to be used for log output if no 
     * <code>TransactionId</code> has been given.
     */
    public final static String NO_ID = "Null-ID";
    
	/**
	 * Shared by all instances. Once it is true, later constructors skip initialize(), so the root
	 * appender check runs only for the first instance created.
	 */
	private static boolean initialized = false;
	
    /**
     * Fields: %r is milliseconds since start, %t the thread, %p the priority, %c{2} the last two
     * parts of the category name, %x the nested diagnostic context, %m the message, %n a newline.
     */
    private static String LAYOUT = "%r [%t] %p %c{2} %x - %m%n";
    
	/**
	 * Stays null when the no-argument constructor is used, and every logging and level-check
	 * method calls through it.
	 */
	private Category category = null;
    
    /**
     * Node id to be included in the output
     */
    private String node_id_ = null;
		
	/**
	 * Create a new Log4JCategoryLog instance without a
	 * category. When an instance is created for the first time
	 * an appender will be added to the root category, which
	 * directs log output to STDERR.
	 */
	public Log4JCategoryLog() {
		if(!initialized) {
			initialize();
		}
	}
	
	/**
	 * Create a new Log4JCategoryLog instance using the specified
	 * category for output. 
	 * When an instance is created for the first time, an appender 
	 * will be added to the root category, which directs log output to STDERR.
	 * @param name Name of the category to use for logging.
	 */
	public Log4JCategoryLog(String name) {
		if(!initialized) {
			initialize();
		}
		// Category.getInstance returns the same category for the same name, so instances built
		// with equal names share level and appenders.
		category = Category.getInstance(name);
	}
	
	/**
	 * Create a new Log4JCategoryLog instance using the given
	 * category for output. 
	 * When an instance is created for the first time, an appender 
	 * will be added to the root category, which directs log output to STDERR.
	 * @param category Category to use for logging. 
	 */
	public Log4JCategoryLog(Category category) {
		if(!initialized) {
			initialize();
		}
		this.category = category;
	}
	
	/**
	 * Initialize log4j output if not already done.
	 */
	private void initialize() {
		// Configure log4j with default configuration. All output
		// goes to stderr
		Category root = Category.getRoot();
		// An appender already on the root, such as one set up by PropertyConfigurator, is left in
		// place. The console appender is added only when the root has none, so lines are not
		// written twice.
		Enumeration appenders = root.getAllAppenders();
		if (appenders == null || !appenders.hasMoreElements()) {
			ConsoleAppender app = new ConsoleAppender(
					new PatternLayout(LAYOUT),"System.err");
			// The name lets this appender be looked up or removed later through the root category.
			app.setName("commons-logging");
			root.addAppender(app);
		}
		
		// Set even when no appender was added, so a configuration made after the first instance is
		// never overridden by later instances.
		initialized = true;
	}
	

	/**
	 * @see iaik.logging.Log#debug(iaik.logging.TransactionId, java.lang.Object, java.lang.Throwable)
	 */
	public void debug(TransactionId transactionId, Object message, Throwable t) {
		if(transactionId != null) {
			// FQCN lets log4j report the caller of this method as the location. With node id "n1",
			// log id "42" and message "start", the output is "n1: 42: start". An unset node id
			// prints as "null".
			category.log(FQCN, Priority.DEBUG, node_id_ + ": " + transactionId.getLogID() + ": " + message, t);
		}
		else {
			// Keeps the three-part layout without a transaction id, e.g. "n1: Null-ID: start".
			category.log(FQCN, Priority.DEBUG, node_id_ + ": " + NO_ID + ": " + message, t);
		} 
	}
	
	/**
	 * @see iaik.logging.Log#error(iaik.logging.TransactionId, java.lang.Object, java.lang.Throwable)
	 */
	public void error(TransactionId transactionId, Object message, Throwable t) {
		if(transactionId != null) {
			category.log(FQCN, Priority.ERROR, node_id_ + ": " + transactionId.getLogID() + ": " + message, t);
		}
		else {
			category.log(FQCN, Priority.ERROR, node_id_ + ": " + NO_ID + ": " + message, t);
		} 
	}
	
	/**
	 * @see iaik.logging.Log#fatal(iaik.logging.TransactionId, java.lang.Object, java.lang.Throwable)
	 */
	public void fatal(TransactionId transactionId, Object message, Throwable t) {
		if(transactionId != null) {
			category.log(FQCN, Priority.FATAL, node_id_ + ": " + transactionId.getLogID() + ": " + message, t);
		}
		else {
			category.log(FQCN, Priority.FATAL, node_id_ + ": " + NO_ID + ": " + message, t);
		} 
	}
	
	/**
	 * @see iaik.logging.Log#info(iaik.logging.TransactionId, java.lang.Object, java.lang.Throwable)
	 */
	public void info(TransactionId transactionId, Object message, Throwable t) {
		if(transactionId != null) {
			category.log(FQCN, Priority.INFO, node_id_ + ": " + transactionId.getLogID() + ": " + message, t);
		}
		else {
			category.log(FQCN, Priority.INFO, node_id_ + ": " + NO_ID + ": " + message, t);
		} 
	}
	
	/**
	 * @see iaik.logging.Log#warn(iaik.logging.TransactionId, java.lang.Object, java.lang.Throwable)
	 */
	public void warn(TransactionId transactionId, Object message, Throwable t) {
		if(transactionId != null) {
			category.log(FQCN, Priority.WARN, node_id_ + ": " + transactionId.getLogID() + ": " + message, t);
		}
		else {
			category.log(FQCN, Priority.WARN, node_id_ + ": " + NO_ID + ": " + message, t);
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
		node_id_ = node_id;
	}
	/**
	 * @see iaik.logging.Log#isDebugEnabled()
	 */
	public boolean isDebugEnabled() {
		return category.isDebugEnabled();
	}

	/**
	 * @see iaik.logging.Log#isErrorEnabled()
	 */
	public boolean isErrorEnabled() {
		// Category has shortcuts only for debug and info, so the other levels go through
		// isEnabledFor.
		return category.isEnabledFor(Priority.ERROR);
	}

	/**
	 * @see iaik.logging.Log#isFatalEnabled()
	 */
	public boolean isFatalEnabled() {
		return category.isEnabledFor(Priority.FATAL);
	}

	/**
	 * @see iaik.logging.Log#isInfoEnabled()
	 */
	public boolean isInfoEnabled() {
		return category.isInfoEnabled();
	}

	/**
	 * @see iaik.logging.Log#isWarnEnabled()
	 */
	public boolean isWarnEnabled() {
		return category.isEnabledFor(Priority.WARN);
	}
}
