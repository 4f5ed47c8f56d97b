// Stand-in for androidx.graphics:graphics-core (lowlatency.BufferInfo), which no registry here
// serves: the size of the buffer a callback draws into.
package androidx.graphics.lowlatency

class BufferInfo(val width: Int, val height: Int)
