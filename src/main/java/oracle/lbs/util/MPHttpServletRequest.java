/*
 * Wraps one servlet request, or rebuilds a request that a JavaScript client split into numbered
 * parts, and exposes a subset of the servlet request methods. The constructor checks the pn
 * parameter. Without it, the servlet's own parameter map is used directly. With it, each part's
 * parameters are copied into partsList through mergeRequest. Once the last part (pn prefixed with
 * "e") and every number from 1 up to it are present, processParameters sorts the parts and folds
 * them into one map; until then parameters stays null and lookups go to the latest part's servlet
 * request.
 */
package oracle.lbs.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 *  This is a wrapper class to represent the actual HttpServletRequest object.
 *  It may combine multiple HTTP requests from the client(js client app) that
 *  are the numbered parts (parameter pn) of one request.
 *
 *  A request without a part number is used as it is. Parts are collected
 *  until the last part is received, then their parameters are merged.
 *
 */
public class MPHttpServletRequest {
    /**
     * Holds the most recent part's servlet request, because mergeRequest replaces it; header,
     * session and server queries therefore reflect the latest part.
     */
    HttpServletRequest request = null;
    boolean multiParts = false;
    String callBackId = null;
    int totalPartNumber = 0;
    /**
     * Each entry is a two-element array: the boxed part number, then a HashMap from parameter name
     * to its value array.
     */
    ArrayList/*<Object[partNumber, Map<String name, String[] values>]>*/partsList =
        new ArrayList/*<Object[partNumber, Map<String name, String[] values>]>*/(50);
    PartComparator comparator = new PartComparator();
    Map parameters = null;
    /**
     * Number of the most recently accepted part; stays -1 for a request without pn.
     */
    int partNumber = -1;
    /**
     * Set once at construction, so the age the recycler checks counts from the first part, not the
     * latest one.
     */
    long timestamp = 0;

    public MPHttpServletRequest(HttpServletRequest request, String callBackId) {
        super();
        timestamp = System.currentTimeMillis();
        this.callBackId = callBackId;
        this.request = request;
        if (this.request.getParameter("pn") != null) {
            multiParts = true;
            mergeRequest(request);
        } else
            parameters = request.getParameterMap();
    }

    /**
     *  Incrementally adding sequential parts of the same request.
     *  If it receives last part of the request, it will start processing the parameters.
     *  Processing parameters step may take a while if the actual input data if huge.
     *
     *  @param request
     */
    public void mergeRequest(HttpServletRequest request) {
        this.request = request;
        String partNumberStr = request.getParameter("pn");
        boolean lastPart = false;
        // A leading "e" marks the last part and also gives the total count: for "e3", lastPart is
        // true and number becomes 3. A remainder that is not an integer makes parseInt throw
        // NumberFormatException.
        if (partNumberStr.startsWith("e")) {
            lastPart = true;
            partNumberStr = partNumberStr.substring(1);
        }
        int number = Integer.parseInt(partNumberStr);
        // Validation happens before any field changes, so a rejected part leaves the object as it
        // was.
        if (!isAcceptablePartNumber(number, lastPart)) {
            throw new IllegalArgumentException("Invalid part number: " +
                                               request.getParameter("pn"));
        }
        partNumber = number;
        if (lastPart) {
            totalPartNumber = partNumber;
        }
        Object[]/*<int, Map<String(name), String[](values)>>*/data =
            new Object[2];
        data[0] = new Integer(partNumber);
        data[1] = new HashMap/*<String, String[]>*/();
        // The map is copied into a fresh HashMap, but the value arrays are stored as they are, so
        // processParameters later appends into those same arrays.
        for (Iterator/*<Entry<String,String[]>*/it =
             request.getParameterMap().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            String[] valueArr = (String[])entry.getValue();
            ((HashMap)data[1]).put(entry.getKey(), valueArr);
        }
        partsList.add(data);
        // totalPartNumber is zero until the last part arrives, and size is at least one after add,
        // so merging waits for both the last part and all earlier ones. Parts may come in any
        // order: 2, then 1, then e3 completes on the third call.
        if (partsList.size() == totalPartNumber) {
            processParameters();
        }
    }

    public String getJSCallBackId() {
        return callBackId;
    }

    public HttpServletRequest getOriginalRequest() {
        return request;
    }

    public String getServletPath() {
        return request.getServletPath();
    }

    /**
     * Returns only the first value of a multi-valued parameter; while a multipart request is
     * incomplete it reads from the latest part's request alone.
     */
    public String getParameter(String name) {
        if (parameters != null) {
            Object val = parameters.get(name);
            if (val == null)
                return null;
            else if (val instanceof String[]) {
                return ((String[])val)[0];
            } else if (val instanceof String) {
                return (String)val;
            } else
                return null;
        } else if (request != null)
            return request.getParameter(name);
        else
            return null;
    }

    /**
     * True only for a request without pn that carries a getinstid parameter.
     */
    public boolean isInstanceIdRequest() {
        return (!multiParts &&
                request.getParameter("getinstid") != null);
    }

    public boolean isUserInRole(String roleName) {
        return request.isUserInRole(roleName);
    }

    public String getServerName() {
        return request.getServerName();
    }

    public int getServerPort() {
        return request.getServerPort();
    }

    public StringBuffer getRequestURL() {
        return request.getRequestURL();
    }

    public String getRequestURI() {
        return request.getRequestURI();
    }

    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    public HttpSession getSession(boolean createNew) {
        return request.getSession(createNew);
    }

    public String getContextPath() {
        return request.getContextPath();
    }

    public long getDateHeader(String name) {
        return request.getDateHeader(name);
    }

    public Locale getLocale() {
        return request.getLocale();
    }

    public String getHeader(String name) {
        return request.getHeader(name);
    }

    ////////////////////// utility functions ///////////////////////////
    public int getPartNumber() {
        return partNumber;
    }

    public boolean isMultiPartsRequest() {
        return multiParts;
    }

    /**
     * Looks only at the latest part, so it can be true while earlier parts are still missing;
     * isComplete covers that case.
     */
    public boolean isEndOfMultiPartsRequest() {
        String partNumberStr = request.getParameter("pn");
        return (partNumberStr != null &&
                partNumberStr.startsWith("e"));
    }

    public boolean isComplete() {
        return (multiParts &&
                totalPartNumber == partsList.size());
    }

    /**
     * Builds one "name: value" line per parameter, first value only; before merging finishes, a
     * multipart request lists just the latest part.
     */
    public String getAllParameters() {
        StringBuilder pb = new StringBuilder(1024);
        Iterator it = null;
        if (parameters != null)
            it = parameters.entrySet().iterator();
        else
            it = request.getParameterMap().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String value = ((String[])entry.getValue())[0];
            pb.append(entry.getKey() + ": " + value + "\n");
        }
        return pb.toString();
    }

    /**
     * Null for a multipart request until every part has been merged.
     */
    public Map getParameterMap() {
        return parameters;
    }

    public long getAgeInSeconds() {
        return (System.currentTimeMillis() - timestamp) / 1000;
    }

    //////////////////// private functions //////////////////////////
    private boolean isAcceptablePartNumber(int number, boolean last) {
        // Numbers start at 1. Once the total is known, a second last part or a number above the
        // total is refused. Duplicates are refused. A last part cannot be lower than a part
        // already held: with parts 1 and 5 held, "e3" fails because 5 > 3. These checks keep every
        // held number distinct and within 1..total, so a size equal to the total means each number
        // appears exactly once.
        if (number < 1)
            return false;
        if (totalPartNumber > 0 &&
            (last || number > totalPartNumber))
            return false;
        for (int i = 0; i < partsList.size(); i++) {
            int existing = ((Integer)((Object[])partsList.get(i))[0]).intValue();
            if (existing == number ||
                (last && existing > number))
                return false;
        }
        return true;
    }

    private void processParameters() {
        // Sized to totalPartNumber, which equals partsList.size() whenever this runs, so toArray
        // fills this array rather than allocating another.
        Object[][] dataArr = new Object[totalPartNumber][2];
        partsList.toArray(dataArr);
        Arrays.sort(dataArr, comparator);

        // The lowest-numbered part's map becomes the result, so its pn and callback_id values are
        // the ones kept.
        parameters = (Map)dataArr[0][1];
        for (int i = 1; i < dataArr.length; i++) {
            Map partialParamMap = (Map)dataArr[i][1];
            for (Iterator it =
                 partialParamMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry)it.next();
                String paramName = (String)entry.getKey();
                if (paramName.equals("pn") ||
                    paramName.equals("callback_id"))
                    // ignore pn and callback_id
                    continue;
                String[] paramValue = (String[])entry.getValue();
                String[] oldValue = (String[])parameters.get(paramName);
                // Example: data "ab" in part 1 and "cd" in part 2 merge to "abcd".
                if (oldValue != null) {
                    // concat the new value with existing one
                    // here we assume oldValue only has one entry
                    oldValue[0] = oldValue[0] + paramValue[0];
                } else {
                    parameters.put(paramName, paramValue);
                }
            }
            // dataArr holds the same arrays that partsList holds, so these clears also empty the
            // entries kept in partsList.
            partialParamMap.clear();
            dataArr[i][0] = null;
            dataArr[i][1] = null;
        }
    }

    private class PartComparator implements Comparator {
        public PartComparator() {
            super();
        }

        /**
         * Orders parts by ascending part number.
         */
        public int compare(Object arg0, Object arg1) {
            Object[] data0 = (Object[])arg0;
            Object[] data1 = (Object[])arg1;
            if ((Integer)data0[0] ==
                (Integer)data1[0])
                return 0;
            else if ((Integer)data0[0] <
                     (Integer)data1[0])
                return -1;
            else
                return 1;
        }
    }
}
