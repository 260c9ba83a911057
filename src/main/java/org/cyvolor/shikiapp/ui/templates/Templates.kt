/*
 * Reusable Compose pieces for the calendar and detail screens; the file-wide opt-in covers
 * experimental Material 3 calls such as ModalBottomSheet. AnimatedScreen switches between loading,
 * error and content from a Response. Section rows with a show-all button pair with full-list
 * bottom sheets, which are composed only while a caller's flag is true. BottomSheet and
 * DialogEditRate turn taps into ContentDetailEvent values or UserRate copies for the view models
 * to handle.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package org.cyvolor.shikiapp.ui.templates

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import coil3.compose.SubcomposeAsyncImage
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.models.ui.Comment
import org.cyvolor.shikiapp.models.ui.Link
import org.cyvolor.shikiapp.models.ui.Profile
import org.cyvolor.shikiapp.models.ui.Related
import org.cyvolor.shikiapp.models.ui.Stats
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.network.baseUrl
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.screens.LabelInfoItem
import org.cyvolor.shikiapp.screens.UserScreenComposables
import org.cyvolor.shikiapp.utils.enums.LinkedType
import org.cyvolor.shikiapp.utils.enums.MangaKind
import org.cyvolor.shikiapp.utils.navigation.Screen

/**
 * An unspecified tint keeps the drawable's own colors instead of the content color, and the null
 * description marks the icon as decorative.
 */
@Composable
fun VectorIcon(@DrawableRes id: Int) {
    Icon(painterResource(id), null, tint = Color.Unspecified)
}

@Composable
fun NavigationIcon(onClick: () -> Unit) {
    IconButton(onClick) {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.text_back))
    }
}

@Composable
fun ParagraphTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
}

@Composable
fun LoadingScreen() {
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
fun ErrorScreen(retry: () -> Unit) {
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(stringResource(R.string.text_error))
        Button(retry) {
            Text(stringResource(R.string.text_retry))
        }
    }
}

/**
 * AnimatedContent animates each time the response changes, for example from Loading to Success,
 * and content receives the unwrapped data. On Error, repeatRequest goes to the retry button.
 */
@Composable
fun <T> AnimatedScreen(response: Response<T>, repeatRequest: () -> Unit, content: @Composable (T) -> Unit) {
    AnimatedContent(response) {
        when (it) {
            is Response.Error -> ErrorScreen(repeatRequest)
            is Response.Loading -> LoadingScreen()
            is Response.Success -> content(it.data)
        }
    }
}

/**
 * The image URL is the API base URL with url appended. Width is capped at 200 dp and height
 * follows the 2:3 ratio, so a 120 dp card gets a poster 180 dp tall.
 */
@Composable
fun Poster(url: String) {
    SubcomposeAsyncImage(
        model = baseUrl() + url,
        contentDescription = null,
        modifier = Modifier.widthIn(max = 200.dp).aspectRatio(2f / 3).clip(RoundedCornerShape(8.dp)),
        contentScale = ContentScale.Crop,
        content = UserScreenComposables.imageOrProgress
    )
}

@Composable
fun CalendarOngoingCard(title: String, subtitle: String?, poster: String, onClick: () -> Unit) {
    // A fixed width keeps cards in a row the same size, and titles longer than two lines end in an
    // ellipsis.
    Column(Modifier.width(120.dp).clickable(onClick = onClick)) {
        Poster(poster)
        Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
        subtitle?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
    }
}

@Composable
fun CatalogCardItem(title: String, kind: String, date: String?, score: String, status: String, poster: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp), Arrangement.spacedBy(8.dp)) {
        // At the 2:3 poster ratio, the 80 dp box holds a poster 120 dp tall.
        Box(Modifier.width(80.dp)) {
            Poster(poster)
        }
        Column {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // Null parts are dropped before joining, so kind "manga" with no date and status
            // "ongoing" gives "manga · ongoing".
            Text(listOfNotNull(kind, date, status).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            ScoreInfo(score)
        }
    }
}

@Composable
fun ScoreInfo(score: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The star has a content description, so accessibility services announce it with the
        // score.
        Icon(Icons.Filled.Star, stringResource(R.string.text_rate_score), tint = Color(0xFFFFB300))
        Text(score)
    }
}

@Composable
fun StatusInfo(status: String, airedOn: String?, releasedOn: String?) {
    // Each date is appended with its own fixed prefix only when it is present; with both null, the
    // value is just the status.
    LabelInfoItem(
        label = stringResource(R.string.text_status),
        value = status + airedOn?.let { " с $it" }.orEmpty() + releasedOn?.let { " по $it" }.orEmpty()
    )
}

@Composable
fun Description(description: String) {
    Column {
        ParagraphTitle(stringResource(R.string.text_description))
        Text(description)
    }
}

@Composable
private fun SectionTitle(title: String, onShowAll: () -> Unit) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        ParagraphTitle(title)
        TextButton(onShowAll) {
            Text(stringResource(R.string.text_show_all))
        }
    }
}

@Composable
private fun SheetItem(text: String, onClick: () -> Unit) {
    ListItem(onClick = onClick) {
        Text(text)
    }
}

@Composable
private fun ContentItem(content: Content, onClick: () -> Unit) {
    // The content's season fills the card's date slot.
    CatalogCardItem(content.title, content.kind, content.season, content.score, content.status, content.poster, onClick)
}

/**
 * Anime relations route to the anime screen; every other type routes to the manga screen.
 */
private val Related.route: Screen
    get() = if (type == LinkedType.ANIME) Screen.Anime(content.id) else Screen.Manga(content.id)

/**
 * kind is matched against MangaKind names ignoring case, and a kind that names no entry routes to
 * the anime screen.
 */
private val Content.route: Screen
    get() = if (MangaKind.entries.any { it.name.equals(kind, true) }) Screen.Manga(id) else Screen.Anime(id)

@Composable
fun Related(related: List<Related>, onShowRelated: () -> Unit, onNavigate: (Screen) -> Unit) {
    Column {
        SectionTitle(stringResource(R.string.text_related), onShowRelated)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(related) {
                // The relation text appears as the card subtitle.
                CalendarOngoingCard(it.content.title, it.relation, it.content.poster) { onNavigate(it.route) }
            }
        }
    }
}

@Composable
fun RelatedFull(
    related: List<Related>,
    chronology: List<Content>,
    franchise: List<Content>,
    show: Boolean,
    onDismiss: () -> Unit,
    onNavigate: (Screen) -> Unit
) {
    // Related, chronology and franchise share one list, each after its own header item.
    if (show) ModalBottomSheet(onDismiss) {
        LazyColumn {
            item { ParagraphTitle(stringResource(R.string.text_related), Modifier.padding(8.dp)) }
            items(related) { ContentItem(it.content) { onNavigate(it.route) } }
            item { ParagraphTitle(stringResource(R.string.text_chronology), Modifier.padding(8.dp)) }
            items(chronology) { ContentItem(it) { onNavigate(it.route) } }
            item { ParagraphTitle(stringResource(R.string.text_franchise), Modifier.padding(8.dp)) }
            items(franchise) { ContentItem(it) { onNavigate(it.route) } }
        }
    }
}

@Composable
fun SimilarFull(items: List<Content>, lazyListState: LazyListState, show: Boolean, onNavigate: (String) -> Unit, onDismiss: () -> Unit) {
    if (show) ModalBottomSheet(onDismiss) {
        // The scroll state comes from the caller, so the position survives closing and reopening
        // the sheet. Items are keyed by id, so ids must be unique within the list.
        LazyColumn(state = lazyListState) {
            items(items, key = { it.id }) { ContentItem(it) { onNavigate(it.id) } }
        }
    }
}

@Composable
fun Profiles(items: List<Profile>, type: String, onShowAll: () -> Unit, onNavigate: (String) -> Unit) {
    Column {
        SectionTitle(type, onShowAll)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(items, key = { it.id }) {
                CalendarOngoingCard(it.name, null, it.poster) { onNavigate(it.id) }
            }
        }
    }
}

@Composable
fun ProfilesFull(
    items: List<Profile>,
    show: Boolean,
    type: String,
    lazyListState: LazyListState,
    onShowAll: () -> Unit,
    onNavigate: (String) -> Unit
) {
    // onShowAll also serves as the dismiss callback; because the view model toggles the flag, the
    // same event closes the sheet.
    if (show) ModalBottomSheet(onShowAll) {
        ParagraphTitle(type, Modifier.padding(horizontal = 16.dp))
        LazyColumn(state = lazyListState) {
            items(items, key = { it.id }) { SheetItem(it.name) { onNavigate(it.id) } }
        }
    }
}

@Composable
fun Statistics(stats: Stats, show: Boolean, onDismiss: () -> Unit) {
    if (show) ModalBottomSheet(onDismiss) {
        Column(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp)) {
            // Each title resource is paired with its list, and every stat prints as its name and
            // value.
            listOf(R.string.text_scores to stats.scores, R.string.text_statuses to stats.statuses).forEach { (title, list) ->
                ParagraphTitle(stringResource(title))
                list.forEach { Text("${it.name} — ${it.value}") }
            }
        }
    }
}

@Composable
fun IconComment(comments: LazyPagingItems<Comment>, onEvent: () -> Unit) {
    IconButton(onEvent) {
        // itemCount counts only the comments loaded so far, so the badge grows as pages arrive and
        // is hidden at zero.
        BadgedBox(badge = { if (comments.itemCount > 0) Badge { Text(comments.itemCount.toString()) } }) {
            Icon(Icons.Outlined.Email, stringResource(R.string.text_comments))
        }
    }
}

@Composable
fun Comments(
    comments: LazyPagingItems<Comment>,
    showComments: Boolean,
    lazyListState: LazyListState,
    onDismissRequest: () -> Unit,
    onNavigate: (Screen) -> Unit
) {
    if (showComments) ModalBottomSheet(onDismissRequest) {
        LazyColumn(state = lazyListState) {
            // Keys come from comment ids. Reading comments[index] lets paging load the next page
            // as the list nears its end, and a null placeholder draws nothing.
            items(comments.itemCount, comments.itemKey { it.id }) { index ->
                comments[index]?.let {
                    ListItem(supportingContent = { Text(it.body) }) {
                        Text(it.user)
                    }
                }
            }
            // A spinner row is added at the end only while the next page is loading.
            if (comments.loadState.append is LoadState.Loading)
                item(content = UserScreenComposables.loadingItem)
        }
    }
}

@Composable
fun BottomSheet(
    userRate: MutableState<UserRate?>,
    isFavourite: MutableState<Boolean>,
    onFavourite: () -> Unit,
    onEvent: (ContentDetailEvent) -> Unit
) {
    val statuses = stringArrayResource(R.array.rate_statuses)
    // Dismissing sends ShowSheet, which toggles the sheet flag back off.
    ModalBottomSheet({ onEvent(ContentDetailEvent.ShowSheet) }) {
        // The status label is taken from the rate_statuses array at the status's index in
        // UserRate.STATUSES, so both must list statuses in the same order. With no rate, the add
        // label is shown.
        SheetItem(userRate.value?.let { statuses[UserRate.STATUSES.indexOf(it.status)] } ?: stringResource(R.string.text_rate_add)) {
            onEvent(ContentDetailEvent.Media.ShowRate)
        }
        // The label reads the MutableState directly, so it updates as soon as the favourite flag
        // flips.
        SheetItem(stringResource(if (isFavourite.value) R.string.text_favourite_remove else R.string.text_favourite_add), onFavourite)
        SheetItem(stringResource(R.string.text_links)) { onEvent(ContentDetailEvent.Media.ShowLinks) }
        SheetItem(stringResource(R.string.text_open_browser)) { onEvent(ContentDetailEvent.OpenLink) }
    }
}

@Composable
fun LinksSheet(links: List<Link>, onDismiss: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    ModalBottomSheet(onDismiss) {
        // Each link opens through the platform URI handler.
        links.forEach { SheetItem(it.title) { uriHandler.openUri(it.url) } }
    }
}

@Composable
private fun RateField(@StringRes label: Int, value: Int, onValueChange: (Int) -> Unit) {
    // Empty, non-numeric or out-of-range input becomes 0. For example, "12a" or a cleared field
    // stores 0, and the field then shows "0".
    OutlinedTextField(
        value = value.toString(),
        onValueChange = { onValueChange(it.toIntOrNull() ?: 0) },
        label = { Text(stringResource(label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true
    )
}

@Composable
fun DialogEditRate(
    newRate: UserRate,
    type: LinkedType,
    exists: Boolean,
    onEvent: (UserRate) -> Unit,
    onCreate: (LinkedType) -> Unit,
    onUpdate: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit
) {
    val statuses = stringArrayResource(R.array.rate_statuses)
    // Confirm updates an existing rate and otherwise creates one for type. Delete appears only
    // when the rate exists.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (exists) onUpdate() else onCreate(type) },
                content = UserScreenComposables.confirmText
            )
        },
        dismissButton = {
            if (exists) TextButton(onDelete) { Text(stringResource(R.string.text_delete)) }
            TextButton(onDismiss, content = UserScreenComposables.cancelText)
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each change goes out as a full copy through onEvent, and the parent passes the
                // updated rate back in as newRate.
                UserRate.STATUSES.forEachIndexed { index, status ->
                    Row(
                        Modifier.fillMaxWidth().selectable(newRate.status == status) { onEvent(newRate.copy(status = status)) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The whole row is selectable, and the radio button's click handler is
                        // null, so taps go to the row. The label uses the same index into the
                        // status array.
                        RadioButton(newRate.status == status, null)
                        Text(statuses[index])
                    }
                }
                RateField(R.string.text_rate_score, newRate.score) { onEvent(newRate.copy(score = it)) }
                RateField(R.string.text_rate_chapters, newRate.chapters) { onEvent(newRate.copy(chapters = it)) }
                RateField(R.string.text_volumes, newRate.volumes) { onEvent(newRate.copy(volumes = it)) }
            }
        }
    )
}
