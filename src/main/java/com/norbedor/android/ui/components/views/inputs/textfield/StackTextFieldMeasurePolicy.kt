package com.norbedor.android.ui.components.views.inputs.textfield

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.offset
import kotlin.math.max

/**
 * Lays out a text field from children tagged by layoutId. "TextField" and "Container" must be
 * present, because first() throws without them. "Leading", "Trailing", "Label", "Hint" and
 * "Supporting" are optional and count as zero size when absent.
 */
private class StackTextFieldMeasurePolicy(
    private val onLabelMeasured: (Size) -> Unit,
    private val singleLine: Boolean,
    private val animationProgress: Float,
    private val paddingValues: PaddingValues,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        var occupiedSpaceHorizontally = 0
        var occupiedSpaceVertically = 0

        // measure bottom padding
        val bottomPadding = paddingValues.calculateBottomPadding().roundToPx()

        // measure leading icon
        val leadingPlaceable =
            measurables.firstOrNull {
                it.layoutId == "Leading"
            }?.measure(constraints.copy(minWidth = 0, minHeight = 0))

        occupiedSpaceHorizontally += leadingPlaceable.widthOrZero()
        occupiedSpaceVertically = max(occupiedSpaceVertically, leadingPlaceable.heightOrZero())

        // measure trailing icon
        val trailingPlaceable =
            measurables.firstOrNull {
                // Trailing gets only the width the leading icon left, so both icons fit within the
                // max width.
                it.layoutId == "Trailing"
            }?.measure(
                constraints
                    .copy(minWidth = 0, minHeight = 0)
                    .offset(horizontal = -occupiedSpaceHorizontally),
            )

        occupiedSpaceHorizontally += trailingPlaceable.widthOrZero()
        occupiedSpaceVertically = max(occupiedSpaceVertically, trailingPlaceable.heightOrZero())

        // measure label
        val labelWidth = occupiedSpaceHorizontally
        // Until the animation reaches 1, the label also loses the icon width. For example, with
        // max 300, icons 24+24 and padding 16+16, the label gets 220 in the middle section and 268
        // otherwise.
        val isLabelInMiddleSection = animationProgress < 1f
        val paddingCombinedWidth =
            paddingValues.calculateLeftPadding(layoutDirection).roundToPx() +
                paddingValues.calculateRightPadding(layoutDirection).roundToPx()
        val labelConstraints =
            constraints
                .copy(minWidth = 0, minHeight = 0)
                .offset(
                    horizontal = if (isLabelInMiddleSection) -labelWidth - paddingCombinedWidth else -paddingCombinedWidth,
                    vertical = -bottomPadding,
                )

        val labelPlaceable =
            measurables.firstOrNull {
                it.layoutId == "Label"
            }?.measure(labelConstraints)

        // The label size is reported only when a label child exists.
        if (labelPlaceable != null) {
            onLabelMeasured(Size(labelPlaceable.width.toFloat(), labelPlaceable.height.toFloat()))
        }

        // Example: a 24px label with 8px top padding gives 12px.
        val topPadding = max(labelPlaceable.heightOrZero() / 2, paddingValues.calculateTopPadding().roundToPx())

        // measure input field
        val inputFieldConstraints =
            constraints
                .offset(horizontal = -occupiedSpaceHorizontally, vertical = -bottomPadding - topPadding)
                .copy(minHeight = 0)
        val inputFieldPlaceable = measurables.first { it.layoutId == "TextField" }.measure(inputFieldConstraints)

        // measure hint
        val hintConstraints =
            inputFieldConstraints
                .copy(minWidth = 0)
        val hintPlaceable = measurables.firstOrNull { it.layoutId == "Hint" }?.measure(hintConstraints)

        // Example: icons 24, field 40, top 12 and bottom 8 give 60.
        occupiedSpaceVertically =
            max(
                occupiedSpaceVertically,
                max(inputFieldPlaceable.heightOrZero(), hintPlaceable.heightOrZero()) + topPadding + bottomPadding,
            )

        // measure supporting text
        val supportingPlaceable =
            measurables.firstOrNull {
                // Supporting text gets only the height left below the field row.
                it.layoutId == "Supporting"
            }?.measure(
                constraints
                    .copy(minWidth = 0, minHeight = 0)
                    .offset(vertical = -occupiedSpaceVertically)
                    .copy(minHeight = 0),
            )

        // measure container
        val widthSize =
            calculateWidth(
                leadingWidth = leadingPlaceable.widthOrZero(),
                trailingWidth = trailingPlaceable.widthOrZero(),
                textFieldWidth = inputFieldPlaceable.width,
                labelWidth = labelPlaceable.widthOrZero(),
                hintWidth = hintPlaceable.widthOrZero(),
                isLabelInMiddleSection = isLabelInMiddleSection,
                constraints = constraints,
                density = density,
                paddingValues = paddingValues,
            )

        val totalHeight =
            calculateHeight(
                leadingHeight = leadingPlaceable.heightOrZero(),
                trailingHeight = trailingPlaceable.heightOrZero(),
                textFieldHeight = inputFieldPlaceable.height,
                labelHeight = labelPlaceable.heightOrZero(),
                hintHeight = hintPlaceable.heightOrZero(),
                supportingTextHeight = supportingPlaceable.heightOrZero(),
                constraints = constraints,
                density = density,
                paddingValues = paddingValues,
            )
        // The container covers everything except the supporting text.
        val heightSize = totalHeight - supportingPlaceable.heightOrZero()
        val containerPlaceable =
            measurables.first { it.layoutId == "Container" }.measure(
                Constraints(
                    minWidth = if (widthSize != Constraints.Infinity) widthSize else 0,
                    maxWidth = widthSize,
                    minHeight = if (heightSize != Constraints.Infinity) heightSize else 0,
                    maxHeight = heightSize,
                ),
            )

        return layout(
            width = widthSize,
            height = totalHeight,
        ) {
            placeChildren(
                layoutHeight = totalHeight,
                layoutWidth = widthSize,
                leadingPlaceable = leadingPlaceable,
                trailingPlaceable = trailingPlaceable,
                textFieldPlaceable = inputFieldPlaceable,
                labelPlaceable = labelPlaceable,
                hintPlaceable = hintPlaceable,
                containerPlaceable = containerPlaceable,
                supportingTextPlaceable = supportingPlaceable,
                singleLine = singleLine,
                density = density,
                paddingValues = paddingValues,
            )
        }
    }
}
