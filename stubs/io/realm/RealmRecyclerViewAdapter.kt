// Stand-in for RealmRecyclerViewAdapter (io.realm:android-adapters, not served): a plain
// RecyclerView.Adapter base. The app notifies it itself after every change (rawChanged).
package io.realm

import androidx.recyclerview.widget.RecyclerView

/**
 * Ignores data and autoUpdate, unlike the library adapter.
 */
abstract class RealmRecyclerViewAdapter<T : RealmObject, S : RecyclerView.ViewHolder>(
    data: OrderedRealmCollection<T>?,
    autoUpdate: Boolean
) : RecyclerView.Adapter<S>()
