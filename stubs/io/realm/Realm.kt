// Stand-in for Realm (io.realm:realm-android-library), whose native library doesn't load on
// this JVM: an in-memory store that lives as long as the process, with only the members that
// this app calls.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey

abstract class RealmObject

enum class Sort { ASCENDING, DESCENDING }

class RealmConfiguration private constructor() {
    class Builder {
        // Nothing is kept on disk, so there is never a schema to migrate.
        fun deleteRealmIfMigrationNeeded() = this
        fun build() = RealmConfiguration()
    }
}

class Realm private constructor() {

    /**
     * Runs the block directly, unlike Realm, which commits afterwards and cancels the transaction
     * if the block throws.
     */
    fun executeTransaction(transaction: (Realm) -> Unit) = transaction(this)

    /** Makes the object, sets its @PrimaryKey field to primaryKeyValue and stores it. */
    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E {
        // Unlike Realm, nothing checks for an open transaction or an existing object with the same
        // primary key, so duplicates are stored.
        val realmObject = clazz.getDeclaredConstructor().newInstance()
        val primaryKey = clazz.declaredFields.first { it.isAnnotationPresent(PrimaryKey::class.java) }
        primaryKey.isAccessible = true
        primaryKey.set(realmObject, primaryKeyValue)
        store.getOrPut(clazz) { mutableListOf() }.add(realmObject)
        return realmObject
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(clazz)

    fun deleteAll() = store.clear()

    companion object {
        internal val store = mutableMapOf<Class<*>, MutableList<RealmObject>>()
        private var defaultConfiguration: RealmConfiguration? = null

        // Empty, unlike Realm, which loads its native library here.
        @JvmStatic
        fun init(context: Context) {
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            checkNotNull(defaultConfiguration) { "Call Realm.init and Realm.setDefaultConfiguration first" }
            return Realm()
        }
    }
}

class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    fun findAll() = RealmResults(clazz, null, Sort.ASCENDING)
    fun count() = findAll().size.toLong()
}

interface OrderedRealmCollection<E> : List<E> {
    fun deleteFromRealm(location: Int)
}

/** A live result: each read goes to the store again, in insertion order or sorted by a field. */
class RealmResults<E : RealmObject> internal constructor(
    private val clazz: Class<E>,
    private val fieldName: String?,
    private val sortOrder: Sort
) : AbstractList<E>(), OrderedRealmCollection<E> {

    private fun current(): List<E> {
        @Suppress("UNCHECKED_CAST")
        val all = (Realm.store[clazz] ?: emptyList<E>()).toList() as List<E>
        if (fieldName == null) return all
        val field = clazz.getDeclaredField(fieldName).apply { isAccessible = true }
        val selector = { realmObject: E -> field.get(realmObject) as Comparable<*>? }
        return all.sortedWith(if (sortOrder == Sort.ASCENDING) compareBy(selector) else compareByDescending(selector))
    }

    override val size: Int get() = current().size

    override fun get(index: Int) = current()[index]

    // Iterates over a snapshot, so a loop may change the fields that the results are sorted by.
    override fun iterator() = current().iterator()

    fun sort(fieldName: String, sortOrder: Sort) = RealmResults(clazz, fieldName, sortOrder)

    override fun deleteFromRealm(location: Int) {
        Realm.store[clazz]?.remove(get(location))
    }
}
