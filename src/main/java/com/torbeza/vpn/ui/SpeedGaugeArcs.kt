/*
 * Draws a speed gauge as a 270-degree track arc, with a value arc over it whose sweep follows the
 * fraction state.
 */
package com.torbeza.vpn.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Draws the track and the value-fraction arc of the speed gauge. */
internal class SpeedGaugeArcs(private val track: Color, private val color: Color, private val fraction: State<Float>) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
            val sw = scope.run { 8.dp.toPx() }
            val stroke = sw / 2
            // Insetting by half the stroke and shrinking by a full stroke keeps the stroke's outer
            // edge inside the canvas.
            val tl = Offset(stroke, stroke)
            val size = Size(scope.size.width - sw, scope.size.height - sw)
            // Sweeping 270° clockwise from 135° leaves a 90° gap at the bottom; fraction 0.5
            // sweeps 135° and ends straight up.
            scope.drawArc(track, 135f, 270f, false, topLeft = tl, size = size,
                style = Stroke(sw, cap = StrokeCap.Round))
            if (fraction.value > 0f) {
                scope.drawArc(color, 135f, 270f * fraction.value, false, topLeft = tl, size = size,
                    style = Stroke(sw, cap = StrokeCap.Round))
            }
        }
}
