/*
 * Shows a manga's detail page, with its top bar, info list and a set of overlay panels and
 * dialogs. MangaScreen gets the load response and the panel flags from MangaViewModel and hands
 * the loaded Manga to MangaView through AnimatedScreen. MangaView draws the content and sends
 * every user action back as a ContentDetailEvent or a Screen. Its panels and dialogs read their
 * visibility from MangaState, so each one opens and closes only through events. Rate edits go
 * through a separate UserRateViewModel, which reports back to the screen's model with a ChangeRate
 * event.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.compose.collectAsLazyPagingItems
import kotlinx.coroutines.flow.collectLatest
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.models.states.MangaState
import org.cyvolor.shikiapp.models.ui.Manga
import org.cyvolor.shikiapp.models.viewModels.MangaViewModel
import org.cyvolor.shikiapp.models.viewModels.UserRateViewModel
import org.cyvolor.shikiapp.ui.templates.AnimatedScreen
import org.cyvolor.shikiapp.ui.templates.BottomSheet
import org.cyvolor.shikiapp.ui.templates.Comments
import org.cyvolor.shikiapp.ui.templates.Description
import org.cyvolor.shikiapp.ui.templates.DialogEditRate
import org.cyvolor.shikiapp.ui.templates.IconComment
import org.cyvolor.shikiapp.ui.templates.LinksSheet
import org.cyvolor.shikiapp.ui.templates.NavigationIcon
import org.cyvolor.shikiapp.ui.templates.Poster
import org.cyvolor.shikiapp.ui.templates.Profiles
import org.cyvolor.shikiapp.ui.templates.ProfilesFull
import org.cyvolor.shikiapp.ui.templates.Related
import org.cyvolor.shikiapp.ui.templates.RelatedFull
import org.cyvolor.shikiapp.ui.templates.ScoreInfo
import org.cyvolor.shikiapp.ui.templates.SimilarFull
import org.cyvolor.shikiapp.ui.templates.Statistics
import org.cyvolor.shikiapp.ui.templates.StatusInfo
import org.cyvolor.shikiapp.utils.enums.LinkedType
import org.cyvolor.shikiapp.utils.navigation.Screen

@Composable
fun MangaScreen(onNavigate: (Screen) -> Unit, back: () -> Unit) {
    val context = LocalContext.current

    // viewModel() returns the instance held by the current owner, so recompositions keep the same
    // model and its loaded data.
    val model = viewModel<MangaViewModel>()
    val response by model.response.collectAsStateWithLifecycle()
    val mangaState by model.state.collectAsStateWithLifecycle()

    // Keyed on the flow object, so collection restarts only if openLink becomes a different flow.
    // collectLatest cancels the handling of a link still in progress when a newer one arrives. The
    // lambda passes the response value read when the effect was launched.
    LaunchedEffect(model.openLink) {
        model.openLink.collectLatest { link ->
            handleOpenLink(context, response, link)
        }
    }

    // AnimatedScreen receives the raw response and the retry function. The content lambda gets the
    // loaded value, which is rendered as a Manga.
    AnimatedScreen(
        response = response,
        repeatRequest = model::loadData
    ) { content ->

        MangaView(
            manga = content,
            state = mangaState,
            onEvent = model::onEvent,
            onNavigate = onNavigate,
            back = back
        )
    }

}

@Composable
private fun MangaView(
    manga: Manga,
    state: MangaState,
    onEvent: (ContentDetailEvent) -> Unit,
    onNavigate: (Screen) -> Unit,
    back: () -> Unit
) {
    // A second view model keeps the editable rate for the dialog apart from MangaViewModel. Its
    // create, update and delete callbacks report back through onEvent.
    val model = viewModel<UserRateViewModel>()

    // Null when the user has no rate for this manga. This picks create versus update/delete in the
    // dialog through the exists flag.
    val rate = manga.userRate.value
    val newRate by model.newRate.collectAsStateWithLifecycle()

    // The list states are created here rather than inside the panels. Each list then keeps its
    // scroll position while its panel is closed and reopened, as long as MangaView stays composed.
    val commentsState = rememberLazyListState()
    val authorsState = rememberLazyListState()
    val charactersState = rememberLazyListState()
    val similarState = rememberLazyListState()

    // The same paging items feed the comment icon in the top bar and the Comments panel, so both
    // work on the same loaded pages.
    val comments = manga.comments.collectAsLazyPagingItems()

    // The Unit key makes this run once per entry into composition. A later change of rate does not
    // fetch again, and nothing is fetched when rate is null.
    LaunchedEffect(Unit) {
        rate?.let {
            model.getRate(it, LinkedType.MANGA)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(manga.kindTitle))
                },
                navigationIcon = {
                    NavigationIcon(
                        onClick = back
                    )
                },
                actions = {
                    IconComment(
                        comments = comments,
                        onEvent = { onEvent(ContentDetailEvent.ShowComments) }
                    )

                    IconButton(
                        onClick = {
                            onEvent(ContentDetailEvent.ShowSheet)
                        },
                        content = {
                            Icon(
                                imageVector = Icons.Outlined.MoreVert,
                                contentDescription = stringResource(R.string.text_icon_more)
                            )
                        }
                    )
                }
            )
        }
    ) { paddingValues ->

        LazyColumn(
            contentPadding = PaddingValues(
                start = 8.dp,
                top = paddingValues.calculateTopPadding(),
                end = 8.dp,
                bottom = 0.dp
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The title is the first list item, above the poster row.
            item {
                Text(
                    text = manga.title,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                )
            }

            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Poster(url = manga.poster)

                    // The fixed 300dp height combined with SpaceBetween spreads the info lines
                    // over the poster's height. Fewer lines, for example for an ongoing title,
                    // means wider gaps.
                    Column(
                        modifier = Modifier.height(300.dp),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.Start
                    ) {
                        LabelInfoItem(
                            label = stringResource(R.string.text_kind),
                            value = stringResource(manga.kindString)
                        )

                        StatusInfo(
                            status = manga.status,
                            airedOn = manga.airedOn,
                            releasedOn = manga.releasedOn
                        )

                        // The publisher line is left out when the manga has none.
                        manga.publisher?.let {
                            LabelInfoItem(
                                label = stringResource(R.string.text_publisher),
                                value = it.title
                            )
                        }

                        // Volume and chapter counts appear only for titles that are not ongoing.
                        if (!manga.isOngoing) {
                            LabelInfoItem(
                                label = stringResource(R.string.text_volumes),
                                value = manga.volumes
                            )

                            LabelInfoItem(
                                label = stringResource(R.string.text_rate_chapters),
                                value = manga.chapters
                            )
                        }

                        ScoreInfo(
                            score = manga.score
                        )
                    }
                }
            }

            // A null genre list drops the whole row item. An empty list still adds an item, but
            // with no chips in it.
            manga.genres?.let {
                item {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        items(it) { genre ->
                            Text(
                                text = genre,
                                color = MaterialTheme.colorScheme.onPrimary,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(MaterialTheme.colorScheme.primary)
                                    .padding(4.dp),
                                style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)
                            )
                        }
                    }
                }
            }

            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {

                    // The publisher box opens the catalog filtered by this publisher's id. The
                    // content type comes from the manga's kind, so the catalog lists the same kind
                    // of content.
                    manga.publisher?.let {
                        item {
                            DetailBox(
                                icon = R.drawable.vector_anime,
                                label = stringResource(R.string.text_publisher),
                                title = it.title,
                                onClick = {
                                    onNavigate(
                                        Screen.Catalog(
                                            type = manga.kindEnum.linkedType,
                                            publisher = it.id
                                        )
                                    )
                                }
                            )
                        }
                    }

                    // The similar box appears only when there is something to list. The statistics
                    // box below is always shown.
                    if (manga.similar.isNotEmpty()) {
                        item {
                            DetailBox(
                                icon = R.drawable.vector_similar,
                                label = stringResource(R.string.text_similar),
                                onClick = {
                                    onEvent(ContentDetailEvent.Media.ShowSimilar)
                                }
                            )
                        }
                    }

                    item {
                        DetailBox(
                            icon = R.drawable.vector_statistics,
                            label = stringResource(R.string.text_statistics),
                            onClick = {
                                onEvent(ContentDetailEvent.Media.ShowStats)
                            }
                        )
                    }
                }
            }

            // An empty description adds no item, so the list does not show an empty block with
            // spacing.
            if (manga.description.isNotEmpty()) {
                item {
                    Description(
                        description = manga.description
                    )
                }
            }

            // The preview only opens the full related panel through ShowRelated. RelatedFull below
            // shows related, chronology and franchise entries together.
            if (manga.related.isNotEmpty()) {
                item {
                    Related(
                        related = manga.related,
                        onShowRelated = {
                            onEvent(ContentDetailEvent.Media.ShowRelated)
                        },
                        onNavigate = onNavigate
                    )
                }
            }

            // Character ids go to Screen.Character as they are. Author ids below are turned into
            // Long for Screen.Person.
            if (manga.charactersMain.isNotEmpty()) {
                item {
                    Profiles(
                        items = manga.charactersMain,
                        type = stringResource(R.string.text_characters),
                        onShowAll = { onEvent(ContentDetailEvent.Media.ShowCharacters) },
                        onNavigate = {
                            onNavigate(Screen.Character(it))
                        }
                    )
                }
            }

            if (manga.personMain.isNotEmpty()) {
                item {
                    Profiles(
                        items = manga.personMain,
                        type = stringResource(R.string.text_authors),
                        onShowAll = { onEvent(ContentDetailEvent.Media.ShowAuthors) },
                        onNavigate = {
                            onNavigate(Screen.Person(it.toLong()))
                        }
                    )
                }

            }
        }
    }

    // Comments is always composed, and its visibility comes from state.showComments. The dismiss
    // callback sends the same ShowComments event as the top bar icon.
    Comments(
        comments = comments,
        showComments = state.showComments,
        lazyListState = commentsState,
        onDismissRequest = {
            onEvent(ContentDetailEvent.ShowComments)
        },
        onNavigate = onNavigate
    )

    // RelatedFull is composed every time, and state.showRelated alone decides whether it shows.
    RelatedFull(
        related = manga.related,
        chronology = manga.chronology,
        franchise = manga.franchiseList,
        show = state.showRelated,
        onDismiss = {
            onEvent(ContentDetailEvent.Media.ShowRelated)
        },
        onNavigate = onNavigate
    )

    // One ProfilesFull serves both characters and authors, and showCharacters decides every
    // argument. If both flags are true, characters win. Example: showCharacters=false and
    // showAuthors=true give personAll, the authors title, authorsState, the ShowAuthors event on
    // close, and Screen.Person(id.toLong()) on tap.
    ProfilesFull(
        items = if (state.showCharacters) manga.charactersAll
        else manga.personAll,
        show = state.showCharacters || state.showAuthors,
        type = stringResource(if (state.showCharacters) R.string.text_characters else R.string.text_authors),
        lazyListState = if (state.showCharacters) charactersState else authorsState,
        onShowAll = { onEvent(if (state.showCharacters) ContentDetailEvent.Media.ShowCharacters else ContentDetailEvent.Media.ShowAuthors) },
        onNavigate = { onNavigate(if (state.showCharacters) Screen.Character(it) else Screen.Person(it.toLong())) }
    )

    // Tapping a similar item opens another manga screen with that id.
    SimilarFull(
        items = manga.similar,
        lazyListState = similarState,
        show = state.showSimilar,
        onNavigate = { onNavigate(Screen.Manga(it)) },
        onDismiss = { onEvent(ContentDetailEvent.Media.ShowSimilar) }
    )

    // Stats are passed as they come from the manga. The panel's visibility follows
    // state.showStats.
    Statistics(
        stats = manga.stats,
        show = state.showStats,
        onDismiss = { onEvent(ContentDetailEvent.Media.ShowStats) }
    )

    // The flags are checked in order. While showSheet is true, neither the rate dialog nor the
    // links sheet is composed, whatever their flags say, and the rate dialog comes before links.
    if (state.showSheet) {
        BottomSheet(
            userRate = manga.userRate,
            isFavourite = manga.favoured,
            onFavourite = { onEvent(ContentDetailEvent.Media.Manga.ToggleFavourite(manga.kindEnum)) },
            onEvent = onEvent
        )
    } else {
        // Create uses the manga id, while update and delete use the existing rate's id as a
        // string. Each passes a lambda that sends ChangeRate, so the screen's model hears of the
        // change. Field edits go straight to the rate model through model::onEvent.
        if (state.showRate) {
            DialogEditRate(
                newRate = newRate,
                type = LinkedType.MANGA,
                exists = rate != null,
                onEvent = model::onEvent,
                onCreate = {
                    model.create(
                        manga.id,
                        it
                    ) { onEvent(ContentDetailEvent.Media.ChangeRate) }
                },
                onUpdate = { model.update(rate?.id.toString()) { onEvent(ContentDetailEvent.Media.ChangeRate) } },
                onDelete = { model.delete(rate?.id.toString()) { onEvent(ContentDetailEvent.Media.ChangeRate) } },
                onDismiss = { onEvent(ContentDetailEvent.Media.ShowRate) }
            )
        } else if (state.showLinks) {
            // Shown only when the sheet and the rate dialog are both closed. Closing it sends
            // ShowLinks.
            LinksSheet(
                links = manga.links,
                onDismiss = { onEvent(ContentDetailEvent.Media.ShowLinks) }
            )
        }
    }
}
