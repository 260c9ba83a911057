/*
 * Lists the serializable navigation destinations and holds a Compose-observable flag for showing
 * the bars, shared through a composition local.
 */
package org.cyvolor.shikiapp.utils.navigation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.serialization.Serializable
import org.cyvolor.shikiapp.utils.enums.LinkedType

@Serializable
sealed interface Screen {
    @Serializable
    data object Calendar : Screen

    @Serializable
    data class Anime(val id: String) : Screen

    @Serializable
    data class Manga(val id: String) : Screen

    @Serializable
    data class Character(val id: String) : Screen

    @Serializable
    data class Person(val id: Long) : Screen

    @Serializable
    data class Catalog(
        val airing: Boolean = false,
        val type: LinkedType = LinkedType.ANIME,
        val publisher: String? = null
    ) : Screen
}

class BarVisibility {
    var visible by mutableStateOf(true)
        private set

    /**
     * The argument is inverted: toggle(true) hides the bars and toggle(false) shows them, and only
     * this method can change visible.
     */
    fun toggle(hide: Boolean) {
        visible = !hide
    }
}

/**
 * When nothing provides a value, each read gets a fresh BarVisibility, which is not shared.
 */
val LocalBarVisibility = staticCompositionLocalOf { BarVisibility() }
