package oracle.sdovis.util;

/**
 * Issues an HTTP GET request on a thread of its own, so that the caller can wait for the response
 * at most a given time.
 */
public class HttpGetThread extends Thread
{
  protected final String request;
  private String response = null;
  private Exception exception = null;
  /** Set only when the response has been read. */
  private volatile boolean completed = false;

  public HttpGetThread(String request)
  {
    this.request = request;
    setDaemon(true);
  }

  @Override
  public void run()
  {
    try
    {
      response = send();
      completed = true;
    }
    catch (Exception e)
    {
      exception = e;
    }
  }

  /** Sends the request and reads the response. */
  protected String send() throws Exception
  {
    return Util.issueHttpGetRequest(request);
  }

  /** Waits at most timeout milliseconds for the response. */
  public void checkTimeout(long timeout)
  {
    try
    {
      join(timeout);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  public boolean isCompleted()
  {
    return completed;
  }

  /** The exception that ended the request, or null. */
  public Exception getException()
  {
    return exception;
  }

  public String getResponse()
  {
    return response;
  }
}
