/*
 * An empty interface; implementing it requires no methods.
 */
package oracle.sdovis;

public interface Mapper {
	
}
