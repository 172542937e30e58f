/*
 * Declares a single-method contract for objects that can be told to refresh.
 */
package app.refresh

interface Refreshable {
    fun refresh()
}
