/*
 * An Expo coded error with no cause, for arguments from JavaScript that the module refuses.
 */
package au.com.garlevo.wakeudp

import expo.modules.kotlin.exception.CodedException

internal class WakeUdpInvalidArgumentException(
    message: String
) : CodedException(message)
