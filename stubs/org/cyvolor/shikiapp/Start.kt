/*
 * The server starts in a field initializer, so api.url is set before the rule launches
 * MainActivity.
 */
package org.cyvolor.shikiapp

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts MainActivity under Robolectric against the stand-in server and prints what the calendar
 * shows once the server has answered.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val server = Stubs().start()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Сейчас выходит").fetchSemanticsNodes().isNotEmpty() }
        println(rule.onRoot().printToString(Int.MAX_VALUE))
        server.shutdown()
    }
}
