/*
 * Small building blocks for detail screens: a label-over-value pair, a clickable icon tile, and a
 * helper that opens a link in an external app. The helper acts only once the screen's data has
 * loaded.
 */
package org.cyvolor.shikiapp.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.ui.templates.VectorIcon

@Composable
fun LabelInfoItem(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
        Text(value)
    }
}

@Composable
fun DetailBox(@DrawableRes icon: Int, label: String, title: String? = null, onClick: () -> Unit) {
    // Clipping before the background rounds the fill, and placing clickable before padding makes
    // the padded edge tappable too.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        VectorIcon(icon)
        Text(label, style = MaterialTheme.typography.labelMedium)
        title?.let { Text(it) }
    }
}

/**
 * Any response other than Success ignores the request; otherwise the link goes out in an
 * ACTION_VIEW intent.
 */
fun handleOpenLink(context: Context, response: Response<*>, link: String) {
    if (response is Response.Success) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
}
