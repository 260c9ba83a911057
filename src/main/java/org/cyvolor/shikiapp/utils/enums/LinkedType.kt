/*
 * Groups the manga kinds by the catalog type they belong to: the five comic kinds map to MANGA and
 * the two novel kinds to RANOBE, each with a string resource label.
 */
package org.cyvolor.shikiapp.utils.enums

import androidx.annotation.StringRes
import org.cyvolor.shikiapp.R

enum class LinkedType { ANIME, MANGA, RANOBE }

enum class MangaKind(@StringRes val title: Int, val linkedType: LinkedType) {
    MANGA(R.string.kind_manga, LinkedType.MANGA),
    MANHWA(R.string.kind_manhwa, LinkedType.MANGA),
    MANHUA(R.string.kind_manhua, LinkedType.MANGA),
    ONE_SHOT(R.string.kind_one_shot, LinkedType.MANGA),
    DOUJIN(R.string.kind_doujin, LinkedType.MANGA),
    LIGHT_NOVEL(R.string.kind_light_novel, LinkedType.RANOBE),
    NOVEL(R.string.kind_novel, LinkedType.RANOBE)
}
