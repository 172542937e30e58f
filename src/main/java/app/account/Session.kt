package app.account

/**
 * The signed-in account's session.
 */
data class Session(val id: String)

/**
 * Sent when an account logs in ([session] set) or out ([session] null).
 */
data class AuthEvent(val session: Session?)
