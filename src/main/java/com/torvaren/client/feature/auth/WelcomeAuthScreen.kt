/*
 * Draws the sign-in flow as one route with two steps, chosen by AuthViewModel state. The e-mail
 * step requests a one-time code or starts Google sign-in; the code step verifies the code. The
 * composables only read AuthUiState and forward input and taps to the view model. loading disables
 * the main buttons, error shows under them, and done triggers onLoggedIn. In the code step, both
 * system back and the arrow button call resetOtp.
 */
package com.torvaren.client.feature.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import com.torvaren.client.core.ui.R
import com.torvaren.client.ui.components.BrandBackdrop
import com.torvaren.client.ui.components.GlassCard
import com.torvaren.client.ui.components.PrimaryButton
import com.torvaren.client.ui.theme.Brand
import com.torvaren.client.ui.theme.Spacing

/** Sign-in route: e-mail code (request, then verify) or Google; Skip pops back to the caller. */
fun NavGraphBuilder.welcomeAuthScreen(
    navController: NavHostController,
    onLoggedIn: () -> Unit,
    onCreateAccount: () -> Unit,
) {
    // Registers the route "auth_welcome". Skip pops it off the back stack, returning to whatever
    // screen opened it; onLoggedIn is left to the caller.
    composable("auth_welcome") {
        WelcomeAuthScreen(onLoggedIn = onLoggedIn, onSkip = { navController.popBackStack() })
    }
}

/**
 * Holds the step switch and the side effects shared by both steps. By default vm is a Hilt view
 * model tied to the nav entry.
 */
@Composable
private fun WelcomeAuthScreen(
    onLoggedIn: () -> Unit,
    onSkip: () -> Unit,
    vm: AuthViewModel = hiltViewModel(),
) {
    // Collection pauses while the screen's lifecycle is below STARTED and resumes with the latest
    // state.
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on done, so the effect restarts whenever done changes and calls onLoggedIn on each
    // switch to true. It also fires when the screen enters composition with done already true.
    LaunchedEffect(state.done) { if (state.done) onLoggedIn() }
    // Intercepts system back only during the code step; on the e-mail step, back falls through to
    // normal navigation.
    BackHandler(enabled = state.otpSent) { vm.resetOtp() }

    // The column scrolls, so the longer e-mail step still fits on short screens, and the bar
    // padding keeps it clear of the system bars.
    BrandBackdrop {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.xl, vertical = Spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // otpSent alone picks the step, so whatever changes it switches screens without any
            // navigation.
            if (state.otpSent) OtpStep(state, vm) else EmailStep(state, vm, onSkip)
        }
    }
}

@Composable
private fun EmailStep(state: AuthUiState, vm: AuthViewModel, onSkip: () -> Unit) {
    // Taken here for the Google flow, which shows the Credential Manager account picker against
    // this context.
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // Skip sits alone at the right edge of a full-width row.
        TextAction(stringResource(R.string.auth_skip), Brand.onSurfaceMuted, onSkip)
    }
    Spacer(Modifier.height(Spacing.xxl))
    Image(painterResource(R.drawable.ic_brand_mark), contentDescription = null, modifier = Modifier.size(72.dp))
    Spacer(Modifier.height(Spacing.lg))
    Title(stringResource(R.string.auth_welcome_title), stringResource(R.string.auth_welcome_subtitle))
    Spacer(Modifier.height(Spacing.xl))
    GlassCard(modifier = Modifier.fillMaxWidth(), padding = 0.dp) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(R.drawable.ic_mail), contentDescription = null, modifier = Modifier.size(20.dp), tint = Brand.onSurfaceMuted)
            Spacer(Modifier.width(Spacing.md))
            // The placeholder is drawn under the text field in the same box, and only while the
            // e-mail is empty, so it disappears on the first keystroke.
            Box(Modifier.weight(1f)) {
                if (state.email.isEmpty()) {
                    Text(stringResource(R.string.auth_email_placeholder), color = Brand.onSurfaceMuted, style = MaterialTheme.typography.bodyLarge)
                }
                // The field shows state.email, so each keystroke has to round-trip through
                // setEmail before it appears.
                BasicTextField(
                    value = state.email,
                    onValueChange = vm::setEmail,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = Brand.onSurface),
                    cursorBrush = SolidColor(Brand.red),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { vm.requestOtp() }),
                )
            }
        }
    }
    Spacer(Modifier.height(Spacing.md))
    // While loading, the label switches to the sending text and the button is disabled, so a
    // second request cannot be started from it.
    PrimaryButton(
        stringResource(if (state.loading) R.string.auth_sending else R.string.auth_continue),
        onClick = { vm.requestOtp() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.loading,
    )
    ErrorText(state.error)
    // The divider and the Google button appear only when the view model reports Google sign-in as
    // enabled.
    if (vm.googleEnabled) {
        Spacer(Modifier.height(Spacing.lg))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).height(1.dp).background(Brand.border))
            Text(stringResource(R.string.auth_or), color = Brand.onSurfaceMuted, modifier = Modifier.padding(horizontal = Spacing.md), style = MaterialTheme.typography.bodyMedium)
            Box(Modifier.weight(1f).height(1.dp).background(Brand.border))
        }
        Spacer(Modifier.height(Spacing.lg))
        // The clickable is disabled during loading. Clip before background and border gives the
        // ripple and the fill the same 28 dp pill shape.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(Brand.glass2)
                .border(1.dp, Brand.border, RoundedCornerShape(28.dp))
                .clickable(enabled = !state.loading) { vm.signInWithGoogle(context) }
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(R.drawable.ic_google), contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(Spacing.sm))
            Text(stringResource(R.string.auth_google), color = Brand.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    Spacer(Modifier.height(Spacing.xxl))
    // Joins the four legal strings, colouring only the terms and privacy parts red.
    val legal = buildAnnotatedString {
        append(stringResource(R.string.auth_legal_prefix))
        withStyle(SpanStyle(color = Brand.red)) { append(stringResource(R.string.auth_legal_terms)) }
        append(stringResource(R.string.auth_legal_and))
        withStyle(SpanStyle(color = Brand.red)) { append(stringResource(R.string.auth_legal_privacy)) }
    }
    Text(legal, color = Brand.onSurfaceMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun OtpStep(state: AuthUiState, vm: AuthViewModel) {
    Row(Modifier.fillMaxWidth()) {
        // The round arrow does what system back does in this step: resetOtp returns to the e-mail
        // step.
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Brand.glass2)
                .border(1.dp, Brand.border, CircleShape)
                .clickable { vm.resetOtp() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.common_back), modifier = Modifier.size(18.dp), tint = Brand.onSurface)
        }
    }
    Spacer(Modifier.height(Spacing.xxl))
    // Any channel other than "email" counts as delivery to another device, which changes the
    // subtitle and hides the no-letter hint below. The subtitle is the e-mail prefix plus the
    // address, or the device label, which falls back to a generic device name when it is null.
    val byEmail = state.deliveryChannel == "email"
    // A code sent to another signed-in device shows up there, in its PendingVerificationHost.
    Title(
        stringResource(R.string.auth_otp_title),
        if (byEmail) stringResource(R.string.auth_otp_subtitle_prefix) + state.email
        else "Код отправлен на ваше устройство «${state.deviceLabel ?: "другое устройство"}». Откройте там приложение и введите код здесь.",
    )
    Spacer(Modifier.height(Spacing.xl))
    // The real text field is shrunk into a 1 dp box, so it keeps focus and the number keyboard
    // while the cells show its text. onDone verifies, like the button.
    BasicTextField(
        value = state.otpCode,
        onValueChange = vm::setOtpCode,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { vm.verifyOtp() }),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.Center) {
                Box(Modifier.size(1.dp)) { inner() }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // padEnd fills the row to six cells. For example, "123" becomes "123" plus
                    // three spaces, and the cell at index 3, the next to fill, gets the red
                    // border. With six digits no index equals the length, so no cell is red. A
                    // longer code is not padded and draws one cell per character.
                    state.otpCode.padEnd(6, ' ').forEachIndexed { i, d ->
                        Box(
                            Modifier
                                .size(width = 44.dp, height = 56.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Brand.surface)
                                .border(1.dp, if (i == state.otpCode.length) Brand.red else Brand.border, RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(d.toString(), color = Brand.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            }
        },
    )
    Spacer(Modifier.height(Spacing.xl))
    // Verify follows the same loading rule as Continue on the e-mail step: it is relabelled and
    // disabled.
    PrimaryButton(
        stringResource(if (state.loading) R.string.auth_verifying else R.string.auth_continue),
        onClick = { vm.verifyOtp() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.loading,
    )
    ErrorText(state.error)
    Spacer(Modifier.height(Spacing.lg))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Shown only for e-mail delivery; for the device channel the row holds just the resend
        // action.
        if (byEmail) Text(stringResource(R.string.auth_otp_no_letter), color = Brand.onSurfaceMuted, style = MaterialTheme.typography.bodyMedium)
        // TextAction has no enabled flag, so the loading check sits inside the lambda, and a tap
        // while loading does nothing.
        TextAction(stringResource(R.string.auth_otp_resend), Brand.red) { if (!state.loading) vm.requestOtp() }
    }
    // Makes the same call as back, leading to the e-mail step, where the address field can be
    // edited.
    TextAction(stringResource(R.string.auth_otp_change_email), Brand.onSurfaceMuted) { vm.resetOtp() }
}

/**
 * Both steps use this one centred title and muted subtitle pair.
 */
@Composable
private fun Title(title: String, subtitle: String) {
    Text(title, color = Brand.onSurface, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium)
    Spacer(Modifier.height(Spacing.xs))
    Text(subtitle, color = Brand.onSurfaceMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
}

@Composable
private fun ErrorText(error: String?) {
    // Returns before the spacer too, so no gap is left while there is no error.
    if (error == null) return
    Spacer(Modifier.height(Spacing.sm))
    Text(error, modifier = Modifier.fillMaxWidth(), color = Brand.red, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Clip comes before clickable so the ripple is rounded; padding after clickable makes the padded
 * area part of the touch target.
 */
@Composable
private fun TextAction(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(horizontal = Spacing.md, vertical = Spacing.sm),
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
