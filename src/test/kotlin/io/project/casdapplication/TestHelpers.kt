package io.project.casdapplication

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What the tests share: the app's database (the stand-in), its files, and starting a screen as the app does.
val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun put(path: String, value: Any?) = FirebaseDatabase.getInstance().getReference(path).setValue(value).also { idle() }

fun read(path: String): Any? {
    var found: Any? = null
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { found = snapshot.value }
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return found
}

fun file(name: String) = app.openFileInput(name).use { String(it.readBytes()) }

fun writeFile(name: String, text: String) = app.openFileOutput(name, 0).use { it.write(text.toByteArray()) }

fun <T : Activity> open(screen: Class<T>, name: String, extras: Intent.() -> Unit = {}): T {
    val intent = Intent(app, screen).putExtra("NAME", name).putExtra("EMAIL", "$name@mail.example").putExtra("NUMBER", "6912345678")
    return Robolectric.buildActivity(screen, intent.apply(extras)).setup().get().also { idle() }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick().also { idle() }

fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity
