/*
 * Serves as the launch screen: it reads two private files to decide whether to route a saved user
 * onward or to show a sign-up form. record.txt holds the session state, and status.txt holds the
 * saved profile as "name-email-number". For a logged-in user, a live listener on the Realtime
 * Database "permit" value chooses between the guest and classes screens. A sign-up first checks
 * that the name is free, then writes the profile fields under Profiles/<name>, writes both files,
 * and opens the guest screen.
 */
package io.project.casdapplication

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.FileInputStream
import java.io.FileOutputStream

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Interpolating a missing extra yields the text "null", so action is never null; only the
        // value "stay" changes the flow below.
        val action = "${intent.getStringExtra("action")}"
        val loadingBar:ProgressBar = findViewById(R.id.loadingBar)
        val linearLayout = findViewById<LinearLayout>(R.id.input_box)

        // These are the full display metrics from the system resources, not the size of this
        // activity's window.
        val width = Resources.getSystem().displayMetrics.widthPixels.toDouble()
        val height = Resources.getSystem().displayMetrics.heightPixels.toDouble()

        // Size the input box relative to the screen dimensions
        val layoutParams = linearLayout.layoutParams as ConstraintLayout.LayoutParams
        // For example, a 1080 x 2340 screen gives 1080 / 1.3 = 830.77, truncated to 830 px wide,
        // and 2340 / 1.55 = 1509.67, truncated to 1509 px high.
        layoutParams.width = (width / 1.3).toInt()
        layoutParams.height = (height / 1.55).toInt()
        linearLayout.layoutParams = layoutParams

        // a name that is taken keeps its profile: signUp runs only for a free name
        fun ifNameIsFree(nameEntry: String, signUp: () -> Unit) {
            // The profile node is read once; any non-null value, even a single child, counts as
            // taken.
            FirebaseDatabase.getInstance().getReference("Profiles/${nameEntry}").addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.value != null) {
                        Toast.makeText(baseContext, "Το όνομα χρησιμοποιείται ήδη", Toast.LENGTH_SHORT).show()
                    } else {
                        signUp()
                    }
                }
                // On a cancelled read, signUp is never called and no message is shown.
                override fun onCancelled(error: DatabaseError) {}
            })
        }

        // getFileStreamPath resolves the name in the same private files directory that
        // openFileInput and openFileOutput use.
        val fileExists:(String)->Boolean = { baseContext.getFileStreamPath(it).exists() }

        // With no record.txt, the else branch at the end shows the sign-up form; "loggedin" routes
        // by permit, and "loggedout" depends on action. Any other content matches no branch and
        // leaves the loading bar showing.
        if (fileExists("record.txt")){
            val inputStream:FileInputStream = openFileInput("record.txt")
            var message:String = ""
            var byte:Int

            // Each byte read becomes one Char, so the text is taken as single-byte characters
            // rather than decoded.
            while (inputStream.read().also { byte = it } != -1){
                message += byte.toChar().toString()
            }

            inputStream.close()

            if (message == "loggedin") {
                var contents:String = ""
                val inputSaved:FileInputStream = openFileInput("status.txt")
                var savedByte:Int
                while (inputSaved.read().also { savedByte = it } != -1){
                    contents += savedByte.toChar().toString()
                }

                inputSaved.close()

                // status.txt holds "name-email-number"; the name has no dash, and the number is the
                // dash-joined tail without letters, "@" or "." (an email or a number may hold dashes)
                val records = contents.split("-")
                val name = records[0]
                val numberStart = maxOf(2, records.indexOfLast { part -> part.any { it.isLetter() || it in "@." } } + 1)
                val email = records.subList(1, numberStart).joinToString("-")
                val number = records.drop(numberStart).joinToString("-")
                val database = FirebaseDatabase.getInstance()
                val refName = database.getReference("Profiles/${name}/permit")

                // This listener stays attached, so every later change to permit runs onDataChange
                // again and starts another screen.
                refName.addValueEventListener(object : ValueEventListener {

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val value = dataSnapshot.getValue(String::class.java)
                        // Any other permit, including a missing one (null), goes to ClassesScreen.
                        if (value == "guest"){
                            val intent = Intent(this@MainActivity, guestScreen::class.java)
                            intent.putExtra("key","Kotlin")
                            intent.putExtra("NAME",name)
                            intent.putExtra("EMAIL", email)
                            intent.putExtra("NUMBER", number)
                            startActivity(intent)
                        } else {
                            val intent = Intent(this@MainActivity, ClassesScreen::class.java)
                            intent.putExtra("key","Kotlin")
                            intent.putExtra("NAME",name)
                            intent.putExtra("EMAIL", email)
                            intent.putExtra("NUMBER", number)
                            startActivity(intent)
                        }
                    }
                    // If the read is cancelled, no screen opens and the loading bar stays visible.
                    override fun onCancelled(error: DatabaseError) {
                    }
                })
            } else if (message == "loggedout") {
                // A logged-out user sees the sign-up form only when the caller passed "stay";
                // otherwise the user goes straight to LogIn.
                if (action == "stay") {
                    loadingBar.visibility = View.GONE
                    val logInPrompt: TextView = findViewById(R.id.logSelect)
                    logInPrompt.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val intent = Intent(this@MainActivity, LogIn::class.java)
                            intent.putExtra("key","Kotlin")
                            startActivity(intent)
                        }
                    })

                    val logInButton: Button = findViewById(R.id.logInButton)
                    logInButton.setOnClickListener(object:View.OnClickListener{

                        override fun onClick(view: View?) {
                            val database = FirebaseDatabase.getInstance()
                            // Spaces and the characters "-./#$[]" are stripped, because the name
                            // becomes a database path segment and the first dash-separated field
                            // of status.txt. For example, "Ana-Maria K." becomes "AnaMariaK".
                            val nameEntry = findViewById<EditText>(R.id.nameEntry).text.toString().split(" ").joinToString("").filter { it !in "-./#$[]" }
                            val phoneEntry = findViewById<EditText>(R.id.phoneEntry).text.toString()
                            val emailEntry = findViewById<EditText>(R.id.emailEntry).text.toString()
                            val passwordSaved = findViewById<EditText>(R.id.passwordEntry).text.toString()
                            val passwordEntry = findViewById<EditText>(R.id.passwordEntry2).text.toString()

                            // When the two password fields differ, nothing happens and no message
                            // is shown.
                            if (passwordSaved == passwordEntry){
                                ifNameIsFree(nameEntry) {
                                    // Each field is a separate setValue call, not one atomic
                                    // write, and the screen moves on without waiting for any write
                                    // to complete.
                                    val nameRef = database.getReference("Profiles/${nameEntry}/name")
                                    nameRef.setValue(nameEntry)

                                    val numberRef = database.getReference("Profiles/${nameEntry}/number")
                                    numberRef.setValue(phoneEntry)

                                    val emailRef = database.getReference("Profiles/${nameEntry}/email")
                                    emailRef.setValue(emailEntry)

                                    val passwordRef = database.getReference("Profiles/${nameEntry}/password")
                                    passwordRef.setValue(passwordSaved)

                                    val levelRef = database.getReference("Profiles/${nameEntry}/level")
                                    levelRef.setValue("1")

                                    val permitRef = database.getReference("Profiles/${nameEntry}/permit")
                                    permitRef.setValue("guest")

                                    // MODE_PRIVATE replaces any earlier content, so the file then
                                    // holds exactly "loggedin".
                                    val outputStream:FileOutputStream = openFileOutput("record.txt", Context.MODE_PRIVATE)
                                    outputStream.write("loggedin".toByteArray())
                                    outputStream.close()

                                    val saveOutputStream:FileOutputStream = openFileOutput("status.txt", Context.MODE_PRIVATE)
                                    // This "name-email-number" layout is what the logged-in branch
                                    // splits apart. The name is free of dashes because of the
                                    // filter at the start of the click handler.
                                    saveOutputStream.write("$nameEntry-$emailEntry-$phoneEntry".toByteArray())
                                    saveOutputStream.close()

                                    val guestIntent = Intent(this@MainActivity, guestScreen::class.java)
                                    guestIntent.putExtra("key", "Kotlin")
                                    guestIntent.putExtra("NAME", nameEntry)
                                    guestIntent.putExtra("EMAIL", emailEntry)
                                    guestIntent.putExtra("NUMBER", phoneEntry)
                                    startActivity(guestIntent)
                                }
                            }
                        }
                    })

                }
                else {
                    // This is outside any anonymous object, so this already refers to the
                    // activity.
                    val intent = Intent(this, LogIn::class.java)
                    intent.putExtra("key", "Kotlin")
                    startActivity(intent)
                }
            }
        } else {
            // On a first launch (no record.txt), this shows the same sign-up form as the "stay"
            // branch. Changes to either block need to be mirrored in the other.
            loadingBar.visibility = View.GONE
            val logInPrompt: TextView = findViewById(R.id.logSelect)
            logInPrompt.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(this@MainActivity, LogIn::class.java)
                    intent.putExtra("key","Kotlin")
                    startActivity(intent)
                }
            })

            val logInButton: Button = findViewById(R.id.logInButton)
            logInButton.setOnClickListener(object:View.OnClickListener{
                override fun onClick(view: View?) {
                    val database = FirebaseDatabase.getInstance()
                    val nameEntry = findViewById<EditText>(R.id.nameEntry).text.toString().split(" ").joinToString("").filter { it !in "-./#$[]" }
                    val phoneEntry = findViewById<EditText>(R.id.phoneEntry).text.toString()
                    val emailEntry = findViewById<EditText>(R.id.emailEntry).text.toString()
                    val passwordSaved = findViewById<EditText>(R.id.passwordEntry).text.toString()
                    val passwordEntry = findViewById<EditText>(R.id.passwordEntry2).text.toString()

                    if (passwordSaved == passwordEntry){
                        ifNameIsFree(nameEntry) {
                            val nameRef = database.getReference("Profiles/${nameEntry}/name")
                            nameRef.setValue(nameEntry)

                            val numberRef = database.getReference("Profiles/${nameEntry}/number")
                            numberRef.setValue(phoneEntry)

                            val emailRef = database.getReference("Profiles/${nameEntry}/email")
                            emailRef.setValue(emailEntry)

                            val passwordRef = database.getReference("Profiles/${nameEntry}/password")
                            passwordRef.setValue(passwordSaved)

                            // The order of the permit and level writes differs from the other
                            // branch, but both store the same values.
                            val permitRef = database.getReference("Profiles/${nameEntry}/permit")
                            permitRef.setValue("guest")

                            val levelRef = database.getReference("Profiles/${nameEntry}/level")
                            levelRef.setValue("1")

                            val outputStream:FileOutputStream = openFileOutput("record.txt", Context.MODE_PRIVATE)
                            outputStream.write("loggedin".toByteArray())
                            outputStream.close()

                            val saveOutputStream:FileOutputStream = openFileOutput("status.txt", Context.MODE_PRIVATE)
                            saveOutputStream.write("$nameEntry-$emailEntry-$phoneEntry".toByteArray())
                            saveOutputStream.close()

                            val guestIntent = Intent(this@MainActivity, guestScreen::class.java)
                            guestIntent.putExtra("key", "Kotlin")
                            guestIntent.putExtra("NAME", nameEntry)
                            guestIntent.putExtra("EMAIL", emailEntry)
                            guestIntent.putExtra("NUMBER", phoneEntry)
                            startActivity(guestIntent)
                        }
                    }
                }
            })
        }
    }
    /**
     * The empty override swallows the back press, so back never leaves this screen.
     */
    override fun onBackPressed(){}
}
