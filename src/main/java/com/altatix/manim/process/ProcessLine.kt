/*
 * Holds one line of text paired with a flag marking it as an error.
 */
package com.altatix.manim.process

data class ProcessLine(val error: Boolean, val text: String)
