/*
 * Keeps paired-agent records in the app's private SharedPreferences, one JSON record per agent id.
 * A record holds the agent's device object, the certificate pin, the phone key alias, the signed
 * phone certificate and, once a local status has sent them, the relay details.
 */
package au.com.garlevo.wakeudp

import android.content.Context
import org.json.JSONObject

internal class AgentStore(context: Context) {
    private val preferences = context.getSharedPreferences("wake_agents", Context.MODE_PRIVATE)

    /**
     * The device objects of all paired agents, ordered by agent id; pins, key aliases,
     * certificates and relay secrets stay in the store.
     */
    @Synchronized
    fun list(): List<JSONObject> = preferences.all.toSortedMap().values.map {
        JSONObject(it as String).getJSONObject("device")
    }

    /**
     * The whole record of one agent; fails when that agent is not paired.
     */
    @Synchronized
    fun get(id: String): JSONObject = record(id)
        ?: throw IllegalStateException("This PC is not paired. Pair it again.")

    /**
     * Stores the record and returns the key alias of the record it replaces, or null.
     */
    @Synchronized
    fun save(id: String, record: JSONObject): String? {
        val previous = alias(id)
        check(preferences.edit().putString(id, record.toString()).commit()) { "Pairing could not be saved." }
        return previous
    }

    /**
     * Removes the record and returns its key alias, or null when there was none.
     */
    @Synchronized
    fun forget(id: String): String? {
        val previous = alias(id)
        check(preferences.edit().remove(id).commit()) { "Pairing could not be removed." }
        return previous
    }

    /**
     * Sets the record's relay details, or removes them for null, only while the record still has
     * [keyAlias]; a record replaced or forgotten meanwhile stays as it is.
     */
    @Synchronized
    fun updateRelay(id: String, keyAlias: String, relay: JSONObject?) {
        val record = record(id) ?: return
        if (record.optString("keyAlias") != keyAlias) return
        if (relay == null) record.remove("relay") else record.put("relay", relay)
        preferences.edit().putString(id, record.toString()).commit()
    }

    /** The stored record of one agent, or null. */
    private fun record(id: String): JSONObject? = preferences.getString(id, null)?.let { JSONObject(it) }

    /** The key alias of the stored record, or null. */
    private fun alias(id: String): String? = record(id)?.optString("keyAlias")?.ifEmpty { null }
}
