package app.drawing3

import app.settings.ToolItemConfig

/** The pen list lays out one row per pen shown on the toolbar. */
val ToolItemConfig.columnCount: Int get() = visiblePenCount
