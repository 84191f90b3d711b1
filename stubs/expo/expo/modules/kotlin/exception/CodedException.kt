/*
 * Stand-in for the Expo Modules API (not Expo's code): an error that reaches JavaScript with a
 * code taken from its class name.
 */
package expo.modules.kotlin.exception

/** An error the host rejects a call's promise with; [code] names its kind for JavaScript. */
open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    /** ERR_ followed by the class name in upper snake case, without its Exception suffix. */
    val code: String
        get() = "ERR_" + javaClass.simpleName.removeSuffix("Exception")
            .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()
}
