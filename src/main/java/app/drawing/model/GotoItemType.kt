package app.drawing.model

/** What an outline entry does when tapped; value is what Outline.actionType stores. */
enum class GotoItemType(val value: Int) {
    none(0),
    goto_(1)
}
