/*
 * Adapter that shows each Device as one row with a name and an address. Touch changes a row's
 * background while pressed, and a tap calls mainActivity.bluetoothConnect2 with that row's
 * address. A long press is consumed and does nothing. Because it reads the list that
 * DeviceFragment mutates, it shows changes only after notifyDataSetChanged.
 */
package jp.co.quavotra.ciseair

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

//デバイスリストアダプター
class DeviceRecyclerViewAdapter(private val context: Context, private val deviceList: List<Device>) :
    RecyclerView.Adapter<DeviceRecyclerViewAdapter.DeviceRecyclerViewHolder>() {

    /**
     *  リスト生成
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DeviceRecyclerViewHolder {
        var viewHolder: DeviceRecyclerViewHolder
        // リスト要素定義を設定
        val view = LayoutInflater.from(context).inflate(R.layout.list_device, viewGroup, false)
        viewHolder = DeviceRecyclerViewHolder(view)
        // マルチタッチ無効化
        viewGroup.isMotionEventSplittingEnabled = false

        /**
         * タッチ時の処理
         */
        viewHolder.itemView.setOnTouchListener(View.OnTouchListener { v, event ->
            try {
                // ACTION_DOWN sets the selection colour, and ACTION_UP or ACTION_CANCEL restores
                // transparency, so a drag that leaves the row still clears it.
                if (event!!.action == MotionEvent.ACTION_DOWN) {
                    v!!.setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorSelect))
                }
                if (event.action == MotionEvent.ACTION_UP ||
                    event.action == MotionEvent.ACTION_CANCEL
                ) {
                    v!!.setBackgroundColor(Color.TRANSPARENT)
                }
            } catch (e: Exception) {
                log_e(e.message.withLink())
            }
            // Returning false leaves the event unconsumed, so the click and long-click listeners
            // below still fire.
            false
        })

        /**
         * クリック処理
         */
        viewHolder.itemView.setOnClickListener(View.OnClickListener {
            try {
                // The position is read at click time rather than captured at creation, because
                // recycled holders move between rows.
                val position = viewHolder.adapterPosition
                mainActivity.bluetoothConnect2(deviceList[position].address)
            } catch (e: Exception) {
                log_e(e.message.withLink())
            }
        })

        /**
         * ロングクリック処理
         */
        viewHolder.itemView.setOnLongClickListener(View.OnLongClickListener {
            //ロングクリックは無効
            true
        })
        // Returning true consumes the long press, so a long press never also triggers the connect
        // click.
        return viewHolder
    }

    /**
     * デバイス数取得
     */
    override fun getItemCount(): Int {
        return deviceList.count()
    }

    /**
     * デバイスリスト生成
     */
    override fun onBindViewHolder(holder: DeviceRecyclerViewHolder, position: Int) {
        try {
            // Binding sets both text fields on every call, so a recycled row never keeps a
            // previous device's text.
            holder.name.text = deviceList[position].name
            holder.address.text = deviceList[position].address
        } catch (e: Exception) {
            log_e(e.message.withLink())
        }
    }

    /**
     * デバイスリストのViewHoder
     */
    class DeviceRecyclerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val address: TextView = view.findViewById(R.id.address)
    }
}
