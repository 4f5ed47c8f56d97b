package geometry

import android.graphics.RectF

/**
 * 路径段: 起点与终点, 该路径在坐标系上占据的边界矩形, 缩放尺寸以及缩放后的贝塞尔曲线
 */
data class PathRegionSegment(
    val start: SplitBezierMakerPoint,
    val end: SplitBezierMakerPoint,
    val scaledPtRect: RectF,
    val scaleSize: Float,
    val scaledBezier: CubicBezier?
)
