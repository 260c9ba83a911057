/*
 * Visibility flags for the manga screen's sheets and panels, which MangaViewModel flips one event
 * at a time.
 */
package org.cyvolor.shikiapp.models.states

data class MangaState(
    val showComments: Boolean = false,
    val showSheet: Boolean = false,
    val showRate: Boolean = false,
    val showLinks: Boolean = false,
    val showRelated: Boolean = false,
    val showCharacters: Boolean = false,
    val showAuthors: Boolean = false,
    val showSimilar: Boolean = false,
    val showStats: Boolean = false
)
