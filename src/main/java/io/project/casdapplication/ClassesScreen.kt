/*
 * Lets a user book and cancel gym lessons by date, and confirm attendance with a QR scan, using
 * Firebase Realtime Database. onCreate wires seven lesson panels through the local setupLesson
 * helper, and all of them share one lesson variable that holds the label of the last lesson button
 * tapped; that label picks the time range and, through translation, the database key. Picking a
 * calendar date reads Appointments/<date>/<key>/names, a dash-separated string of user names, plus
 * the user's Profiles/<name>/Lessons/<date>/<key> entry, and from these chooses the add, cancel,
 * full or closed state. Booking writes to both places, and cancelling strips the name and deletes
 * the profile entry. A QR scan with the expected content deletes today's profile entry for the
 * lesson that getLessonFromTime picks from the clock.
 */
package io.project.casdapplication

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.zxing.integration.android.IntentIntegrator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClassesScreen : AppCompatActivity() {

    /**
     * Keyed by the exact text of each lesson button, since lessonBtn.text is the lookup key.
     * getLessonFromTime takes the start time from the part before " - ". Two entries share the
     * 18:30 start.
     */
    val timestamps = mapOf(
        "ΠΑΙΔΙΚΟ ΜΕΙΚΤΟ" to "17:00 - 17:45",
        "ΕΦΗΒΙΚΟ ΜΕΙΚΤΟ" to "17:45 - 18:30",
        "MMA" to "18:30 - 19:30",
        "MUAY THAI" to "19:30 - 20:30",
        "ΠΥΓΜΑΧΙΑ" to "20:30 - 21:30",
        "ΑΥΤΟΑΜΥΝΑ" to "21:30 - 22:30",
        "BOXING FITNESS" to "18:30 - 19:30"
    )

    /**
     * Maps the button label to the key used in every Appointments and Profiles database path. A
     * label missing from this map gives null, and that null ends up in the path.
     */
    val translation = mapOf(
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
        setContentView(R.layout.activity_classes_screen)

        val name = intent.getStringExtra("NAME").toString()
        val email = intent.getStringExtra("EMAIL").toString()
        val number = intent.getStringExtra("NUMBER").toString()

        // Shared by every closure that setupLesson builds. A lesson button must be tapped before a
        // calendar date is handled, or the paths use translation[""]. The performClick on the
        // Kidmix button below sets it at start-up.
        var lesson = ""
        val database = FirebaseDatabase.getInstance()

        val TimeText: TextView = findViewById(R.id.TimeText)

        val KidmixLayout: LinearLayout = findViewById(R.id.KidmixLayout)
        val TeenmixLayout: LinearLayout = findViewById(R.id.TeenmixLayout)
        val PigmaxiaLayout: LinearLayout = findViewById(R.id.PigmaxiaLayout)
        val MTLayout: LinearLayout = findViewById(R.id.MTLayout)
        val AutoamunaLayout: LinearLayout = findViewById(R.id.AutoamunaLayout)
        val MMALayout: LinearLayout = findViewById(R.id.MMALayout)
        val GunaikeioLayout: LinearLayout = findViewById(R.id.GunaikeioLayout)

        // Holds the seven lesson panels so that eraseAllLayouts can hide them all. After a tap,
        // only the chosen panel is visible.
        val layouts = arrayOf(
            KidmixLayout,
            TeenmixLayout,
            PigmaxiaLayout,
            MTLayout,
            AutoamunaLayout,
            MMALayout,
            GunaikeioLayout
        )

        fun eraseAllLayouts() {
            for (layout in layouts) {
                layout.visibility = View.GONE
            }
        }

        // Wires one lesson's button, calendar, warning row and action button. addButtonClick and
        // cancelButtonClick close over these views and over the shared lesson and name, so each
        // panel drives only its own widgets.
        fun setupLesson(
            lessonLayout: LinearLayout,
            lessonBtn: Button,
            Calendar: CalendarView,
            warningLayout: LinearLayout,
            imageWarning: ImageView,
            WarningText: TextView,
            SuccessBtn: Button
        ) {
            // Books the current lesson on date. It first writes the date and lesson fields and the
            // profile marker, then reads the names string once and writes it back with this user
            // appended. The toast and the switch to the cancel look happen only after that read
            // succeeds.
            fun addButtonClick(date: String)
            {
                val nameRef: DatabaseReference =
                    database.getReference("Appointments/$date/${translation[lesson]}/names")
                database.getReference("Appointments/$date/${translation[lesson]}/date")
                    .setValue(date)
                database.getReference("Appointments/$date/${translation[lesson]}/lesson")
                    .setValue(translation[lesson].toString())
                database.getReference("Profiles/" + name + "/Lessons/" + date + "/" + translation[lesson] + "/" + "name")
                    .setValue(name)

                // Appends this user to the dash-separated list of names
                nameRef.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // The stored value is one string, not a list. For example, "-Anna" becomes
                        // "-Anna-Bob" when name is Bob.
                        val s: String? = snapshot.getValue(String::class.java)
                        nameRef.setValue("$s-$name")
                        Toast.makeText(
                            applicationContext,
                            "Κλείσατε $lesson στις $date",
                            Toast.LENGTH_SHORT
                        ).show()
                        WarningText.text = "Ακύρωση;"
                        SuccessBtn.visibility = View.VISIBLE
                        SuccessBtn.text = "Ακύρωση"
                        SuccessBtn.setBackgroundResource(R.drawable.cancel_button)
                        SuccessBtn.setTextColor(Color.parseColor("#FFFFFF"))
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Toast.makeText(
                            applicationContext,
                            "Ελέγχξτε το internet σας",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
            }

            // Reverses a booking. It rebuilds the names string without this user, deletes the
            // profile entry, and resets the button to the add state without waiting for the read
            // to finish.
            fun cancelButtonClick(date: String)
            {
                val namesRef: DatabaseReference =
                    database.getReference("Appointments/$date/${translation[lesson]}/names")

                namesRef.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        val s: String? = snapshot.getValue(String::class.java)
                        // Splitting "-Anna-Bob" gives "", "Anna" and "Bob". Every kept part is
                        // re-prefixed with a dash, so when Bob cancels the result is "--Anna". The
                        // count at the fullness check filters empty parts, so the extra dashes do
                        // not count as bookings.
                        val stringList: List<String>? = s?.split("-")
                        var newString = ""
                        if (stringList != null) {
                            for (n in stringList) {
                                if (n != name) {
                                    newString += "-$n"
                                }
                            }
                        }
                        // Written back even when nothing was stored. In that case newString is
                        // empty.
                        namesRef.setValue(newString)
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Toast.makeText(
                            applicationContext,
                            "Ελέγχξτε το internet σας",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
                val lessonRef: DatabaseReference =
                    database.getReference("Profiles/" + name + "/Lessons/" + date + "/" + translation[lesson])
                // Deleting the whole lesson node under the profile is what makes the date-listener
                // read at ref2 find no booking next time.
                lessonRef.removeValue()
                imageWarning.setImageResource(R.drawable.tick)
                WarningText.text = "Διαθέσιμο"
                SuccessBtn.visibility = View.VISIBLE
                SuccessBtn.text = "Προσθήκη"
                SuccessBtn.setBackgroundResource(R.drawable.round_button)
                SuccessBtn.setTextColor(Color.parseColor("#02572F"))
                // The button toggles between the two actions. One tap books and then rebinds
                // itself to cancel, and the cancel path rebinds it to this add handler.
                SuccessBtn.setOnClickListener {
                    addButtonClick(date)
                    SuccessBtn.setOnClickListener { cancelButtonClick(date) }
                }
            }

            // Selecting a lesson hides the other panels and records its label in the shared lesson
            // variable. That variable drives the time label and every later database path.
            lessonBtn.setOnClickListener {
                eraseAllLayouts()
                lessonLayout.visibility = View.VISIBLE
                lesson = lessonBtn.text.toString()
                TimeText.text = "$lesson : ${timestamps[lesson]}"
            }

            // Fires for each date picked on this lesson's calendar. The work runs inside a single
            // read of the names node, so the UI updates only after Firebase answers.
            Calendar.setOnDateChangeListener { _, year, month, dayOfMonth ->
                val date = "${dayOfMonth}-${month + 1}-$year"
                val selected = java.util.Calendar.getInstance()
                selected.set(year, month, dayOfMonth)
                // Uses Locale.ENGLISH so the weekend test below can compare against the English
                // names whatever the device language.
                val dayName: String =
                    SimpleDateFormat("EEEE", Locale.ENGLISH).format(selected.timeInMillis)

                val ref: DatabaseReference =
                    database.getReference("Appointments/$date/${translation[lesson]}/names")

                ref.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        val s: String? = snapshot.getValue(String::class.java)
                        // Starts from the available add state. The branches below then override it
                        // for a booked, full or closed date.
                        warningLayout.visibility = View.VISIBLE
                        imageWarning.setImageResource(R.drawable.tick)
                        WarningText.text = "Διαθέσιμο"
                        SuccessBtn.visibility = View.VISIBLE
                        SuccessBtn.text = "Προσθήκη"
                        SuccessBtn.setBackgroundResource(R.drawable.round_button)
                        SuccessBtn.setTextColor(Color.parseColor("#02572F"))

                        // A non-null names string means someone has already booked this lesson on
                        // this date. The user's own profile entry then decides between cancel and
                        // the capacity check.
                        if (s != null) {

                            val ref2 = database.getReference(
                                "Profiles/" + name + "/Lessons/" + date + "/" + translation[lesson]
                            )
                            var reserved = false

                            // Second, nested read. If the user's profile holds this lesson on this
                            // date, it switches the button to cancel and binds it to
                            // cancelButtonClick.
                            ref2.addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(snapshot: DataSnapshot) {
                                    if (snapshot.value != null) {

                                        reserved = true

                                        WarningText.text = "Ακύρωση;"
                                        SuccessBtn.visibility = View.VISIBLE
                                        SuccessBtn.text = "Ακύρωση"
                                        SuccessBtn.setBackgroundResource(R.drawable.cancel_button)
                                        SuccessBtn.setTextColor(Color.parseColor("#FFFFFF"))
                                        SuccessBtn.setOnClickListener{cancelButtonClick(date)}

                                    }
                                }

                                override fun onCancelled(error: DatabaseError) {
                                }
                            })

                            if (!reserved) {
                                // Empty parts from leading or doubled dashes are dropped before
                                // counting. "-Anna-Bob" counts as 2.
                                val stringList: List<String> =
                                    s.split("-").filter { it.isNotEmpty() }

                                // A lesson takes at most 12 bookings
                                if (stringList.size >= 12) {
                                    // Full state: wrong icon, "full" text and a hidden button, so
                                    // no add handler is bound.
                                    imageWarning.setImageResource(R.drawable.wrong)
                                    WarningText.text = "Γεμάτο"
                                    SuccessBtn.visibility = View.INVISIBLE
                                } else {
                                    SuccessBtn.setOnClickListener {
                                        addButtonClick(date)
                                        SuccessBtn.setOnClickListener { cancelButtonClick(date) }
                                    }
                                }
                            }
                        } else {
                            // No names stored yet. The tap books the lesson directly, writing the
                            // same fields as addButtonClick and switching to cancel at once
                            // instead of waiting for the read.
                            SuccessBtn.setOnClickListener {
                                // names booked since this date was shown are kept
                                ref.addListenerForSingleValueEvent(object : ValueEventListener {
                                    override fun onDataChange(snapshot: DataSnapshot) {
                                        // Re-reads at tap time. A still-empty node gets the bare
                                        // name, for example "Bob", and otherwise the name is
                                        // appended, for example "Anna" becomes "Anna-Bob".
                                        ref.setValue(snapshot.getValue(String::class.java)?.let { "$it-$name" } ?: name)
                                    }
                                    override fun onCancelled(error: DatabaseError) {}
                                })
                                database.getReference("Appointments/$date/${translation[lesson]}/date")
                                    .setValue(date)
                                database.getReference("Appointments/$date/${translation[lesson]}/lesson")
                                    .setValue(translation[lesson].toString())
                                database.getReference("Profiles/" + name + "/Lessons/" + date + "/" + translation[lesson] + "/" + "name")
                                    .setValue(name)
                                Toast.makeText(
                                    applicationContext,
                                    "Κλείσατε $lesson στις $date",
                                    Toast.LENGTH_LONG
                                ).show()
                                WarningText.text = "Ακύρωση"
                                SuccessBtn.visibility = View.VISIBLE
                                SuccessBtn.text = "Ακύρωση"
                                SuccessBtn.setBackgroundResource(R.drawable.cancel_button)
                                SuccessBtn.setTextColor(Color.parseColor("#FFFFFF"))
                                SuccessBtn.setOnClickListener { cancelButtonClick(date) }
                            }
                        }

                        // Checked last in this callback, so on a weekend the closed state replaces
                        // whatever state was set above and the button is hidden.
                        if (dayName == "Saturday" || dayName == "Sunday") {
                            imageWarning.setImageResource(R.drawable.wrong)
                            WarningText.text = "Κλειστά"
                            SuccessBtn.visibility = View.INVISIBLE
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Toast.makeText(
                            applicationContext,
                            "Ελέγχξτε το internet σας",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
            }
        }

        run {
            val kidmixBtn: Button = findViewById(R.id.kidmixBtn)
            val KidmixImageWarning: ImageView = findViewById(R.id.KidmixImageWarning)
            val KidmixWarningLayout: LinearLayout = findViewById(R.id.KidmixWarningLayout)
            KidmixWarningLayout.visibility = View.INVISIBLE
            val KidmixCal: CalendarView = findViewById(R.id.KidmixCal)
            // Sets the earliest selectable day to the current moment, so no past date can be
            // picked.
            KidmixCal.minDate = Date().time
            val KidmixWarning: TextView = findViewById(R.id.KidmixWarning)
            val KidmixSuccessBtn: Button = findViewById(R.id.KidmixSuccessBtn)
            KidmixSuccessBtn.visibility = View.INVISIBLE

            setupLesson(
                KidmixLayout,
                kidmixBtn,
                KidmixCal,
                KidmixWarningLayout,
                KidmixImageWarning,
                KidmixWarning,
                KidmixSuccessBtn
            )

            // Only the Kidmix block does this. It shows the Kidmix panel first and fills the
            // shared lesson variable before any calendar event can use it.
            kidmixBtn.performClick()
        }

        run {
            val teenmixBtn: Button = findViewById(R.id.teenmixBtn)
            val TeenmixImageWarning: ImageView = findViewById(R.id.TeenmixImageWarning)
            val TeenmixWarningLayout: LinearLayout = findViewById(R.id.TeenmixWarningLayout)
            TeenmixWarningLayout.visibility = View.INVISIBLE
            val TeenmixCal: CalendarView = findViewById(R.id.TeenmixCal)
            TeenmixCal.minDate = Date().time
            val TeenmixWarning: TextView = findViewById(R.id.TeenmixWarning)
            val TeenmixSuccessBtn: Button = findViewById(R.id.TeenmixSuccessBtn)
            TeenmixSuccessBtn.visibility = View.INVISIBLE
            setupLesson(
                TeenmixLayout,
                teenmixBtn,
                TeenmixCal,
                TeenmixWarningLayout,
                TeenmixImageWarning,
                TeenmixWarning,
                TeenmixSuccessBtn
            )
        }

        run {
            val pigmaxiaBtn: Button = findViewById(R.id.pigmaxiaBtn)
            val PigmaxiaImageWarning: ImageView = findViewById(R.id.PigmaxiaImageWarning)
            val PigmaxiaWarningLayout: LinearLayout = findViewById(R.id.PigmaxiaWarningLayout)
            PigmaxiaWarningLayout.visibility = View.INVISIBLE
            val PigmaxiaCal: CalendarView = findViewById(R.id.PigmaxiaCal)
            PigmaxiaCal.minDate = Date().time
            val PigmaxiaWarning: TextView = findViewById(R.id.PigmaxiaWarning)
            val PigmaxiaSuccessBtn: Button = findViewById(R.id.PigmaxiaSuccessBtn)
            PigmaxiaSuccessBtn.visibility = View.INVISIBLE

            setupLesson(
                PigmaxiaLayout,
                pigmaxiaBtn,
                PigmaxiaCal,
                PigmaxiaWarningLayout,
                PigmaxiaImageWarning,
                PigmaxiaWarning,
                PigmaxiaSuccessBtn
            )
        }

        run {
            val mtBtn: Button = findViewById(R.id.mtBtn)
            val MTImageWarning: ImageView = findViewById(R.id.MTImageWarning)
            val MTWarningLayout: LinearLayout = findViewById(R.id.MTWarningLayout)
            MTWarningLayout.visibility = View.INVISIBLE
            val MTCal: CalendarView = findViewById(R.id.MTCal)
            MTCal.minDate = Date().time
            val MTWarning: TextView = findViewById(R.id.MTWarning)
            val MTSuccessBtn: Button = findViewById(R.id.MTSuccessBtn)
            MTSuccessBtn.visibility = View.INVISIBLE

            setupLesson(MTLayout, mtBtn, MTCal, MTWarningLayout, MTImageWarning, MTWarning, MTSuccessBtn)
        }

        run {
            val autoamunaBtn: Button = findViewById(R.id.autoamunaBtn)
            val AutoamunaImageWarning: ImageView = findViewById(R.id.AutoamunaImageWarning)
            val AutoamunaWarningLayout: LinearLayout = findViewById(R.id.AutoamunaWarningLayout)
            AutoamunaWarningLayout.visibility = View.INVISIBLE
            val AutoamunaCal: CalendarView = findViewById(R.id.AutoamunaCal)
            AutoamunaCal.minDate = Date().time
            val AutoamunaWarning: TextView = findViewById(R.id.AutoamunaWarning)
            val AutoamunaSuccessBtn: Button = findViewById(R.id.AutoamunaSuccessBtn)
            AutoamunaSuccessBtn.visibility = View.INVISIBLE

            setupLesson(
                AutoamunaLayout,
                autoamunaBtn,
                AutoamunaCal,
                AutoamunaWarningLayout,
                AutoamunaImageWarning,
                AutoamunaWarning,
                AutoamunaSuccessBtn
            )


        }

        run {
            val MMABtn: Button = findViewById(R.id.MMABtn)
            val MMAImageWarning: ImageView = findViewById(R.id.MMAImageWarning)
            val MMAWarningLayout: LinearLayout = findViewById(R.id.MMAWarningLayout)
            MMAWarningLayout.visibility = View.INVISIBLE
            val MMACal: CalendarView = findViewById(R.id.MMACal)
            MMACal.minDate = Date().time
            val MMAWarning: TextView = findViewById(R.id.MMAWarning)
            val MMASuccessBtn: Button = findViewById(R.id.MMASuccessBtn)
            MMASuccessBtn.visibility = View.INVISIBLE

            setupLesson(
                MMALayout,
                MMABtn,
                MMACal,
                MMAWarningLayout,
                MMAImageWarning,
                MMAWarning,
                MMASuccessBtn
            )
        }

        run {
            val GunaikeioBtn: Button = findViewById(R.id.gunaikeioBtn)
            val GunaikeioImageWarning: ImageView = findViewById(R.id.GunaikeioImageWarning)
            val GunaikeioWarningLayout: LinearLayout = findViewById(R.id.GunaikeioWarningLayout)
            GunaikeioWarningLayout.visibility = View.INVISIBLE
            val GunaikeioCal: CalendarView = findViewById(R.id.GunaikeioCal)
            GunaikeioCal.minDate = Date().time
            val GunaikeioWarning: TextView = findViewById(R.id.GunaikeioWarning)
            val GunaikeioSuccessBtn: Button = findViewById(R.id.GunaikeioSuccessBtn)
            GunaikeioSuccessBtn.visibility = View.INVISIBLE
            setupLesson(
                GunaikeioLayout,
                GunaikeioBtn,
                GunaikeioCal,
                GunaikeioWarningLayout,
                GunaikeioImageWarning,
                GunaikeioWarning,
                GunaikeioSuccessBtn
            )

        }

        // Each navigation button forwards the same three extras this screen received, so the next
        // screen gets the user's name, email and number.
        val NotifButton: Button = findViewById(R.id.NotifButton)
        val ProfileButton: Button = findViewById(R.id.ProfileButton)
        val newsButton = findViewById<Button>(R.id.newsButton)
        val qrBtn = findViewById<ImageView>(R.id.QrButton)

        //Opens Notification screen
        NotifButton.setOnClickListener {
            val intent = Intent(this, NotificationsScreen::class.java)
            intent.putExtra("key", "Kotlin")
            intent.putExtra("NAME", name)
            intent.putExtra("EMAIL", email)
            intent.putExtra("NUMBER", number)
            startActivity(intent)
        }
        //Opens Profile screen
        ProfileButton.setOnClickListener {
            val intent = Intent(this, ProfileScreen::class.java)
            intent.putExtra("key", "Kotlin")
            intent.putExtra("NAME", name)
            intent.putExtra("EMAIL", email)
            intent.putExtra("NUMBER", number)
            startActivity(intent)
        }

        //Opens News screen
        newsButton.setOnClickListener {
            val intent = Intent(this, newsScreen::class.java)
            intent.putExtra("key", "Kotlin")
            intent.putExtra("NAME", name)
            intent.putExtra("EMAIL", email)
            intent.putExtra("NUMBER", number)
            startActivity(intent)
        }

        // Starts a zxing scan with camera 0, no beep and no saved barcode image. The outcome comes
        // back through onActivityResult.
        qrBtn.setOnClickListener{
            val intentIntegrator = IntentIntegrator(this)
            intentIntegrator.setBeepEnabled(false)
            intentIntegrator.setCameraId(0)
            intentIntegrator.setPrompt("SCAN")
            intentIntegrator.setBarcodeImageEnabled(false)
            intentIntegrator.initiateScan()
        }

    }

    /**
     * Picks the lesson, among those starting within the next 30 minutes or already started, whose
     * start is latest, and returns its database key. Each start and the current time are parsed as
     * "HH:mm" on the same base day, so diff is in minutes of the day. At 18:10 the differences are
     * -70, -25, 20, 20, 80, ... and 20 wins. Because the test uses >=, on a tie the entry met
     * later in map order is kept. If every start is 30 or more minutes away, lesson stays "" and
     * the result is null.
     */
    fun getLessonFromTime(): String? {
        val current = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        var lesson = ""
        // the lesson that starts last among those starting within 30 minutes or already started
        var latest = Long.MIN_VALUE

        for (i in timestamps) {
            val time = i.value.split(" - ")[0]

            val format = SimpleDateFormat("HH:mm")
            val date1 = format.parse(current)
            val date2 = format.parse(time)

            val diff = date2!!.time - date1!!.time
            val difference = (diff / 1000) / 60

            if (difference < 30 && difference >= latest) {
                lesson = i.key
                latest = difference
            }
        }

        return translation[lesson]
    }

    /**
     * Left empty, so the system back key does not close this screen.
     */
    override fun onBackPressed(){
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val database = FirebaseDatabase.getInstance()
        // parseActivityResult returns null for requests that are not a zxing scan. Those are
        // handed to super, while a cancelled scan yields a result whose contents is null and is
        // ignored.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {

            if (result.contents != null) {
                // Attendance counts only when the scanned text equals this fixed value. Any other
                // code shows the wrong-QR toast.
                if (result.contents.toString() == "sxoli") {
                    val formatter = SimpleDateFormat("d-M-yyyy", Locale.getDefault())
                    val date = Date()
                    val currentDate = formatter.format(date)

                    // The lesson comes from the current clock rather than from the lesson the user
                    // picked on screen.
                    val lesson: String? = getLessonFromTime()

                    // Reads the name field written when the user booked, using today's "d-M-yyyy"
                    // date as the key.
                    val ref =
                        database.getReference("Profiles/${intent.getStringExtra("NAME")}/Lessons/$currentDate/$lesson/name")

                    ref.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            val s: String? = snapshot.getValue(String::class.java)

                            if (s != null) {
                                // Deleting the entry after a successful check means a second scan
                                // for the same lesson and day finds nothing and reports ERROR. The
                                // Appointments names string is left untouched.
                                ref.removeValue()

                                val intent = Intent(this@ClassesScreen, QrSuccess::class.java)
                                intent.putExtra("key", "Kotlin")
                                intent.putExtra("status", "OK")
                                startActivity(intent)

                            } else {
                                val intent = Intent(this@ClassesScreen, QrSuccess::class.java)
                                intent.putExtra("key", "Kotlin")
                                intent.putExtra("status", "ERROR")
                                startActivity(intent)
                            }
                        }

                        override fun onCancelled(error: DatabaseError) {
                            Toast.makeText(baseContext, "Ελέγχξτε το internet σας", Toast.LENGTH_SHORT).show()
                        }
                    })

                } else {
                    Toast.makeText(
                        baseContext,
                        "Λάθος Qr, Το QR Code βρίσκεται στην σχολή.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
