/*
 * Debounces text edits. Each change cancels the pending job and launches a new one on the
 * lifecycle's scope. That job waits debounceMillis and then reports the trimmed text, so only the
 * last change in a quick burst is delivered.
 */
package app.util

import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DebounceTextListener(
    lifeCycle: Lifecycle,
    private val textChanged: (String) -> Unit,
    private val debounceMillis: Long = 200
) : TextWatcher {
    private val scope = lifeCycle.coroutineScope
    private var debounceJob: Job? = null
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        debounceJob?.cancel()
        debounceJob = scope.launch {
            val trimmed = s?.toString()?.trim() ?: ""
            // empty text is only reported when characters were removed
            if (trimmed.isEmpty() && before <= 0) return@launch

            // Typing "a" and then "b" within 200 ms cancels the first job, so only "ab" is
            // reported.
            delay(debounceMillis)
            textChanged(trimmed)
        }
    }
}
