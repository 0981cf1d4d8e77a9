/*
 * Stand-in for a servlet container's naming, for the Teradata provider's "containerds": chosen
 * with the system property java.naming.factory.initial=teradata.StandInContextFactory (or
 * jndi.properties), its context hands out for any looked-up name the data source of the Teradata
 * stand-in (TeradataStandIn), and does nothing else.
 */
package teradata;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class StandInContextFactory implements InitialContextFactory {
  public Context getInitialContext(Hashtable<?, ?> environment) {
    return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class },
        (proxy, m, args) -> {
          if (m.getName().equals("lookup"))
            return TeradataStandIn.dataSource();
          if (m.getName().equals("close"))
            return null;
          throw new OperationNotSupportedException(m.getName());
        });
  }
}
