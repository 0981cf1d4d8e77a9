/*
 * Checked exception that records when it was built, a caller-set severity and description, and an
 * optional wrapped Throwable. The wrapped Throwable is kept in its own public detail field, not
 * passed to the superclass as a cause. Every constructor stamps currentTime, which toString relies
 * on because it calls currentTime.toString(). The printStackTrace overloads print the normal trace
 * when nothing is wrapped. Otherwise they print toString() and then the wrapped throwable's trace,
 * and the no-argument form writes to System.err.
 */
package oracle.mapviewer.share;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;

/**
* OMSException is a custom Exception object.  It allows for the severity of
* the exception to be defined in the exception.  When the exception is printed
* the severity can be printed along with a message as well.
*/

public class OMSException extends Exception
{
  /**
   * Member variables to hold the severity and time of error along with
   * the underlying throwable object and description for the exception.
   */
  public int severityLevel = 0;
  /**
   * Public and reassignable, and toString dereferences it, so setting it to null afterwards makes
   * toString throw a NullPointerException.
   */
  public Date currentTime = null;
  public String description = "";
  public Throwable detail = null;

  /**
   * Default Constructor.
   */
  public OMSException()
  {
    super();
    currentTime = new Date();
  }// end OMSException

  /**
   * Constructor that accepts a message string.
   */
  public OMSException(String msg)
  {
    super(msg);
    currentTime = new Date();
  }// end OMSException

  /*
   * Constructor that accepts a throwable.
   */
  public OMSException(Throwable t)
  {
    // super() leaves the message null, so toString for this form starts with "Message:null".
    super();
    detail = t;
    currentTime = new Date();
  }// end OMSException

  /*
   * Constructor that accepts a message string and a throwable.
   */
  public OMSException(String msg, Throwable t)
  {
    super(msg);
    detail = t;
    currentTime = new Date();
  }// end OMSException

  /*
   * Method to override the toString function.
   */
  public String toString()
  {
    String s = "Message:" + getMessage() + "\n";
    s += currentTime.toString() + "\n";
    s += "Severity: " + this.severityLevel + "\n";
    s += "Description: " + this.description;
    return s;
  }// end toString

  /**
   * Method to print the stack messages of the encapsulated throwable.
   * Will handle printing to the PrintStream.
   */
  public void printStackTrace(PrintStream ps)
  {
    if (detail == null)
    {
      super.printStackTrace(ps);
    }
    else
    {
      // Holding the stream's lock keeps other threads that also lock it from printing between the
      // summary line and the wrapped trace.
      synchronized (ps)
      {
        // println(this) goes through toString, so this branch prints message, time, severity and
        // description but not this exception's own stack frames.
        ps.println(this);
        detail.printStackTrace(ps);
      }// end synch
    }// end if..else
  }// end printStackTrace

  /**
   * Default printStackTrace method.
   */
  public void printStackTrace()
  {
    printStackTrace(System.err);
  }// end printStackTrace

  /**
   * Method to print the stack messages of the encapsulated throwable.
   * Will handle printing to the PrintWriter.
   */
  public void printStackTrace(PrintWriter pw)
  {
    if (detail == null)
    {
      super.printStackTrace(pw);
    }
    else
    {
      synchronized (pw)
      {
        pw.println(this);
        detail.printStackTrace(pw);
      }// end synch
    }// end if..else
  }// end printStackTrace
}// end OMSException
