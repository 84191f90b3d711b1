/*
 * Wraps the exception from a failed UDP send as an Expo coded error, keeping it as cause.
 */
package au.com.garlevo.wakeudp

import expo.modules.kotlin.exception.CodedException

internal class WakeUdpSendException(
    cause: Exception
) : CodedException("The UDP datagram could not be sent.", cause)
