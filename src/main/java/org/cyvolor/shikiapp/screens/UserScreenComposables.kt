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
    internal val `lambda$1310675111`: @Composable () -> Unit = {}

    internal val `lambda$-760155038`: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_exit_app)
    }

    /**
     * Needs a LazyItemScope receiver, so it can only be passed as lazy list item content.
     */
    internal val `lambda$1942058699`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    /**
     * The BoxScope receiver lets this fill a slot typed as a BoxScope lambda. The plain mail icon
     * below serves slots with no receiver.
     */
    internal val `lambda$-22185206`: @Composable BoxScope.() -> Unit = {
        VectorIcon(R.drawable.vector_mail)
    }

    internal val `lambda$1478652219`: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_settings)
    }

    internal val `lambda$-1586758643`: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_mail)
    }

    internal val `lambda$41115076`: @Composable () -> Unit = {
        Text(stringResource(R.string.text_mail))
    }

    internal val `lambda$-1166201386`: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_trash)
    }

    internal val `lambda$-1523612993`: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_check)
    }

    // Shows the loaded image, or a progress indicator until loading succeeds
    internal val `lambda$-895864117`: @Composable SubcomposeAsyncImageScope.() -> Unit = {
        val state by painter.state.collectAsStateWithLifecycle()

        if (state is AsyncImagePainter.State.Success) SubcomposeAsyncImageContent()
        else CircularProgressIndicator()
    }

    internal val `lambda$1767234235`: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_trash)
    }

    /**
     * The full-width row centers the spinner horizontally, with 16 dp of padding on every side.
     */
    internal val `lambda$-2133384067`: @Composable LazyItemScope.() -> Unit = {
        Row(Modifier.fillMaxWidth(), Arrangement.Center) {
            CircularProgressIndicator(Modifier.padding(16.dp))
        }
    }

    internal val `lambda$722777349`: @Composable () -> Unit = {
        Text(stringResource(R.string.text_enter_message))
    }

    internal val `lambda$522480106`: @Composable () -> Unit = {
        VectorIcon(R.drawable.vector_send)
    }

    /**
     * The RowScope receiver matches slots typed as RowScope lambdas. The confirm and cancel texts
     * repeat below as separate instances with identical output.
     */
    internal val `lambda$258915372`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_confirm))
    }

    internal val `lambda$622381870`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_cancel))
    }

    internal val `lambda$1653115546`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_confirm))
    }

    internal val `lambda$-1780018148`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_cancel))
    }

    internal val `lambda$-1450297247`: @Composable () -> Unit = {
        Text(stringResource(R.string.text_pay_attention))
    }

    internal val `lambda$-1019380446`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.text_sure_to_delete_all_notifications),
            style = MaterialTheme.typography.bodyLarge
        )
    }

    internal val `lambda$269708721`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_confirm))
    }

    internal val `lambda$-822926481`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_cancel))
    }
}
