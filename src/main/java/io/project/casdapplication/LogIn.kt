/*
 * Signs a user in against profiles stored in the Firebase Realtime Database under "Profiles", each
 * keyed by user name. Pressing the login button reads the typed name and password, fetches the
 * profile with that key once, and compares its password field with the typed one. On a match it
 * writes local marker files. It then makes a second one-time read of that profile's permit and
 * opens a guest or member screen, passing name, email and number as extras. Each database read
 * failure shows a toast instead.
 */
package io.project.casdapplication

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class LogIn : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_in)


        // Tapping the sign-up selector opens MainActivity with the "action" extra set to "stay".
        findViewById<TextView>(R.id.signSelect).setOnClickListener(View.OnClickListener {
            val intent=Intent(this,MainActivity::class.java)
            intent.putExtra("key","Kotlin")
            intent.putExtra("action","stay")
            startActivity(intent)
        })

        val database= FirebaseDatabase.getInstance()
        // Both the profile lookup and the later permit read are built from this one database
        // instance.
        val reference=database.getReference("Profiles")


        val button =  findViewById<Button>(R.id.logInBtn)
        button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                //retrieving values!!!!
                val name = findViewById<EditText>(R.id.nameEntry).text.toString()
                val password = findViewById<EditText>(R.id.passwordEntry).text.toString()

                // only the profile under this name is fetched
                reference.orderByKey().equalTo(name).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {

                        // The query result is a map from matching keys to profile maps, so it
                        // holds at most the one entry for this name; when no profile has that key
                        // the value is null and no message is shown.
                        val profiles = dataSnapshot.value as Map<*, *>?
                        var email:String = ""
                        var number:String = ""

                        if (profiles != null) {
                            for ((key, value) in profiles) {

                                // Keys are compared again with the typed name, so only that
                                // profile's fields are read.
                                if(key.toString()==name){
                                    val fields = value as HashMap<*, *>
                                    // A missing email or number leaves the empty string, which is
                                    // then written to the file and passed on as is.
                                    email = fields["email"]?.toString() ?: email
                                    number = fields["number"]?.toString() ?: number
                                    for ((key,value) in fields){
                                        // Without a "password" field the loop finds nothing to
                                        // compare and no toast appears.
                                        if(key.toString()=="password"){
                                            if(value.toString()==password) {
                                                Toast.makeText(baseContext, "Επιτυχής", Toast.LENGTH_SHORT
                                                ).show()

                                                //writes "loggedin" in record to show that he is already logged in.
                                                val recordStream = openFileOutput("record.txt", Context.MODE_PRIVATE)
                                                // MODE_PRIVATE replaces any earlier content, so
                                                // after each login the file holds just this marker.
                                                recordStream.write("loggedin".toByteArray())
                                                recordStream.close()

                                                //retrieving data from user and putting it in status.txt
                                                val statusStream = openFileOutput("status.txt", Context.MODE_PRIVATE)
                                                statusStream.write("$name-$email-$number".toByteArray())
                                                statusStream.close()

                                                //checks what permission the logged in user has
                                                val permitReference = database.getReference("Profiles/${name}/permit")

                                                // Both files are already written at this point, so
                                                // they remain even when the permit read fails or the
                                                // permit matches neither role.
                                                permitReference.addListenerForSingleValueEvent(object : ValueEventListener {
                                                    override fun onDataChange(dataSnapshot : DataSnapshot) {
                                                        val permit:String? = dataSnapshot.getValue(String::class.java)

                                                        // Only the exact values "guest" and "member"
                                                        // navigate; any other value, or a missing permit
                                                        // read as null, keeps the user on this screen.
                                                        if (permit=="guest") {
                                                            val intent = Intent(this@LogIn,guestScreen::class.java)
                                                            intent.putExtra("key","Kotlin")
                                                            intent.putExtra("NAME", name)
                                                            intent.putExtra("EMAIL", email)
                                                            intent.putExtra("NUMBER", number)
                                                            startActivity(intent)
                                                        } else if (permit=="member") {
                                                            val intent = Intent(this@LogIn,ClassesScreen::class.java)
                                                            intent.putExtra("key","Kotlin")
                                                            intent.putExtra("NAME", name)
                                                            intent.putExtra("EMAIL", email)
                                                            intent.putExtra("NUMBER", number)
                                                            startActivity(intent)
                                                        }
                                                    }
                                                    // Runs when the permit read fails or is denied.
                                                    override fun onCancelled(error : DatabaseError) {
                                                        Toast.makeText(baseContext, "Ελέγχξτε το internet σας", Toast.LENGTH_SHORT).show()
                                                    }
                                                })
                                            } else {
                                                Toast.makeText(baseContext, "Λανθασμένος κωδικός",
                                                    Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Runs when the profile query fails or is denied; an unknown name is not
                    // reported here.
                    override fun onCancelled(error: DatabaseError) {
                        Toast.makeText(baseContext, "Ελέγχξτε το internet σας", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
        )
    }
    /**
     * Empty override, so the system back button does nothing on this screen.
     */
    override fun onBackPressed() {}
}
