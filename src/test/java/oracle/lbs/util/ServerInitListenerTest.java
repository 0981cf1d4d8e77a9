/*
 * Checks how ServerInitListener finds its configuration file when the context starts, and which
 * folders it derives from that file. event wraps a ServletContext proxy that answers
 * getInitParameter with one fixed value and getRealPath with the web root, and records
 * setAttribute calls in attributes. The tests cover three sources: the system property, the
 * context parameter, and WEB-INF/conf under the web root when the parameter names no existing
 * file. config writes a minimal mapViewerConfig.xml and returns its canonical path for the
 * comparisons.
 */
package oracle.lbs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerInitListenerTest {
  @TempDir Path dir;
  final Map<String, Object> attributes = new HashMap<>();

  @AfterEach
  void clearProperty() {
    // The property is process-wide, so it is cleared after each test to keep later tests from
    // picking up its file.
    System.clearProperty(ServerInitListener.ORACLE_MAPS_CONFIG);
  }

  /** A servlet context with the given context-param and web application root. */
  ServletContextEvent event(String contextParam, String realRoot) {
    ServletContext ctx = (ServletContext) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {ServletContext.class},
        (proxy, m, args) -> {
          switch (m.getName()) {
            // Every init parameter name gets the same value.
            case "getInitParameter": return contextParam;
            case "getRealPath": return realRoot;
            case "setAttribute": attributes.put((String) args[0], args[1]); return null;
            default: return null;
          }
        });
    return new ServletContextEvent(ctx);
  }

  String config(Path folder) throws Exception {
    Files.createDirectories(folder);
    return Files.writeString(folder.resolve("mapViewerConfig.xml"), "<MapperConfig/>")
        .toFile().getCanonicalPath();
  }

  String slash(Path p) throws Exception {
    // Expected folder paths are canonical and end with a separator.
    return p.toFile().getCanonicalPath() + File.separator;
  }

  @Test
  void configFromSystemPropertyAndShutdown() throws Exception {
    String file = config(dir.resolve("home").resolve("conf"));
    System.setProperty(ServerInitListener.ORACLE_MAPS_CONFIG, file);
    ServerInitListener listener = new ServerInitListener();
    listener.contextInitialized(event(null, null));
    assertEquals(file, ServerInitListener.getConfigFile());
    assertEquals(file, attributes.get(ServerInitListener.ORACLE_MAPS_CONFIG));
    // The config folder is the file's own folder; because that folder is named conf, the private
    // root is its parent.
    assertEquals(slash(dir.resolve("home").resolve("conf")), ServerInitListener.getConfigHomeFolder());
    assertEquals(slash(dir.resolve("home")), ServerInitListener.getPrivateRootFolder());

    // Destroying the context resets the static folders to null.
    listener.contextDestroyed(event(null, null));
    assertNull(ServerInitListener.getConfigHomeFolder());
    assertNull(ServerInitListener.getPrivateRootFolder());
  }

  @Test
  void configFromContextParamKeepsFolderNotNamedConf() throws Exception {
    String file = config(dir.resolve("settings"));
    new ServerInitListener().contextInitialized(event(file, null));
    assertEquals(file, ServerInitListener.getConfigFile());
    // Without a conf folder the private root stays the file's own folder.
    assertEquals(slash(dir.resolve("settings")), ServerInitListener.getPrivateRootFolder());
  }

  @Test
  void configFromWebInfConfUnderTheWebRoot() throws Exception {
    Path root = dir.resolve("webapp");
    String file = config(root.resolve("WEB-INF").resolve("conf"));
    // The context parameter names a missing file, so the listener falls back to WEB-INF/conf below
    // the root from getRealPath.
    new ServerInitListener().contextInitialized(event("/no/such/file.xml", root.toString()));
    assertEquals(new File(file).getPath(), new File(ServerInitListener.getConfigFile()).getCanonicalPath());
    assertEquals(slash(root.resolve("WEB-INF")), ServerInitListener.getPrivateRootFolder());
    // The public root is the web root as given plus a separator, not a canonical path.
    assertEquals(root + File.separator, ServerInitListener.getPublicRootFolder());
  }
}
