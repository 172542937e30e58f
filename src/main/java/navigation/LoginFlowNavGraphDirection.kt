/*
 * Builds NavDirections for two login actions of the nav graph. Each direction carries the chosen
 * LoginMode in its arguments bundle under ARG_LOGIN_MODE, so a receiver reads it back with that
 * key.
 */
package navigation

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.raltalor.purple.android.R
import com.raltalor.purple.android.entitlement.LoginMode

/**
 * The directions into the login flow of the nav graph, carrying the [LoginMode].
 */
object LoginFlowNavGraphDirection {
    const val ARG_LOGIN_MODE = "loginMode"

    fun actionToStartLogin(mode: LoginMode): NavDirections = LoginDirection(R.id.action_to_start_login, mode)

    fun actionToLogin(mode: LoginMode): NavDirections = LoginDirection(R.id.action_to_login, mode)

    /**
     * Being a data class, two directions with the same action and mode are equal, and the bundle
     * is rebuilt on each read of arguments.
     */
    private data class LoginDirection(override val actionId: Int, val mode: LoginMode) : NavDirections {
        override val arguments: Bundle
            get() = bundleOf(ARG_LOGIN_MODE to mode)
    }
}
