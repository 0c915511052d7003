// Stand-in for the Firebase Realtime Database client and its server, which can't be had here:
// one in-memory tree shared by the whole app, with just the members that the app calls.
// Callbacks are posted to the main Looper, as the real client delivers them.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {
    private val root = HashMap<String, Any?>()
    private val valueListeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    fun getReference(path: String) = DatabaseReference(this, split(path))

    internal fun read(path: List<String>): Any? = copy(path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) })

    internal fun write(path: List<String>, value: Any?) {
        val watched = valueListeners.filter { (at, _) -> overlaps(at, path) }.map { Triple(it.first, it.second, read(it.first)) }
        if (path.isEmpty()) {
            root.clear()
            (copy(value) as? HashMap<*, *>)?.forEach { (k, v) -> root[k.toString()] = v }
        } else {
            val parents = mutableListOf<HashMap<String, Any?>>(root)
            for (key in path.dropLast(1)) {
                val node = parents.last()
                @Suppress("UNCHECKED_CAST")
                val next = node[key] as? HashMap<String, Any?> ?: if (value == null) return else HashMap<String, Any?>().also { node[key] = it }
                parents.add(next)
            }
            val stored = copy(value)
            if (stored == null || (stored is Map<*, *> && stored.isEmpty())) parents.last().remove(path.last()) else parents.last()[path.last()] = stored
            // no empty nodes: drop parents left without children
            for (i in parents.indices.reversed().drop(1)) if (parents[i + 1].isEmpty()) parents[i].remove(path[i])
        }
        for ((at, listener, before) in watched) {
            val after = read(at)
            if (after != before) deliver(listener, after)
        }
    }

    internal fun listenOnce(path: List<String>, listener: ValueEventListener, onlyKey: String? = null) =
        deliver(listener, read(path).let { if (onlyKey == null) it else (it as? Map<*, *>)?.filterKeys { key -> key == onlyKey }?.ifEmpty { null } })

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        valueListeners.add(path to listener)
        deliver(listener, read(path))
    }

    private fun deliver(listener: ValueEventListener, value: Any?) {
        Handler(Looper.getMainLooper()).post { listener.onDataChange(DataSnapshot(value)) }
    }

    private fun overlaps(a: List<String>, b: List<String>) = if (a.size <= b.size) b.subList(0, a.size) == a else a.subList(0, b.size) == b

    companion object {
        private val shared = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = shared

        internal fun split(path: String) = path.split("/").filter { it.isNotEmpty() }

        // Nodes are HashMaps of their children, as the real client hands them out; each snapshot gets its own copy
        private fun copy(value: Any?): Any? = when (value) {
            is Map<*, *> -> HashMap<String, Any?>().also { map -> value.forEach { (k, v) -> copy(v)?.let { map[k.toString()] = it } } }
            else -> value
        }
    }
}

// A read of the children at path; equalTo keeps only the child with that key
open class Query internal constructor(internal val database: FirebaseDatabase, internal val path: List<String>, private val onlyKey: String? = null) {
    fun orderByKey() = Query(database, path)

    fun equalTo(value: String) = Query(database, path, value)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.listenOnce(path, listener, onlyKey)
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path) {
    fun child(pathString: String) = DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    fun setValue(value: Any?) = database.write(path, value)

    fun removeValue() = database.write(path, null)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }
}

class DataSnapshot internal constructor(val value: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = value as T?
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

// The in-memory stand-in never cancels a listener; the type is here for the callers' onCancelled.
class DatabaseError internal constructor()
