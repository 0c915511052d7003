/*
 * Shows a chat feed read from the Firebase "Chat" node, lets the user post to it, opens three
 * other screens, and checks class attendance through a QR scan. onCreate wires everything: the
 * user's name, email and number arrive as intent extras and are passed on to each screen it opens,
 * and the name also marks which chat posts are the user's own. Stored posts are read once, built
 * into bordered vertical layouts tagged with their date string, sorted by that date and appended
 * to the container. A scan started from the QR image returns through onActivityResult, which uses
 * getLessonFromTime and the two lesson maps to find and consume a booking in the database.
 */
package io.project.casdapplication

import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class newsScreen : AppCompatActivity() {

    /**
     * Start and end time of each lesson as "HH:mm - HH:mm"; only the part before " - " is read, by
     * getLessonFromTime. Two entries share the 18:30 start.
     */
    val timestamps: Map<String, String> = mapOf(
        "ΠΑΙΔΙΚΟ ΜΕΙΚΤΟ" to "17:00 - 17:45",
        "ΕΦΗΒΙΚΟ ΜΕΙΚΤΟ" to "17:45 - 18:30",
        "MMA" to "18:30 - 19:30",
        "MUAY THAI" to "19:30 - 20:30",
        "ΠΥΓΜΑΧΙΑ" to "20:30 - 21:30",
        "ΑΥΤΟΑΜΥΝΑ" to "21:30 - 22:30",
        "BOXING FITNESS" to "18:30 - 19:30"
    )

    /**
     * Maps each lesson name in timestamps to the key that getLessonFromTime returns, which names
     * the lesson node under a profile's dated Lessons path.
     */
    val translation: Map<String, String> = mapOf(
        "ΠΥΓΜΑΧΙΑ" to "Pigmaxia",
        "MMA" to "MMA",
        "ΕΦΗΒΙΚΟ ΜΕΙΚΤΟ" to "Teenmix",
        "ΠΑΙΔΙΚΟ ΜΕΙΚΤΟ" to "Kidmix",
        "MUAY THAI" to "MT",
        "BOXING FITNESS" to "Gunaikeio",
        "ΑΥΤΟΑΜΥΝΑ" to "Autoamuna"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show the layout
        setContentView(R.layout.activity_news_screen)

        // Get database instance
        val db = FirebaseDatabase.getInstance()

        // The three navigation buttons below each open a screen and forward name, email and
        // number, so the next screen receives the same user details.
        val notifBtn: Button = findViewById(R.id.NotifButton)
        val profBtn: Button = findViewById(R.id.ProfileButton)
        val classBtn: Button = findViewById(R.id.ClassesButton)
        // The string templates turn a missing extra into the text "null" rather than a null value,
        // so these three values are never null.
        val name = "${intent.getStringExtra("NAME")}"
        val email = "${intent.getStringExtra("EMAIL")}"
        val number = "${intent.getStringExtra("NUMBER")}"
        val qrBtn: ImageView = findViewById(R.id.QrButton)

        // Create onClick Listeners
        notifBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val i = Intent(this@newsScreen, NotificationsScreen::class.java).apply {
                    putExtra("key", "Kotlin")
                    putExtra("NAME", name)
                    putExtra("EMAIL", email)
                    putExtra("NUMBER", number)
                }
                startActivity(i)
            }
        })

        profBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val i = Intent(this@newsScreen, ProfileScreen::class.java).apply {
                    putExtra("key", "Kotlin")
                    putExtra("NAME", name)
                    putExtra("EMAIL", email)
                    putExtra("NUMBER", number)

                }
                startActivity(i)
            }
        })

        classBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val i = Intent(this@newsScreen, ClassesScreen::class.java).apply {
                    putExtra("key", "Kotlin")
                    putExtra("NAME", name)
                    putExtra("EMAIL", email)
                    putExtra("NUMBER", number)
                }
                startActivity(i)
            }
        })

        qrBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Starts the external barcode scan with no beep, no saved barcode image and camera
                // 0; its result comes back through onActivityResult below.
                val integrator = IntentIntegrator(this@newsScreen)
                integrator.setBeepEnabled(false)
                integrator.setCameraId(0)
                integrator.setPrompt("SCAN")
                integrator.setBarcodeImageEnabled(false)
                integrator.initiateScan()
            }
        })

        // Random key of latin letters for a new chat entry
        fun getRandomString(i: Int): String {
            // Each character is drawn uniformly from the 52 ASCII letters, so a six-letter key has
            // 52^6 possible values.
            val charPool : List<Char> = ('A'..'Z') + ('a'..'z')
            return (1..i)
                .map { charPool.random() }
                .joinToString("")
        }

        fun getScreenWidth() : Int {
            // Reads the system display metrics rather than this activity's window, giving the full
            // screen width in pixels.
            return Resources.getSystem().displayMetrics.widthPixels
        }

        fun getScreenHeight(): Int {
            return Resources.getSystem().displayMetrics.heightPixels
        }

        // Container for all chat posts, each post followed by a spacer.
        val layout = findViewById<LinearLayout>(R.id.cont)

        val text: EditText = findViewById(R.id.input)

        val send : Button = findViewById(R.id.sendBtn)

        // Collects posts loaded from the database so they can be sorted together; posts sent in
        // this session go straight into the layout instead.
        val posts = mutableListOf<View>()

        send.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Get current date
                val dateFormat = SimpleDateFormat("dd/M/yyyy HH:mm:ss")
                // This string is both stored in the database and set as the view's tag, in the
                // same pattern that dateAfter parses, so sorting can read it back.
                val current = dateFormat.format(Date())

                // Add the current comment to the database
                val newRef = db.getReference("Chat/${getRandomString(6)}")
                // Three separate writes under one new random key, matching the name, message and
                // date fields the loader reads.
                newRef.child("name").setValue(name)
                newRef.child("message").setValue(text.text.toString())
                newRef.child("date").setValue(current)

                // Create LinearLayout to display the new comment
                val post = LinearLayout(baseContext).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(R.drawable.border)
                }

                // Create and append name of user
                val postOwner: TextView = TextView(baseContext).apply {
                    this.text = name
                    textSize = 27F
                    gravity = Gravity.END
                }

                // Posts take the screen width divided by 1.4, for example 1080 px gives 771 px; a
                // post the user sends is always aligned to the end side.
                post.layoutParams = LinearLayout.LayoutParams((getScreenWidth().toFloat()/1.4).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                (post.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.END
                post.addView(postOwner)

                post.addView(Space(baseContext).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 25)
                })

                // Create and append comment text
                val postText: TextView = TextView(baseContext).apply {
                    // Read before the input is cleared further down, so the post shows what was
                    // sent.
                    this.text = text.text.toString()
                    textSize = 25F
                    gravity = Gravity.START
                    setTypeface(null, Typeface.ITALIC)
                }
                post.addView(postText)

                post.tag = current

                post.addView(TextView(baseContext).apply {
                    this.text = current
                })

                // Reset the text input
                text.setText("")

                // Appended after all existing posts with the same 50 px spacer the loader uses,
                // without re-sorting.
                layout.addView(post)
                layout.addView(Space(baseContext).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 50)
                })
            }
        })

        fun dateAfter(date1: String, date2: String): Boolean {
            // Both strings must match the pattern or parse throws; the > uses Date.compareTo, so
            // true means date1 is strictly later than date2.
            val first = SimpleDateFormat("dd/M/yyyy HH:mm:ss").parse(date1)
            val second = SimpleDateFormat("dd/M/yyyy HH:mm:ss").parse(date2)

            return first > second
        }

        fun sortArrayByDate(array: MutableList<View>) {
            // Bubble sort into ascending date order: after pass i the i latest posts sit at the
            // end. With tags 10:00, 09:00, 09:30 the first pass swaps twice to reach 09:00, 09:30,
            // 10:00 and the second pass swaps nothing. Equal dates are never swapped, and with
            // zero or one post the range 1..lastIndex is empty.
            val lastIndex = array.size - 1
            for (i in 1..lastIndex) {
                for (j in 0..lastIndex-i) {
                    val temp: View
                    if (dateAfter(array[j].tag.toString(), array[j + 1].tag.toString())) {
                        temp = array[j + 1]
                        array[j + 1] = array[j]
                        array[j] = temp
                    }
                }
            }

            // The oldest post is added first, so the newest ends up at the bottom of the
            // container.
            for (post in array) {
                layout.addView(post)
                layout.addView(Space(baseContext).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 50)
                })
            }
        }

        val dbRef = db.getReference("Chat")

        // Reads the whole Chat node once; later messages from other users are not pushed to this
        // screen.
        dbRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Clears the container before rebuilding it from the snapshot.
                layout.removeAllViews()
                // Each child of Chat is expected to be a map of field names to values; an empty
                // node gives null and nothing is drawn.
                val items = dataSnapshot.value as Map<String, *>?
                if (items != null) {
                    for ((key, values) in items) {
                        val post = LinearLayout(baseContext).apply {
                            orientation = LinearLayout.VERTICAL
                            setBackgroundResource(R.drawable.border)
                        }
                        // Views are added in this map's iteration order, and fields other than
                        // name, message and date are skipped.
                        for ((field, value) in values as HashMap<*, *>) {
                            if (field.toString() == "name") {
                                val postOwner: TextView = TextView(baseContext).apply {
                                    this.text = value.toString()
                                    textSize = 27F
                                }
                                // Posts whose name equals the current user's name align to the end
                                // side, all others to the start side; both take the same width.
                                if (value.toString() == name) {
                                    post.layoutParams = LinearLayout.LayoutParams((getScreenWidth().toFloat()/1.4).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                                    (post.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.END
                                    postOwner.gravity = Gravity.END
                                }
                                else {
                                    post.layoutParams = LinearLayout.LayoutParams((getScreenWidth().toFloat()/1.4).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                                    (post.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.START
                                    postOwner.gravity = Gravity.START
                                }
                                post.addView(postOwner)
                                post.addView(Space(baseContext).apply {
                                    layoutParams = LinearLayout.LayoutParams(0, 25)
                                })

                            }
                            else if (field.toString() == "message") {
                                val postText: TextView = TextView(baseContext).apply {
                                    this.text = value.toString()
                                    textSize = 25F
                                    gravity = Gravity.START
                                    setTypeface(null, Typeface.ITALIC)
                                }
                                post.addView(postText)
                            }
                            else {
                                if (field.toString() == "date") {
                                    // This date string becomes the tag that sortArrayByDate
                                    // compares.
                                    post.tag = value.toString()
                                    post.addView(TextView(baseContext).apply {
                                        this.text = value.toString()
                                    })
                                }
                            }
                        }
                        posts.add(post)
                    }
                    sortArrayByDate(posts)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Do nothing
            }
        })
    }

    /**
     * Picks the lesson key for the device's current time, used to build the attendance path in
     * onActivityResult.
     */
    fun getLessonFromTime(): String? {
        fun lessonDiff(time1: String, time2: String): Long {
            val dateFormat = SimpleDateFormat ("HH:mm")
            val date1 = dateFormat.parse (time1)
            val date2 = dateFormat.parse (time2)
            // Both times parse onto the same base day, so the result is the start time minus the
            // current time in whole minutes: negative once the lesson has started, with no wrap
            // past midnight.
            val difference: Long = date2.time - date1.time
            return difference/(1000*60)
        }

        // Keeps only hours and minutes of the current time, to match the lesson start times.
        val current = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

        var lesson: String = ""
        // the lesson that starts last among those starting within 30 minutes or already started
        var latest = Long.MIN_VALUE
        for ((lessonName, timestamp) in timestamps.entries) {
            val lessonDifference = lessonDiff(current, timestamp.split(" - ")[0])
            // Because the test is >=, a tie goes to the entry met later, and mapOf keeps insertion
            // order. At 18:40 the starts give -100, -55, -10 for MMA, +50 for MUAY THAI (excluded)
            // and -10 for BOXING FITNESS, so BOXING FITNESS wins and "Gunaikeio" is returned.
            if (lessonDifference < 30 && lessonDifference >= latest) {
                lesson = lessonName
                latest = lessonDifference
            }
        }
        // If no start is under 30 minutes away, lesson keeps its initial value, which translation
        // has no entry for, so null is returned; at 16:00 the nearest start is 60 minutes off.
        return translation[lesson]
    }

    public override fun onBackPressed() {
        // Disable going back
    }

    /**
     * Receives the scanner result started from the QR button.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Get database instance
        val db = FirebaseDatabase.getInstance()

        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to the superclass.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // When the result carries no contents, nothing is shown.
            if (result.contents != null) {
                val str = result.contents.toString()
                // Only this exact scanned text counts as a valid code; any other text gives a
                // toast.
                if (str == "sxoli") {
                    // Get current date
                    val currDate = SimpleDateFormat("d-M-yyyy", Locale.getDefault()).format(Date())

                    // Search for the current lesson in the database
                    val dbRef = db.getReference("Profiles/${intent.getStringExtra("NAME")}/Lessons/${currDate}/${getLessonFromTime()}/name")

                    // Check if the person has this lesson
                    dbRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // The path points at a single name under the user's profile, today's
                            // date in d-M-yyyy and the current lesson key; a string found there
                            // counts as a booking.
                            val booked = dataSnapshot.getValue(String::class.java)
                            // When a booking is found, its name entry is removed before the result
                            // screen opens, so a repeat scan for the same lesson finds nothing and
                            // gets status ERROR.
                            if (booked != null) {
                                // Person has lesson
                                dbRef.removeValue()

                                // Both branches open QrSuccess and differ only in the status
                                // extra, OK or ERROR.
                                val i = Intent(this@newsScreen, QrSuccess::class.java).apply {
                                    putExtra("key", "Kotlin")
                                    putExtra("status", "OK")
                                }
                                startActivity(i)
                            }
                            else {
                                // Person does not have lesson
                                val i = Intent(this@newsScreen, QrSuccess::class.java).apply {
                                    putExtra("key", "Kotlin")
                                    putExtra("status", "ERROR")
                                }
                                startActivity(i)
                            }
                        }

                        override fun onCancelled(error: DatabaseError) {
                            // Shown when the read is cancelled by the database.
                            Toast.makeText(baseContext, "Ελέγχξτε το internet σας", Toast.LENGTH_SHORT).show()
                        }
                    })
                }
                else {
                    Toast.makeText(baseContext, "Λάθος Qr, Το QR Code βρίσκεται στην σχολή.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
