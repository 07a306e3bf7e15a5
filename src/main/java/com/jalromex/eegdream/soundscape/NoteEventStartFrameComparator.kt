/*
 * Orders note events by ascending startFrame, and equal start frames compare as equal.
 */
package com.jalromex.eegdream.soundscape

class NoteEventStartFrameComparator : Comparator<DreamSoundscapeComposer.NoteEvent> {
    override fun compare(a: DreamSoundscapeComposer.NoteEvent, b: DreamSoundscapeComposer.NoteEvent): Int =
        compareValues(a.startFrame, b.startFrame)
}
