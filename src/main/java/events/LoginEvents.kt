/*
 * Two empty event classes, carrying no data, for login success and failure.
 */
package events

class LoginSucceededEvent

class LoginFailedEvent
