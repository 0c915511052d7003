/*
 * Checks the limits of booking and check-in: a full day, a closed day, cancelling one of several
 * lessons on the same date, a scan without a booking or with another code, and a lapsed
 * subscription. Like the other tests it seeds the database through put, drives the screens through
 * the shared helpers and reads the results back.
 */
package io.project.casdapplication

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun bookingRules() {
        val classes = open(ClassesScreen::class.java, "Zoe")
        classes.click(R.id.pigmaxiaBtn)
        val full = weekday(Calendar.WEDNESDAY)
        // Twelve names, joined by hyphens as bookings store them, already make the Wednesday full.
        // The add button becomes INVISIBLE, which keeps its space in the layout.
        put("Appointments/${dateKey(full)}/Pigmaxia/names", (1..12).joinToString("-") { "m$it" })
        pick(classes, R.id.PigmaxiaCal, full)
        assertEquals("Γεμάτο", classes.text(R.id.PigmaxiaWarning))
        assertEquals(View.INVISIBLE, classes.findViewById<View>(R.id.PigmaxiaSuccessBtn).visibility)

        // A Saturday is shown as closed, with the button hidden as well.
        pick(classes, R.id.PigmaxiaCal, weekday(Calendar.SATURDAY))
        assertEquals("Κλειστά", classes.text(R.id.PigmaxiaWarning))
        assertEquals(View.INVISIBLE, classes.findViewById<View>(R.id.PigmaxiaSuccessBtn).visibility)

        val booked = weekday(Calendar.THURSDAY)
        val date = dateKey(booked)
        put("Appointments/$date/Pigmaxia/names", "Ann-Zoe-Bob")
        // Zoe is booked in the appointment list and in her Lessons, alongside an MMA lesson on the
        // same date.
        put("Profiles/Zoe/Lessons/$date/Pigmaxia/name", "Zoe")
        put("Profiles/Zoe/Lessons/$date/MMA/name", "Zoe")
        pick(classes, R.id.PigmaxiaCal, booked)
        assertEquals("Ακύρωση", classes.text(R.id.PigmaxiaSuccessBtn))
        // Cancelling rebuilds the list from the other pieces, each with a leading hyphen, so
        // Ann-Zoe-Bob becomes -Ann-Bob. Only the Pigmaxia entry leaves her Lessons; the MMA entry
        // for that date stays.
        classes.click(R.id.PigmaxiaSuccessBtn)
        assertEquals("-Ann-Bob", read("Appointments/$date/Pigmaxia/names"))
        assertEquals(mapOf("MMA" to mapOf("name" to "Zoe")), read("Profiles/Zoe/Lessons/$date"))
    }

    @Test
    fun checkInWithoutABookingOrWithAnotherCode() {
        for (screen in listOf(ClassesScreen::class.java, NotificationsScreen::class.java, newsScreen::class.java)) {
            val activity = open(screen, "Nobody")
            // Without a booking for today, a scan of sxoli still starts an activity, carrying
            // status ERROR. Any other code starts nothing and shows the wrong-code toast.
            assertEquals("ERROR", scan(activity, "sxoli")!!.getStringExtra("status"))
            assertNull(scan(activity, "another-code"))
            assertEquals("Λάθος Qr, Το QR Code βρίσκεται στην σχολή.", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun subscriptionRunsOutAfterThirtyDays() {
        // A payment made exactly 30 days ago counts as expired: the screen rewrites the permit to
        // guest and shows the unpaid values with the plain border.
        val paid = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -30) }
        put("Profiles/Tom", mapOf("permit" to "member", "payDate" to SimpleDateFormat("dd-MM-yyyy").format(paid.time)))
        val profile = open(ProfileScreen::class.java, "Tom")
        assertEquals("guest", read("Profiles/Tom/permit"))
        assertEquals(listOf(" - ", "Όχι"), listOf(R.id.sportText2, R.id.giatrosText2).map { profile.text(it) })
        assertEquals(R.drawable.border, shadowOf(profile.findViewById<View>(R.id.dikDiv).background).createdFromResId)
        // Moving the pay date back another 335 days, to about a year ago, checks that an older
        // date is treated as expired too.
        paid.add(Calendar.DAY_OF_MONTH, 30 - 365)
        put("Profiles/Ted", mapOf("permit" to "member", "payDate" to SimpleDateFormat("dd-MM-yyyy").format(paid.time)))
        open(ProfileScreen::class.java, "Ted")
        assertEquals("guest", read("Profiles/Ted/permit"))
    }
}
