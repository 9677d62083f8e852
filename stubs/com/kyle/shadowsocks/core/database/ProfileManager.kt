package com.kyle.shadowsocks.core.database

import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Stand-in (shadowsocks core): the lines, held in memory.
 */
object ProfileManager {
    private val profiles = ArrayList<Profile>()
    private var nextId = 1L

    /**
     * Parses lines, each input a JSON array of lines or one line, into profiles with ids of their own;
     * with replace, they take the place of the old ones.
     */
    fun createProfilesFromJson(jsons: Sequence<InputStream>, replace: Boolean = false) = synchronized(profiles) {
        val parsed = jsons.flatMap { input ->
            val json = JSONTokener(input.bufferedReader().readText()).nextValue()
            val lines = if (json is JSONArray) (0 until json.length()).map { json.getJSONObject(it) } else listOf(json as JSONObject)
            lines.map {
                Profile(nextId++, it.optString("remarks"), it.getString("server"), it.getInt("server_port"),
                    it.optString("password"), it.optString("method"))
            }
        }.toList()
        if (replace) profiles.clear()
        profiles.addAll(parsed)
    }

    fun getAllProfiles(): List<Profile>? = synchronized(profiles) { profiles.toList() }
}
