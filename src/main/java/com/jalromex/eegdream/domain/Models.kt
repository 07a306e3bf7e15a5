/*
 * Defines a shared 30-minute span, 1,800,000 ms, for waveform pages.
 */
package com.jalromex.eegdream.domain

const val EEG_WAVEFORM_PAGE_MILLIS = 30 * 60 * 1_000L
