package com.altatix.manim

import com.altatix.manim.chat.ChatScenes
import com.altatix.manim.environment.ManimEnvironment
import com.altatix.manim.render.ManimRenderer

/**
 * Studio surface an app embeds to host Manim inside its own UI: its [ChatScenes], the renderer,
 * the optional environment and the settings store.
 */
interface ManimStudio {
    val chats: ChatScenes
    val renderer: ManimRenderer

    /** The sandbox environment, or null when none was supplied. */
    val environment: ManimEnvironment?

    /** The user's persisted settings. */
    val settings: ManimSettingsStore
}
