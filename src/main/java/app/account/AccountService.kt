/*
 * Declares the account contract: an optional current session, a shared flow of auth events, and
 * suspending log-in, log-out and local-purchase assignment. @Throws lists each call's exceptions,
 * and logOut and assignLocalPurchases both list NotLoggedInException.
 */
package app.account

import com.raltalor.purple.android.account.AlreadyLoggedInException
import com.raltalor.purple.android.account.AssignLocalPurchasesFailedException
import com.raltalor.purple.android.account.AssignmentMode
import com.raltalor.purple.android.account.NotLoggedInException
import kotlinx.coroutines.flow.SharedFlow

interface AccountService {
    val session: Session?
    val authEvents: SharedFlow<AuthEvent>

    @Throws(AlreadyLoggedInException::class)
    suspend fun logIn(token: String)

    @Throws(NotLoggedInException::class)
    suspend fun logOut()

    @Throws(AssignLocalPurchasesFailedException::class, NotLoggedInException::class)
    suspend fun assignLocalPurchases(assignmentMode: AssignmentMode): Unit
}
