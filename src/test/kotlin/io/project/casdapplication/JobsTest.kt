/*
 * Drives the app's screens end to end under Robolectric and checks what each user action leaves
 * behind: entries in the shared database, the app's internal files, and the next started intent.
 * Each test seeds state with put, member or writeFile, starts a screen with launch or open, acts
 * with type, click, pick or scan, and then reads the results back with read, file and next. Clicks
 * and database writes idle the main looper, so posted database callbacks have already run when the
 * assertions look. Each next call consumes one recorded start, so a test expecting no navigation
 * asserts null right after the action.
 */
package io.project.casdapplication

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Seeds a complete profile under Profiles/<name>. The password is pw-<name>, which the log-in
     * test types back, and the email and number are the values LogIn later writes to status.txt.
     */
    private fun member(name: String, permit: String) = put("Profiles/$name", mapOf("name" to name, "number" to "6911111111",
        "email" to "$name@mail.example", "password" to "pw-$name", "level" to "1", "permit" to permit))

    /**
     * Starts the app as the launcher would: the package's launch intent must name MainActivity,
     * and setup takes the activity through creation to a resumed, visible state before returning
     * it.
     */
    private fun launch(): Activity {
        val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, start.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, start).setup().get()
    }

    /**
     * Fills the sign-up form with a fixed phone, a fixed email and a first password of secret,
     * then submits it. Any password2 other than secret makes the confirmation differ. On this form
     * the submit button's id is logInButton.
     */
    private fun signUp(main: Activity, name: String, password2: String) {
        main.type(R.id.nameEntry, name)
        main.type(R.id.phoneEntry, "6900000001")
        main.type(R.id.emailEntry, "nick@mail.example")
        main.type(R.id.passwordEntry, "secret")
        main.type(R.id.passwordEntry2, password2)
        main.click(R.id.logInButton)
    }

    @Test
    fun signUpWritesTheProfileAndOpensTheGuestScreen() {
        val main = launch()
        // Right after launch, with nobody remembered, the loading bar is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.loadingBar).visibility)
        signUp(main, "Nick Pap", "secret")
        // The space in Nick Pap is dropped from both the key and the stored name, and the new
        // account gets level 1 and permit guest.
        assertEquals(mapOf("name" to "NickPap", "number" to "6900000001", "email" to "nick@mail.example",
            "password" to "secret", "level" to "1", "permit" to "guest"), read("Profiles/NickPap"))
        assertEquals("loggedin", file("record.txt"))
        // status.txt holds name, email and number joined by hyphens; the returning-user test feeds
        // this shape back in.
        assertEquals("NickPap-nick@mail.example-6900000001", file("status.txt"))
        // A guest permit opens guestScreen, which receives the cleaned name as NAME.
        val guest = main.next()!!
        assertEquals(guestScreen::class.java.name, guest.component!!.className)
        assertEquals("NickPap", guest.getStringExtra("NAME"))
        main.click(R.id.logSelect)
        assertEquals(LogIn::class.java.name, main.next()!!.component!!.className)
    }

    @Test
    fun signUpWritesNothingForPasswordsThatDifferOrATakenNameAndNeverReachesAnotherProfile() {
        val main = launch()
        // A confirmation that differs writes no profile at all.
        signUp(main, "Odd", "other")
        assertNull(read("Profiles/Odd"))
        // Lena already belongs to a member. Signing up under her name must show the taken-name
        // toast, write no record.txt and start nothing.
        member("Lena", "member")
        val lena = read("Profiles/Lena")
        signUp(main, "Lena", "secret")
        assertEquals("Το όνομα χρησιμοποιείται ήδη", ShadowToast.getTextOfLatestToast())
        // file() would throw on a missing file, so absence is checked through getFileStreamPath
        // instead.
        assertTrue(!app.getFileStreamPath("record.txt").exists())
        assertNull(main.next())
        // The slash and the hyphen are removed, giving the key Lenapermit. The name therefore
        // cannot reach a path below Profiles/Lena, such as her permit, and her profile still
        // equals the copy read before.
        signUp(main, "Lena/perm-it", "secret")
        assertEquals(lena, read("Profiles/Lena"))
        assertEquals("guest", read("Profiles/Lenapermit/permit"))
    }

    @Test
    fun returningUserGoesToTheScreenOfTheirPermit() {
        // Each triple seeds a profile with that permit plus a remembered login, then relaunches:
        // guest must land on guestScreen and member on ClassesScreen.
        for ((name, permit, screen) in listOf(Triple("Rita", "guest", guestScreen::class.java), Triple("Mona", "member", ClassesScreen::class.java))) {
            member(name, permit)
            writeFile("record.txt", "loggedin")
            // The email and the number both contain hyphens, so the extras check that splitting
            // status.txt keeps each field whole instead of cutting at every hyphen.
            writeFile("status.txt", "$name-$name@my-school.example-69-1111111")
            // launch does not idle. The permit lookup arrives as a posted database callback, so
            // idle runs it before next is read; the logged-out launch below gets its target
            // without idling.
            val next = launch().also { idle() }.next()!!
            assertEquals(screen.name, next.component!!.className)
            assertEquals(listOf(name, "$name@my-school.example", "69-1111111"), listOf("NAME", "EMAIL", "NUMBER").map { next.getStringExtra(it) })
        }
        writeFile("record.txt", "loggedout")
        assertEquals(LogIn::class.java.name, launch().next()!!.component!!.className)
        // The action=stay extra is what LogIn's sign-up link sends. With it, the form on
        // MainActivity still signs a new user up as guest and moves on to guestScreen.
        val stay = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("action", "stay")).setup().get()
        signUp(stay, "Stella", "secret")
        assertEquals("guest", read("Profiles/Stella/permit"))
        assertEquals(guestScreen::class.java.name, stay.next()!!.component!!.className)
    }

    @Test
    fun logInChecksThePasswordAndRemembersTheUser() {
        member("Lena", "member")
        val login = Robolectric.buildActivity(LogIn::class.java).setup().get()
        login.type(R.id.nameEntry, "Lena")
        login.type(R.id.passwordEntry, "wrong")
        // A wrong password shows the error toast and starts nothing.
        login.click(R.id.logInBtn)
        assertEquals("Λανθασμένος κωδικός", ShadowToast.getTextOfLatestToast())
        assertNull(login.next())
        login.type(R.id.passwordEntry, "pw-Lena")
        login.click(R.id.logInBtn)
        // On success the remembered files take email and number from the stored profile, since
        // only name and password were typed, and the member permit leads to ClassesScreen.
        assertEquals("Επιτυχής", ShadowToast.getTextOfLatestToast())
        assertEquals("loggedin", file("record.txt"))
        assertEquals("Lena-Lena@mail.example-6911111111", file("status.txt"))
        assertEquals(ClassesScreen::class.java.name, login.next()!!.component!!.className)
        // The sign-up link hands MainActivity the action=stay extra used in the returning-user
        // test.
        login.click(R.id.signSelect)
        assertEquals("stay", login.next()!!.getStringExtra("action"))
    }

    @Test
    fun guestScreenShowsTheSchoolAndItsPages() {
        val guest = open(guestScreen::class.java, "Rita")
        val site = guest.findViewById<WebView>(R.id.webView)
        assertEquals("https://www.school-site.example/index.php/arxiki", shadowOf(site).lastLoadedUrl)
        // Both social buttons load into the same popup WebView, and each click replaces its URL.
        guest.click(R.id.instaBtn)
        assertEquals("https://www.instagram.com/example_gym", shadowOf(guest.findViewById<WebView>(R.id.popup)).lastLoadedUrl)
        guest.click(R.id.faceBtn)
        assertEquals("https://www.facebook.com/examplegym", shadowOf(guest.findViewById<WebView>(R.id.popup)).lastLoadedUrl)
        // The client returns false for a page on the school's own site, so the WebView loads it
        // itself. For the other host it returns true and hands the URL to the system as an
        // ACTION_VIEW intent, which becomes the next started activity.
        val client = shadowOf(site).webViewClient
        assertTrue(!client.shouldOverrideUrlLoading(site, "https://www.school-site.example/index.php/news"))
        assertTrue(client.shouldOverrideUrlLoading(site, "https://maps.example/dojo"))
        val out = guest.next()!!
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://maps.example/dojo", out.dataString)
    }

    @Test
    fun bookingAndCancellingALesson() {
        val classes = open(ClassesScreen::class.java, "Kate")
        // Before any choice the timetable shows the class behind KidmixLayout. The MMA button
        // swaps the time text and shows MMALayout while hiding KidmixLayout.
        assertEquals("ΠΑΙΔΙΚΟ ΜΕΙΚΤΟ : 17:00 - 17:45", classes.text(R.id.TimeText))
        classes.click(R.id.MMABtn)
        assertEquals("MMA : 18:30 - 19:30", classes.text(R.id.TimeText))
        assertEquals(View.VISIBLE, classes.findViewById<View>(R.id.MMALayout).visibility)
        assertEquals(View.GONE, classes.findViewById<View>(R.id.KidmixLayout).visibility)
        // weekday returns a future Tuesday with no bookings, so the warning and the button show
        // the texts for a free slot.
        val day = weekday(Calendar.TUESDAY)
        pick(classes, R.id.MMACal, day)
        assertEquals("Διαθέσιμο", classes.text(R.id.MMAWarning))
        assertEquals("Προσθήκη", classes.text(R.id.MMASuccessBtn))
        val date = dateKey(day)
        // Ann's booking is written after the day is picked. The add click still extends it,
        // appending -Kate to give Ann-Kate, and also stores the date key and the lesson beside the
        // names.
        put("Appointments/$date/MMA/names", "Ann")
        classes.click(R.id.MMASuccessBtn)
        assertEquals(mapOf("names" to "Ann-Kate", "date" to date, "lesson" to "MMA"), read("Appointments/$date/MMA"))
        assertEquals("Kate", read("Profiles/Kate/Lessons/$date/MMA/name"))
        assertEquals("Ακύρωση", classes.text(R.id.MMASuccessBtn))
        // Cancelling splits Ann-Kate on hyphens, drops Kate and writes each remaining piece with a
        // leading hyphen, giving -Ann. Kate's only lesson goes, empty parents go with it, and
        // Lessons reads as null.
        classes.click(R.id.MMASuccessBtn)
        assertEquals("-Ann", read("Appointments/$date/MMA/names"))
        assertNull(read("Profiles/Kate/Lessons"))
        assertEquals("Προσθήκη", classes.text(R.id.MMASuccessBtn))
        // Booking again appends -Kate to -Ann. Cancelling then splits -Ann-Kate into an empty
        // piece, Ann and Kate, and the empty piece also gains a hyphen, giving --Ann. The test
        // pins this growth of leading hyphens.
        classes.click(R.id.MMASuccessBtn)
        assertEquals("-Ann-Kate", read("Appointments/$date/MMA/names"))
        assertEquals("Ακύρωση", classes.text(R.id.MMASuccessBtn))
        classes.click(R.id.MMASuccessBtn)
        assertEquals("--Ann", read("Appointments/$date/MMA/names"))
    }

    @Test
    fun qrCheckInConsumesTodaysBookingOnEveryScreen() = atClock(20, 15) {
        for (screen in listOf(ClassesScreen::class.java, NotificationsScreen::class.java, newsScreen::class.java)) {
            val name = "Check" + screen.simpleName
            val activity = open(screen, name)
            // On each of the three screens with a QR button, today's Pigmaxia booking is consumed
            // by a scan of sxoli: the started intent carries status OK and the profile's Lessons
            // node is gone.
            put("Profiles/$name/Lessons/${today()}/Pigmaxia/name", name)
            assertEquals("OK", scan(activity, "sxoli")!!.getStringExtra("status"))
            assertNull(read("Profiles/$name/Lessons"))
        }
    }

    @Test
    fun qrResultTellsWhetherTheLessonWasBooked() {
        // Status OK shows the tick drawable and ERROR shows the wrong drawable, each with its own
        // message.
        val ok = Robolectric.buildActivity(QrSuccess::class.java, Intent(app, QrSuccess::class.java).putExtra("status", "OK")).setup().get()
        assertEquals("Καλή Προπόνηση", ok.text(R.id.textResult))
        assertEquals(R.drawable.tick, shadowOf(ok.findViewById<ImageView>(R.id.ImgResult).drawable).createdFromResId)
        val error = Robolectric.buildActivity(QrSuccess::class.java, Intent(app, QrSuccess::class.java).putExtra("status", "ERROR")).setup().get()
        assertEquals("Δεν έχετε κλείσει μάθημα για σήμερα", error.text(R.id.textResult))
        assertEquals(R.drawable.wrong, shadowOf(error.findViewById<ImageView>(R.id.ImgResult).drawable).createdFromResId)
    }

    @Test
    fun notificationsListEveryMessage() {
        // The same message node is written once before the screen opens and once after. The list
        // keeps the first text and appends the second, so the screen follows changes rather than
        // reading the node once.
        put("Notifications/message", "Κλειστά την Παρασκευή")
        val notifications = open(NotificationsScreen::class.java, "Nora")
        val list = notifications.findViewById<LinearLayout>(R.id.NotifList)
        put("Notifications/message", "Νέο τμήμα MMA")
        assertEquals(listOf("Κλειστά την Παρασκευή", "Νέο τμήμα MMA"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun chatWallShowsPostsOldestFirstAndSendsNewOnes() {
        // Keys and date texts are chosen so that neither key order nor plain string order of the
        // date texts gives oldest first; the expected order only comes out when the dates are read
        // as dates.
        put("Chat", mapOf(
            "bbbbbb" to mapOf("name" to "Chris", "message" to "second", "date" to "02/3/2026 10:00:00"),
            "aaaaaa" to mapOf("name" to "Wall", "message" to "third", "date" to "10/3/2026 09:00:00"),
            "cccccc" to mapOf("name" to "Chris", "message" to "first", "date" to "28/2/2026 23:59:00")))
        val news = open(newsScreen::class.java, "Wall")
        val wall = news.findViewById<LinearLayout>(R.id.cont)
        // Posts are the LinearLayout children of cont. texts gathers one post's TextViews into a
        // set, so their order inside a post is not checked.
        val posts = { (0 until wall.childCount).map { wall.getChildAt(it) }.filterIsInstance<LinearLayout>() }
        val texts = { post: LinearLayout -> (0 until post.childCount).mapNotNull { (post.getChildAt(it) as? TextView)?.text?.toString() }.toSet() }
        assertEquals(listOf(setOf("Chris", "first", "28/2/2026 23:59:00"), setOf("Chris", "second", "02/3/2026 10:00:00"),
            setOf("Wall", "third", "10/3/2026 09:00:00")), posts().map(texts))
        // The current user's own post, named Wall like the NAME extra, sits at END, while other
        // users' posts sit at START.
        assertEquals(Gravity.END, (posts()[2].layoutParams as LinearLayout.LayoutParams).gravity)
        assertEquals(Gravity.START, (posts()[0].layoutParams as LinearLayout.LayoutParams).gravity)
        news.findViewById<EditText>(R.id.input).setText("hello")
        // Sending writes a Chat entry under a six-letter key with the sender's name, adds it as
        // the last post and empties the input.
        news.click(R.id.sendBtn)
        val sent = (read("Chat") as Map<*, *>).filterValues { (it as Map<*, *>)["message"] == "hello" }
        assertTrue(sent.keys.single().toString().matches(Regex("[A-Za-z]{6}")))
        assertEquals("Wall", (sent.values.single() as Map<*, *>)["name"])
        assertTrue("hello" in texts(posts().last()))
        assertEquals("", news.text(R.id.input))
    }

    @Test
    fun profileShowsTheMemberAndTheirSubscription() {
        // The profile node has no name, email or number; those texts come from open's extras.
        // payDate is today in dd-MM-yyyy form, so 30 subscription days remain and the permit stays
        // member.
        put("Profiles/Pia", mapOf("level" to "3", "sport" to "MMA", "IDcopy" to true, "photos" to true, "request" to true,
            "doctorPaper" to true, "payDate" to SimpleDateFormat("dd-MM-yyyy").format(Date()), "permit" to "member"))
        val profile = open(ProfileScreen::class.java, "Pia")
        assertEquals(listOf("Pia", "Email: Pia@mail.example", "Τηλέφωνο: 6912345678", "3", "MMA", "Ναι", "Ναι", "Ναι", "Ναι", "Ημέρες Συνδρομής: 30"),
            listOf(R.id.nameText, R.id.emailText, R.id.numberText, R.id.levelText2, R.id.sportText2, R.id.tautotitaText2,
                R.id.photosText2, R.id.aithshText2, R.id.giatrosText2, R.id.paymentText).map { profile.text(it) })
        assertEquals(R.drawable.mma, shadowOf(profile.findViewById<ImageView>(R.id.sportImage).drawable).createdFromResId)
        assertEquals("member", read("Profiles/Pia/permit"))

        val panel = profile.findViewById<View>(R.id.dikDiv)
        // A paid subscription gives the dikDiv panel the green border. Clicks toggle its height:
        // the first click changes it and the second brings it back below the opened height.
        assertEquals(R.drawable.green_border, shadowOf(panel.background).createdFromResId)
        val closed = panel.layoutParams.height
        profile.click(R.id.dikDiv)
        val opened = panel.layoutParams.height
        profile.click(R.id.dikDiv)
        assertTrue(opened > panel.layoutParams.height && opened != closed)

        profile.findViewById<EditText>(R.id.emailEntry).setText("Πότε ξεκινά το MMA;")
        // The email button wraps an ACTION_SEND carrying the typed text inside a chooser intent.
        profile.click(R.id.emailButton)
        val chooser = profile.next()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("Πότε ξεκινά το MMA;", mail.getStringExtra(Intent.EXTRA_TEXT))

        profile.click(R.id.commonImage)
        assertEquals("https://g.co/kgs/kxF5Ln", shadowOf(profile.findViewById<WebView>(R.id.web)).lastLoadedUrl)

        profile.click(R.id.profileImg)
        // Tapping the photo asks for READ_EXTERNAL_STORAGE. A denial shows a toast, and a grant
        // starts an ACTION_PICK for a result.
        val asked = shadowOf(profile).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Η άδεια αππορίφτηκε", ShadowToast.getTextOfLatestToast())
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A drawable bundled in the app serves as the picked image, so the ImageView can be traced
        // back to R.drawable.mt. idle lets the database write land before the URI is read back.
        val photo = "android.resource://${app.packageName}/${R.drawable.mt}"
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(photo)))
        idle()
        assertEquals(photo, read("Profiles/Pia/ImageURI"))
        assertEquals(R.drawable.mt, shadowOf(profile.findViewById<ImageView>(R.id.profileImg).drawable).createdFromResId)

        // Logging out writes loggedout, the value that sends a later launch straight to LogIn.
        profile.click(R.id.logoutBtn)
        assertEquals("loggedout", file("record.txt"))
        assertEquals(LogIn::class.java.name, profile.next()!!.component!!.className)
    }

    @Test
    fun navigationHandsTheUserOn() {
        // Each of the four screens is opened fresh and every other screen's button is clicked on
        // it, skipping its own. Each resulting intent must carry the NAME, EMAIL and NUMBER extras
        // that open supplied.
        val targets = mapOf(R.id.ClassesButton to ClassesScreen::class.java, R.id.NotifButton to NotificationsScreen::class.java,
            R.id.ProfileButton to ProfileScreen::class.java, R.id.newsButton to newsScreen::class.java)
        for (screen in targets.values) {
            val activity = open(screen, "Nav")
            for ((id, target) in targets) {
                if (target == screen) continue
                activity.click(id)
                val next = activity.next()!!
                assertEquals(target.name, next.component!!.className)
                assertEquals(listOf("Nav", "Nav@mail.example", "6912345678"), listOf("NAME", "EMAIL", "NUMBER").map { next.getStringExtra(it) })
            }
        }
    }
}
