/*
 * Builds a fixed set of red-dot trees once, when the object is first used, and finds any node in
 * them by id.
 */
package reddot

object RedDotRegistry {
    val redDots = ArrayList<RedDot>()
    /**
     * For example, "reddot_filem_setting" contains lab_menu, which holds low_latency and
     * shape_menu. The last two dots are roots with no children.
     */
    init {
        run {
            val dotLowLatency = RedDot("reddot_filem_setting_lab_menu_low_latency")
            val dotShape = RedDot("reddot_filem_setting_shape_menu")
            val dotLab = RedDot("reddot_filem_setting_lab_menu", arrayOf(dotLowLatency, dotShape).toList())
            redDots.add(arrayOf(dotLab).toList().let { RedDot("reddot_filem_setting", it) })
        }
        run {
            val dotMgr = RedDot("reddot_writingview_setting_pentoolbar_management")
            redDots.add(arrayOf(dotMgr).toList().let { RedDot("reddot_writingview_setting", it) })
        }
        run {
            val dotErase = RedDot("reddot_pentoolbar_erase")
            val dotDot = RedDot("pentoolbar_dot")
            redDots.add(dotErase)
            redDots.add(dotDot)
        }
    }

    /**
     * Roots are searched in the order added, and each one at every depth. The first node with the
     * id is returned, or null if none has it.
     */
    fun findRedDot(reqRedDotId : String) : RedDot? {
        var findRedDot : RedDot? = null
        for (redDot in redDots) {
            val res = redDot.findById(reqRedDotId)
            if (res != null) {
                findRedDot = res
                break
            }
        }
        return findRedDot
    }
}
