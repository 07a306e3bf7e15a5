/*
 * Produces a personal audio track for a recorded session, reusing a previously saved result when
 * the library already holds one for that summary. Otherwise the composer renders on the Default
 * dispatcher. The rendered audio is written to a temporary WAV on the IO dispatcher, published,
 * and recorded in the library with its style id. Progress rises monotonically through 0.02,
 * 0.08–0.86 while composing, 0.88, 0.96 and 1.
 */
package com.jalromex.eegdream.soundscape

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.jalromex.eegdream.domain.SessionSummary
import java.io.File
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalDreamSoundscapeGenerator(context: Context) : DreamSoundscapeGenerator {
    private val appContext = context.applicationContext
    private val library = DreamSoundscapeLibrary(appContext)

    override suspend fun generate(
        summary: SessionSummary,
        onProgress: (DreamSoundscapeProgress) -> Unit,
    ): DreamSoundscapeResult {
        // A library hit returns at once with progress 1, so nothing is rendered or written.
        library.find(summary)?.let { saved ->
            onProgress(
                DreamSoundscapeProgress(
                    fraction = 1f,
                    message = "已找到本次脑波生成的音乐",
                ),
            )
            return saved
        }

        onProgress(DreamSoundscapeProgress(0.02f, "正在分析脑电起伏"))
        // Rendering is CPU-bound, so it runs off the caller's dispatcher; the composer receives
        // the library's recent style ids before rendering.
        val rendered = withContext(Dispatchers.Default) {
            val composer = DreamSoundscapeComposer(
                recentStyleIds = library.recentStyleIds(),
            )
            // Maps the composer's 0..1 fraction into 0.08..0.86 of overall progress, e.g. 0.5
            // becomes 0.08 + 0.39 = 0.47.
            composer.render(summary) { fraction ->
                onProgress(
                    DreamSoundscapeProgress(
                        fraction = 0.08f + fraction * 0.78f,
                        message = "正在编排无歌词多风格旋律",
                    ),
                )
            }
        }

        return withContext(Dispatchers.IO) {
            val workDir = File(appContext.cacheDir, "dream-soundscape").apply { mkdirs() }
            // The timestamped name keeps concurrent runs apart, and the finally block deletes the
            // file whether publishing succeeds or throws.
            val temp = File(workDir, "${System.currentTimeMillis()}-soundscape.wav")
            try {
                onProgress(DreamSoundscapeProgress(0.88f, "正在制作1分钟个性纯音乐"))
                DreamWaveWriter.write(temp, rendered)

                onProgress(DreamSoundscapeProgress(0.96f, "正在保存脑波音乐"))
                val identity = identityFor(summary, rendered)
                val result = publish(temp, summary.startUtcMillis, identity)
                // Saving happens only after publish returns, so findSaved never sees a result
                // whose audio failed to copy.
                library.save(summary, result, rendered.style.storageId)
                onProgress(DreamSoundscapeProgress(1f, "脑波纯音乐已保存"))
                result
            } finally {
                temp.delete()
            }
        }
    }

    override fun findSaved(summary: SessionSummary): DreamSoundscapeResult? = library.find(summary)

    private fun publish(
        source: File,
        sessionStartUtcMillis: Long,
        identity: DreamMusicIdentity,
    ): DreamSoundscapeResult {
        // Combining the title with the session start millis gives names like "title_123.wav", so
        // one session always maps to the same file name.
        val displayName = "${identity.title}_$sessionStartUtcMillis.wav"
        val audioUri: Uri
        // From Android Q the file goes through MediaStore into a Music subfolder; older versions
        // copy into app-specific external storage and share it through FileProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = appContext.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Audio.Media.MIME_TYPE, MIME_TYPE)
                put(MediaStore.Audio.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MUSIC}/脑波声景")
                put(MediaStore.Audio.Media.IS_PENDING, 1)
                put(MediaStore.Audio.Media.DURATION, TARGET_DURATION_MILLIS)
            }
            val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("系统媒体库无法创建音频")
            // The entry stays pending until the copy finishes; a failed copy removes it again.
            runCatching {
                // A null stream makes the !! throw inside runCatching, so the pending entry is
                // still deleted.
                resolver.openOutputStream(uri, "w")!!.use { output ->
                    source.inputStream().use { input -> input.copyTo(output) }
                }
                // Clearing first makes the update touch only IS_PENDING, publishing the finished
                // entry.
                values.clear()
                values.put(MediaStore.Audio.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }.onFailure {
                resolver.delete(uri, null, null)
                throw it
            }.getOrThrow()
            audioUri = uri
        } else {
            val directory = File(appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "脑波声景")
                .apply { mkdirs() }
            val target = File(directory, displayName)
            source.copyTo(target, overwrite = true)
            // The authority must match a FileProvider declared for packageName plus ".files", or
            // getUriForFile throws.
            audioUri = FileProvider.getUriForFile(
                appContext,
                "${appContext.packageName}.files",
                target,
            )
        }
        return DreamSoundscapeResult(
            uri = audioUri,
            displayName = displayName,
            durationMillis = TARGET_DURATION_MILLIS,
            title = identity.title,
            styleLabel = identity.styleLabel,
            signature = identity.signature,
        )
    }

    /**
     * Picks one of three titles per style and builds a label and signature from the rendered
     * scene, tempo and tension.
     */
    private fun identityFor(summary: SessionSummary, rendered: RenderedSoundscape): DreamMusicIdentity {
        val titles = when (rendered.style) {
            DreamMusicStyle.ETHEREAL_AMBIENT -> listOf("静海微光", "云层呼吸", "月影回声")
            DreamMusicStyle.DREAM_PIANO -> listOf("凌晨白键", "雨后琴房", "记忆前奏")
            DreamMusicStyle.LOFI_PULSE -> listOf("夜行节拍", "城市入梦", "低频漫游")
            DreamMusicStyle.EASTERN_GARDEN -> listOf("竹影节奏", "月下庭院", "风过远山")
            DreamMusicStyle.COSMIC_DRIFT -> listOf("星际缓流", "蓝色轨道", "远方引力")
            DreamMusicStyle.CINEMATIC_NIGHT -> listOf("深夜序章", "暗潮微光", "梦境转场")
            DreamMusicStyle.ORGANIC_ELECTRONICA -> listOf("林间电流", "呼吸节拍", "绿色回路")
            DreamMusicStyle.SYNTHWAVE -> listOf("霓虹梦游", "午夜公路", "紫色脉冲")
            DreamMusicStyle.NIGHT_JAZZ -> listOf("夜窗律动", "雨巷低音", "凌晨漫步")
            DreamMusicStyle.LUMINOUS_JOURNEY -> listOf("逐光而行", "云端航线", "晨星加速")
            DreamMusicStyle.CHILL_RNB -> listOf("丝绒夜色", "蓝调呼吸", "慢拍心事")
            DreamMusicStyle.CITY_POP -> listOf("海风街角", "午夜霓虹", "城市晴空")
            DreamMusicStyle.MELODIC_HOUSE -> listOf("日出舞步", "脉冲地平线", "逐浪而行")
            DreamMusicStyle.FUTURE_BASS -> listOf("云端坠落", "折射心跳", "高空回响")
            DreamMusicStyle.BOSSA_NOVA -> listOf("午后海岸", "窗边微风", "白色沙滩")
            DreamMusicStyle.INDIE_ROCK -> listOf("公路尽头", "逆风奔跑", "夏夜车站")
        }
        // Derived from the session id so a session always picks the same title.
        val stableIndex = (summary.id.hashCode().toLong().and(Long.MAX_VALUE) % titles.size).toInt()
        return DreamMusicIdentity(
            title = titles[stableIndex],
            styleLabel = rendered.style.label,
            signature = "${rendered.scene.label} · ${rendered.bpm} BPM · 脑波动态 ${(rendered.tension * 100).roundToInt().coerceIn(0, 100)}%",
        )
    }

    private companion object {
        const val MIME_TYPE = "audio/wav"
        /**
         * This fixed duration is reported both to MediaStore and in every result.
         */
        const val TARGET_DURATION_MILLIS = 60_000L
    }
}
