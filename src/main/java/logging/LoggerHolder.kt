package logging

import android.util.Log

/**
 * Base of the companion objects that give a class its [Logger], tagged with the owning class.
 */
open class LoggerHolder {
    /**
     * The tag is the enclosing class's name, so Foo's companion logs as "Foo"; it is built on
     * first use.
     */
    val logger: Logger by lazy { Logger(javaClass.enclosingClass?.simpleName ?: javaClass.simpleName) }
}

/**
 * A logger over [android.util.Log]. Messages are given as lambdas, or as a format whose `{}`
 * placeholders take the arguments in order.
 */
class Logger(private val tag: String) {
    fun trace(message: () -> String) = Log.v(tag, message())
    fun debug(message: () -> String) = Log.d(tag, message())
    fun debug(format: String, vararg args: Any?) = Log.d(tag, format(format, args))
    fun info(message: () -> String) = Log.i(tag, message())
    fun warn(message: () -> String) = Log.w(tag, message())
    fun warn(format: String, vararg args: Any?) = Log.w(tag, format(format, args))
    fun logException(e: Throwable, message: () -> String) = Log.e(tag, message(), e)

    private fun format(format: String, args: Array<out Any?>): String {
        val parts = format.split("{}")
        return buildString {
            parts.forEachIndexed { i, part ->
                append(part)
                // A placeholder with no argument stays "{}", and extra arguments are dropped: "a
                // {} b {}" with (1) gives "a 1 b {}".
                if (i < parts.lastIndex) append(if (i < args.size) args[i].toString() else "{}")
            }
        }
    }
}
