/*
 * Hands out Dispatchers.IO as the background dispatcher for coroutine work.
 */
package dispatchers

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DispatcherProvider {
    fun background(): CoroutineDispatcher = Dispatchers.IO
}
