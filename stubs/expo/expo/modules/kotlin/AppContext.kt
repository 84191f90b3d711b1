/*
 * Stand-in for the Expo Modules API (not Expo's code): the application context that the host
 * hands to each module it creates.
 */
package expo.modules.kotlin

import android.content.Context

/** What the host shares with its modules; [reactContext] is null before the app has a context. */
class AppContext(val reactContext: Context?)
