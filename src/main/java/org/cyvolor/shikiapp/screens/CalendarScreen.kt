/*
 * Shows an anime calendar screen with two swipeable tabs: a "featured" page and a "schedule" page.
 * CalendarViewModel exposes a response state, and the screen renders an error, loading or content
 * view depending on its current value. On success, CalendarView draws trending, random and
 * recent-update rows. Tapping the updates header sets showUpdates, which slides a full-screen
 * paged list of updates over the screen. Closing that list with its navigation icon or Back clears
 * the flag again, and every card click is passed out through onNavigate as a Screen route.
 */
package org.cyvolor.shikiapp.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import androidx.paging.compose.LazyPagingItems
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.models.ui.AnimeCalendar
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.models.viewModels.CalendarViewModel
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.ui.templates.CalendarOngoingCard
import org.cyvolor.shikiapp.ui.templates.CatalogCardItem
import org.cyvolor.shikiapp.ui.templates.ErrorScreen
import org.cyvolor.shikiapp.ui.templates.LoadingScreen
import org.cyvolor.shikiapp.ui.templates.NavigationIcon
import org.cyvolor.shikiapp.ui.templates.ParagraphTitle
import org.cyvolor.shikiapp.utils.navigation.Screen
import org.cyvolor.shikiapp.utils.navigation.LocalBarVisibility

@Composable
fun CalendarScreen(
    onNavigate: (route: Screen)-> Unit,
) {
    val visibility = LocalBarVisibility.current
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // model and its loaded response survive recomposition.
    val model = viewModel<CalendarViewModel>()
    // Collection pauses while the lifecycle is below STARTED, so no state updates arrive while the
    // screen is in the background.
    val response = model.response.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The pager's page count is taken from this array (two titles), and the order must match the
    // page branches in CalendarView: index 0 is featured, index 1 is schedule.
    val tabs = arrayOf(
        stringResource(R.string.text_featured),
        stringResource(R.string.text_schedule)
    )
    val pagerState = rememberPagerState(pageCount = { tabs.size })

    // rememberSaveable keeps the overlay open across configuration changes such as rotation.
    var showUpdates by rememberSaveable { mutableStateOf(false) }
    // Keyed on showUpdates, so the effect reruns on every change and passes the new value to
    // toggle. Opening the overlay calls toggle(true) and hiding it calls toggle(false).
    LaunchedEffect(showUpdates) {
        visibility.toggle(showUpdates)
    }

    Scaffold(
        topBar = { TopAppBar(
            title = {},
            actions = { IconButton(
                onClick = model::reload,
                content = {}
            ) }
        ) },
        content = {
            Column(modifier = Modifier.padding(it)) {
                // The indicator follows currentPage while each tab's selected flag uses
                // targetPage. During an animated scroll from tab 0 to tab 1, tab 1 is marked
                // selected at once, while the indicator position still tracks the page actually
                // shown.
                PrimaryTabRow(
                    selectedTabIndex = pagerState.currentPage,
                    tabs = { tabs.forEachIndexed { index, title ->
                        Tab(
                            selected = pagerState.targetPage == index,
                            onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                            text = { Text(title) }
                        ) }
                    }
                )
                // Any Response subtype other than these three falls to the empty branch and shows
                // nothing under the tabs.
                when (val data = response.value) {
                    is Response.Error -> ErrorScreen (
                        // Повторить запрос на получение данных
                        model::reload
                    )
                    is Response.Loading -> LoadingScreen()
                    is Response.Success -> CalendarView(
                        calendar = data.data,
                        pagerState = pagerState,
                        onShow = { showUpdates = true },
                        onNavigate = onNavigate
                    )
                    else -> {}
                }
            }
        }
    )

    // The overlay is composed after the Scaffold, so it draws on top of it, and only while the
    // response is Success. It collects the updates flow here separately from the collection inside
    // CalendarView, so the overlay and the preview row each hold their own LazyPagingItems.
    when (val data = response.value) {
        is Response.Success -> AnimeUpdatesFull (
            updates = data.data.updates.collectAsLazyPagingItems(),
            visible = showUpdates,
            onNavigate = onNavigate,
            onHide = { showUpdates = false }
        )
        else -> {}
    }
}

@Composable
private fun CalendarView(calendar: AnimeCalendar, pagerState: PagerState, onShow: ()-> Unit, onNavigate: (route: Screen)-> Unit) {
    // Collected outside the pager, so the paging state lives as long as CalendarView does. It is
    // not rebuilt each time page 0 leaves composition during swiping.
    val updates = calendar.updates.collectAsLazyPagingItems()
    HorizontalPager(pagerState) { page -> when (page) {
        0 -> LazyColumn(contentPadding = PaddingValues(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item { Trending(list = calendar.trending, onNavigate = onNavigate) }
            item { Random(list = calendar.random, onNavigate = onNavigate) }
            item { Updates(updates = updates, onShow = onShow, onNavigate = onNavigate) }
        }
        // The schedule page shows only a fixed centred notice saying the episode release calendar
        // is switched off on the server side.
        1 -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "На данный момент календарь выхода серий отключён на стороне сервера",
                modifier = Modifier.padding(horizontal = 16.dp),
                textAlign = TextAlign.Center
            )
        }
    } }
}

@Composable
private fun Trending(list: List<Content>, onNavigate: (route: Screen)-> Unit) {
    Column {
        Row (
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ParagraphTitle(stringResource(R.string.text_airing))
            // Opens the catalog with the airing filter on.
            IconButton(
                // Показать Каталог с запросом Airing
                onClick = { onNavigate(Screen.Catalog(airing = true)) },
                content = {}
            )
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys come from item.id. Lazy lists need keys to be unique, so two entries with the
            // same id in one list would fail at composition.
            items(list, key = { item -> item.id }) { item ->
                CalendarOngoingCard(
                    title = item.title,
                    subtitle = null,
                    poster = item.poster,
                    onClick = { onNavigate(Screen.Anime(item.id)) }
                )
            }
        }
    }
}

@Composable
private fun Random(list: List<Content>, onNavigate: (route: Screen)-> Unit) {
    Column {
        // The bottom padding spaces the title from the row. In Trending, the header Row serves
        // this role instead.
        ParagraphTitle(stringResource(R.string.text_random), modifier = Modifier.padding(bottom = 8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list, key = { item -> item.id }) { item ->
                CalendarOngoingCard(
                    title = item.title,
                    subtitle = null,
                    poster = item.poster,
                    onClick = { onNavigate(Screen.Anime(item.id)) }
                )
            }
        }
    }
}

@Composable
private fun Updates(updates: LazyPagingItems<Content>, onShow: ()-> Unit, onNavigate: (route: Screen)-> Unit) {
    Column {
        Row (
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ParagraphTitle(stringResource(R.string.text_updates_anime))
            // Показать полный список аниме, выпустивших обновление
            IconButton(onClick = onShow, content = {})
        }
        // While the first page (or a refresh) is loading, a LoadingScreen replaces the whole row.
        // Once the refresh finishes, the row is drawn from whatever items have loaded.
        if (updates.loadState.refresh is LoadState.Loading)
            LoadingScreen()
        else LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The preview shows at most 12 items: 40 loaded items display 12, and 5 loaded items
            // display 5. Since only these indexes are read through updates[index], scrolling the
            // preview can request loads only near the twelfth item. A null entry, meaning a
            // placeholder not yet loaded, leaves its slot empty.
            items(
                count = minOf(updates.itemCount, 12),
                key = updates.itemKey { item -> item.id },
                itemContent = { index ->
                    val content = updates[index]
                    if (content != null) CalendarOngoingCard(
                        title = content.title,
                        subtitle = null,
                        poster = content.poster,
                        onClick = { onNavigate(Screen.Anime(content.id)) }
                    )
                }
            )
        }
    }
}

@Composable
private fun AnimeUpdatesFull (updates: LazyPagingItems<Content>, visible: Boolean, onNavigate: (route: Screen)-> Unit, onHide: ()-> Unit) {
    // zIndex 10 lifts the overlay above sibling content. The slide lambdas receive the full width
    // and return it unchanged, so the panel enters from and exits to the right edge. BackHandler
    // is enabled only while visible, so Back closes the overlay through onHide instead of leaving
    // the screen.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.zIndex(10f),
        enter = slideInHorizontally { shift -> shift },
        exit = slideOutHorizontally { shift -> shift },
        content = {
            BackHandler(visible, onHide)
            Scaffold(
                topBar = { TopAppBar(
                    title = {},
                    navigationIcon = { NavigationIcon(onHide) }
                ) },
                content = {
                    if (updates.loadState.refresh is LoadState.Loading)
                        LoadingScreen()
                    else LazyColumn(contentPadding = it) {
                        // Unlike the preview row there is no cap, so scrolling toward the end of
                        // itemCount triggers further page loads. Null placeholders draw nothing.
                        items(
                            count = updates.itemCount,
                            key = updates.itemKey { item -> item.id },
                            itemContent = { index ->
                                val content = updates[index]
                                if (content != null) CatalogCardItem(
                                    title = content.title,
                                    kind = content.kind,
                                    date = content.season,
                                    score = content.score,
                                    status = content.status,
                                    poster = content.poster,
                                    onClick = { onNavigate(Screen.Anime(content.id)) }
                                )
                            }
                        )
                    }
                }
            )
        }
    )
}
