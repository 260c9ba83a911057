/*
 * Runs MainActivity under Robolectric against a MockWebServer answered by Stubs. The tests cover
 * the calendar, error retry, the paging end rule, the manga rate and favourite flows, and the
 * shared user-screen lambdas. JUnit makes a new instance per test, so each test starts with empty
 * rates and favourites, and stop() shuts that server down afterwards. Activities are launched
 * through ActivityScenario, hence the empty compose rule, and the checks wait for text because
 * server answers arrive asynchronously.
 */
package org.cyvolor.shikiapp

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.paging.PagingSource
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil3.compose.SubcomposeAsyncImage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.cyvolor.shikiapp.network.ListPagingSource
import org.cyvolor.shikiapp.screens.UserScreenComposables
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val stubs = Stubs()
    /**
     * start() also sets the api.url system property, so it must run before any launch() creates
     * the activity.
     */
    private val server = stubs.start()

    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun stop() = server.shutdown()

    /**
     * A path becomes the intent data as a full server URL, e.g. "/mangas/1" gives the server's
     * /mangas/1 address, and with no path the data is null. The flags clear any earlier task so
     * each call starts a new activity.
     */
    private fun launch(path: String? = null) = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_VIEW, path?.let { Uri.parse(server.url(it).toString()) }, ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )

    /**
     * Polls for up to ten seconds until a node with exactly this text exists, and fails the test
     * on timeout.
     */
    private fun waitText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * single() fails unless exactly one rate is stored, and !! fails if the field is absent.
     */
    private fun rate(key: String) = stubs.rates.values.single()[key]!!.jsonPrimitive.content

    @Test
    fun calendar() {
        val scenario = launch()
        rule.onNodeWithText("Расписание").assertExists()
        waitText("Сейчас выходит")
        rule.onAllNodesWithText("Мушиши")[0].performClick()
        // Ancestors of the list also match hasAnyDescendant, so the last matching scrollable node
        // in traversal order is the one scrolled.
        rule.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("Сейчас выходит"))).onLast().performScrollToIndex(2)
        // The clickable sibling of the updates heading opens the full list, which is why the
        // calendar title must then be gone.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Обновления аниме"))).performClick()
        rule.onNodeWithText("Календарь").assertDoesNotExist()
        val full = rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("tv · ", substring = true)))
        // Scrolling to index 12 throws until enough items have loaded, so it is retried for up to
        // ten seconds.
        rule.waitUntil(10_000) { runCatching { full.performScrollToIndex(12) }.isSuccess }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Календарь").assertExists()
    }

    @Test
    fun errorScreenRepeatsRequest() {
        // Every request fails with 500, so the first load must end on the retry button.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        }
        launch()
        waitText("Повторить")
        // Restoring the Stubs dispatcher before the click is what lets the retried request
        // succeed.
        server.dispatcher = stubs
        rule.onNodeWithText("Повторить").performClick()
        waitText("Сейчас выходит")
        // Stubs answers 404 for a manga id it can't find in its catalog, so this screen must offer
        // a retry too.
        launch("/mangas/99")
        waitText("Повторить")
    }

    @Test
    fun pagingEndsOnEmptyPage() = runBlocking {
        // Keys 1 and 2 give one item each, and key 3 gives an empty list.
        val source = ListPagingSource { page -> if (page < 3) listOf(page) else emptyList() }
        // The non-empty page at key 2 yields next key 3, while the empty page at key 3 yields
        // null, which ends appending.
        assertEquals(3, (source.load(PagingSource.LoadParams.Append(2, 12, false)) as PagingSource.LoadResult.Page).nextKey)
        assertNull((source.load(PagingSource.LoadParams.Append(3, 12, false)) as PagingSource.LoadResult.Page).nextKey)
    }

    @Test
    fun manga() {
        val scenario = launch("/mangas/1")
        waitText("Берсерк")
        rule.onNodeWithText("Тома").assertExists()
        rule.onNodeWithContentDescription("Ещё").performClick()
        rule.onNodeWithText("Добавить в список").performClick()
        rule.onNodeWithText("Прочитано").performClick()
        rule.onNodeWithText("Подтвердить").performClick()
        // Saving is asynchronous, so the test waits until Stubs has recorded the posted rate
        // before reading it.
        rule.waitUntil(10_000) { stubs.rates.isNotEmpty() }
        assertEquals("completed", rate("status"))

        rule.onNodeWithContentDescription("Ещё").performClick()
        // Once a rate exists, the menu shows its status label in place of the add entry.
        waitText("Прочитано")
        rule.onNodeWithText("Прочитано").performClick()
        // The first editable field holds the score. The PATCH body replaces the stored rate, so
        // score reads back as 9.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("9")
        rule.onNodeWithText("Подтвердить").performClick()
        rule.waitUntil(10_000) { rate("score") == "9" }

        rule.onNodeWithContentDescription("Ещё").performClick()
        rule.onNodeWithText("Прочитано").performClick()
        rule.onNodeWithText("Удалить").performClick()
        // Deleting gets a 204 and removes the rate from Stubs, leaving the map empty.
        rule.waitUntil(10_000) { stubs.rates.isEmpty() }

        rule.onNodeWithContentDescription("Ещё").performClick()
        waitText("Добавить в список")
        rule.onNodeWithText("Добавить в избранное").performClick()
        waitText("Удалить из избранного")
        // Stubs keys favourites as type/id, taken from the request path.
        assertEquals(setOf("MANGA/1"), stubs.favourites)
        rule.onNodeWithText("Открыть в браузере").performClick()
        rule.waitForIdle()
        // Robolectric records the started intent instead of opening it. Its URL is the one Stubs
        // merged into the manga as url.
        scenario.onActivity { assertEquals(server.url("/mangas/1").toString(), shadowOf(it).nextStartedActivity.dataString) }

        // The manga was the first screen opened, yet going back must land on the calendar.
        rule.onNodeWithContentDescription("Назад").performClick()
        waitText("Сейчас выходит")
    }

    @Test
    fun ongoingRanobe() {
        launch("/mangas/2")
        waitText("Клеймор")
        rule.onAllNodesWithText("Ранобэ").assertCountEquals(2)
        rule.onNodeWithText("Тома").assertDoesNotExist()
        rule.onNodeWithText("Главы").assertDoesNotExist()
        rule.onNodeWithContentDescription("Ещё").performClick()
        rule.onNodeWithText("Добавить в избранное").performClick()
        waitText("Удалить из избранного")
        // This entry's favourite is posted under RANOBE rather than MANGA.
        assertEquals(setOf("RANOBE/2"), stubs.favourites)
    }

    @Test
    fun sharedLambdasRender(): Unit = with(UserScreenComposables) {
        val icons = listOf(
            exitAppIcon, settingsIcon, mailIcon, trashIcon,
            checkIcon, secondTrashIcon, sendIcon
        )
        val texts = listOf(mailText, enterMessageText, payAttentionText, deleteAllNotificationsText)
        val buttons = listOf(
            confirmText, cancelText, secondConfirmText,
            secondCancelText, deleteNotificationsConfirmText, deleteNotificationsCancelText
        )
        launch().onActivity {
            it.setContent {
                Column {
                    LazyColumn(Modifier.testTag("list")) {
                        item(content = dividerItem)
                        item(content = loadingItem)
                    }
                    SubcomposeAsyncImage(server.url("/posters/1.png").toString(), null, content = imageOrProgress)
                    Box(Modifier.testTag("empty")) { empty() }
                    Box(Modifier.testTag("icon"), content = mailIconInBox)
                    icons.forEach { Box(Modifier.testTag("icon")) { it() } }
                    texts.forEach { it() }
                    buttons.forEach { Row(content = it) }
                }
            }
        }
        rule.onNodeWithTag("list").assertHeightIsEqualTo(73.dp)
        rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertCountEquals(2)
        rule.onNodeWithTag("empty").assertWidthIsEqualTo(0.dp)
        // Eight nodes carry the icon tag: mailIconInBox plus the seven in icons.
        repeat(8) { rule.onAllNodesWithTag("icon")[it].assertWidthIsEqualTo(24.dp) }
        listOf("Почта", "Введите сообщение", "Обратите внимание", "Вы уверены, что хотите удалить все уведомления?").forEach { rule.onNodeWithText(it).assertExists() }
        // confirmText, secondConfirmText and deleteNotificationsConfirmText give the three confirm
        // labels, and the three cancel lambdas give the cancel labels.
        rule.onAllNodesWithText("Подтвердить").assertCountEquals(3)
        rule.onAllNodesWithText("Отмена").assertCountEquals(3)
    }
}
