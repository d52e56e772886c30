/*
 * Groups three untyped values; callers cast each slot back to the type they stored in it.
 */
package app.dispatch

class ObjectHolder(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?)
