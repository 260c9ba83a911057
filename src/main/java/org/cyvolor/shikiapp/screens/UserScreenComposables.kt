/*
 * Composable lambdas for fixed slot content: icons, labels, a divider and a loading row for lazy
 * lists, and the image content that posters use. Each receiver type matches a specific slot, such
 * as RowScope for button content or LazyItemScope for list items. Callers pass these values as
 * content arguments instead of writing lambdas inline. imageOrProgress keeps the spinner for every
 * state other than success, failures included.
 */
package org.cyvolor.shikiapp.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageContent
import coil3.compose.SubcomposeAsyncImageScope
import org.cyvolor.shikiapp.R
import org.cyvolor.shikiapp.ui.templates.VectorIcon

/**
 * Every value here is a composable lambda that captures nothing, so one shared instance serves all
 * call sites and keeps the same reference across recompositions.
 */
internal object UserScreenComposables {
    /**
     * Draws nothing, for slots that require content but should stay empty.
     */
    internal val empty: @Composable () -> Unit = {}

    /**
     * Icons here draw through VectorIcon, which keeps the drawable's own colors.
     */
    internal val exitAppIcon: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_exit_app)
    }

    /**
     * Needs a LazyItemScope receiver, so it can only be passed as lazy list item content.
     */
    internal val dividerItem: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    /**
     * The BoxScope receiver lets this fill a slot typed as a BoxScope lambda. The plain mail icon
     * below serves slots with no receiver.
     */
    internal val mailIconInBox: @Composable BoxScope.() -> Unit = {
        VectorIcon(R.drawable.vector_mail)
    }

    internal val settingsIcon: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_settings)
    }

    internal val mailIcon: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_mail)
    }

    internal val mailText: @Composable () -> Unit = {
        Text(stringResource(R.string.text_mail))
    }

    internal val trashIcon: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_trash)
    }

    internal val checkIcon: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_check)
    }

    // Shows the loaded image, or a progress indicator until loading succeeds
    internal val imageOrProgress: @Composable SubcomposeAsyncImageScope.() -> Unit = {
        val state by painter.state.collectAsStateWithLifecycle()

        if (state is AsyncImagePainter.State.Success) SubcomposeAsyncImageContent()
        else CircularProgressIndicator()
    }

    /**
     * Gives the same output as trashIcon but is held as a separate instance.
     */
    internal val secondTrashIcon: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_trash)
    }

    /**
     * The full-width row centers the spinner horizontally, with 16 dp of padding on every side.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Row(Modifier.fillMaxWidth(), Arrangement.Center) {
            CircularProgressIndicator(Modifier.padding(16.dp))
        }
    }

    internal val enterMessageText: @Composable () -> Unit = {
        Text(stringResource(R.string.text_enter_message))
    }

    internal val sendIcon: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_send)
    }

    /**
     * The RowScope receiver matches slots typed as RowScope lambdas. The confirm and cancel texts
     * repeat below as separate instances with identical output.
     */
    internal val confirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_confirm))
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_cancel))
    }

    internal val secondConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_confirm))
    }

    internal val secondCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_cancel))
    }

    internal val payAttentionText: @Composable () -> Unit = {
        Text(stringResource(R.string.text_pay_attention))
    }

    /**
     * Unlike the other texts here, this one is set in bodyLarge.
     */
    internal val deleteAllNotificationsText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.text_sure_to_delete_all_notifications),
            style = MaterialTheme.typography.bodyLarge
        )
    }

    /**
     * A third confirm and cancel pair, again with the same text as confirmText and cancelText.
     */
    internal val deleteNotificationsConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_confirm))
    }

    internal val deleteNotificationsCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_cancel))
    }
}
