/*
 * Three exceptions with fixed messages, only one of which takes an optional cause, plus a
 * two-value assignment mode enum.
 */
package com.raltalor.purple.android.account

class AlreadyLoggedInException : Exception("An account is already logged in")

class NotLoggedInException : Exception("No account is logged in")

class AssignLocalPurchasesFailedException(cause: Throwable? = null) : Exception("Assigning local purchases failed", cause)

enum class AssignmentMode { ASSIGN, REASSIGN }
