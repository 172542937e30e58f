/*
 * Runs the login screen. The login mode argument picks the title, and both the password button and
 * the OAuth button go through one local login helper. On success the helper pops the back stack;
 * on failure it shows either the failure's code name or the exception's class name.
 */
package com.raltalor.purple.android.entitlement

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.raltalor.purple.android.MainActivity
import com.raltalor.purple.android.R
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import navigation.LoginFlowNavGraphDirection

/**
 * The login screen of the login flow: username and password, or OAuth where it is enabled. It
 * leaves the flow once the login succeeds and shows the error code when it fails.
 */
class LoginFragment : Fragment(R.layout.fragment_login) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity() as MainActivity
        val entitlementManager = activity.entitlementManager
        val error = view.findViewById<TextView>(R.id.login_error)
        // A missing argument, or any mode other than RELOGIN, shows the normal title.
        val relogin = arguments?.getSerializable(LoginFlowNavGraphDirection.ARG_LOGIN_MODE) == LoginMode.RELOGIN
        view.findViewById<TextView>(R.id.login_title).setText(if (relogin) R.string.login_title_relogin else R.string.login_title)

        fun login(login: suspend () -> LoginResult) {
            // The view lifecycle scope cancels the login when the view is destroyed, so a dead
            // view is never navigated from or written to.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    login()
                    findNavController().popBackStack()
                } catch (e: Exception) {
                    // Cancellation is rethrown, so leaving the screen ends the coroutine instead
                    // of showing an error.
                    if (e is CancellationException) throw e
                    // A login failure shows its code name, for example INVALID_CREDENTIALS; any
                    // other exception shows its class name, for example HttpException.
                    val code = (e as? EntitlementLoginFailedException)?.code?.name ?: e.javaClass.simpleName
                    error.text = getString(R.string.login_failed, code)
                }
            }
        }

        view.findViewById<Button>(R.id.login_button).setOnClickListener {
            val username = view.findViewById<EditText>(R.id.username).text.toString()
            val password = view.findViewById<EditText>(R.id.password).text.toString()
            login { entitlementManager.loginWithUsernameAndPassword(username, password) }
        }
        view.findViewById<Button>(R.id.oauth_button).apply {
            isVisible = activity.kioskConfigurationManager.isOAuthLoginEnabled
            setOnClickListener { login { entitlementManager.loginWithOAuth(activity) } }
        }
    }
}
