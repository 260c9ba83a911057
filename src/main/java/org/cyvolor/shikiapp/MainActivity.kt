/*
 * Hosts the app's Compose UI: a Material theme, a Scaffold with a bottom bar, and a NavHost that
 * starts on the calendar. One BarVisibility instance is remembered and provided through
 * LocalBarVisibility, so screens inside the NavHost can reach the same object the bottom bar
 * checks before drawing itself. Screens never get the NavController itself; they receive
 * onNavigate and, for the manga screen, a back callback.
 */
package org.cyvolor.shikiapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navDeepLink
import org.cyvolor.shikiapp.network.baseUrl
import org.cyvolor.shikiapp.screens.CalendarScreen
import org.cyvolor.shikiapp.screens.MangaScreen
import org.cyvolor.shikiapp.utils.navigation.BarVisibility
import org.cyvolor.shikiapp.utils.navigation.LocalBarVisibility
import org.cyvolor.shikiapp.utils.navigation.Screen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val visibility = remember { BarVisibility() }
                val navController = rememberNavController()
                // Only Calendar and Manga destinations are navigated to; any other Screen passed
                // in is ignored.
                val onNavigate: (Screen) -> Unit = {
                    if (it is Screen.Calendar || it is Screen.Manga) navController.navigate(it)
                }

                CompositionLocalProvider(LocalBarVisibility provides visibility) {
                    Scaffold(
                        bottomBar = {
                            if (visibility.visible) NavigationBar {
                                // The tap pops back to the existing Calendar entry and keeps it,
                                // instead of pushing a second calendar onto the stack.
                                NavigationBarItem(
                                    selected = true,
                                    onClick = { navController.popBackStack(Screen.Calendar, false) },
                                    icon = { Icon(Icons.Outlined.DateRange, null) },
                                    label = { Text(stringResource(R.string.text_calendar)) }
                                )
                            }
                        }
                    ) { paddingValues ->
                        NavHost(navController, Screen.Calendar, Modifier.padding(paddingValues)) {
                            composable<Screen.Calendar> {
                                CalendarScreen(onNavigate)
                            }
                            // The deep link pattern is the API base URL plus "mangas", with the
                            // route's arguments appended. Opening such a link lands directly on
                            // the manga screen with its id filled in.
                            composable<Screen.Manga>(
                                deepLinks = listOf(navDeepLink<Screen.Manga>(basePath = baseUrl() + "mangas"))
                            ) {
                                // navigateUp lets the manga screen leave itself and return to the
                                // previous destination.
                                MangaScreen(onNavigate, navController::navigateUp)
                            }
                        }
                    }
                }
            }
        }
    }
}
