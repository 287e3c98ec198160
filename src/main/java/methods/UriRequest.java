/*
 * Declares an empty interface in the methods package; implementers gain only the type.
 */
package methods;

public interface UriRequest {
}
