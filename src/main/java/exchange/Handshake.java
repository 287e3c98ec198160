/*
 * Declares an empty interface with no methods, constants or type parameters.
 */
package exchange;

public interface Handshake {
}
