/*
 * Stand-in for the Expo Modules API (not Expo's code): the base class of a native module, which
 * the host creates by class name and hands its AppContext.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

/** A native module; the host sets [appContext] before it reads [definition]. */
abstract class Module {
    /** Set by the host once, right after it creates the module. */
    lateinit var appContext: AppContext

    /** Describes the module's name, functions and lifecycle listeners. */
    abstract fun definition(): ModuleDefinitionData
}
