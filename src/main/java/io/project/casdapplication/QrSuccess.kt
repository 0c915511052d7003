/*
 * Shows the check-in outcome sent by NotificationsScreen. The status extra "OK" gives the tick
 * image and greeting text; any other value, including a missing one, gives the wrong image and the
 * no-booking text. Back presses are ignored, and the close button finishes the activity and then
 * ends the whole process.
 */
package io.project.casdapplication

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class QrSuccess : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_success)

        val message = intent.getStringExtra("status").toString()
        val textField = findViewById<TextView>(R.id.textResult)
        val imageField = findViewById<ImageView>(R.id.ImgResult)
        if(message=="OK"){
            textField.text = "Καλή Προπόνηση"
            imageField.setImageResource(R.drawable.tick)
        }
        else{
            textField.text = "Δεν έχετε κλείσει μάθημα για σήμερα"
            imageField.setImageResource(R.drawable.wrong)
        }

        val closeButton = findViewById<Button>(R.id.closeApp)
        closeButton.setOnClickListener {
            finish()
            System.exit(0)
        }
    }

    override fun onBackPressed() {
        // Disable the back button
    }

}
