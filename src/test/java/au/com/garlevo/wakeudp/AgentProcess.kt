/*
 * Test helper: runs the PC agent stand-in in the wakelan namespace through stubs/pc-agent and
 * reads its invitation and request log.
 */
package au.com.garlevo.wakeudp

import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class AgentProcess(vararg options: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("bash", "stubs/pc-agent") + options).redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()

    /** The invitation JSON line the agent printed first. */
    val invitation: String

    init {
        Thread { runCatching { process.inputStream.bufferedReader().forEachLine { lines.add(it) } } }.apply { isDaemon = true }.start()
        invitation = checkNotNull(next(30)) { "The agent stand-in did not start." }
    }

    /** The agent id of the invitation. */
    val id: String get() = JSONObject(invitation).getString("agentId")

    /** The next log line, or null when none comes within [seconds]. */
    fun next(seconds: Long = 10): String? = lines.poll(seconds, TimeUnit.SECONDS)

    override fun close() {
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
    }
}

/** Calls a module function as the host does, with the arguments JavaScript would pass. */
fun ModuleDefinitionData.call(name: String, vararg arguments: Any?): Any? =
    asyncFunctions.getValue(name).call(arguments.toList())
