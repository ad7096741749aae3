package net.miroro.bhaktitomukti.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.miroro.bhaktitomukti.core.ClientIdentity
import net.miroro.bhaktitomukti.core.NetworkClient

/** Owns the shared client identity. */
class AppSession(application: Application) : AndroidViewModel(application) {
    private val _clientId = MutableStateFlow<String?>(null)
    val clientId: StateFlow<String?> = _clientId.asStateFlow()

    /** True once bootstrap has exhausted its retries without an identity. */
    private val _bootstrapError = MutableStateFlow(false)
    val bootstrapError: StateFlow<Boolean> = _bootstrapError.asStateFlow()

    /** Obtain the identity, with up to three attempts and a short pause
     *  between them. */
    fun bootstrap() {
        viewModelScope.launch {
            repeat(3) { attempt ->
                try {
                    val id = ClientIdentity.obtain(getApplication())
                    // NetworkClient gets the id before clientId publishes it, so a collector
                    // reacting to clientId finds it already set for its requests.
                    NetworkClient.clientId = id
                    _clientId.value = id
                    _bootstrapError.value = false
                    return@launch
                } catch (ce: CancellationException) {
                    // Structured concurrency: a cancelled coroutine is not a
                    // failed attempt — never swallow cancellation into retries.
                    throw ce
                } catch (e: Exception) {
                    // There is no pause after the third attempt. At worst, two 800 ms waits (1.6
                    // s) pass before bootstrapError is set.
                    if (attempt < 2) delay(800)
                }
            }
            // This runs only when all three attempts threw. A success returns from the launch
            // first.
            _bootstrapError.value = true
        }
    }
}
