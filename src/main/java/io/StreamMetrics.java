/*
 * Declares an empty interface with no methods, constants or type parameters.
 */
package io;

public interface StreamMetrics {
}
