/*
 * Keeps the module's scan state, login check and infected-path set in the private "antivirus"
 * SharedPreferences, and posts infected paths to the backend URL read from resources.
 */
package com.cyderel.antivirusmodule.data

import android.content.Context
import com.cyderel.antivirusmodule.R
import java.net.HttpURLConnection
import java.net.URL

class AntivirusRepository(context: Context) {
    private val prefs = context.getSharedPreferences("antivirus", Context.MODE_PRIVATE)
    private val backendUrl = context.getString(R.string.backend_url)

    var state: String?
        get() = prefs.getString("state", null)
        set(value) { prefs.edit().putString("state", value).commit() }

    fun isLogin() = prefs.getString("login", null) != null // stored by the host app's sign-in

    fun getAllInfected() = prefs.getStringSet("infected", emptySet())!!.toList()

    /**
     * Unions the stored set with items, so a repeated path is kept once; stored order is not kept.
     */
    fun addInfectedList(items: List<String>) = prefs.edit().putStringSet("infected", getAllInfected().toSet() + items).commit()

    fun sendInfectedItems(items: List<String>) {
        val connection = URL(backendUrl).openConnection() as HttpURLConnection
        // Enabling output makes HttpURLConnection send a POST, whose body is the paths joined by
        // newlines.
        connection.doOutput = true
        connection.outputStream.use { it.write(items.joinToString("\n").toByteArray()) }
        connection.inputStream.close() // throws on an error answer
    }
}
