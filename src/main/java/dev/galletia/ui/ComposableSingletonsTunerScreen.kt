package dev.galletia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.galletia.R

// Label shown inside the retry button.
internal val retryButtonContent: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.retry))
}
