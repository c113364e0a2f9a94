/*
 * Shows a header naming the conversation it was opened for and closes itself from the back
 * control.
 */
package com.zenrorex.app

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Opens the conversation named by extra conversacion_id (String); no chat endpoints exist yet. */
class ChatsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chats)

        // A missing extra becomes an empty string, so the header falls back to the generic title,
        // as a blank id does.
        val conversacionId = intent.getStringExtra("conversacion_id").orEmpty()
        findViewById<TextView>(R.id.txtEstadoChats).text =
            if (conversacionId.isNotBlank()) "Conversación #$conversacionId" else "Tus conversaciones"
        findViewById<TextView>(R.id.btnRegresarChats).setOnClickListener { finish() }
    }
}
