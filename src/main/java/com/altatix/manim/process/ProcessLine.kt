package com.altatix.manim.process

internal data class ProcessLine(val error: Boolean, val text: String)
