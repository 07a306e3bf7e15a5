/*
 * Lists the app's sections, each carrying its displayed label text.
 */
package com.jalromex.eegdream.ui

enum class AppSection(val label: String) {
    HOME("助眠模式"),
    DIARY("声景记录"),
    PROFILE("我的")
}
