package app.callbacks2

/**
 * A template row in a list. The template folder helpers ask it which kind of template it shows,
 * so each subclass answers from its own fields (the constructor arguments are not kept here).
 */
abstract class BaseListItem(
    name: String,
    isPlanner: Boolean,
    isCustomTemplate: Boolean
) {
    abstract fun isPlannerItem(): Boolean

    abstract fun isCustomItem(): Boolean
}
