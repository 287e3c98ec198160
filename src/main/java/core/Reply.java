/*
 * Declares an empty interface with no methods, constants or type parameters.
 */
package core;

public interface Reply {
}
