/*
 * Records a prior draw with its interval and backbuffer time; toString prints a GLFBR_ prefixed
 * name.
 */
package app.draw.bezier

data class PreviousDrawInfo(
    val drawInfo: GlFbrDrawInfo,
    val drawnInterval: Int,
    val drawnOnBackbufferTime: Long,
) {
    override fun toString(): String =
        "GLFBR_PrevDrawInfo(drawInfo=$drawInfo, drawnInterval=$drawnInterval, drawnOnBackbufferTime=$drawnOnBackbufferTime)"
}
