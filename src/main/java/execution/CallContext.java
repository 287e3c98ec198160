/*
 * Declares an empty interface with no methods, constants or type parameters.
 */
package execution;

public interface CallContext {
}
