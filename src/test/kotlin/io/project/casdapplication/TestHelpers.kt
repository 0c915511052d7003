/*
 * Gives the Robolectric tests shared access to the app's database and internal files, starts
 * screens with the extras the app passes between them, and imitates clicks, calendar picks, QR
 * scans and a chosen clock. Database callbacks and click effects are posted to the main looper, so
 * put, read, open, click, pick and scan each end with idle to drain it before the caller asserts.
 */
package io.project.casdapplication

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.CalendarView
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

// What the tests share: the app's database (the stand-in), its files, and starting a screen as the app does.
val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun put(path: String, value: Any?) = FirebaseDatabase.getInstance().getReference(path).setValue(value).also { idle() }

/**
 * The single-value callback is posted, not run in place; idle runs it before returning. An empty
 * path yields null.
 */
fun read(path: String): Any? {
    var found: Any? = null
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { found = snapshot.value }
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return found
}

/**
 * Throws when the file does not exist.
 */
fun file(name: String) = app.openFileInput(name).use { String(it.readBytes()) }

fun writeFile(name: String, text: String) = app.openFileOutput(name, 0).use { it.write(text.toByteArray()) }

fun <T : Activity> open(screen: Class<T>, name: String): T {
    val intent = Intent(app, screen).putExtra("NAME", name).putExtra("EMAIL", "$name@mail.example").putExtra("NUMBER", "6912345678")
    return Robolectric.buildActivity(screen, intent).setup().get().also { idle() }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick().also { idle() }

/**
 * Each call consumes one recorded start and returns null once none remain.
 */
fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

/**
 * Starts from tomorrow, so the result is one to seven days ahead and never today.
 */
fun weekday(day: Int): Calendar = Calendar.getInstance().apply {
    add(Calendar.DAY_OF_MONTH, 1)
    while (get(Calendar.DAY_OF_WEEK) != day) add(Calendar.DAY_OF_MONTH, 1)
}

/**
 * Day and month carry no leading zero, and the month gets one added because Calendar counts months
 * from zero: 5 March gives 5-3-<year>.
 */
fun dateKey(day: Calendar) = "${day.get(Calendar.DAY_OF_MONTH)}-${day.get(Calendar.MONTH) + 1}-${day.get(Calendar.YEAR)}"

fun today(): String = SimpleDateFormat("d-M-yyyy", Locale.getDefault()).format(Date())

fun pick(activity: Activity, calendarId: Int, day: Calendar) {
    val calendar = activity.findViewById<CalendarView>(calendarId)
    // Reads the listener the screen registered from CalendarView's private fields and calls it
    // with a zero-based month, as a tap would.
    val delegate = ReflectionHelpers.getField<Any>(calendar, "mDelegate")
    val listener = ReflectionHelpers.getField<CalendarView.OnDateChangeListener>(delegate, "mOnDateChangeListener")
    listener.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
    idle()
}

// Runs block with the default time zone moved so that the app's clock reads hour:minute
fun atClock(hour: Int, minute: Int, block: () -> Unit) {
    val zone = TimeZone.getDefault()
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    // The offset is in minutes, wrapped into -720..719. For example, a wanted 20:15 (1215) at UTC
    // 03:00 (180) gives (1215-180+720) mod 1440 - 720 = -405.
    val offset = Math.floorMod(hour * 60 + minute - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 720, 1440) - 720
    TimeZone.setDefault(SimpleTimeZone(offset * 60_000, "Clock"))
    // The original zone is restored even when the block throws.
    try { block() } finally { TimeZone.setDefault(zone) }
}

fun scan(activity: Activity, code: String): Intent? {
    activity.click(R.id.QrButton)
    val scanner = shadowOf(activity).nextStartedActivityForResult
    assertEquals("com.journeyapps.barcodescanner.CaptureActivity", activity.next()!!.component!!.className)
    // Hands the code back as SCAN_RESULT with RESULT_OK, then returns whatever the activity
    // started next.
    shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
    idle()
    return activity.next()
}
