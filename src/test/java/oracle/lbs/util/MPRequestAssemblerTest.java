/*
 * Checks how MPRequestAssembler.processRequest handles requests split into numbered parts, given
 * by the parameter pn, under a shared callback_id. The request helper builds an HttpServletRequest
 * proxy that answers getParameter and getParameterMap from a map and returns null for every other
 * method. The tests show a request without pn passing through as a single request, and parts that
 * arrive in any order being joined into one object. They also show that a request missing parts
 * exposes no parameter map, and that a repeated part number fails.
 */
package oracle.lbs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class MPRequestAssemblerTest {

  /** An HTTP request holding the given name/value pairs as its parameters. */
  static HttpServletRequest request(String... nameValues) {
    Map<String, String[]> params = new HashMap<>();
    // Arguments alternate name and value; each name gets a one-element array, matching the
    // String[] values of getParameterMap.
    for (int i = 0; i < nameValues.length; i += 2)
      params.put(nameValues[i], new String[] {nameValues[i + 1]});
    return (HttpServletRequest) Proxy.newProxyInstance(
        MPRequestAssemblerTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (proxy, m, args) -> {
          switch (m.getName()) {
            case "getParameter": String[] v = params.get(args[0]); return v == null ? null : v[0];
            case "getParameterMap": return params;
            default: return null;
          }
        });
  }

  @Test
  void requestWithoutPartNumberPassesThrough() {
    MPHttpServletRequest r = MPRequestAssembler.processRequest(request("request", "map", "callback_id", "7"));
    assertFalse(r.isMultiPartsRequest());
    assertEquals("map", r.getParameter("request"));
    assertEquals("7", r.getJSCallBackId());
  }

  @Test
  void numberedPartsComeBackAsOneRequestOnceTheLastArrives() {
    // Every part with the same callback id returns the same object, which becomes complete only
    // once parts 1 to 3 are all in; here the last one to arrive is the middle part.
    MPHttpServletRequest first = MPRequestAssembler.processRequest(
        request("pn", "1", "callback_id", "cb1", "xml_request", "<map_", "format", "PNG"));
    assertFalse(first.isComplete());
    assertNull(first.getParameterMap());

    // The prefix e marks the final part and gives the count: e3 means three parts in all, so with
    // 1 and 3 present the request still waits for 2.
    MPHttpServletRequest last = MPRequestAssembler.processRequest(
        request("pn", "e3", "callback_id", "cb1", "xml_request", "request/>"));
    assertSame(first, last);
    assertFalse(last.isComplete());

    MPHttpServletRequest middle = MPRequestAssembler.processRequest(
        request("pn", "2", "callback_id", "cb1", "xml_request", "request>", "width", "500"));
    assertSame(first, middle);
    assertTrue(middle.isComplete());
    // xml_request is the parts joined in part-number order, not arrival order; format from part 1
    // and width from part 2 both survive.
    assertEquals("<map_request>request/>", middle.getParameter("xml_request"));
    assertEquals("PNG", middle.getParameter("format"));
    assertEquals("500", middle.getParameter("width"));

    // the assembled request left the table: the same id starts afresh
    MPHttpServletRequest again = MPRequestAssembler.processRequest(
        request("pn", "1", "callback_id", "cb1", "xml_request", "x"));
    assertFalse(again == first);
  }

  @Test
  void aLoneMiddlePartGivesNothingYet() {
    MPHttpServletRequest r = MPRequestAssembler.processRequest(
        request("pn", "2", "callback_id", "cb2", "xml_request", "tail"));
    assertTrue(r.isMultiPartsRequest());
    assertFalse(r.isComplete());
    assertNull(r.getParameterMap());
  }

  @Test
  void aRepeatedPartNumberIsRefused() {
    // Parts stay held between calls, so each test uses its own callback id.
    MPRequestAssembler.processRequest(request("pn", "1", "callback_id", "cb3", "a", "1"));
    assertThrows(IllegalArgumentException.class, () -> MPRequestAssembler.processRequest(
        request("pn", "1", "callback_id", "cb3", "a", "2")));
  }
}
