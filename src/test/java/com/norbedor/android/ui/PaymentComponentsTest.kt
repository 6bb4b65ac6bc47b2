/*
 * Renders payment UI pieces in a Robolectric activity and reads back what they show. show sets the
 * content at density 1, so each dp is one pixel and sizes compare as plain numbers. It then runs
 * the main looper until composition and layout are done, finds the Compose root view and lists its
 * merged semantics nodes. The StackTextFieldLayout checks use fixed-size boxes as field, icons and
 * label, and read the label size and the layout size from the callbacks.
 */
package com.norbedor.android.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbedor.android.ui.components.views.inputs.textfield.StackTextFieldLayout
import com.norbedor.android.ui.components.views.text.PaymentTitleText
import com.norbedor.android.ui.components.views.text.SecuredByPaystackText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentComponentsTest {

    /** Shows the content on a screen, with 1 px to the dp, and returns what it shows as semantics nodes. */
    private fun show(content: @Composable () -> Unit): List<SemanticsNode> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CompositionLocalProvider(LocalDensity provides Density(1f), content = content) }
        // Idling the main looper runs the queued composition and layout before the tree is read.
        shadowOf(Looper.getMainLooper()).idle()
        return composeRoot(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    /**
     * Searches depth-first through the view tree and returns the first view that is a Compose
     * root. It returns null if there is none, which makes show's !! throw.
     */
    private fun composeRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) }
        }

    @Test
    fun titleShowsItsTextCentredInBody16M() {
        // Picks the one node that carries text; single throws if there are none or several.
        val title = show { PaymentTitleText(titleText = "Pay NGN 5,000") }
            .single { it.config.getOrNull(SemanticsProperties.Text) != null }
        assertEquals("Pay NGN 5,000", title.config[SemanticsProperties.Text].single().text)
        val layouts = mutableListOf<TextLayoutResult>()
        // The semantics action fills the list with the text's layout, whose input style holds the
        // size, weight and alignment actually used.
        title.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val style = layouts.single().layoutInput.style
        assertEquals(16.sp, style.fontSize)
        assertEquals(FontWeight.Medium, style.fontWeight)
        assertEquals(TextAlign.Center, style.textAlign)
    }

    @Test
    fun badgeShowsTheImageWithItsDescription() {
        val badge = show { SecuredByPaystackText() }
            .single { it.config.getOrNull(SemanticsProperties.ContentDescription) != null }
        assertEquals(listOf("Payment secured by Paystack"), badge.config[SemanticsProperties.ContentDescription])
        // At density 1, 120 by 24 pixels mean the described node is 120 by 24 dp.
        assertEquals(IntSize(120, 24), badge.size)
    }

    /**
     * Keeps the last values the size and label callbacks report; a field stays null if its
     * callback never set it.
     */
    private class Measured {
        var label: Size? = null
        var layout: IntSize? = null
    }

    private fun layOut(
        animationProgress: Float,
        padding: PaddingValues,
        label: (@Composable () -> Unit)?,
    ): Measured {
        val measured = Measured()
        show {
            Box(Modifier.width(300.dp)) {
                StackTextFieldLayout(
                    textField = { Box(Modifier.size(100.dp, 40.dp)) },
                    container = { Box(Modifier) },
                    modifier = Modifier.onSizeChanged { measured.layout = it },
                    leading = { Box(Modifier.size(24.dp)) },
                    trailing = { Box(Modifier.size(24.dp)) },
                    label = label,
                    animationProgress = animationProgress,
                    paddingValues = padding,
                    onLabelMeasured = { measured.label = it },
                )
            }
        }
        return measured
    }

    @Test
    fun theLabelLosesTheIconsOnlyInTheMiddleSection() {
        val padding = PaddingValues(start = 16.dp, end = 16.dp)
        // fillMaxWidth makes the label as wide as the layout allows, so its measured width shows
        // the width constraint given to the label.
        val fullWidthLabel: @Composable () -> Unit = { Box(Modifier.fillMaxWidth().height(20.dp)) }
        // At progress 0, 300 less 32 of padding less two 24 icons leaves 220.
        assertEquals(Size(220f, 20f), layOut(0f, padding, fullWidthLabel).label)
        val outside = layOut(1f, padding, fullWidthLabel)
        // At progress 1 only the padding is taken: 300 - 32 = 268.
        assertEquals(Size(268f, 20f), outside.label)
        // field 100 + icons 48 + padding 32 = 180, but the label outside still needs 268 + 32; 40 + half the label high.
        assertEquals(IntSize(300, 50), outside.layout)
    }

    @Test
    fun heightTakesFieldAndPaddingOverTheIconsAndNoLabelIsReported() {
        val measured = layOut(0f, PaddingValues(top = 12.dp, bottom = 8.dp), label = null)
        assertNull(measured.label)
        // With zero start and end padding and no label, the width is 100 field + 48 icons = 148
        // and the height is 40 + 12 + 8 = 60, since the 24-high icons are lower.
        assertEquals(IntSize(148, 60), measured.layout)
    }
}
