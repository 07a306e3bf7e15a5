/*
 * Names the three home-screen modes: a menu plus two experiences.
 */
package com.jalromex.eegdream.ui

enum class HomeExperience {
    MENU, SLEEP_AID, BRAIN_MUSIC
}
