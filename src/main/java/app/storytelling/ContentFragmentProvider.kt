/*
 * Declares a contract that exposes one read-only fragmentHost property.
 */
package app.storytelling

interface ContentFragmentProvider {
    val fragmentHost: FragmentHost
}
