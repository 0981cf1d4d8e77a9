package oracle.sdovis;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This exception is thrown when an attempt to load data from a data source fails for
 * known reasons.
 */

public class DataException extends Exception  {
    // value used to indicate user aborts a read operation
    public static final String   MESSAGE_ABORTED = "Aborted by user.";

    /**
     * Always appended by toString, so it starts empty rather than null to avoid printing the word
     * null.
     */
    public String description = "";

    /**
     * The nested exception (if any).
     */
    public Throwable detail = null;

    /**
     * Constructs an DataException with no detailed message.
     */
    public DataException() {
    }

    /**
     * Constructs an DataException with the specified nested cause.
     *
     * @param cause the nested Throwable
     */
    public DataException(Throwable cause) {
        // The cause is kept in this field rather than passed to the superclass, so getCause()
        // stays null; the printing methods below use this field instead.
        this.detail = cause;
    }

    /**
     * Constructs a DataException with the specified detail message.
     *
     * @param message the detailed message
     */
    public DataException(String message) {
        super(message);
    }

    /**
     * Constructs a DataException with the specified detailed message
     * and nested cause.
     *
     * @param   message the detailed message
     * @param   cause the nested Throwable
     */
    public DataException(String message, Throwable cause) {
        super(message);
        this.detail = cause;
    }

    public boolean isAbortedByUser() {
        // A user abort is detected only by an exact match on the message text, so any other
        // wording, or a null message, counts as a plain failure.
        return MESSAGE_ABORTED.equals( getMessage() );
    }
    /**
     * Returns the detailed message, including the message from the nested
     * exception if there is one.
     */
    @Override
    public String toString() {
        String s = "Message:" + getMessage() + "\n";
        // No line break follows the description, so a nested exception's header is appended
        // directly after it.
        s += "Description: " + description;
        if ( detail!=null ) {
            s += "Nested exception is:\n" + detail.toString();
        }
        return s;
    }

    /**
     * Prints this DataException and its backtrace to the specified
     * print stream.
     *
     * @param   ps      PrintStream to use for output
     */
    @Override
    public void printStackTrace(PrintStream ps)  {
        if (detail == null) {
            super.printStackTrace(ps);
        } else {
            // Locking the stream keeps this header and the nested trace together when several
            // threads print to the same stream.
            synchronized(ps) {
                ps.println(this);
                detail.printStackTrace(ps);
            }
        }
    }

    /**
     * Prints this DataException and its backtrace to the standard 
     * error stream.
     */
    @Override
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * Prints this DataException and its backtrace to the specified 
     * print writer.
     *
     * @param   pw      PrintWriter to use for output
     */
    @Override
    public void printStackTrace(PrintWriter pw)  {
        if (detail == null) {
            super.printStackTrace(pw);
        } else {
            synchronized(pw) {
                pw.println(this);
                detail.printStackTrace(pw);
            }
        }
    }
}
