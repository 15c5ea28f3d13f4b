/*
 * Declares EntryList, a plain ArrayList whose entries may be null.
 */
package structures

class EntryList : ArrayList<Any?>()
