/*
 * Models a tree of red-dot markers keyed by string ids, where each node owns its children.
 * findById searches the tree depth first, and collectLeaves gathers its leaves.
 */
package reddot

import java.util.ArrayList

data class RedDot(
    public val id : String = "",
    public val childRedDot : List<RedDot> = ArrayList()
) {
    /**
     * The search is pre-order: this node first, then each child subtree in list order. With
     * duplicate ids the first hit wins, and null means no match.
     */
    fun findById(targetId : String) : RedDot? {
        if (id == targetId) {
            return this
        }
        // 타켓이 없으면 Null 리턴
        var retRedDot : RedDot? = null
        for (redDot in childRedDot) {
            val res = redDot.findById(targetId)
            if (res != null) {
                retRedDot = res
                break
            }
        }
        return retRedDot
    }

    val isLeaf : Boolean
        get() = childRedDot.size == 0

    companion object {
        /**
         * The list is appended to and never cleared, so calling this twice with the same list adds
         * each leaf twice.
         */
        fun collectLeaves(list : ArrayList<RedDot>, redDot : RedDot) {
            if (redDot.isLeaf == true) {
                list?.add(redDot)
            }
            for (dot in redDot.childRedDot) {
                collectLeaves(list, dot)
            }
        }
    }
}
