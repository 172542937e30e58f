// Stand-in for the account sign-in service, which is outside this program: it holds the session
// that a login token opens.
package app.account

import com.raltalor.purple.android.account.AlreadyLoggedInException
import com.raltalor.purple.android.account.AssignmentMode
import com.raltalor.purple.android.account.NotLoggedInException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class SignInAccountService : AccountService {
    override var session: Session? = null
        private set

    private val events = MutableSharedFlow<AuthEvent>(replay = 1)
    override val authEvents: SharedFlow<AuthEvent> = events

    override suspend fun logIn(token: String) {
        if (session != null) throw AlreadyLoggedInException()
        session = Session(token)
        events.emit(AuthEvent(session))
    }

    override suspend fun logOut() {
        if (session == null) throw NotLoggedInException()
        session = null
        events.emit(AuthEvent(null))
    }

    override suspend fun assignLocalPurchases(assignmentMode: AssignmentMode) {
        if (session == null) throw NotLoggedInException()
    }
}
