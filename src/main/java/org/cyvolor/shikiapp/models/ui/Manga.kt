/*
 * UI models decoded from API JSON for manga details and the calendar. Manga reads its favourite
 * flag and user rate as private serialized fields and exposes them as Compose state. A view model
 * can then change them in place after a request, and the screen recomposes without a fresh load.
 */
package org.cyvolor.shikiapp.models.ui

import androidx.compose.runtime.mutableStateOf
import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.utils.enums.LinkedType
import org.cyvolor.shikiapp.utils.enums.MangaKind

class AnimeCalendar(
    val trending: List<Content>,
    val random: List<Content>,
    val updates: Flow<PagingData<Content>>
)

@Serializable
class Manga(
    val id: String,
    val title: String,
    val poster: String,
    val url: String,
    val kind: String,
    val status: String,
    val airedOn: String? = null,
    val releasedOn: String? = null,
    val volumes: String,
    val chapters: String,
    val score: String,
    val genres: List<String>? = null,
    val description: String,
    val publisher: Publisher? = null,
    val similar: List<Content>,
    val related: List<Related>,
    val chronology: List<Content>,
    @SerialName("franchise") val franchiseList: List<Content>,
    @SerialName("characters") val charactersAll: List<Profile>,
    @SerialName("persons") val personAll: List<Profile>,
    val stats: Stats,
    val links: List<Link>,
    @SerialName("favoured") private val isFavoured: Boolean,
    @SerialName("userRate") private val rate: UserRate? = null
) {
    val charactersMain get() = charactersAll.filter { it.main }
    val personMain get() = personAll.filter { it.main }
    /**
     * kind must equal an entry name once upper-cased, so "light_novel" becomes LIGHT_NOVEL; any
     * other value makes valueOf throw. These getters recompute on every read.
     */
    val kindEnum get() = MangaKind.valueOf(kind.uppercase())
    val kindString get() = kindEnum.title
    /**
     * Kinds linked to RANOBE get the light novel title; every other kind gets the manga title.
     */
    val kindTitle get() = if (kindEnum.linkedType == LinkedType.RANOBE) MangaKind.LIGHT_NOVEL.title else MangaKind.MANGA.title
    val isOngoing get() = status == "ongoing"

    /**
     * Starts from the decoded rate; Transient keeps the state object out of JSON, which is why it
     * needs an initializer.
     */
    @Transient
    val userRate = mutableStateOf(rate)

    @Transient
    val favoured = mutableStateOf(isFavoured)

    /**
     * Stays empty until MangaViewModel assigns a pager flow after loading.
     */
    @Transient
    var comments: Flow<PagingData<Comment>> = emptyFlow()
}

@Serializable
class Publisher(val id: String, val title: String)

@Serializable
class Related(val relation: String, val type: LinkedType, val content: Content)

@Serializable
class Profile(val id: String, val name: String, val poster: String, val main: Boolean)

@Serializable
class Stats(val scores: List<Stat>, val statuses: List<Stat>)

@Serializable
class Stat(val name: String, val value: Int)

@Serializable
class Link(val title: String, val url: String)

@Serializable
class Comment(val id: String, val user: String, val body: String)

/**
 * The API's JSON encodes defaults, so these values are sent in request bodies, while a null id is
 * left out entirely.
 */
@Serializable
data class UserRate(
    val id: Long? = null,
    val targetId: String = "",
    val targetType: LinkedType = LinkedType.MANGA,
    val status: String = STATUSES.first(),
    val score: Int = 0,
    val chapters: Int = 0,
    val volumes: Int = 0
) {
    companion object {
        /**
         * The rate status label array is indexed by a status's position in this list, so the order
         * matters.
         */
        val STATUSES = listOf("planned", "watching", "rewatching", "completed", "on_hold", "dropped")
    }
}
