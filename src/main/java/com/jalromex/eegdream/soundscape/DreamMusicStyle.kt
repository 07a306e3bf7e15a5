/*
 * Lists the selectable music styles, each pairing a stable storage id with a display label.
 */
package com.jalromex.eegdream.soundscape

/**
 * Each storageId is distinct from its label and contains no '|', so it can be joined into the
 * library's pipe-separated recent-style string.
 */
enum class DreamMusicStyle(val storageId: String, val label: String) {
    ETHEREAL_AMBIENT("ethereal_ambient", "空灵氛围"),
    DREAM_PIANO("dream_piano", "新古典钢琴"),
    LOFI_PULSE("lofi_pulse", "低保真嘻哈"),
    EASTERN_GARDEN("eastern_garden", "东方融合"),
    COSMIC_DRIFT("cosmic_drift", "缓拍电子"),
    CINEMATIC_NIGHT("cinematic_night", "电影配乐"),
    ORGANIC_ELECTRONICA("organic_electronica", "有机电子"),
    SYNTHWAVE("synthwave", "合成器浪潮"),
    NIGHT_JAZZ("night_jazz", "爵士嘻哈"),
    LUMINOUS_JOURNEY("luminous_journey", "梦幻流行"),
    CHILL_RNB("chill_rnb", "Chill R&B"),
    CITY_POP("city_pop", "City Pop"),
    MELODIC_HOUSE("melodic_house", "旋律浩室"),
    FUTURE_BASS("future_bass", "Future Bass"),
    BOSSA_NOVA("bossa_nova", "Bossa Nova"),
    INDIE_ROCK("indie_rock", "独立摇滚"),
}
