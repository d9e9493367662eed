// Stand-in for Anko's doAsync and uiThread, which no registry here serves: the block runs on a
// background thread, what it throws is logged and handed to the exception handler if one is given,
// and uiThread runs its block on the main looper.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log

class AnkoAsyncContext<T>(val receiver: T)

fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(this)
    Thread {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("doAsync", "background task failed", e)
            exceptionHandler?.invoke(e)
        }
    }.start()
}

fun <T> AnkoAsyncContext<T>.uiThread(block: (T) -> Unit) {
    // This always posts, whereas Anko runs main-thread calls at once.
    Handler(Looper.getMainLooper()).post { block(receiver) }
}
