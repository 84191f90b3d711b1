/*
 * Stand-in for the Expo Modules API (not Expo's code): an error that the host rejects a call with.
 */
package expo.modules.kotlin.exception

/** An error the host rejects a call's promise with. */
open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause)
