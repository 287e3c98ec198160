/*
 * Declares an empty state interface with no members, so implementing it requires nothing.
 */
package state;

public interface StoredEntry {
}
