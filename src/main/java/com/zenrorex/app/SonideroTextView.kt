/*
 * Draws single-line centred text as a layered gold logo, with a thin wing ornament on each side of
 * the text. `onSizeChanged` builds a vertical gold gradient sized to the view's height, and
 * `onDraw` uses it. `onDraw` first draws the wings and then calls the superclass draw three times:
 * a wide dark-red stroke, a narrower bright-red stroke, and a gradient fill. Between passes it
 * changes the shared text `paint` and the text colour, and it returns the paint to a plain fill
 * state at the end.
 */
package com.zenrorex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView

class SonideroTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var gradienteDorado: LinearGradient? = null
    private val pinturaAlas = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    init {
        // Forces software rendering for this view.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC)
        maxLines = 1
        isSingleLine = true
        setPadding(dp(4), dp(5), dp(4), dp(5))
        // The shadow is cleared on both the view and the paint, so none of the three passes draws
        // a shadow.
        setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
        paint.clearShadowLayer()
        paint.isAntiAlias = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // With zero height the previous gradient is kept, or it stays null, and the fill pass then
        // uses the plain gold text colour.
        if (h <= 0) return
        // Vertical gradient from the top of the view to its bottom. For h = 100 the six stops fall
        // at y = 0, 22, 42, 52, 72 and 100.
        gradienteDorado = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            intArrayOf(
                Color.rgb(255, 250, 210),
                Color.rgb(255, 220, 60),
                Color.rgb(175, 105, 0),
                Color.rgb(255, 242, 145),
                Color.rgb(210, 140, 5),
                Color.rgb(100, 55, 0)
            ),
            floatArrayOf(0f, 0.22f, 0.42f, 0.52f, 0.72f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        // The wings are drawn first so that the text passes paint over them.
        dibujarAlas(canvas)

        paint.shader = null
        paint.clearShadowLayer()
        paint.style = Paint.Style.STROKE
        // A stroke is centred on the glyph outline, so this 7dp stroke reaches 3.5dp outside each
        // glyph.
        paint.strokeWidth = dpFloat(7f)
        setTextColor(Color.rgb(125, 0, 0))
        super.onDraw(canvas)

        paint.shader = null
        paint.clearShadowLayer()
        paint.style = Paint.Style.STROKE
        // This 4dp stroke reaches 2dp outward, which leaves a 1.5dp dark-red rim from the first
        // pass showing around it.
        paint.strokeWidth = dpFloat(4f)
        setTextColor(Color.rgb(255, 25, 15))
        super.onDraw(canvas)

        paint.clearShadowLayer()
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0f
        setTextColor(Color.rgb(255, 210, 45))
        // While a shader is set it supplies the fill colours, so the solid gold only appears when
        // `gradienteDorado` is null.
        paint.shader = gradienteDorado
        super.onDraw(canvas)

        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0f
        paint.clearShadowLayer()
    }

    private fun dibujarAlas(canvas: Canvas) {
        // Null, empty or whitespace-only text draws no wings.
        val texto = text?.toString()?.trim() ?: return
        if (texto.isEmpty()) return

        val anchoTexto = paint.measureText(texto)
        val cx = width / 2f
        val cy = height / 2f
        val mitadTxt = anchoTexto / 2f
        val paddingTxt = dpFloat(1f)     // margen alrededor del texto
        val gapAla = dpFloat(3.5f)        // separación ala-texto
        val margenAla = dpFloat(3f)       // margen desde borde izquierdo

        // Worked example at density 1, with width 300 and text width 100: cx = 150, so finIzq =
        // 150 − 50 − 3.5 − 1 = 95.5, iniDer = 204.5 and finDer = 297.
        val finIzq = cx - mitadTxt - gapAla - paddingTxt
        val iniDer = cx + mitadTxt + gapAla + paddingTxt
        val finDer  = width.toFloat() - dpFloat(3f)

        // A wing is drawn only when its span exceeds 6dp. In the example the left span is 92.5 and
        // the right span is 92.5, so both wings are drawn.
        if (finIzq - margenAla > dpFloat(6f)) dibujarAlaIzquierda(canvas, margenAla, finIzq, cy)
        if (finDer - iniDer > dpFloat(6f)) dibujarAlaDerecha(canvas, iniDer, finDer, cy)
    }

    /**
     * Each feather runs from ±2dp at the outer end up to a ±9dp tip placed 38% of the way toward
     * the text, then back to ±4dp at the end next to the text.
     */
    private fun dibujarAlaIzquierda(canvas: Canvas, inicioX: Float, finalX: Float, cy: Float) {
        val ala = finalX - inicioX
        if (ala <= 0f) return

        pinturaAlas.shader = null
        pinturaAlas.color = Color.rgb(225, 183, 45)
        pinturaAlas.strokeWidth = dpFloat(1.8f)

        // Vena horizontal
        canvas.drawLine(inicioX, cy, finalX, cy, pinturaAlas)

        // Pluma superior: punta hacia ARRIBA (apunta hacia arriba del texto)
        val pSup = Path()
        pSup.moveTo(inicioX, cy - dpFloat(2f))
        pSup.lineTo(inicioX + ala * 0.38f, cy - dpFloat(9f))   // punta alta
        pSup.lineTo(finalX, cy - dpFloat(4f))
        canvas.drawPath(pSup, pinturaAlas)

        // Pluma inferior: punta hacia ABAJO (apunta hacia abajo del texto)
        val pInf = Path()
        pInf.moveTo(inicioX, cy + dpFloat(2f))
        pInf.lineTo(inicioX + ala * 0.38f, cy + dpFloat(9f))   // punta baja
        pInf.lineTo(finalX, cy + dpFloat(4f))
        canvas.drawPath(pInf, pinturaAlas)

        // Detalles internos (venas divergentes)
        val xMed = inicioX + ala * 0.18f
        canvas.drawLine(xMed, cy - dpFloat(4f), finalX, cy - dpFloat(2f), pinturaAlas)
        canvas.drawLine(xMed, cy + dpFloat(4f), finalX, cy + dpFloat(2f), pinturaAlas)
    }

    /**
     * Mirror of the left wing: positions are measured back from `finalX`, so the tips and vein
     * starts sit toward the outer edge.
     */
    private fun dibujarAlaDerecha(canvas: Canvas, inicioX: Float, finalX: Float, cy: Float) {
        val ala = finalX - inicioX
        if (ala <= 0f) return

        pinturaAlas.shader = null
        pinturaAlas.color = Color.rgb(225, 183, 45)
        pinturaAlas.strokeWidth = dpFloat(1.8f)

        // Vena horizontal
        canvas.drawLine(inicioX, cy, finalX, cy, pinturaAlas)

        // Pluma superior: punta hacia ARRIBA (apunta hacia arriba del texto)
        val pSup = Path()
        pSup.moveTo(inicioX, cy - dpFloat(4f))
        pSup.lineTo(finalX - ala * 0.38f, cy - dpFloat(9f))    // punta alta
        pSup.lineTo(finalX, cy - dpFloat(2f))
        canvas.drawPath(pSup, pinturaAlas)

        // Pluma inferior: punta hacia ABAJO (apunta hacia abajo del texto)
        val pInf = Path()
        pInf.moveTo(inicioX, cy + dpFloat(4f))
        pInf.lineTo(finalX - ala * 0.38f, cy + dpFloat(9f))    // punta baja
        pInf.lineTo(finalX, cy + dpFloat(2f))
        canvas.drawPath(pInf, pinturaAlas)

        // Detalles internos (venas divergentes)
        val xMed = finalX - ala * 0.18f
        canvas.drawLine(inicioX, cy - dpFloat(2f), xMed, cy - dpFloat(4f), pinturaAlas)
        canvas.drawLine(inicioX, cy + dpFloat(2f), xMed, cy + dpFloat(4f), pinturaAlas)
    }

    /**
     * The `toInt` conversion truncates. For example, at density 2.625, dp(5) = 13.125, which
     * becomes 13.
     */
    private fun dp(valor: Int): Int = (valor * resources.displayMetrics.density).toInt()
    private fun dpFloat(valor: Float): Float = valor * resources.displayMetrics.density
}
