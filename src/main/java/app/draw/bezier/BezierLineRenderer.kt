/*
 * Draws quadratic Bezier strokes with OpenGL ES 2.0 as chains of filled circles whose width
 * changes along each curve. draw uploads the color only when it changes and then sets the matrix.
 * For each BezierQuad it samples points once into sampledPoints, then renders every drawingStep-th
 * sample as a triangle fan. GL ids use -1 for none, and release deletes those that exist and
 * resets the color cache and ready flag.
 */
package app.draw.bezier

import android.graphics.Color
import android.opengl.GLES20
import app.drawing2.StrokePoint
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sin

class BezierLineRenderer {

    var ready = false

    /**
     * Last color sent to the color uniform; null forces the next draw to upload it again.
     */
    var lastColor: Color? = null

    var vertexShader = -1
    var fragmentShader = -1
    var program = -1

    var positionHandle = -1
    var mvpMatrixHandle = -1
    var colorHandle = -1

    fun draw(
        mvpMatrix: FloatArray,
        bezierLines: ArrayList<BezierQuad>,
        color: Color,
        drawingStep: Int,
    ) {
        val alpha = color.alpha()

        // update color
        if (lastColor != color) {
            // red(), green(), blue() and alpha() give float components for the vec4 uniform.
            val colors = floatArrayOf(
                color.red(),
                color.green(),
                color.blue(),
                alpha
            )
            GLES20.glUniform4fv(
                this@BezierLineRenderer.colorHandle,
                1, colors, 0
            )

            lastColor = color
        }

        GLES20.glUniformMatrix4fv(
            this@BezierLineRenderer.mvpMatrixHandle,
            1, false, mvpMatrix, 0
        )
        GLES20.glEnableVertexAttribArray(
            this@BezierLineRenderer.positionHandle
        )

        for (drawOffToOn in bezierLines) {
            val bezier = drawOffToOn

            // Samples are computed once per quad and cached; a zero-length curve caches nothing
            // and draws an empty list.
            val samples = bezier.sampledPoints ?: let {
                val points = ArrayList<StrokePoint>()

                val bezierLength = bezier.length
                if (bezierLength != 0f) {
                    // One step per unit of length: length 3.5 gives i = 0..3 and t = 0, 0.286,
                    // 0.571, 0.857, so t stays below 1.
                    val deltaT = 1.0f / bezierLength
                    val startPt = bezier.startPt
                    val controlPt = bezier.controlPt
                    val endPt = bezier.endPt

                    var weight = startPt.width
                    // Width changes by this amount per sample, from the start width toward the end
                    // width.
                    val slopeOfWeight =
                        (endPt.width - startPt.width) / bezierLength

                    var i = 0
                    while (i < bezierLength) {
                        val intervalT = i * deltaT
                        val coeff1 = 1 - intervalT

                        val x1 = startPt.x
                        val y1 = startPt.y
                        // Terms of (1-t)^2*P0 + 2(1-t)t*P1 + t^2*P2, with x4 as the (1-t)^2 weight
                        // on the start point.
                        val x2 = 2 * coeff1 * intervalT * controlPt.x
                        val y2 = 2 * coeff1 * intervalT * controlPt.y
                        val x3 = intervalT * intervalT * endPt.x
                        val y3 = intervalT * intervalT * endPt.y
                        val x4 = coeff1 * coeff1
                        val x = x1 * x4 + x2 + x3
                        val y = y1 * x4 + y2 + y3

                        points.add(StrokePoint(x, y, weight))
                        i++
                        weight += slopeOfWeight
                    }
                    bezier.sampledPoints = points
                }
                points
            }

            // drawingStep must be positive, because index % 0 throws ArithmeticException; a step
            // of 3 draws samples 0, 3, 6 and so on.
            samples.forEachIndexed { index, point ->
                if (index % drawingStep != 0) {
                    return@forEachIndexed
                }

                val centerX = point.x
                val centerY = point.y
                val radius = point.width * 0.5f

                // Rim point count is clamped to 6..12 from the radius: radius 3 gives 6, 8.7 gives
                // 8 and 20 gives 12.
                val resolution = Math.min(12, Math.max(6, radius.toInt()))

                // Layout is the center, then the rim points, then the first rim point again so the
                // fan closes.
                val vertices =
                    FloatArray((resolution + 2) * 2)
                vertices[0] = centerX
                vertices[1] = centerY
                val angle = (2 * Math.PI / resolution).toFloat()
                run {
                    var i = 1
                    while (i <= resolution) {
                        vertices[2 * i] =
                            (centerX + radius * cos(angle * (i - 1))).toFloat()
                        vertices[2 * i + 1] =
                            (centerY + radius * sin(angle * (i - 1))).toFloat()
                        i++
                    }
                }

                vertices[(resolution + 1) * 2] = vertices[2]
                vertices[(resolution + 1) * 2 + 1] = vertices[3]

                // Each dot gets a new native-order direct buffer; position is reset through Buffer
                // so GL reads from the first vertex.
                val vertexBuffer = ByteBuffer
                    .allocateDirect(vertices.size * Float.SIZE_BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                    .put(vertices)
                (vertexBuffer as Buffer).position(0)
                GLES20.glVertexAttribPointer(
                    0, 2,
                    GLES20.GL_FLOAT, false, 0, vertexBuffer
                )
                GLES20.glDrawArrays(
                    GLES20.GL_TRIANGLE_FAN,
                    0, 2 + resolution
                )
            }
        }
        GLES20.glDisableVertexAttribArray(
            this@BezierLineRenderer.positionHandle
        )
    }

    fun release() {
        if (vertexShader != -1) {
            GLES20.glDeleteShader(vertexShader)
            vertexShader = -1
        }
        if (fragmentShader != -1) {
            GLES20.glDeleteShader(fragmentShader)
            fragmentShader = -1
        }
        if (program != -1) {
            GLES20.glDeleteProgram(program)
            program = -1
        }
        lastColor = null
        ready = false
    }
}
