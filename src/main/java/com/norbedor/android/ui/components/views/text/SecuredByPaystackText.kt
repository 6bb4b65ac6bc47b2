/*
 * Draws a fixed badge image from the drawable resources, with a string resource as its content
 * description so accessibility services can announce it; the caller's modifier goes straight to
 * Image.
 */
package com.norbedor.android.ui.components.views.text

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.norbedor.android.ui.R

@Composable
fun SecuredByPaystackText(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.pstk_secured_by_paystack),
        contentDescription = stringResource(R.string.pstk_component_content_description_payment_secured),
        modifier = modifier
    )
}
