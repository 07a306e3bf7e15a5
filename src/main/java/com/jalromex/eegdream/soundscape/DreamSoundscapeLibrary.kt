/*
 * Persists generated soundscapes per session as JSON strings in private SharedPreferences, and
 * keeps a most-recent-first list of style ids. save writes the entry and the updated list in one
 * edit. find rebuilds the result and deletes the entry once its URI can no longer be opened.
 * recentStyleIds returns the stored ids as an unordered set.
 */
package com.jalromex.eegdream.soundscape

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import com.jalromex.eegdream.domain.SessionSummary

import org.json.JSONObject

internal class DreamSoundscapeLibrary(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The set drops the stored order. With no stored value the empty string splits into one blank
     * piece, which is filtered out, giving an empty set.
     */
    fun recentStyleIds(): Set<String> =
        preferences.getString(RECENT_STYLES_KEY, null)
            .orEmpty()
            .split(STYLE_SEPARATOR)
            .filter(String::isNotBlank)
            .toSet()

    fun save(summary: SessionSummary, result: DreamSoundscapeResult, styleId: String) {
        val json = JSONObject()
            .put("uri", result.uri.toString())
            .put("displayName", result.displayName)
            .put("durationMillis", result.durationMillis)
            .put("style", styleId)
            .put("title", result.title)
            .put("styleLabel", result.styleLabel)
            .put("signature", result.signature)
            .toString()
        // Drops blanks and any earlier copy of styleId, so the id appears once after moving to the
        // front.
        val current = preferences.getString(RECENT_STYLES_KEY, null).orEmpty()
            .split(STYLE_SEPARATOR)
            .filter { it.isNotBlank() && it != styleId }
        // With a limit of 12, stored "a|b|c" and styleId "b" give "b|a|c", and a thirteenth
        // distinct style pushes the oldest off the end.
        val nextRecent = (listOf(styleId) + current).take(RECENT_STYLE_LIMIT)
        preferences.edit()
            .putString(keyFor(summary), json)
            .putString(RECENT_STYLES_KEY, nextRecent.joinToString(STYLE_SEPARATOR))
            .apply()
    }

    fun find(summary: SessionSummary): DreamSoundscapeResult? {
        val key = keyFor(summary)
        val json = preferences.getString(key, null) ?: return null
        // Malformed JSON or a missing uri returns null but leaves the stored entry in place. Other
        // absent fields fall back to the defaults below.
        val saved = runCatching {
            val value = JSONObject(json)
            DreamSoundscapeResult(
                uri = Uri.parse(value.getString("uri")),
                displayName = value.optString("displayName", "梦境声景.wav"),
                durationMillis = value.optLong("durationMillis", 60_000L),
                title = value.optString("title", "脑波音乐"),
                styleLabel = value.optString("styleLabel", ""),
                signature = value.optString("signature", ""),
            )
        }.getOrNull() ?: return null
        // Drop the saved entry when its file can no longer be opened
        return saved.takeIf { result ->
            runCatching {
                // use closes the descriptor at once. A null descriptor or any thrown exception
                // counts as unopenable.
                appContext.contentResolver.openFileDescriptor(result.uri, "r")?.use { true } ?: false
            }.getOrDefault(false)
        } ?: run {
            preferences.edit().remove(key).apply()
            null
        }
    }

    /**
     * One key per session id, so saving again for the same session overwrites the earlier entry.
     */
    private fun keyFor(summary: SessionSummary): String = "soundscape_${summary.id}"

    private companion object {
        const val PREFERENCES_NAME = "dream_soundscape_library"
        const val RECENT_STYLES_KEY = "recent_music_styles"
        const val STYLE_SEPARATOR = "|"
        const val RECENT_STYLE_LIMIT = 12
    }
}
