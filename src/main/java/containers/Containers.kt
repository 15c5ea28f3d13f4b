/*
 * A plain HashMap under its own name. It adds no behaviour.
 */
package containers

class LiteMap<K, V> : HashMap<K, V>()
