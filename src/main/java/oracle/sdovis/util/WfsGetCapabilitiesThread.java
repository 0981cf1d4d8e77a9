package oracle.sdovis.util;

/**
 * The WfsGetCapabilitiesThread class reads the capabilities of a WFS
 * server in a separate thread.
 */
public class WfsGetCapabilitiesThread extends Thread {   

   /**
    * Filled in place by the thread; the caller reads the result from this same object after
    * joining.
    */
   WfsCapabilities capabilities = null; 
   String serviceUrl = null;
   /**
    * Set only after readUsingHttpGet returns, so false after checkTimeout means a timeout, a
    * thrown error or missing inputs.
    */
   private boolean completed = false;


   /**
    * Constructs a WfsGetCapabilitiesThread object.
    * @param capabilities empty WFS capabilities object
    * @param serviceUrl service URL of WFS server
    */
   public WfsGetCapabilitiesThread(WfsCapabilities capabilities, String serviceUrl) {
      this.capabilities = capabilities;
      this.serviceUrl = serviceUrl;
   }


   /**
    * Runs the get capabilities request.
    */
   @Override
   public void run() {
     
        // Issue get capabilities request
        if ((this.capabilities == null) || (serviceUrl == null)) return;        
        // A zero timeout makes the read block; the time limit is instead applied by checkTimeout
        // on this thread.
        this.capabilities.readUsingHttpGet(this.serviceUrl, 0L);
        this.completed = true;                
    }


    /**
     * Returns a boolean value that indicates whether the get capabilities 
     * request has completed.     
     * @return completed a boolean value that indicates whether the get 
     * capabilities request has completed     
     */
    public boolean isCompleted() {
        return this.completed;
    }


    /**
     * Joins the get capabilities thread for the specified time.
     * @param timeout wait time for get capabilities thread
     */
    public void checkTimeout(int timeout) {
        try {
            // Waits at most timeout milliseconds and does not stop the thread. An interrupt
            // returns early and the caller then sees isCompleted as false.
            this.join(timeout);
        }
        catch (InterruptedException e) {
            return;
        }
    }  
}
