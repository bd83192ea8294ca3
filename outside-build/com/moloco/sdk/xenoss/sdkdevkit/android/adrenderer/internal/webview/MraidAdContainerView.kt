/*
 * Shows one ad content view, chosen from the ad view model's state, beneath a full-size ad screen
 * view inside a black frame. While the view is attached to a window, a main-thread coroutine
 * collects the model's state flow and passes each state to setAdState. That method builds a
 * web-rendered view, a compose view or nothing, and cross-fades it in place of the previous
 * content. Close requests pass through tryClose, which is gated by a flag shared with the web
 * renderer.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.transition.Fade
import android.transition.TransitionManager
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.ui.unit.Dp
import com.moloco.sdk.R
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.Scheduling
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdUiEvent
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdScreenView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdScreen
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.ComposeAdView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.RenderParams
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.events.interaction.ButtonEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.CoroutineContext

/**
 * Container view that shows the ad content matching the current [AdViewModel] state
 * underneath the ad screen view.
 */
@SuppressLint("ViewConstructor")
internal class MraidAdContainerView(
    context: Context,
    private val adViewModel: AdViewModel,
    val webView: WebView,
    private val renderType: Int,
    private val onButtonRendered: (ButtonEvent) -> Unit,
    private val onClose: () -> Unit,
    private val adWebViewRenderer: (
        Context,
        WebView,
        Int,
        MutableStateFlow<Boolean>,
        (ButtonEvent) -> Unit,
        () -> Unit,
        () -> Unit,
        RenderParams?,
        Dp,
        Boolean
    ) -> View,
    private val renderParams: RenderParams?,
    screenFactory: ((
        Context,
        Flow<AdUiEvent>,
        () -> Unit,
        (ButtonEvent) -> Unit,
        () -> Unit
    ) -> AdScreen)?,
    fallbackScreenFactory: ((
        Context,
        Flow<AdUiEvent>,
        () -> Unit,
        (ButtonEvent) -> Unit,
        () -> Unit,
    ) -> AdScreen)?,
    private val onCloseOrSkipButtonShown: () -> Unit
) : FrameLayout(context) {

    /**
     * Created on each attach and cancelled and cleared on detach, so state collection runs only
     * while the view is in a window.
     */
    private var coroutineScope: CoroutineScope? = null
    private val mainContext: CoroutineContext = Scheduling.get().mainImmediate

    private var contentView: View? = null

    /**
     * Last state applied; setAdState ignores any state equal to it.
     */
    private var adState: AdViewModel.AdState? = null

    /**
     * Starts true only when renderType is 0. The same flow instance is handed to the web renderer,
     * so its value may change there.
     */
    private val isCloseEnabled = MutableStateFlow(renderType == 0)

    private val adScreenView = AdScreenView(
        context,
        adViewModel,
        screenFactory,
        fallbackScreenFactory
    )


    init {
        setBackgroundColor(Color.BLACK)
        contentDescription = "MraidAdContainerScreen"
        tag = "MraidAdContainerScreen"
        // The ad screen view is the reference child that content views are inserted beneath.
        addView(adScreenView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new Job on every attach, because the previous scope was cancelled on detach and cannot
        // be reused.
        coroutineScope = CoroutineScope(Job() + mainContext)
        coroutineScope?.launch {
            adViewModel.adStateFlow().collect { adState ->
                setAdState(adState)
            }
        }
    }

    override fun onDetachedFromWindow() {
        coroutineScope?.cancel()
        coroutineScope = null
        super.onDetachedFromWindow()
    }

    /**
     * Does nothing while isCloseEnabled is false; the web renderer's close callback also goes
     * through here.
     */
    fun tryClose() {
        if (isCloseEnabled.value) {
            onClose()
        }
    }

    fun setAdState(adState: AdViewModel.AdState?) {
        if (this.adState == adState) return
        // Each web or compose state builds a new view. None, Error and null give no content view.
        val newView = when (adState) {
            is AdViewModel.AdState.WebAd -> adWebViewRenderer(
                context,
                webView,
                renderType,
                isCloseEnabled,
                onButtonRendered,
                { tryClose() },
                {
                    MolocoLogger.info(
                        "AdWebViewRenderer",
                        "Skip button shown callback triggered in MraidAdContainerView"
                    )
                    onCloseOrSkipButtonShown()
                },
                renderParams,
                defaultSpacing,
                true
            )

            is AdViewModel.AdState.ComposeAd -> ComposeAdView(
                context, adState.decoder(), null, null
            )

            is AdViewModel.AdState.None, is AdViewModel.AdState.Error, null -> null
        }

        // Recorded before the view comparison, so an equal state arriving later is skipped even
        // when no view changed.
        this.adState = adState

        // A freshly built view never equals the old one, so this returns only when both are null,
        // for example None followed by Error, and no fade runs.
        if (contentView == newView) return

        val duration =
            resources.getInteger(R.integer.moloco_vast_renderer_crossfade_duration_ms)
        // Must start before removeView and addView so that both the removal and the insertion are
        // animated.
        TransitionManager.beginDelayedTransition(
            this,
            Fade().setDuration(duration.toLong())
        )

        contentView?.let { removeView(it) }
        contentView = null

        // With the ad screen view at index 0, the new view takes index 0 and pushes it to index 1.
        if (newView != null) {
            // Inserted below the ad screen view so that it stays on top.
            addView(
                newView,
                indexOfChild(adScreenView),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            )
            contentView = newView
        }
    }

    companion object
}
