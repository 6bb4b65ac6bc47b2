/*
 * Measures and places a stacked text field built from tagged slots: leading and trailing icons, a
 * label, the input field, a hint, supporting text and a background container. StackTextFieldLayout
 * wraps each non-null slot in a Box carrying its layoutId, and the measure policy finds children
 * by that id. Icons are measured first because their widths shrink what the label, field and hint
 * may use. The label height then sets the top padding. Width and height come from calculateWidth
 * and calculateHeight, the container is sized to that box minus the supporting text, and
 * placeChildren recomputes the same top padding to position everything.
 */
package com.norbedor.android.ui.components.views.inputs.textfield

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.offset
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Holds only its constructor values. animationProgress below 1 keeps the label in the middle
 * section between the icons, and at 1 the label spans the width minus padding. singleLine affects
 * only where the field and hint sit vertically.
 */
private class StackTextFieldMeasurePolicy(
    private val onLabelMeasured: (Size) -> Unit,
    private val singleLine: Boolean,
    private val animationProgress: Float,
    private val paddingValues: PaddingValues,
) : MeasurePolicy {
    /**
     * The order of steps matters: icons before label and field, label before top padding, and
     * field before supporting text, since each later constraint subtracts space measured earlier.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Horizontal space is the sum of the icon widths; vertical space is the tallest icon,
        // later raised to the middle section's height.
        var occupiedSpaceHorizontally = 0
        var occupiedSpaceVertically = 0

        // measure bottom padding
        val bottomPadding = paddingValues.calculateBottomPadding().roundToPx()

        // measure leading icon
        val leadingPlaceable =
            measurables.firstOrNull {
                // With a zero minimum the icon wraps its content. A missing slot gives null, which
                // widthOrZero and heightOrZero count as 0.
                it.layoutId == "Leading"
            }?.measure(constraints.copy(minWidth = 0, minHeight = 0))

        occupiedSpaceHorizontally += leadingPlaceable.widthOrZero()
        occupiedSpaceVertically = max(occupiedSpaceVertically, leadingPlaceable.heightOrZero())

        // measure trailing icon
        val trailingPlaceable =
            measurables.firstOrNull {
                // The trailing icon's max width loses the leading icon's width; an unbounded max
                // stays unbounded under offset.
                it.layoutId == "Trailing"
            }?.measure(
                constraints
                    .copy(minWidth = 0, minHeight = 0)
                    .offset(horizontal = -occupiedSpaceHorizontally),
            )

        occupiedSpaceHorizontally += trailingPlaceable.widthOrZero()
        occupiedSpaceVertically = max(occupiedSpaceVertically, trailingPlaceable.heightOrZero())

        // measure label
        // Until the animation reaches 1, the label also loses the icon width. For example, with
        // max 300, icons 24+24 and padding 16+16, the label gets 220 in the middle section and 268
        // otherwise.
        val isLabelInMiddleSection = animationProgress < 1f
        // Only the sum of both sides is used, so it does not matter which side is start in the
        // current direction.
        val paddingCombinedWidth =
            paddingValues.calculateLeftPadding(layoutDirection).roundToPx() +
                paddingValues.calculateRightPadding(layoutDirection).roundToPx()
        // Vertically the label loses only the bottom padding, since it sits at the top edge.
        val labelConstraints =
            constraints
                .copy(minWidth = 0, minHeight = 0)
                .offset(
                    horizontal = if (isLabelInMiddleSection) -occupiedSpaceHorizontally - paddingCombinedWidth else -paddingCombinedWidth,
                    vertical = -bottomPadding,
                )

        val labelPlaceable =
            measurables.firstOrNull {
                it.layoutId == "Label"
            }?.measure(labelConstraints)

        // Runs on every measure pass, with the label size in pixels; without a label it is not
        // called.
        if (labelPlaceable != null) {
            onLabelMeasured(Size(labelPlaceable.width.toFloat(), labelPlaceable.height.toFloat()))
        }

        // For example, a 20 px label with a 16 dp top padding at density 2 gives max(10, 32) = 32;
        // an 80 px label gives 40.
        val topPadding = max(labelPlaceable.heightOrZero() / 2, paddingValues.calculateTopPadding().roundToPx())

        // measure input field
        val inputFieldConstraints =
            constraints
                .offset(horizontal = -occupiedSpaceHorizontally, vertical = -bottomPadding - topPadding)
                .copy(minHeight = 0)
        // The field is always present because StackTextFieldLayout always emits it. It keeps
        // minWidth, reduced by the icon widths, so it fills the middle section.
        val inputFieldPlaceable = measurables.first { it.layoutId == "TextField" }.measure(inputFieldConstraints)

        // measure hint
        val hintConstraints =
            inputFieldConstraints
                .copy(minWidth = 0)
        // The hint shares the field's limits but may be narrower than minWidth.
        val hintPlaceable = measurables.firstOrNull { it.layoutId == "Hint" }?.measure(hintConstraints)

        // For example, with a 40 px field, no hint and 32 px top and bottom padding, the middle
        // section is 104; that beats 48 px icons.
        occupiedSpaceVertically =
            max(
                occupiedSpaceVertically,
                max(inputFieldPlaceable.heightOrZero(), hintPlaceable.heightOrZero()) + topPadding + bottomPadding,
            )

        // measure supporting text
        val supportingPlaceable =
            measurables.firstOrNull {
                // Supporting text may use only the height left under the icons and middle section.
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

        // Includes the supporting text, unlike the container height below.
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
        // The container excludes the supporting text, so that text ends up below the container's
        // bottom edge.
        val heightSize = totalHeight - supportingPlaceable.heightOrZero()
        // The container is forced to exactly widthSize by heightSize. The minimum falls back to 0
        // only when a size equals Constraints.Infinity.
        val containerPlaceable =
            measurables.first { it.layoutId == "Container" }.measure(
                Constraints(
                    minWidth = if (widthSize != Constraints.Infinity) widthSize else 0,
                    maxWidth = widthSize,
                    minHeight = if (heightSize != Constraints.Infinity) heightSize else 0,
                    maxHeight = heightSize,
                ),
            )

        // The layout reports the full height, supporting text included.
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

/**
 * Lays out a text field from its slots with [StackTextFieldMeasurePolicy]; each given slot is
 * tagged with the layoutId the policy reads.
 */
@Composable
fun StackTextFieldLayout(
    textField: @Composable () -> Unit,
    container: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    label: (@Composable () -> Unit)? = null,
    hint: (@Composable () -> Unit)? = null,
    supporting: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    animationProgress: Float = 0f,
    paddingValues: PaddingValues = PaddingValues(),
    onLabelMeasured: (Size) -> Unit = {},
) {
    // The list order fixes the child order. The field and container are never null, so the
    // policy's first() lookups find them.
    val slots = listOf(
        "TextField" to textField,
        "Container" to container,
        "Leading" to leading,
        "Trailing" to trailing,
        "Label" to label,
        "Hint" to hint,
        "Supporting" to supporting,
    )
    // A new policy is built on each recomposition, so changes to animationProgress or padding
    // reach the next measure.
    Layout(
        content = {
            slots.forEach { (id, slot) ->
                if (slot != null) Box(Modifier.layoutId(id)) { slot() }
            }
        },
        modifier = modifier,
        measurePolicy = StackTextFieldMeasurePolicy(onLabelMeasured, singleLine, animationProgress, paddingValues),
    )
}

/**
 * An absent placeable counts as zero width.
 */
private fun Placeable?.widthOrZero(): Int = this?.width ?: 0

/**
 * An absent placeable counts as zero height.
 */
private fun Placeable?.heightOrZero(): Int = this?.height ?: 0

/**
 * Rounds to the nearest pixel, e.g. 16 dp at density 2.625 gives 42.
 */
private fun Dp.toPx(density: Float): Int = (value * density).roundToInt()

/** Half the label or the top padding, whichever is larger, as the policy measures it. */
private fun topPadding(labelHeight: Int, density: Float, paddingValues: PaddingValues): Int =
    max(labelHeight / 2, paddingValues.calculateTopPadding().toPx(density))

/**
 * The widest of field, hint and (while it sits in the middle section) label, plus the icons and the
 * horizontal padding; a label outside the middle section still needs its own width plus the
 * padding. Never under minWidth.
 */
private fun calculateWidth(
    leadingWidth: Int,
    trailingWidth: Int,
    textFieldWidth: Int,
    labelWidth: Int,
    hintWidth: Int,
    isLabelInMiddleSection: Boolean,
    constraints: Constraints,
    density: Float,
    paddingValues: PaddingValues,
): Int {
    // Only the sum of both sides is used here, so measuring them left to right gives the same
    // total in either direction.
    val padding = paddingValues.calculateLeftPadding(LayoutDirection.Ltr).toPx(density) +
        paddingValues.calculateRightPadding(LayoutDirection.Ltr).toPx(density)
    // The label widens the middle section only while it sits there.
    val middleSection = maxOf(textFieldWidth, hintWidth, if (isLabelInMiddleSection) labelWidth else 0)
    // For example, a 300 px label outside the middle section with 32 px of padding needs 332.
    val labelOutside = if (isLabelInMiddleSection) 0 else labelWidth + padding
    // For example, icons 24 + 24, a 200 px field and 32 px of padding give 280; with the 332 px
    // outside label the result is 332.
    return maxOf(leadingWidth + middleSection + trailingWidth + padding, labelOutside, constraints.minWidth)
}

/**
 * The larger of the icons and field-or-hint plus the top and bottom padding, plus the supporting
 * text. Never under minHeight.
 */
private fun calculateHeight(
    leadingHeight: Int,
    trailingHeight: Int,
    textFieldHeight: Int,
    labelHeight: Int,
    hintHeight: Int,
    supportingTextHeight: Int,
    constraints: Constraints,
    density: Float,
    paddingValues: PaddingValues,
): Int {
    // Uses the same rule as measure, so placement and height agree.
    val topPadding = topPadding(labelHeight, density, paddingValues)
    val bottomPadding = paddingValues.calculateBottomPadding().toPx(density)
    val middleSection = max(textFieldHeight, hintHeight) + topPadding + bottomPadding
    // For example, a 40 px field with 32 px of padding above and below gives 104; 48 px icons are
    // lower, and 20 px of supporting text makes 124.
    return max(maxOf(leadingHeight, trailingHeight, middleSection) + supportingTextHeight, constraints.minHeight)
}

/**
 * The container at the top left; the icons at the start and end, centred on it; field and hint
 * after the leading icon below the top padding (centred in the space between the paddings when
 * singleLine); the label at the top after the start padding; the supporting text under the container.
 */
private fun Placeable.PlacementScope.placeChildren(
    layoutHeight: Int,
    layoutWidth: Int,
    leadingPlaceable: Placeable?,
    trailingPlaceable: Placeable?,
    textFieldPlaceable: Placeable,
    labelPlaceable: Placeable?,
    hintPlaceable: Placeable?,
    containerPlaceable: Placeable,
    supportingTextPlaceable: Placeable?,
    singleLine: Boolean,
    density: Float,
    paddingValues: PaddingValues,
) {
    // Icons and field are centred on the container, not on the full height, so the supporting text
    // does not shift them.
    val containerHeight = containerPlaceable.height
    containerPlaceable.placeRelative(0, 0)
    // For example, a 104 px container and a 48 px icon give y = 28.
    leadingPlaceable?.placeRelative(0, (containerHeight - leadingPlaceable.height) / 2)
    // The trailing icon sits flush with the far edge; placeRelative mirrors the x position for
    // right-to-left layouts.
    trailingPlaceable?.placeRelative(layoutWidth - trailingPlaceable.width, (containerHeight - trailingPlaceable.height) / 2)

    val topPadding = topPadding(labelPlaceable.heightOrZero(), density, paddingValues)
    val bottomPadding = paddingValues.calculateBottomPadding().toPx(density)
    // Field and hint start right after the leading icon, with no start padding added.
    val x = leadingPlaceable.widthOrZero()
    listOfNotNull(textFieldPlaceable, hintPlaceable).forEach {
        // For example, top and bottom 32, a 124 px container and a 40 px field give 32 + (124 - 64
        // - 40) / 2 = 42. When multi-line, they sit just under the top padding.
        val y = if (singleLine) topPadding + (containerHeight - topPadding - bottomPadding - it.height) / 2 else topPadding
        it.placeRelative(x, y)
    }

    // The label sits at y 0, so it overlaps the top of the container; its x is the left padding.
    labelPlaceable?.placeRelative(paddingValues.calculateLeftPadding(LayoutDirection.Ltr).toPx(density), 0)
    // The supporting text is pinned to the bottom of the layout, under the container.
    supportingTextPlaceable?.placeRelative(0, layoutHeight - supportingTextPlaceable.height)
}
