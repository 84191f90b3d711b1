/*
 * Stand-in for the Expo Modules API (not Expo's code): the ModuleDefinition DSL, and what the host
 * calls on the definition it builds. Arguments arrive as the bridge decodes JavaScript values
 * (String, Number, List, null) and are converted to each parameter's declared type.
 */
package expo.modules.kotlin.modules

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Builds a module definition. */
@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

/** The lifecycle events a module may listen for. */
enum class EventName { ACTIVITY_ENTERS_FOREGROUND, ACTIVITY_ENTERS_BACKGROUND }

/** One asynchronous function as the host calls it. */
class AsyncFunctionComponent(private val parameters: List<KType>, private val body: suspend (List<Any?>) -> Any?) {
    /**
     * Converts the JavaScript arguments and runs the body off the calling thread, as the host's
     * queue does; returns its result or throws what it threw.
     */
    fun call(arguments: List<Any?>): Any? {
        require(arguments.size == parameters.size) {
            "Expected ${parameters.size} arguments, received ${arguments.size}."
        }
        val converted = arguments.zip(parameters) { value, type -> convert(value, type) }
        return runBlocking(Dispatchers.Default) { body(converted) }.takeUnless { it == Unit }
    }
}

/** What the DSL built: the name, the functions by name and the lifecycle listeners. */
class ModuleDefinitionData(
    val name: String,
    val asyncFunctions: Map<String, AsyncFunctionComponent>,
    val eventListeners: Map<EventName, () -> Unit>
) {
    /** Tells the module that [event] happened, as the host does on activity changes. */
    fun post(event: EventName) {
        eventListeners[event]?.invoke()
    }
}

/** The DSL's receiver. */
@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    private var name: String? = null
    private val functions = linkedMapOf<String, AsyncFunctionComponent>()
    private val listeners = linkedMapOf<EventName, () -> Unit>()

    fun Name(name: String) { this.name = name }

    fun OnActivityEntersForeground(body: () -> Unit) { listeners[EventName.ACTIVITY_ENTERS_FOREGROUND] = body }

    fun OnActivityEntersBackground(body: () -> Unit) { listeners[EventName.ACTIVITY_ENTERS_BACKGROUND] = body }

    /** Starts a function whose body is given with the infix Coroutine. */
    fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

    fun AsyncFunction(name: String, body: () -> Any?) = add(name, emptyList()) { body() }

    inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(
        name: String, crossinline body: (P0, P1, P2) -> R
    ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

    /** Registers a function body that runs on the host's background queue. */
    fun add(name: String, parameters: List<KType>, body: (List<Any?>) -> Any?) {
        functions[name] = AsyncFunctionComponent(parameters) { arguments -> body(arguments) }
    }

    /** Registers a suspending function body. */
    fun addCoroutine(name: String, parameters: List<KType>, body: suspend (List<Any?>) -> Any?) {
        functions[name] = AsyncFunctionComponent(parameters, body)
    }

    fun build() = ModuleDefinitionData(requireNotNull(name) { "A module needs a Name." }, functions, listeners)
}

/** The function named by AsyncFunction(name), waiting for its Coroutine body. */
@Suppress("FunctionName")
class AsyncFunctionBuilder(val owner: ModuleDefinitionBuilder, val name: String) {
    infix fun Coroutine(body: suspend () -> Any?) = owner.addCoroutine(name, emptyList()) { body() }

    inline infix fun <R, reified P0> Coroutine(crossinline body: suspend (P0) -> R) =
        owner.addCoroutine(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

    inline infix fun <R, reified P0, reified P1> Coroutine(crossinline body: suspend (P0, P1) -> R) =
        owner.addCoroutine(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

    inline infix fun <R, reified P0, reified P1, reified P2> Coroutine(
        crossinline body: suspend (P0, P1, P2) -> R
    ) = owner.addCoroutine(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
        body(it[0] as P0, it[1] as P1, it[2] as P2)
    }

    inline infix fun <R, reified P0, reified P1, reified P2, reified P3> Coroutine(
        crossinline body: suspend (P0, P1, P2, P3) -> R
    ) = owner.addCoroutine(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
        body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }
}

/** Converts one bridged JavaScript value to [type], failing as the bridge does on a mismatch. */
private fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
        require(type.isMarkedNullable) { "Cannot pass null as $type." }
        return null
    }
    return when (type.classifier as KClass<*>) {
        String::class -> value as? String
        Int::class -> (value as? Number)?.takeIf { it.toDouble() == it.toInt().toDouble() }?.toInt()
        List::class -> (value as? List<*>)?.map { convert(it, type.arguments.single().type!!) }
        else -> value
    } ?: throw IllegalArgumentException("Cannot pass $value as $type.")
}
