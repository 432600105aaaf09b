package iaik.pki;

import iaik.pki.utils.Constants;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Represents an exception that will be thrown by the PKI module.
 * <p>
 * Every <tt>PKIException</tt> consists of a description and an
 * ID for further identification of the location where the
 * exception was thrown inside the PKI module.
 * </p><p>
 * Exceptions can also be used to wrap other exceptions.
 * </p>
 * 
 */
public class PKIException extends Exception {

    /**
	 * Every <tt>PKIException</tt> must have a unique ID string.
	 */
	private PKIException() {}
    
    /**
     * Defines the string that will be prepended before the stack trace of a
     * wrapped throwable will be printed out using {@link #printStackTrace()},
     * {@link  #printStackTrace(java.io.PrintStream)}  or {@link
     * #printStackTrace(PrintWriter)} methods.
     */
    public static final String WRAP_STRING =
        Constants.LINE_SEPARATOR + "---- Wrapping the following ----" +
            Constants.LINE_SEPARATOR;

    /** Prefix to retrieve unique ID of a PKIException.*/
    public static final String ID = "ID: ";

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
     * Creates an <tt>PKIException</tt> instance with the specified
     * description and id.
     *
     * @param   description A description of the exception.
     * @param   id The unique id of the exception.
     */
    public PKIException(String description, Throwable wrappedThrowable, String id) {
        // The message is built before the superclass constructor runs, because the Throwable
        // message cannot be changed afterwards. For example, description "not configured" and id
        // "X:1" give "ID: X:1 : not configured".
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
        // With a null id the message is the description alone, with no "ID: " prefix.
        if (id != null) {
            StringBuffer buf = new StringBuffer(ID);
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
        // The cast selects the PrintStream overload, which maps null to System.err. A bare null
        // would be ambiguous between the PrintStream and PrintWriter overloads.
        printStackTrace((PrintStream)null);
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    public void printStackTrace(PrintStream ps) {
        if (ps == null) {
            ps = System.err;
        }
        // Autoflush is on, so each println reaches the stream. All printing goes through the
        // PrintWriter overload, so the wrapped trace is handled in one place.
        PrintWriter pw = new PrintWriter(ps, true);
        printStackTrace(pw);
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    public void printStackTrace(PrintWriter pw) {
        // Other code that locks the same writer cannot print between this trace and the wrapped
        // one.
        synchronized(pw) {
            super.printStackTrace(pw);
            if (wrappedThrowable_ != null) {
                // The wrapped throwable prints through its own printStackTrace. A wrapped
                // PKIException therefore appends its own wrapped chain as well.
                pw.println(WRAP_STRING);
                wrappedThrowable_.printStackTrace(pw);
            }
        }
    }

    /**
     * Returns the unique ID of this exception.
     * @return The unique ID of this exception.
     */
    public String getUniqueId() {
        return id_;
    }
}
