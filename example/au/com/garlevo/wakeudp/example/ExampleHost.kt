/*
 * Example host for the WakeUdp module, with Robolectric as the Android host. It does the Expo
 * host's part and no more: installs the device's key store and DNS stand-ins, fills the Wi-Fi
 * network's link properties from the wake0 interface, creates the module class that
 * expo-module.config.json names, hands it the application context, and runs calls on its
 * definition. Run: mvn -q test-compile exec:exec -Dcalls=FILE, one call per line of FILE as a
 * function name and a JSON array of arguments; lines starting with # are skipped.
 */
package au.com.garlevo.wakeudp.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import au.com.garlevo.wakeudp.stubs.AndroidKeyStoreProvider
import au.com.garlevo.wakeudp.stubs.ShadowDnsNetwork
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.net.NetworkInterface
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

object ExampleHost {
    /** Prepares the device and returns the definition of the module the config names. */
    fun start(context: Context = RuntimeEnvironment.getApplication()): ModuleDefinitionData {
        AndroidKeyStoreProvider.install()
        joinWifi(context)
        val config = JSONObject(File("expo-module.config.json").readText())
        val module = Class.forName(config.getJSONObject("android").getJSONArray("modules").getString(0))
            .getDeclaredConstructor().newInstance() as Module
        module.appContext = AppContext(context)
        return module.definition()
    }

    /** Gives the Wi-Fi network the addresses and name of the wake0 interface. */
    private fun joinWifi(context: Context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.allNetworks.first {
            manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        val wifi = checkNotNull(NetworkInterface.getByName("wake0")) { "No wake0 interface: run stubs/lan up." }
        val properties = LinkProperties()
        properties.interfaceName = wifi.name
        wifi.interfaceAddresses.forEach { properties.addLinkAddress(LinkAddress(it.address, it.networkPrefixLength.toInt())) }
        shadowOf(manager).setLinkProperties(network, properties)
    }

    /** Runs one line, a function name and a JSON array of arguments, and returns what it printed. */
    fun run(definition: ModuleDefinitionData, line: String): String {
        val name = line.substringBefore(' ').trim()
        val arguments = JSONArray(line.substringAfter(' ', "[]"))
        return try {
            val function = requireNotNull(definition.asyncFunctions[name]) { "No function $name." }
            when (val result = function.call(List(arguments.length()) { bridge(arguments.get(it)) })) {
                is Map<*, *> -> JSONObject(result).toString()
                else -> result.toString()
            }
        } catch (exception: Exception) {
            "${exception.javaClass.simpleName}: ${exception.message}"
        }
    }

    /** Decodes a JSON value as the bridge hands JavaScript values to the module. */
    private fun bridge(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONArray -> List(value.length()) { bridge(value.get(it)) }
        else -> value
    }
}

/** The Robolectric run of the example: the calls of the file named by -Dwakeudp.calls. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDnsNetwork::class])
class ExampleRun {
    @Test
    fun run() {
        val definition = ExampleHost.start()
        File(System.getProperty("wakeudp.calls")).readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .forEach { println("${it.substringBefore(' ')}: ${ExampleHost.run(definition, it)}") }
    }
}

/** Runs the calls of the file given as the only argument. */
fun main(args: Array<String>) {
    System.setProperty("wakeudp.calls", args.single())
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
