/*
 * Frame layout that draws a filled red circle over its content for a RedDot found in
 * RedDotRegistry by id. AppSettings.redDotState decides visibility: the layout stays hidden once
 * its dot's request is satisfied. Leaf dots are confirmed when a targeted event arrives, or when
 * the layout has drawn the dot and then turns invisible or gone. Non-leaf and forced dots
 * subscribe to RedDotEventBus and hide when a null-id broadcast finds their request satisfied.
 * Confirming a leaf broadcasts that null-id signal so other layouts can recheck. The dot's
 * position depends on a style type read from theme attributes.
 */
package com.belvirix.flexcilnote.ui.reddot

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.control.ViewMetrics
import app.mainui.ThemeAttrIds
import app.pdf.settings.AppSettings
import reddot.RedDot
import reddot.RedDotEventBus
import reddot.RedDotRegistry
import reddot.RedDotSignalEvent

class RedDotLayout : FrameLayout {
    private val dotPaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.FILL
    }

    private var redDotId: String = ""
    private var hidden: Boolean = true
    private var type = RedDotType.ETC
    private var buttonResId: Int = -1
    private val dotPaddingDp = 10

    /**
     * True only when the last dispatchDraw painted the dot. onVisibilityChanged uses it to tell a
     * dot that was on screen from one that was never drawn.
     */
    private var drawn = false

    private var verticalOffset: Float = 0f
    private var horizontalOffset: Float = 0f
    private var dotRadius: Float = 0f

    var buttonWidth: Int = 0
    var buttonHeight: Int = 0
    var buttonMarginStart: Int = 0

    /**
     * When true, hiding the layout does not confirm a leaf dot, and the leaf still subscribes to
     * the event bus.
     */
    private var forced: Boolean = false

    private var redDot: RedDot? = null

    /**
     * Padding captured when a TEXTVIEW layout becomes visible before its first dot draw.
     * dispatchDraw widens the saved right padding, and applyPadding restores it.
     */
    private var savedPaddingLeft = 0
    private var savedPaddingTop = 0
    private var savedPaddingRight = 0
    private var savedPaddingBottom = 0

    constructor(context: Context, attrs: AttributeSet?)
            : super(context, attrs, 0) {
        context.theme.obtainStyledAttributes(attrs, ThemeAttrIds.attrIdsPrimary, 0, 0).apply {
            try {
                verticalOffset = getDimension(5, 0f)
                horizontalOffset = getDimension(4, 0f)
                dotRadius = getDimension(6, 6f)
                redDotId = getString(3) ?: ""
                forced = getBoolean(2, false)
                buttonResId = getResourceId(1, -1)
                // Index 0, which is also the default when unset, selects NONE. 2 and 3 select the
                // button and text styles. Any other value leaves the field at ETC.
                when (getInteger(0, DEFAULT_STYLE_INDEX)) {
                    DEFAULT_STYLE_INDEX -> type = RedDotType.NONE
                    2 -> type = RedDotType.LEFT_DRAWABLE_BUTTON
                    3 -> type = RedDotType.TEXTVIEW
                }
            } finally {
                recycle()
            }
        }

        // An unknown id leaves the dot hidden, and a satisfied request keeps it hidden. Only
        // unsatisfied non-leaf or forced dots subscribe; a plain leaf is confirmed through
        // visibility changes instead.
        RedDotRegistry.findRedDot(redDotId).also {
            redDot = it
            if (it == null) {
                return@also
            }
            if (AppSettings.redDotState.isRedDotRequestSatisfied(it)) {
                hidden = true
                return@also
            }

            hidden = false

            if (it.isLeaf && !forced) {
                return@also
            }

            // Later removals rely on bound references to the same method on the same instance
            // comparing equal.
            RedDotEventBus.listeners.add(this::onReceiveEvent)
        }
    }

    /**
     * A null or empty id is a broadcast: the layout rechecks its request and, if it is now
     * satisfied, hides, restores padding and unsubscribes without rebroadcasting. A matching id on
     * a visible leaf confirms it, unsubscribes and rebroadcasts a null-id event. Other ids,
     * already hidden layouts and non-leaf dots ignore targeted events.
     */
    private fun onReceiveEvent(event: RedDotSignalEvent) {
        val targetId = event.redDotId
        if (targetId == null || targetId.isEmpty()) {
            val theRedDot = redDot
            if (theRedDot == null || !AppSettings.redDotState.isRedDotRequestSatisfied(theRedDot)) {
                return
            }
            hidden = true
            applyPadding()
            invalidate()
            RedDotEventBus.listeners.remove(this::onReceiveEvent)
            return
        }

        val theRedDot = redDot
        if (theRedDot == null || targetId != theRedDot.id) {
            return
        }

        if (hidden) {
            return
        }

        if (!theRedDot.isLeaf) {
            return
        }

        AppSettings.redDotState.addRedDotConfirmId(theRedDot.id)
        hidden = true
        invalidate()
        applyPadding()
        RedDotEventBus.listeners.remove(this::onReceiveEvent)
        RedDotEventBus.dispatchEvent(RedDotSignalEvent(null))
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        when (type) {
            RedDotType.LEFT_DRAWABLE_BUTTON -> {
                if (buttonResId == -1) {
                    return
                }
                val button = findViewById<Button>(buttonResId)
                if (button == null) {
                    return
                }

                // The button's size is only known after layout, so it is read in a posted task and
                // the dot is redrawn with the measured values.
                button.post {
                    buttonWidth = button.width
                    buttonHeight = button.height
                    buttonMarginStart =
                        (button.layoutParams as? LinearLayout.LayoutParams)?.marginStart ?: 0
                    invalidate()
                }
            }

            else -> {

            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        if (hidden) {
            drawn = false
            return
        }

        drawn = true

        val radius = dotRadius
        // Centers in pixels. For NONE with radius 6 and width 18, the center is (12, 6), touching
        // the top-right corner. For LEFT_DRAWABLE_BUTTON with margin 8, button 40x48, height 60,
        // radius 6 and zero offsets, the center is (48, 12); the (height - buttonHeight) / 2 part
        // uses integer division.
        val (cx, cy) = when (type) {
            RedDotType.NONE -> {
                (width - radius) to radius
            }

            RedDotType.LEFT_DRAWABLE_BUTTON -> {
                val buttonStart = buttonMarginStart + buttonWidth
                (buttonStart - horizontalOffset) to ((height - buttonHeight) / 2 + radius + verticalOffset)
            }

            RedDotType.TEXTVIEW -> {
                // widen the saved right padding so the text leaves room for the dot
                this.setPadding(
                    savedPaddingLeft,
                    savedPaddingTop,
                    savedPaddingRight + ViewMetrics.dpToPixel(dotPaddingDp),
                    savedPaddingBottom
                )
                (width - radius - horizontalOffset) to (verticalOffset + radius)
            }

            RedDotType.ETC -> {
                (width - radius - horizontalOffset) to (verticalOffset + radius)
            }
        }

        canvas.drawCircle(cx, cy, radius, dotPaint)
    }

    /**
     * On the first visible change before any draw, NONE shrinks its layout to a square three radii
     * wide and TEXTVIEW captures its padding. Once the dot has been drawn, turning invisible or
     * gone confirms a non-forced leaf and broadcasts the change.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)

        if (hidden) {
            return
        }

        if (!drawn && visibility == VISIBLE) {
            when (type) {
                RedDotType.NONE -> {
                    layoutParams?.also {
                        // For example, radius 6 gives an 18 px square.
                        val size = (dotRadius * 3).toInt()
                        it.height = size
                        it.width = size
                        layoutParams = it
                    }
                }

                RedDotType.TEXTVIEW -> {
                    savedPaddingLeft = paddingLeft
                    savedPaddingTop = paddingTop
                    savedPaddingRight = paddingRight
                    savedPaddingBottom = paddingBottom
                }

                else -> return
            }
        }

        if (drawn && (visibility == INVISIBLE || visibility == GONE)) {
            if (forced) {
                return
            }
            val theRedDot = redDot
            if (theRedDot == null || !theRedDot.isLeaf) {
                return
            }

            AppSettings.redDotState.addRedDotConfirmId(theRedDot.id)
            hidden = true
            invalidate()

            applyPadding()
            RedDotEventBus.dispatchEvent(RedDotSignalEvent(null))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val theRedDot = redDot
        if (hidden || theRedDot == null || (theRedDot.isLeaf && !forced)) {
            return
        }
        // Removing before adding leaves a single subscription even if the constructor or
        // bindRedDot already subscribed.
        RedDotEventBus.listeners.remove(this::onReceiveEvent)
        RedDotEventBus.listeners.add(this::onReceiveEvent)
    }

    override fun onDetachedFromWindow() {
        // The layout unsubscribes on detach so the bus stops reaching it; onAttachedToWindow
        // subscribes again.
        RedDotEventBus.listeners.remove(this::onReceiveEvent)
        super.onDetachedFromWindow()
    }

    /**
     * Only the right padding returns to its saved value, undoing the dot margin from dispatchDraw.
     * Other types keep their padding.
     */
    private fun applyPadding() {
        if (type != RedDotType.TEXTVIEW) {
            return
        }

        this.setPadding(
            paddingLeft,
            paddingTop,
            savedPaddingRight,
            paddingBottom
        )
    }

    /**
     * Unbinds the dot, hides and collapses the layout, and unsubscribes; bindRedDot can attach
     * another id afterwards.
     */
    fun reset() {
        redDotId = ""

        redDot = null
        forced = false
        hidden = true
        visibility = GONE

        RedDotEventBus.listeners.remove(this::onReceiveEvent)

        invalidate()
    }

    /**
     * Binding at run time always sets forced, so a leaf subscribes and is not confirmed by hiding.
     * An unknown id changes only redDotId, redDot and forced, leaving visibility and hidden as
     * they were.
     */
    fun bindRedDot(redDotId: String) {
        this.redDotId = redDotId

        this.redDot = RedDotRegistry.findRedDot(redDotId)
        forced = true
        redDot?.also {
            if (AppSettings.redDotState.isRedDotRequestSatisfied(it)) {
                visibility = GONE
                hidden = true
                return
            }

            visibility = VISIBLE
            RedDotEventBus.listeners.add(this::onReceiveEvent)
            hidden = false

            invalidate()
        }
    }

    companion object {
        const val DEFAULT_STYLE_INDEX = 0
    }
}
