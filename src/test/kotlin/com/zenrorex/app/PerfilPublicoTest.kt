/*
 * Tests the public-profile flow against the server through AyudaPerfiles. A profile link resolves
 * to EnlacePerfilZenrorexActivity, which forwards the user id to MiPerfilActivity;
 * PerfilPublicoActivity then shows the user's name, location, rotating promotions and a paged grid
 * of clip cards. The first test seeds one banner and 25 clips, then checks the first page of 24,
 * the second page that adds the oldest clip, that clip's cover loading and what a card tap starts.
 * The second test feeds bad links and expects only a toast, with no activity started.
 */
package com.zenrorex.app

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrorex.app.AyudaPerfiles.esperar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PerfilPublicoTest {

    private fun enlace(id: String) = Intent(Intent.ACTION_VIEW,
        Uri.parse("https://perfiles.example/zenrorex/perfil/index.php?id=$id"))

    /**
     * An 8x6 PNG encoded on the JVM with ImageIO; it is uploaded only as clip 0's thumbnail, so
     * its cover can later be checked to decode into a bitmap.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test
    fun enlaceAbreElPerfilConPromocionesYVideosPorPaginas() {
        val u = AyudaPerfiles.crearUsuario("DJ Enlace")
        AyudaPerfiles.postJson(AyudaPerfiles.API + "guardar_banner.php", JSONObject()
            .put("usuario_id", u.id).put("diseno", 2).put("titulo", "Baile en Puebla ${u.id}")
            .put("frase", "Toda la noche").put("detalle", "Sábado 10 PM").put("imagen_banner_base64", ""))
        val primero = AyudaPerfiles.subirClip(u.id, "Clip 0", miniatura = png())
        // This makes 25 clips in all; with 24 on the first page, clip 0, the oldest, is the only
        // one left for page two.
        repeat(24) { AyudaPerfiles.subirClip(u.id, "Clip ${it + 1}") }

        // The link resolves to EnlacePerfilZenrorexActivity, which hands the id to MiPerfilActivity.
        val app = RuntimeEnvironment.getApplication()
        val destino = app.packageManager.resolveActivity(enlace("${u.id}"), 0)!!.activityInfo.name
        assertEquals(EnlacePerfilZenrorexActivity::class.java.name, destino)
        Robolectric.buildActivity(EnlacePerfilZenrorexActivity::class.java, enlace("${u.id}")).setup()
        // nextStartedActivity pops the Intent the link activity started, so it can be read only
        // once.
        val aPerfil = shadowOf(app).nextStartedActivity
        assertEquals(MiPerfilActivity::class.java.name, aPerfil.component!!.className)
        assertEquals(u.id.toLong(), aPerfil.getLongExtra("usuario_id_perfil", 0))

        // MiPerfilActivity hands another user's profile on as usuario_id.
        val perfil = Robolectric.buildActivity(PerfilPublicoActivity::class.java,
            Intent(app, PerfilPublicoActivity::class.java).putExtra("usuario_id", u.id.toLong())).setup().get()
        val grid = perfil.findViewById<LinearLayout>(R.id.contenedorCartelesVideos)
        // The grid holds rows that are LinearLayouts of cards; summing children over rows counts
        // cards no matter how many fit in a row.
        fun carteles() = (0 until grid.childCount).sumOf { (grid.getChildAt(it) as LinearLayout).childCount }
        val masVideos = perfil.findViewById<TextView>(R.id.btnCargarMasVideos)
        val promocion = perfil.findViewById<TextView>(R.id.txtNombrePromocion)
        // All three loads are asynchronous, so this waits until 24 cards, the more button and a
        // promotion are present together.
        esperar { carteles() == 24 && masVideos.visibility == View.VISIBLE && promocion.text.isNotEmpty() }
        assertEquals("DJ Enlace", perfil.findViewById<TextView>(R.id.txtNombrePublico).text.toString())
        assertEquals("Puebla, México", perfil.findViewById<TextView>(R.id.txtUbicacionPublica).text.toString())
        // Promotions rotate every 7 s; this user's banner is among them.
        val titulos = mutableSetOf<String>()
        repeat(10) {
            titulos += promocion.text.toString()
            // Advances the main looper's clock by one rotation period; the ten samples cover the
            // first title plus nine rotations, and the banner only has to appear among them.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7))
        }
        assertTrue(titulos.toString(), "Baile en Puebla ${u.id}" in titulos)

        // Page two holds clip 0, the oldest, whose cover comes from servir_video_clipx.php?tipo=miniatura.
        masVideos.performClick()
        esperar { carteles() == 25 }
        // After the last page, the button is hidden.
        assertEquals(View.GONE, masVideos.visibility)
        val ultimaFila = grid.getChildAt(grid.childCount - 1) as LinearLayout
        // The last card of the last row is clip 0, because cards run from newest to oldest.
        val cartelCero = ultimaFila.getChildAt(ultimaFila.childCount - 1) as LinearLayout
        // The card's first child is a FrameLayout whose first child is the cover image.
        val portadaCero = (cartelCero.getChildAt(0) as FrameLayout).getChildAt(0) as ImageView
        esperar { portadaCero.drawable is BitmapDrawable }

        // A card opens ClipxActivity on that clip.
        cartelCero.performClick()
        val aClip = shadowOf(perfil).nextStartedActivity
        assertEquals(ClipxActivity::class.java.name, aClip.component!!.className)
        assertEquals(primero.toLong(), aClip.getLongExtra("clipx_id", 0))
        assertEquals(u.id.toLong(), aClip.getLongExtra("clipx_autor_perfil_id", 0))
    }

    @Test
    fun enlaceSinIdValidoSoloAvisa() {
        val app = RuntimeEnvironment.getApplication()
        // Id 0 and a non-numeric id must both be refused, and so must a link with the right path
        // on another host.
        for (malo in listOf(enlace("0"), enlace("abc"),
                Intent(Intent.ACTION_VIEW, Uri.parse("https://otro.example/zenrorex/perfil/index.php?id=5")))) {
            Robolectric.buildActivity(EnlacePerfilZenrorexActivity::class.java, malo).setup()
            // Null means the activity started nothing.
            assertNull(shadowOf(app).nextStartedActivity)
            assertEquals("Enlace de perfil no válido.", ShadowToast.getTextOfLatestToast())
        }
    }
}
