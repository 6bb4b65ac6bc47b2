/*
 * Holds one shared typography object whose body16M style, built from the constructors' default
 * arguments, is 16 sp medium-weight text.
 */
package com.norbedor.android.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object PaystackTheme {
    val typography = PaystackTypography()
}

class PaystackTypography(val body: BodyTypography = BodyTypography())

class BodyTypography(val body16M: TextStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium))
