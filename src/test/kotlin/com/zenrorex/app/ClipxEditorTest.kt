package com.zenrorex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportResult
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.zenrorex.app.AyudaPerfiles.API
import com.zenrorex.app.AyudaPerfiles.esperar
import com.zenrorex.app.ClipxEditorActivity.UnionExport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ClipxEditorTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val uri = Uri.parse("file:///sdcard/Movies/editor.mp4")

    /** The editor with a 9 s video picked through its own button. */
    private fun editorConVideo(): ActivityController<ClipxEditorActivity> {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "9000")
        val c = Robolectric.buildActivity(ClipxEditorActivity::class.java).setup()
        val a = c.get()
        a.findViewById<View>(R.id.btnSeleccionarVideo).performClick()
        val pedido = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
        esperar { a.findViewById<TextView>(R.id.txtResumenRecortes).text.startsWith("1 piezas") }
        return c
    }

    /** A drag over the thumbnails from one fraction of the strip to another (cuts that range out). */
    private fun cortar(a: ClipxEditorActivity, desde: Float, hasta: Float) {
        val t = a.findViewById<View>(R.id.timelineClipx)
        val y = 55f * a.resources.displayMetrics.density
        for ((accion, f) in listOf(MotionEvent.ACTION_DOWN to desde, MotionEvent.ACTION_MOVE to hasta, MotionEvent.ACTION_UP to hasta))
            t.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), accion, f * t.width, y, 0))
    }

    private fun valores(a: ClipxEditorActivity, ms: Long) = FloatArray(9).also { a.transformacionExport().getMatrix(ms * 1000L).getValues(it) }.toList()

    private fun composicion() = Composition.Builder(EditedMediaItemSequence.Builder(EditedMediaItem.Builder(MediaItem.fromUri(uri)).build()).build()).build()

    @Test
    fun cortaEnTresPiezasConDosUnionesQueAnimanYReposan() = editorConVideo().use { c ->
        val a = c.get()
        cortar(a, 0.2f, 0.3f)
        cortar(a, 0.6f, 0.7f)
        assertEquals("3 piezas · 2 uniones · 7.2 s · efecto NINGUNO", a.findViewById<TextView>(R.id.txtResumenRecortes).text.toString())
        assertEquals(listOf(UnionExport(1800, 700, "ZOOM_IN"), UnionExport(4500, 700, "ZOOM_IN")), a.unionesExport())
        val player = a.exoPlayer!!
        assertEquals(3, player.mediaItemCount)
        assertEquals(2700L, player.getMediaItemAt(1).clippingConfiguration.startPositionMs)

        // The first cut's glyph: its union becomes SLIDE_LEFT; the base effect ZOOM, medium.
        val t = a.findViewById<View>(R.id.timelineClipx)
        t.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.2f * t.width, 4f, 0))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ClipxEditorActivity.TIPOS_UNION.indexOf("SLIDE_LEFT"))
        a.findViewById<View>(R.id.btnHerramientaFx).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ClipxEditorActivity.EFECTOS.indexOf("ZOOM"))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("SLIDE_LEFT", a.unionesExport()[0].tipo)

        // Inside a union the matrix moves; once it is over it is the rest matrix again.
        val reposo = valores(a, 1000)
        assertEquals(1.08f, reposo[0], 1e-4f)
        assertNotEquals(reposo, valores(a, 1900))
        assertEquals(reposo, valores(a, 2600))
        assertNotEquals(reposo, valores(a, 4600))
        assertEquals(reposo, valores(a, 5300))

        // Undo brings the last edit back (ZOOM off), and again the union.
        a.findViewById<View>(R.id.btnDeshacerEditor).performClick()
        a.findViewById<View>(R.id.btnDeshacerEditor).performClick()
        assertEquals("ZOOM_IN", a.unionesExport()[0].tipo)
    }

    @Test
    fun arrastrarLaDuracionDeUnaUnionEsUnSoloPaso() = editorConVideo().use { c ->
        val a = c.get()
        cortar(a, 0.2f, 0.3f)
        val t = a.findViewById<View>(R.id.timelineClipx)
        val d = a.resources.displayMetrics.density
        fun toque(accion: Int, x: Float, y: Float) =
            t.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), accion, x, y, 0))
        val corte = 0.2f * t.width
        toque(MotionEvent.ACTION_DOWN, corte, 55f * d)
        toque(MotionEvent.ACTION_UP, corte, 55f * d)
        val generacion = a.generacionPreviewContinuo

        // The handle to the right of the cut, dragged to 1.0 s and then 1.5 s from it.
        val y = t.height - 39f * d
        val paso = t.width * 0.06f / 2000f
        toque(MotionEvent.ACTION_DOWN, corte + maxOf(700 * paso, 14f * d), y)
        toque(MotionEvent.ACTION_MOVE, corte + 1000 * paso, y)
        toque(MotionEvent.ACTION_MOVE, corte + 1500 * paso, y)
        toque(MotionEvent.ACTION_UP, corte + 1500 * paso, y)
        assertEquals(1500L, a.unionesExport()[0].duracionMs)
        assertEquals(generacion + 1, a.generacionPreviewContinuo)

        a.findViewById<View>(R.id.btnDeshacerEditor).performClick()
        assertEquals(700L, a.unionesExport()[0].duracionMs)
    }

    @Test
    fun vistaPreviaViejaSeDescartaYLaActualCambiaElReproductor() = editorConVideo().use { c ->
        val a = c.get()
        cortar(a, 0.2f, 0.3f)
        val player = a.exoPlayer!!
        player.seekTo(1, 500L)
        assertEquals(2300L, a.posicionEditadaActual())

        val vieja = ClipxApoyo.crearMp4(File(ctx.cacheDir, "vieja.mp4"), 8100)
        PreviewContinuoExportListener(a.generacionPreviewContinuo - 1, a, vieja, null).onCompleted(composicion(), ExportResult.Builder().build())
        assertFalse(vieja.exists())
        assertEquals(2, player.mediaItemCount)
        assertFalse(a.previewContinuoListo)

        val nueva = ClipxApoyo.crearMp4(File(ctx.cacheDir, "nueva.mp4"), 8100)
        PreviewContinuoExportListener(a.generacionPreviewContinuo, a, nueva, null).onCompleted(composicion(), ExportResult.Builder().build())
        assertTrue(a.previewContinuoListo)
        assertEquals(1, player.mediaItemCount)
        assertEquals(Uri.fromFile(nueva), player.currentMediaItem!!.localConfiguration!!.uri)
        assertEquals(2300L, player.currentPosition)
        assertEquals(2300L, a.posicionEditadaActual())
    }

    @Test
    fun publicaConTituloYRechazaSinTitulo() {
        ClipxApoyo.iniciarWorkManager(ctx)
        val autor = AyudaPerfiles.crearUsuario("DJ Editor").id
        ctx.getSharedPreferences("zenrorex_usuario", 0).edit().putInt("usuario_id", autor).commit()
        editorConVideo().use { c ->
            val a = c.get()
            // The continuous preview is ready: a file made here stands for its export.
            val vista = ClipxApoyo.crearMp4(File(ctx.cacheDir, "vista_previa.mp4"), 9000)
            PreviewContinuoExportListener(a.generacionPreviewContinuo, a, vista, null).onCompleted(composicion(), ExportResult.Builder().build())
            ShadowMediaMetadataRetriever.addFrame(File(ctx.filesDir, "clipx_publicado_vista_previa.mp4").path, 0L,
                Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888))
            val estado = a.findViewById<TextView>(R.id.txtEstadoClipx)
            a.findViewById<EditText>(R.id.edtDescripcionClipx).setText("Cortes y uniones")
            a.findViewById<View>(R.id.btnPublicarClipx).performClick()
            assertEquals("Escribe un título para tu ClipX.", estado.text.toString())
            assertTrue(WorkManager.getInstance(ctx).getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get().isEmpty())

            a.findViewById<EditText>(R.id.edtTituloClipx).setText("Mi ClipX editado")
            a.findViewById<EditText>(R.id.edtXtagClipx).setText("#cortes")
            a.findViewById<View>(R.id.btnPublicarClipx).performClick()
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.panelSubiendoClipx).visibility)
            esperar { estado.text.toString() == "✓ ClipX publicado." }
            assertEquals("100%", a.findViewById<TextView>(R.id.txtPorcentajeSubida).text.toString())
            val videos = JSONObject(URL(API + "clipx/obtener_videos_perfil.php?usuario_id=$autor").readText()).getJSONArray("videos")
            assertEquals("Mi ClipX editado", videos.getJSONObject(0).getString("titulo"))
            assertEquals("#cortes", videos.getJSONObject(0).getString("xtags"))
        }
        ClipxApoyo.cerrarWorkManager()
    }
}
