/*
 * Events that detail screens send to a view model's onEvent. Media events apply to media details,
 * and ToggleFavourite carries the kind whose linked type picks the favourites path.
 */
package org.cyvolor.shikiapp.events

import org.cyvolor.shikiapp.utils.enums.MangaKind

sealed interface ContentDetailEvent {
    data object ShowComments : ContentDetailEvent
    data object ShowSheet : ContentDetailEvent
    data object OpenLink : ContentDetailEvent

    sealed interface Media : ContentDetailEvent {
        data object ShowSimilar : Media
        data object ShowStats : Media
        data object ShowRelated : Media
        data object ShowCharacters : Media
        data object ShowAuthors : Media
        data object ChangeRate : Media
        data object ShowRate : Media
        data object ShowLinks : Media

        sealed interface Manga : Media {
            data class ToggleFavourite(val kind: MangaKind) : Manga
        }
    }
}
