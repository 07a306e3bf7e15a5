/*
 * Enumerates the dream scene categories, each with a display label.
 */
package com.jalromex.eegdream.soundscape

enum class DreamScene(val label: String) {
    WATER("静水梦境"),
    NATURE("自然漫游"),
    JOURNEY("夜间旅程"),
    NIGHT("深夜光影"),
    MEMORY("记忆回声"),
    ABSTRACT("抽象梦境"),
}
