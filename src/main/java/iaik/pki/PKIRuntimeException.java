package iaik.pki;

import iaik.pki.utils.Constants;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This is the unchecked counterpart of PKIException, with the same message format and the same
 * wrapped-trace printing.
 */
public class PKIRuntimeException extends RuntimeException {
	
	/**
     * Defines the string that will be prepended before the stack trace of a
     * wrapped throwable will be printed out using {@link #printStackTrace()},
     * {@link  #printStackTrace(java.io.PrintStream)}  or {@link
     * #printStackTrace(PrintWriter)} methods.
     */
    public static final String WRAP_STRING =
        Constants.LINE_SEPARATOR + "---- Wrapping the following ----" +
            Constants.LINE_SEPARATOR;
    
    /**
     * The <tt>Throwable</tt> wrapped with this exception.
     */
    protected Throwable wrappedThrowable_ = null;
    
    /**
     * Unique identifier of this exception.
     * Constructed in a way so that it is possible to locate the exception
     * inside the PKI module.
     */
    protected String id_;
    
    /**
	 * Every <tt>PKIRuntimeException</tt> must have a unique ID string.
	 */
    private PKIRuntimeException() {}
    
    public PKIRuntimeException(String description, Throwable wrappedThrowable, String id) {
        // The message uses PKIException.ID as its prefix, so both exception types format ids
        // identically. With a null id the message is the description alone.
        super(getMessage(description, id));
        wrappedThrowable_ = wrappedThrowable;
        id_ = id;
    }
    
    /**
     * Returns the complete exception message.
     * 
     * @param   description A description of the exception.
     * @param   id The unique id of the exception.
     * @return  The complete exception message.
     */
    protected static String getMessage(String description, String id) {
        if (id != null) {
            StringBuffer buf = new StringBuffer(PKIException.ID);
            buf.append(id);
            buf.append(" : ");
            buf.append(description);
            return buf.toString();
        } else {
            return description;
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace()
     */
    public void printStackTrace() {
        // The cast avoids an ambiguous null between the overloads; null maps to System.err.
        printStackTrace((PrintStream)null);
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    public void printStackTrace(PrintStream ps) {
        if (ps == null) {
            ps = System.err;
        }
        PrintWriter pw = new PrintWriter(ps, true);
        printStackTrace(pw);
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    public void printStackTrace(PrintWriter pw) {
        // Other code that locks the same writer cannot interleave between the two traces.
        synchronized(pw) {
            super.printStackTrace(pw);
            if (wrappedThrowable_ != null) {
                // PKIException.WRAP_STRING has the same text as this class's own WRAP_STRING.
                pw.println(PKIException.WRAP_STRING);
                wrappedThrowable_.printStackTrace(pw);
            }
        }
    }
    
    /**
     * Returns null when the exception was built with a null id.
     */
    public String getUniqueId () {
    	return id_;
    }
}
