/*
 * A list entry for catalogs and related lists; a missing season decodes as null.
 */
package org.cyvolor.shikiapp.models.ui.list

import kotlinx.serialization.Serializable

@Serializable
data class Content(
    val id: String,
    val title: String,
    val poster: String,
    val kind: String,
    val season: String? = null,
    val score: String,
    val status: String
)
