/*
 * Shows one member's profile from the NAME, EMAIL and NUMBER extras of the launching intent, and
 * reads that member's fields from Firebase Realtime Database under Profiles/<name>/. Each read is
 * a one-shot listener that fills a view when its result arrives, so the views update
 * asynchronously and in no fixed order. Navigation buttons pass the same three extras on to the
 * classes, notifications and news screens. The payment-date read can write a permit value back to
 * the database. Tapping the profile image leads through a permission check and a gallery pick, and
 * onActivityResult stores and shows the chosen image URI.
 */
package io.project.casdapplication

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.getValue
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.absoluteValue

/**
 * All views and listeners are wired in onCreate and held in its local closures, so every piece of
 * screen state lives only as long as this activity instance.
 */
class ProfileScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_screen)
        val classesButton = findViewById<Button>(R.id.ClassesButton)
        val notifButton = findViewById<Button>(R.id.NotifButton)
        val newsButton = findViewById<Button>(R.id.newsButton)
        // getStringExtra returns null for a missing extra, and Kotlin's toString on null gives the
        // text "null", so these three values are never null and always go into the database paths
        // below.
        val NameV = intent.getStringExtra("NAME").toString()
        val EmailV = intent.getStringExtra("EMAIL").toString()
        val NumberV = intent.getStringExtra("NUMBER").toString()
        val database = FirebaseDatabase.getInstance()
        // The three navigation buttons send identical extras, so each target screen gets the same
        // "key" marker and profile values that this screen received.
        classesButton.setOnClickListener {

            val klasi = Intent(this, ClassesScreen::class.java)
            klasi.putExtra("key", "Kotlin")
            klasi.putExtra("NAME", NameV)
            klasi.putExtra("EMAIL", EmailV)
            klasi.putExtra("NUMBER", NumberV)
            startActivity(klasi)


        }
        notifButton.setOnClickListener {

            val notif = Intent(this, NotificationsScreen::class.java)
            notif.putExtra("key", "Kotlin")
            notif.putExtra("NAME", NameV)
            notif.putExtra("EMAIL", EmailV)
            notif.putExtra("NUMBER", NumberV)
            startActivity(notif)


        }
        newsButton.setOnClickListener {

            val news = Intent(this, newsScreen::class.java)
            news.putExtra("key", "Kotlin")
            news.putExtra("NAME", NameV)
            news.putExtra("EMAIL", EmailV)
            news.putExtra("NUMBER", NumberV)
            startActivity(news)


        }

        //sportPicture

        val sportText = findViewById<TextView>(R.id.sportText2)
        val levelText = findViewById<TextView>(R.id.levelText2)
        val sportPicture = findViewById<ImageView>(R.id.sportImage)
        val level = database.getReference("Profiles/"+NameV+"/level")
        val sport = database.getReference("Profiles/"+NameV+"/sport")
        // Maps the stored sport text to a drawable; a sport not in this map still shows its text
        // but keeps the layout's default image.
        val sportImg = mapOf("Πυγμαχία" to R.drawable.boxing, "MMA" to R.drawable.mma, "Αυτοάμυνα CASD" to R.drawable.casd,
        "Muay Thai" to R.drawable.mt, "Boxing Fitness" to R.drawable.women2)
        level.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // getValue<String> yields null when the node is absent, and then a dash
                // placeholder is shown instead.
                var currentLevel = dataSnapshot.getValue<String>()
                levelText.text=currentLevel ?: " - "
            }
            // A cancelled read leaves the view at whatever the layout set.
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        sport.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                var currentSport = dataSnapshot.getValue<String>()
                if (currentSport != null){
                    sportText.text=currentSport
                    sportImg[currentSport]?.let { sportPicture.setImageResource(it) }
                }else{
                    sportText.text=" - "
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })








        // Absolute difference in days between two "dd-MM-yyyy" dates
        val compute : (String,String)-> Long = {a:String,b:String ->
            val format = SimpleDateFormat("dd-MM-yyyy")
            val first = format.parse(a)
            ((format.parse(b).time - first.time)/1000/60/60/24).absoluteValue}

        //Dikaiologitika

        val tautotitaText = findViewById<TextView>(R.id.tautotitaText2)
        val photosText = findViewById<TextView>(R.id.photosText2)
        val aithshText = findViewById<TextView>(R.id.aithshText2)
        val giatrosText = findViewById<TextView>(R.id.giatrosText2)
        val paymentText = findViewById<TextView>(R.id.paymentText)

        val commonImage = findViewById<ImageView>(R.id.commonImage)

        // green border once all four documents read Ναι, checked as each of them arrives
        val dikHide = findViewById<LinearLayout>(R.id.dikDiv)
        // Compares the text the four views currently display, not database values, and only ever
        // sets the border, never clears it. Because each document listener calls it after updating
        // its own view, the border appears from whichever of the four reads finishes last.
        val checkDocuments = {
            if (tautotitaText.text=="Ναι" && photosText.text=="Ναι" && aithshText.text=="Ναι" && giatrosText.text=="Ναι"){
                dikHide.setBackgroundResource(R.drawable.green_border)}
        }

        //open website
        commonImage.setOnClickListener {
            // Loads a fixed page into the layout's WebView with JavaScript enabled, each time the
            // image is tapped.
            val webView = findViewById<WebView>(R.id.web)
            webView.settings.javaScriptEnabled = true
            webView.loadUrl("https://g.co/kgs/kxF5Ln")
            webView.webChromeClient = WebChromeClient()
        }



        //Αποστολη μηνυματος απευθειας στον διαχειριστη

        //itemsss
        val mailShow = findViewById<EditText>(R.id.emailEntry)
        // The mail button sends the EditText contents as the body of a message to a fixed
        // recipient with a fixed subject, through sendEmail.
        val mailBtn = findViewById<Button>(R.id.emailButton)
        //paths&actions

        var tautotita_found = database.getReference("Profiles/"+NameV+"/IDcopy")
        var photos_found = database.getReference("Profiles/"+NameV+"/photos")
        var aithsh_found = database.getReference("Profiles/"+NameV+"/request")
        var giatros_found = database.getReference("Profiles/"+NameV+"/doctorPaper")
        var paydate_found = database.getReference("Profiles/"+NameV+"/payDate")



        //trigger
        mailBtn.setOnClickListener {
            // get the value of the EditText and mailTo function call
            sendEmail("info@dojo.example", "Εφαρμογή TheFightSchool", mailShow.text.toString())
        }

        // Each of the four document flags is read as a Boolean. Only true shows Ναι. False, a
        // missing node or null all show Όχι, and then checkDocuments re-evaluates the border.
        tautotita_found.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val decide = dataSnapshot.getValue<Boolean>()
                if (decide == true){
                    tautotitaText.text="Ναι"
                }else{
                    tautotitaText.text="Όχι"
                }
                checkDocuments()

            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        photos_found.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val decide = dataSnapshot.getValue<Boolean>()
                if (decide == true){
                    photosText.text="Ναι"
                }else{
                    photosText.text="Όχι"
                }
                checkDocuments()

            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        aithsh_found.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val decide = dataSnapshot.getValue<Boolean>()
                if (decide == true){
                    aithshText.text="Ναι"
                }else{
                    aithshText.text="Όχι"
                }
                checkDocuments()

            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        giatros_found.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val decide = dataSnapshot.getValue<Boolean>()
                if (decide == true){
                    giatrosText.text="Ναι"
                }else{
                    giatrosText.text="Όχι"
                }
                checkDocuments()

            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        paydate_found.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val last_paydate = dataSnapshot.getValue<String>()
                // Today is formatted with the same pattern, so compute parses both dates the same
                // way and the time of day drops out.
                val format = SimpleDateFormat("dd-MM-yyyy")
                val simple_date = format.format(Date())
                if (last_paydate != null){
                    // compute truncates the millisecond gap to whole days and takes its absolute
                    // value. If 12 days have passed, the text shows 30 − 12 = 18. A pay date 5
                    // days ahead also counts as 5 and shows 25. At 30 or more, the permit is set
                    // to "guest" and the payment text is left unchanged. When no pay date is
                    // stored, nothing happens.
                    if(compute(simple_date,last_paydate)>=30){
                        database.getReference("Profiles/"+NameV+"/permit").setValue("guest")
                    }else{
                        paymentText.text="Ημέρες Συνδρομής: "+(30-compute(simple_date,last_paydate)).toString()
                    }
                }

            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })


        // Tracks whether the document panel is open. The checkDocuments call below runs before any
        // listener result can arrive, because the callbacks reach the main thread only after
        // onCreate returns, so at that point it sees only the layout's initial texts.
        var expanded = false
        //dikaiologitika
        checkDocuments()
        // Resources.getSystem() gives whole-display metrics rather than this window's. On a
        // 1080×1920 display the open panel is 939×1066 (1080/1.15 and 1920/1.8, truncated) and the
        // closed panel is 939×192.
        val screenWidth : () -> Int = {Resources.getSystem().displayMetrics.widthPixels}
        val screenHeight : () -> Int = {Resources.getSystem().displayMetrics.heightPixels}
        dikHide.setOnClickListener {
            val params = dikHide.layoutParams
            if (!expanded){
                params.width = (screenWidth()/1.15).toInt()
                params.height=(screenHeight()/1.8).toInt()
                dikHide.layoutParams = params
                expanded=true
            }
            else{
                params.width= (screenWidth()/1.15).toInt()
                params.height=screenHeight()/10
                dikHide.layoutParams = params
                expanded=false
            }
        }

        val logOut = findViewById<Button>(R.id.logoutBtn)
        logOut.setOnClickListener{
            // MODE_PRIVATE replaces any earlier contents of record.txt, so afterwards the file
            // holds only "loggedout".
            val record = openFileOutput("record.txt", Context.MODE_PRIVATE)
            record.write("loggedout".toByteArray())
            record.close()
            val logOff = Intent(this, LogIn::class.java)
            logOff.putExtra("key", "Kotlin")
            startActivity(logOff)

        }




        val image = findViewById<ImageView>(R.id.profileImg)
        val uriPic = database.getReference("Profiles/"+NameV+"/ImageURI")
        // The stored string is turned back into a Uri with toUri() and shown directly. When no URI
        // is stored, the layout's image stays.
        uriPic.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                var ImageURI = dataSnapshot.getValue<String>()
                if(ImageURI!=null){
                    image.setImageURI(ImageURI.toUri())
                }

            }
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })

        // These values are set synchronously, so name, email and number appear before any database
        // result.
        findViewById<TextView>(R.id.nameText).text=NameV
        findViewById<TextView>(R.id.emailText).text="Email: $EmailV"
        findViewById<TextView>(R.id.numberText).text="Τηλέφωνο: $NumberV"



        // From Android 6.0 (API 23), storage access needs a runtime grant. If it is denied, the
        // request's outcome arrives in onRequestPermissionsResult, which opens the gallery on a
        // grant. Otherwise the gallery opens at once.
        image.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                    //permission denied
                    val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    //show popup to request runtime permission
                    requestPermissions(permissions, PERMISSION_CODE)
                }
                else{
                    //permission already granted
                    pickImageFromGallery()
                }
            }
            else{
                //system OS is < Marshmallow
                pickImageFromGallery()
            }
        }
    }



    private fun sendEmail(recipient: String, subject: String, message: String) {
        /*ACTION_SEND action to launch an email client installed on your Android device.*/
        val mIntent = Intent(Intent.ACTION_SEND)
        /*To send an email you need to specify mailto: as URI using setData() method
        and data type will be to text/plain using setType() method*/
        mIntent.data = Uri.parse("mailto:")
        mIntent.type = "text/plain"
        // put recipient email in intent
        /* recipient is put as array because you may wanna send email to multiple emails
           so enter comma(,) separated emails, it will be stored in array*/
        mIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        //put the Subject in the intent
        mIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        //put the message in the intent
        mIntent.putExtra(Intent.EXTRA_TEXT, message)


        // The chooser lets the user pick an app that can handle the send. If starting it throws,
        // the exception message is shown as a toast instead.
        try {
            //start email intent
            startActivity(Intent.createChooser(mIntent, "Choose Email Client..."))
        } catch (e: Exception) {
            //if any thing goes wrong for example no email client application or any exception
            //get and show exception message
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }

    }



    /**
     * IMAGE_PICK_CODE tags this request so that onActivityResult can recognise the gallery result.
     */
    private fun pickImageFromGallery() {
        //Intent to pick image
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, IMAGE_PICK_CODE)
    }
    /**
     * The two request codes differ so that the permission and activity-result callbacks can each
     * match their own request.
     */
    companion object {
        //image pick code
        private val IMAGE_PICK_CODE = 1000
        //Permission code
        private val PERMISSION_CODE = 1001
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only PERMISSION_CODE is handled. An empty grant array, as after a cancelled dialog, is
        // treated as denied.
        when(requestCode){
            PERMISSION_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //permission from popup granted
                    pickImageFromGallery()
                }
                else{
                    //permission from popup denied
                    Toast.makeText(baseContext, "Η άδεια αππορίφτηκε", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result is used only if it is RESULT_OK and answers the gallery request, so a cancelled
        // pick changes nothing.
        if(resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE){
            val database = FirebaseDatabase.getInstance()
            // The path is rebuilt from the intent extra. Concatenating a null extra also yields
            // "null", which matches the key used by the reads in onCreate.
            val uriRegister = database.getReference("Profiles/"+getIntent().getStringExtra("NAME")+"/ImageURI")
            // Stores the URI's string form, which the ImageURI read in onCreate later turns back
            // into a Uri.
            uriRegister.setValue(data?.data.toString())



            findViewById<ImageView>(R.id.profileImg).setImageURI(data?.data)
        }
    }




    /**
     * Not calling super keeps this screen open on back. It is left only through the navigation and
     * logout buttons, which start other activities.
     */
    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }





}
