/*
 * A named value for an event payload; the value may be any object or null.
 */
package payload

class EventData(@JvmField val name: String, @JvmField val value: Any?)
