/*
 * Checked exception for style errors. It can carry a nested cause in the public detail field. When
 * that cause is set, toString adds it and the printStackTrace overloads print this message
 * followed by the cause's trace instead of this exception's own trace.
 */
package oracle.sdovis.style;

import java.io.PrintStream;
import java.io.PrintWriter;

public class StyleException extends Exception {

  public Throwable detail = null;

  public StyleException(String message) {
    super(message);
  }

  public StyleException() {
  }

  public StyleException(String message, Throwable exception) {
    super(message);
    detail = exception;
  }

  public String toString() {
    String result = "Message:"+getMessage()+"\n";

    if (detail != null)
      result += "Nested exception is:\n" + detail.toString();

    return result;
  }

  public void printStackTrace(PrintStream ps) {

    if (detail == null) {
      super.printStackTrace(ps);
    }
    else {
      // Locking the stream keeps the message and the nested trace together when other threads
      // write to it.
      synchronized(ps) {
        ps.println(this);
        detail.printStackTrace(ps);
      }
    }
  }

  public void printStackTrace() {
    printStackTrace(System.err);
  }

  public void printStackTrace(PrintWriter pw) {

    if (detail == null) {
      super.printStackTrace(pw);
    }
    else {

      synchronized(pw) {
        pw.println(this);
        detail.printStackTrace(pw);
      }
    }
  }


}
