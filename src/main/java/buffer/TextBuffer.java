/*
 * Declares an empty interface with no methods, constants or type parameters.
 */
package buffer;

public interface TextBuffer {
}
