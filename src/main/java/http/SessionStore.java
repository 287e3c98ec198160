/*
 * Declares a raw List accessor, a boolean check on a Date, and a method that stores a StoredEntry.
 */
package http;

import state.StoredEntry;

import java.util.Date;
import java.util.List;

public interface SessionStore {
	List getEntries();
	boolean isExpired(Date date);
	void store(StoredEntry entry);
}
