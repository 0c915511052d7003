/*
 * Serves as the member's home screen. It passes the name, email and number extras on to the
 * classes, profile and news screens, shows each value of the Notifications/message database node
 * as a large centred line, and starts a barcode scan from the QR image. When the scan returns,
 * onActivityResult calls getLessonFromTime, which maps the clock to a class through timestamps and
 * translation. It then looks for today's booking under the member's profile, deletes it if present
 * and opens QrSuccess with OK or ERROR.
 */
package io.project.casdapplication

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.zxing.integration.android.IntentIntegrator

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NotificationsScreen : AppCompatActivity() {
    /**
     * Start and end of each class as "HH:mm - HH:mm"; getLessonFromTime reads only the start part.
     * MMA and BOXING FITNESS share the same start, and every key must also appear in translation.
     */
    val timestamps: Map<String,String> = mapOf(
        "ΠΑΙΔΙΚΟ ΜΕΙΚΤΟ" to "17:00 - 17:45",
        "ΕΦΗΒΙΚΟ ΜΕΙΚΤΟ" to "17:45 - 18:30",
        "MMA" to "18:30 - 19:30",
        "MUAY THAI" to "19:30 - 20:30",
        "ΠΥΓΜΑΧΙΑ" to "20:30 - 21:30",
        "ΑΥΤΟΑΜΥΝΑ" to "21:30 - 22:30",
        "BOXING FITNESS" to "18:30 - 19:30")

    /**
     * Turns each timestamps key into the segment used under Lessons/<date>/ in the database; a key
     * missing here makes getLessonFromTime return null.
     */
    val translation: Map<String,String> = mapOf(
        "ΠΥΓΜΑΧΙΑ" to "Pigmaxia",
        "MMA" to "MMA",
        "ΕΦΗΒΙΚΟ ΜΕΙΚΤΟ" to "Teenmix",
        "ΠΑΙΔΙΚΟ ΜΕΙΚΤΟ" to "Kidmix",
        "MUAY THAI" to "MT",
        "BOXING FITNESS" to "Gunaikeio",
        "ΑΥΤΟΑΜΥΝΑ" to "Autoamuna")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications_screen)
        val buttonClasses = findViewById<Button>(R.id.ClassesButton)
        val buttonProfile = findViewById<Button>(R.id.ProfileButton)
        val buttonNews = findViewById<Button>(R.id.newsButton)
        // getStringExtra returns null for a missing extra, and toString turns that into the text
        // "null", which is then passed on to the other screens unchanged.
        val name = intent.getStringExtra("NAME").toString()
        val email = intent.getStringExtra("EMAIL").toString()
        val number = intent.getStringExtra("NUMBER").toString()
        val buttonQrScan = findViewById<ImageView>(R.id.QrButton)
        buttonClasses.setOnClickListener {
            val i = Intent(this, ClassesScreen::class.java)
            i.putExtra("key", "Kotlin")
            i.putExtra("NAME",name)
            i.putExtra("EMAIL",email)
            i.putExtra("NUMBER",number)
            startActivity(i)
        }
        buttonProfile.setOnClickListener {
            val i = Intent(this, ProfileScreen::class.java)
            i.putExtra("key", "Kotlin")
            i.putExtra("NAME",name)
            i.putExtra("EMAIL",email)
            i.putExtra("NUMBER",number)
            startActivity(i)
        }
        buttonNews.setOnClickListener {
            val i = Intent(this, newsScreen::class.java)
            i.putExtra("key", "Kotlin")
            i.putExtra("NAME",name)
            i.putExtra("EMAIL",email)
            i.putExtra("NUMBER",number)
            startActivity(i)
        }

        // Starts the scanner with camera id 0, no beep and no saved barcode image; its result
        // comes back through onActivityResult.
        buttonQrScan.setOnClickListener {
            val scanner = IntentIntegrator(this)

            scanner.setBeepEnabled(false)
            scanner.setCameraId(0)
            scanner.setPrompt("SCAN")
            scanner.setBarcodeImageEnabled(false)
            scanner.initiateScan()
        }
        val database = FirebaseDatabase.getInstance()
        val myRef = database.getReference("Notifications/message")

        val notifLayout = findViewById<LinearLayout>(R.id.NotifList)
        // addValueEventListener calls onDataChange once with the current value and again on every
        // change, and each call appends a new TextView, so earlier messages stay on screen below
        // the newer ones.
        myRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val value = dataSnapshot.getValue(String::class.java)
                val myTextView = TextView(baseContext)
                myTextView.text = value
                myTextView.textSize = 40f
                myTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER

                notifLayout.addView(myTextView)
            }

            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
            }
        })
    }

    /**
     * Returns the code of the class the member is most likely attending now, or null when none
     * qualifies; at 10:00, for example, every start is 420 or more minutes away.
     */
    fun getLessonFromTime(): String?{
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val currentTime = timeFormat.format(Date())
        // Minutes from d1 to d2, both given as "HH:mm"
        val diff = { d1:String, d2:String ->
            val format = SimpleDateFormat("HH:mm")
            val date1 = format.parse(d1)
            val date2 = format.parse(d2)
            val secLength = (date2.time - date1.time) / 1000
            val minLength = secLength/60
            minLength}

        var lesson=""
        // the lesson that starts last among those starting within 30 minutes or already started
        var latest = Long.MIN_VALUE
        timestamps.forEach {
            val classTimestamp  = it.value.split(" - ")[0]
            val minutes = diff(currentTime,classTimestamp)

            // Keeps the largest difference under 30, meaning the soonest class starting within
            // half an hour or else the most recently started one. At 18:40, 17:00 gives -100,
            // 17:45 gives -55, 18:30 gives -10 twice and 19:30 gives 50, which is dropped. Because
            // >= lets a later tie win and mapOf keeps insertion order, BOXING FITNESS beats MMA
            // and the result is Gunaikeio.
            if (minutes<30 && minutes>=latest){
                lesson= it.key
                latest = minutes
            }

        }
        return translation[lesson]
    }

    override fun onBackPressed() {
// Disable the back button
    }

    /**
     * Only the exact scanned text "sxoli" counts as a check-in. A scan with null contents does
     * nothing, and results that are not from the scanner go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val database = FirebaseDatabase.getInstance()

        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents != null) {
                val textOutput = result.contents.toString()
                if (textOutput == "sxoli"){
                    val dateFormat = SimpleDateFormat("d-M-yyyy", Locale.getDefault())
                    val currentDate = dateFormat.format(Date())
                    // The day and month in the path are not zero-padded, so the booking must be
                    // stored under the same date form and under the lesson code taken from
                    // translation.
                    val myRef = database.getReference("Profiles/"+ intent.getStringExtra("NAME") +"/Lessons/"+ currentDate+"/"+ getLessonFromTime() +"/name")

                    // Reads the node once. An existing name means a booking: it is removed and
                    // QrSuccess gets OK, so a second scan for the same class then reads null and
                    // gets ERROR.
                    myRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            val value = dataSnapshot.getValue(String::class.java)
                            if (value != null){
                                myRef.removeValue()
                                val i = Intent(this@NotificationsScreen, QrSuccess::class.java)
                                i.putExtra("key", "Kotlin")
                                i.putExtra("status","OK")
                                startActivity(i)
                            }
                            else{
                                val i = Intent(this@NotificationsScreen, QrSuccess::class.java)
                                i.putExtra("key", "Kotlin")
                                i.putExtra("status","ERROR")
                                startActivity(i)
                            }
                        }

                        override fun onCancelled(error: DatabaseError) {
                            // A failed read, such as a lost connection or denied access, only
                            // shows a short toast and opens no screen.
                            Toast.makeText(baseContext, "Ελέγχξτε το internet σας", Toast.LENGTH_SHORT).show()
                        }
                    })
                }
                else{
                    Toast.makeText(baseContext, "Λάθος Qr, Το QR Code βρίσκεται στην σχολή.", Toast.LENGTH_SHORT).show()

                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
