/*
 * A fixed-message Expo coded error with no cause, for a missing application context.
 */
package au.com.garlevo.wakeudp

import expo.modules.kotlin.exception.CodedException

internal class WakeUdpUnavailableException :
    CodedException("Android application context is unavailable.")
