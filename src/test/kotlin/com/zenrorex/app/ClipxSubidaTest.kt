/*
 * Uploads a generated two-second MP4 through the real SubidaMp4StudioWorker and checks each place
 * the result shows up: the worker output, the result notification's tap intent, the author's clip
 * list and thumbnail on the server, and the player screen. preparar runs before each test. It
 * starts WorkManager, writes the clip into the cache and registers its middle frame so the worker
 * can make a thumbnail. subir enqueues one request with that clip and blocks until the work ends.
 * cerrar shuts WorkManager down after each test. Uploading the same file twice must give back the
 * same clip id, flagged as already existing.
 */
package com.zenrorex.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.zenrorex.app.AyudaPerfiles.API
import com.zenrorex.app.AyudaPerfiles.esperar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ClipxSubidaTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * Assigned in preparar before every test, so both uploads in a test send the same file.
     */
    private lateinit var mp4: File

    @Before
    fun preparar() {
        ClipxApoyo.iniciarWorkManager(ctx)
        // The length of 2000 ms matches the "duracion" that subir sends and puts the middle frame
        // at 1,000,000 µs.
        mp4 = ClipxApoyo.crearMp4(File(ctx.cacheDir, "clip.mp4"), 2000)
        // The worker's thumbnail is the frame in the middle of the 2 s clip.
        ShadowMediaMetadataRetriever.addFrame(mp4.absolutePath, 1_000_000L, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
    }

    @After
    fun cerrar() = ClipxApoyo.cerrarWorkManager()

    /**
     * Enqueues one request and returns the last WorkInfo read, which is in a finished state:
     * SUCCEEDED, FAILED or CANCELLED.
     */
    private fun subir(usuario: Int, titulo: String): WorkInfo {
        val pedido = OneTimeWorkRequestBuilder<SubidaMp4StudioWorker>().setInputData(workDataOf(
            "ruta" to mp4.absolutePath, "usuario" to usuario, "duracion" to 2000L,
            "titulo" to titulo, "descripcion" to "Recién salido del estudio", "xtags" to "#cumbia")).build()
        val wm = WorkManager.getInstance(ctx)
        wm.enqueue(pedido)
        var info: WorkInfo? = null
        // The lambda saves each WorkInfo it reads into info, so the caller gets the one that ended
        // the wait; get() blocks on the future.
        esperar { info = wm.getWorkInfoById(pedido.id).get(); info!!.state.isFinished }
        return info!!
    }

    @Test
    fun subidaSeVeEnElPerfilYSeReproduce() {
        val autor = AyudaPerfiles.crearUsuario("DJ Subida").id
        val primera = subir(autor, "Mi primer ClipX")
        assertEquals(WorkInfo.State.SUCCEEDED, primera.state)
        // A default of 0 makes a missing key fail the id > 0 check.
        val id = primera.outputData.getInt("clipx_id", 0)
        assertTrue(id > 0)
        // The default is true, so this passes only if the worker wrote false explicitly.
        assertFalse(primera.outputData.getBoolean("ya_existia", true))
        // Its result notification opens the player on the new clip.
        val aviso = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.last { it.contentIntent != null }
        // savedIntent is the Intent the PendingIntent wraps, so its target and extras can be
        // checked directly.
        val toque = shadowOf(aviso.contentIntent).savedIntent
        assertEquals(ClipxActivity::class.java.name, toque.component!!.className)
        // The worker outputs the id as an Int, while the intent carries it as a Long.
        assertEquals(id.toLong(), toque.getLongExtra("clipx_id", 0L))

        // The same file again: the server already has it.
        val segunda = subir(autor, "Mi primer ClipX")
        assertEquals(id, segunda.outputData.getInt("clipx_id", 0))
        // The default is false here, the reverse of the first upload, so a missing flag fails.
        assertTrue(segunda.outputData.getBoolean("ya_existia", false))

        // The author's list (what the public profile shows) holds it once, with its thumbnail.
        val videos = JSONObject(URL(API + "clipx/obtener_videos_perfil.php?usuario_id=$autor").readText()).getJSONArray("videos")
        assertEquals(1, videos.length())
        assertEquals(id.toLong(), videos.getJSONObject(0).getLong("id"))
        // Fetching the thumbnail URL the server listed, and getting a 200 with a non-empty body,
        // shows the frame reached the server.
        val miniatura = URL(videos.getJSONObject(0).getString("miniatura")).openConnection() as HttpURLConnection
        assertEquals(200, miniatura.responseCode)
        assertTrue(miniatura.inputStream.readBytes().isNotEmpty())

        // The profile card's tap opens the player on that clip.
        val abrir = Intent(ctx, ClipxActivity::class.java)
            .putExtra("clipx_autor_perfil_id", autor.toLong()).putExtra("clipx_id", id.toLong())
        // use closes the activity controller when the block ends.
        Robolectric.buildActivity(ClipxActivity::class.java, abrir).setup().use { c ->
            val a = c.get()
            // The title arrives asynchronously, so the check polls until it matches.
            esperar { a.findViewById<TextView>(R.id.txtTituloClipx).text.toString() == "Mi primer ClipX" }
            assertEquals("@DJ Subida", a.findViewById<TextView>(R.id.txtUsuario).text.toString())
            val player = a.findViewById<PlayerView>(R.id.videoClipx).player!!
            // The player streams from the server's URL for this id, not from the local file.
            assertEquals(API + "clipx/servir_video_clipx.php?id=$id&tipo=video",
                player.currentMediaItem!!.localConfiguration!!.uri.toString())
            assertTrue(player.playWhenReady)
            a.findViewById<android.view.View>(R.id.btnCrearClipx).performClick()
            assertEquals(ClipxEditorActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun sinTituloLaSubidaSeRechaza() {
        // A title of only spaces counts as missing, so the work ends FAILED.
        val fallida = subir(AyudaPerfiles.crearUsuario("DJ Sin Título").id, "  ")
        assertEquals(WorkInfo.State.FAILED, fallida.state)
    }
}
