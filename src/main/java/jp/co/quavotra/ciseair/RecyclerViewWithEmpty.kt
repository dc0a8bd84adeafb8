/*
 * A RecyclerView that swaps its own visibility with a separate placeholder view depending on
 * whether its adapter has items. Setting an adapter registers the one shared observer and runs it
 * once, so later onChanged notifications rerun the same check.
 */
package jp.co.quavotra.ciseair

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecyclerViewWithEmpty @JvmOverloads constructor (context: Context,
                                                       attrs: AttributeSet? = null,
                                                       defStyleAttr: Int = 0)
    : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * While null, the observer leaves all visibility unchanged.
     */
    var emptyView: View? = null

    // Shows the empty view instead of the list while the adapter has no items
    private val emptyObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            try {
                if (adapter != null && emptyView != null) {
                    // An itemCount of 0 shows the placeholder and hides the list; 3 does the
                    // reverse.
                    val emptyViewVisible = adapter!!.itemCount == 0
                    emptyView!!.visibility = if (emptyViewVisible) View.VISIBLE else View.GONE
                    visibility = if (emptyViewVisible) View.GONE else View.VISIBLE
                }
            }catch (e: Exception) {
                Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
            }
        }
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        try {
            super.setAdapter(adapter)
            adapter?.registerAdapterDataObserver(emptyObserver)
            // Registering does not fire the observer, so this applies the current state at once; a
            // null adapter changes nothing.
            emptyObserver.onChanged()
        } catch (e: Exception) {
            Log.e("★" + SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date()), e.message.withLink())
        }
    }

}
