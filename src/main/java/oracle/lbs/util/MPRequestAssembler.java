/*
 * Keeps a static table of partly received multipart requests, keyed by callback_id, so that parts
 * arriving as separate servlet calls are merged into one MPHttpServletRequest. processRequest
 * either creates a table entry from a first part, merges a later part into its entry, or, when pn
 * or callback_id is missing, returns a standalone wrapper. A completed request is removed from the
 * table. A background thread started at class load removes entries that stay too long, and both
 * paths reach the table only inside blocks synchronized on it.
 */
package oracle.lbs.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import oracle.mapviewer.share.util.LogFactory;

/**
 *  Class used to reassembler multiple http requests that belong to the same
 *  JSAPI http request.
 */
public class MPRequestAssembler {
    private static Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);
    /**
     * Shared counter for getNextInstanceId; values start at 0.
     */
    private static long instanceIdCount = 0;
    private static Hashtable requestTable =
        new Hashtable(1000); //<String callBackId, MPHttpServletRequest request>
    private static int MAX_REQUEST_LIFE_IN_SECOND = 40;
    private static RequestRecyleThread recycler = null;

    static {
        recycler = new RequestRecyleThread(MAX_REQUEST_LIFE_IN_SECOND);
        recycler.start();
    }

    public MPRequestAssembler() {
        super();
    }

    /**
     * Marks the running recycler to stop and starts a new one; the old thread exits only after its
     * current sleep ends, because it is not interrupted.
     */
    public static void init() {
        if (recycler != null) {
            recycler.markDead();
        }
        recycler = new RequestRecyleThread(MAX_REQUEST_LIFE_IN_SECOND);
        recycler.start();
    }

    public static synchronized long getNextInstanceId() {
        return instanceIdCount++;
    }

    public static void stopRequestRecycler() {
        log.info("Stopping MP request recycler thread.");
        if (recycler != null) {
            recycler.markDead();
        }
        recycler = null;
    }

    public static MPHttpServletRequest processRequest(HttpServletRequest request) {
        String pn = request.getParameter("pn");
        String callBackId = request.getParameter("callback_id");
        // A blank or whitespace-only callback_id counts as absent, so such a request is never
        // stored.
        if (callBackId != null &&
            callBackId.trim().length() == 0)
            callBackId = null;
        if (pn != null &&
            callBackId != null) {
            // Lookup, creation and merge run as one unit under the table lock, so two parts with
            // the same callback_id cannot both create an entry.
            synchronized (requestTable) {
                MPHttpServletRequest multiPartReq =
                    (MPHttpServletRequest)requestTable.get(callBackId);
                if (multiPartReq == null) {
                    multiPartReq =
                            new MPHttpServletRequest(request, callBackId);
                    requestTable.put(callBackId, multiPartReq);
                } else {
                    // A refused part number throws IllegalArgumentException before the entry
                    // changes, and the entry stays in the table.
                    multiPartReq.mergeRequest(request);
                    if (multiPartReq.isComplete()) {
                        // remove it from request table
                        requestTable.remove(callBackId);
                    }
                }
                // The returned object may still be incomplete; callers can test isComplete before
                // reading merged parameters.
                return multiPartReq;
            }
        } else {
            // non-multi parts or not come from js API
            MPHttpServletRequest mpRequest =
                new MPHttpServletRequest(request, callBackId);
            return mpRequest;
        }
    }

    //////////////////// inner classes ///////////////////////////////
    static class RequestRecyleThread extends Thread {
        private volatile boolean stop = false;
        int maxLifeInSeconds = 30;

        public RequestRecyleThread(int maxLifeInSeconds) {
            super();
            this.maxLifeInSeconds = maxLifeInSeconds;
        }

        public void markDead() {
            stop = true;
        }

        public void run() {
            while (!stop) {
                try {
                    // With the 40-second setting the thread wakes every 80 seconds and drops
                    // entries older than 40, so an abandoned request goes away between about 40
                    // and 120 seconds after its first part arrived.
                    sleep(maxLifeInSeconds *
                          1000 *
                          2);
                } catch (InterruptedException ie) {
                    // do nothing here
                }
                try {
                    synchronized (requestTable) {
                    // Keys are collected first and removed after the loop, so the table is not
                    // changed while its entry iterator is in use.
                    ArrayList deadList = new ArrayList(10);
                    for (Iterator it =
                         requestTable.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry)it.next();
                        MPHttpServletRequest req =
                            (MPHttpServletRequest)entry.getValue();
                        if (req.getAgeInSeconds() > maxLifeInSeconds) {
                            deadList.add(entry.getKey());
                        }
                    }
                    for (int i = 0; i < deadList.size(); i++) {
                        requestTable.remove(deadList.get(i));
                    }
                    }
                } catch (Exception e) {
                    // do nothing for now
                }
            }
        }
    }
}
