/*
 * Locates the map server's configuration file when the servlet context starts and records its path
 * and derived folders in static fields; on shutdown it unregisters management beans and clears
 * that state. The search order is the JVM system property, the web.xml context-param, a classpath
 * properties file, and finally WEB-INF/conf under the web application root. The first candidate
 * that exists as a file wins and is also stored as a servlet context attribute. Static getters and
 * setters let other code read or override the config file, folders, logs folder and the shared
 * MBeanServer.
 */
package oracle.lbs.util;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.mapviewer.share.util.LogFactory;

/**
 *  This class is responsible for initializing the OMS.
 *  It is called during the servlet context initialization and shutdown.
 *
 */
public class ServerInitListener implements ServletContextListener {
    private static Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.MAPVIEWER);

    public static String ORACLE_MAPS_CONFIG_ENV = "ORACLE_MAPS_CONFIG";
    /**
     * Serves as the system property name, the context-param name, the key in the properties file
     * and the servlet context attribute name.
     */
    public static String ORACLE_MAPS_CONFIG = "oracle.maps.config";
    static String configFile = null;
    static String configHomeFolder = null;
    static String privateRootFolder = null;
    static String publicRootFolder = null;
    static MBeanServer mbeanServer = null;
    static String logsFolder = null;

    ///////////////////// constructors //////////////////////
    public ServerInitListener() {
        super();
    }

    /**
     *  OMS shuts down. Do clean up here.
     *
     */
    public void contextDestroyed(ServletContextEvent arg0) {
        // Runs before mbeanServer is cleared because unregistering needs the server to look up the
        // beans.
        unregisterMBeans();
        mbeanServer = null;
        setPrivateRootFolder(null);
        setConfigHomeFolder(null);
        log.info("=====> Oracle MapViewer shutting down. <=====");
    }

    /**
     *  OMS starts up. Look for mapViewerConfig.xml here.
     *  It will first try java property, context-param in web.xml and
     *  then the internal /oracle/maps/config.properties. If neither of it is found, it will
     *  try /WEB-INF/conf directory.
     *
     */
    public void contextInitialized(ServletContextEvent arg0) {
        ServletContext ctx = arg0.getServletContext();

        // first check java property
        configFile = System.getProperty(ORACLE_MAPS_CONFIG);
        // A configured path that does not exist is skipped rather than reported, and the search
        // moves on to the next source.
        if (configFile != null &&
            new File(configFile).exists()) {
            log.info("Got MapViewer config file location from JVM option '-Doracle.maps.config'.");
            recordConfigInfo(ctx, configFile);
            return;
        }

        // check context-param in web.xml file
        configFile = ctx.getInitParameter(ORACLE_MAPS_CONFIG);
        if (configFile != null &&
            new File(configFile).exists()) {
            log.info("Got MapViewer config file location from context-param in web.xml.");
            recordConfigInfo(ctx, configFile);
            return;
        }

        // check built-in property file (/oracle/maps/config.properties)
        InputStream in = null;
        try {
            in =
this.getClass().getResourceAsStream("/oracle/maps/config.properties");
            Properties props = new Properties();
            // If the resource is missing, in is null and load throws NullPointerException; the
            // catch sets configFile to null and the search continues.
            props.load(in);
            configFile = props.getProperty(ORACLE_MAPS_CONFIG);
            if (configFile != null &&
                new File(configFile).exists()) {
                log.info("Got MapViewer config file location from /oracle/maps/config.properties.");
                recordConfigInfo(ctx, configFile);
                return;
            }
        } catch (Exception e) {
            configFile = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                    // do nothing
                }
            }
        }

        // check default location under the web application root
        String path = ctx.getRealPath("/");
        // A null or empty real path skips both the default location and the public root folder.
        if (path != null &&
            path.length() > 0) {
            if (!path.endsWith(File.separator)) {
                path = path + File.separator;
            }
            // Set only here, so the public root stays unset whenever an earlier source supplied
            // the config file.
            setPublicRootFolder(path);
            configFile =
                    path + "WEB-INF" + File.separator + "conf" + File.separator +
                    "mapViewerConfig.xml";
            if (configFile != null &&
                new File(configFile).exists()) {
                recordConfigInfo(ctx, configFile);
                return;
            }
        }

        // Reached only when no source gave an existing file; startup still continues, and config
        // home and private root keep their earlier values.
        log.severe("Cannot find mapViewerConfig.xml file.");
    }

    private void recordConfigInfo(ServletContext ctx,
                                  String configFile) {
        // save configfile location into servlet context
        ctx.setAttribute(ORACLE_MAPS_CONFIG, configFile);
        // Example with "/" as separator: /opt/mv/conf/mapViewerConfig.xml gives config home
        // /opt/mv/conf/ and, through the conf suffix rule, private root /opt/mv/.
        String home = getConfigHome(configFile);
        setConfigHomeFolder(home);
        setPrivateRootFolder(home);
        log.info("=====> Config file being loaded: " + configFile +
                 ". <=====");
    }

    private String getConfigHome(String configFile) {
        if (configFile == null)
            return null;
        File configF = new File(configFile);
        if (configF.exists() &&
            !configF.isDirectory()) {
            try {
                // The canonical path makes the parent an absolute directory even when a relative
                // path was given; a missing file, a directory or a failure gives null.
                String path = configF.getCanonicalPath();
                return new File(path).getParent();
            } catch (Exception e) {
                // do nothing
            }
        }
        return null;
    }

    public static String getPrivateRootFolder() {
        return privateRootFolder;
    }

    /**
     *  This function will check if the given path ends with conf or config; if it does,
     *  its parent folder is used as the private root folder.
     *
     *  @param priFolder path to the folder of the mapViewerConfig.xml file or its parent path
     */
    public static void setPrivateRootFolder(String priFolder) {
        if (priFolder == null) {
            privateRootFolder = null;
            return;
        }

        // One trailing separator is stripped so the conf or config suffix test also matches a path
        // such as /x/conf/.
        if (priFolder.endsWith(File.separator)) {
            priFolder = priFolder.substring(0, priFolder.length() - 1);
        }
        if (priFolder.endsWith(File.separator + "conf") ||
            priFolder.endsWith(File.separator + "config")) {
            try {
                privateRootFolder = new File(priFolder).getParent();
            } catch (Exception e) {
                log.warning("Cannot get parent folder of: " +
                            priFolder);
                privateRootFolder = priFolder;
            }
        } else {
            privateRootFolder = priFolder;
        }

        // The result always ends with a separator, so callers can append file names directly.
        if (!privateRootFolder.endsWith(File.separator))
            privateRootFolder = privateRootFolder + File.separator;
        log.info("MapViewer private root folder is set to: " +
                 privateRootFolder);
    }

    public static String getConfigHomeFolder() {
        return configHomeFolder;
    }

    public static void setConfigHomeFolder(String configHome) {
        if (configHome == null) {
            configHomeFolder = null;
            return;
        }
        // A null argument clears the folder; otherwise a trailing separator is ensured.
        if (!configHome.endsWith(File.separator))
            configHome += File.separator;
        configHomeFolder = configHome;
        log.info("MapViewer config home dir: " + configHomeFolder);
    }

    public static String getPublicRootFolder() {
        return publicRootFolder;
    }

    public static void setPublicRootFolder(String publicRootFolder) {
        ServerInitListener.publicRootFolder = publicRootFolder;
    }

    public static void unregisterMBeans() {
        try {
            // Without a server nothing is unregistered, MCSConfig included, because the method
            // returns here.
            if (mbeanServer == null) {
                log.warning("mbean server is null.");
                return;
            }
            log.info("mbean domain: " + mbeanServer.getDefaultDomain());
            ObjectName name =
                new ObjectName(mbeanServer.getDefaultDomain() + ":name=OMSConfig");
            mbeanServer.unregisterMBean(name);
            log.info("OMSConfig mbean unregistered.");
        } catch (Throwable e) {
            log.log(Level.INFO,
                    "Cannot unregister OMSConfig mbean: " + e.getMessage());
        }

        // Each bean has its own try block, so a failure on OMSConfig does not skip MCSConfig;
        // errors are only logged at INFO.
        try {
            ObjectName name =
                new ObjectName(mbeanServer.getDefaultDomain() + ":name=MCSConfig");
            mbeanServer.unregisterMBean(name);
            log.info("MCSConfig mbean unregistered.");
        } catch (Throwable e) {
            log.log(Level.INFO,
                    "Cannot unregister MCSConfig mbean: " + e.getMessage());
        } finally {
            // Cleared even when unregistering fails, so a later getMbeanServer call creates a new
            // server.
            mbeanServer = null;
        }

    }

    /**
     * Creates a server on first use unless one was set through setMbeanServer; synchronized so
     * that concurrent first callers share one instance.
     */
    public static synchronized MBeanServer getMbeanServer() {
        if (mbeanServer != null) {
            return mbeanServer;
        }

        // create a new mbean server
        mbeanServer = MBeanServerFactory.createMBeanServer();
        return mbeanServer;
    }

    public static void setMbeanServer(MBeanServer mbeanServer) {
        ServerInitListener.mbeanServer = mbeanServer;
    }

    public static String getConfigFile() {
        return configFile;
    }

    /**
     *  Sets the config file location.
     *
     *  @param configFile the configFile to set
     */
    public static void setConfigFile(String configFile) {
        ServerInitListener.configFile = configFile;
    }

    public static String getLogsFolder() {
        return logsFolder;
    }

    public static void setLogsFolder(String logsFolder) {
        // Ensures a trailing separator; a null argument throws NullPointerException.
        if (logsFolder.endsWith(File.separator)) {
            ServerInitListener.logsFolder = logsFolder;
        } else {
            ServerInitListener.logsFolder = logsFolder + File.separator;
        }
    }
}
