// Stand-in for the Firebase Realtime Database client's Kotlin extensions: the reified getValue.
package com.google.firebase.database.ktx

import com.google.firebase.database.DataSnapshot

inline fun <reified T> DataSnapshot.getValue(): T? = value as T?
