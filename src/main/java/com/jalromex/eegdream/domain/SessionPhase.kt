/*
 * Whether the engine is waiting for a session or running one.
 */
package com.jalromex.eegdream.domain

enum class SessionPhase { IDLE, RUNNING }
