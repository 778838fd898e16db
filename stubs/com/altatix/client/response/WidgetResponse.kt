// Stand-in for the host's chat framework (com.altatix.client.response), which no registry serves.
package com.altatix.client.response

/** Something the chat shows beside a message: a video, a set of choices. */
data class WidgetResponse(
    val id: String,
    val type: String,
    val label: String,
    val data: Map<String, Any?>,
)
