/*
 * Draws the editor for the IP ranges the search looks for, with a count, up to three invalid
 * entries and a reset button. Parsing happens elsewhere: invalid and ranges arrive already
 * computed, while prefixesState holds the raw text. Every change is written both to the state and
 * to settings.ipRanges. It also clears the notice, so an old message does not linger.
 */
package com.torbeza.vpn.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.torbeza.vpn.settings.AppSettings

internal class IpWatchRangesContent(
    private val invalid: List<String>,
    private val ranges: List<String>,
    private val prefixesState: MutableState<String>,
    private val runningState: MutableState<Boolean>,
    private val settings: AppSettings,
    private val noticeState: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        Text("Plages recherchées", color = Kala.ink, fontWeight = FontWeight.SemiBold)
        // Editing is disabled while a search runs, so the ranges cannot change under it. The error
        // outline follows the precomputed invalid list, not the current text.
        OutlinedTextField(
            value = prefixesState.value,
            onValueChange = {
                prefixesState.value = it
                settings.ipRanges = it
                noticeState.value = ""
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !runningState.value,
            label = { Text("Plages à rechercher") },
            isError = invalid.isNotEmpty(),
            singleLine = false,
            maxLines = 5,
            minLines = 3,
            shape = Kala.cardShape,
        )
        // The count is the size of ranges as passed in, so it only updates once a caller rebuilds
        // this content from the new text.
        Text(
            "${ranges.size} plages · Exemple : 100. couvre 100.x.x.x",
            color = Kala.textDim,
            fontSize = 12.sp,
        )
        // Only the first three invalid entries are listed, keeping the line short. For example,
        // five bad entries show three.
        if (invalid.isNotEmpty()) {
            Text(
                "Plages invalides : ${invalid.take(3).joinToString(", ")}",
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Reset writes a fixed default list to the state and to settings, just as a manual edit
        // does, and clears the notice. It is also disabled during a search.
        TextButton(
            onClick = {
                prefixesState.value =
                    "10.41;10.42;10.43;10.44;10.45;10.46;10.47;10.48;10.51;10.61;10.62;10.63;10.65;10.66;10.67;10.68;10.71;10.72;10.73;10.74;10.75;10.76;10.77;10.101;10.102;10.143;10.161;10.165;10.191;10.192;10.193;10.194;10.195;10.196;10.197;10.198;10.199;10.204;10.205;10.206;10.207;10.208;10.209;10.212;10.213;10.214;10.215;10.216;10.217;10.218;10.219;10.220;10.221;10.222;10.223;10.224;10.225;10.226;10.227;10.228;10.229;10.230;100."
                settings.ipRanges = prefixesState.value
                noticeState.value = ""
            },
            enabled = !runningState.value,
        ) {
            Text("Réinitialiser les plages")
        }
    }
}
