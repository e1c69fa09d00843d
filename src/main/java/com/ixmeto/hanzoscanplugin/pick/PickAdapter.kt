/*
 * Backs a list whose first row is always a header and whose other rows show one PickItem each. Row
 * types depend on position alone: position 0 is type 1 and uses the header layout, and every other
 * position is type 2 and maps to items[position - 1]. So getItemCount is one more than the number
 * of items, and the header shows even when there are no items.
 */
package com.ixmeto.hanzoscanplugin.pick

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import evvirex.scan.plugin.R

class PickAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items: MutableList<PickItem> = ArrayList()

    /**
     * Appends to the end and redraws the whole list rather than notifying a single insertion.
     */
    fun addItem(item: PickItem) {
        items.add(items.size, item)
        notifyDataSetChanged()
    }

    /**
     * Uses the list's toString, which joins each data class's generated toString, e.g.
     * [PickItem(directorName=A, storeAddress=B, packageNo=3)].
     */
    fun getItemsText(): String {
        return items.toString()
    }


    override fun getItemViewType(i: Int): Int {
        return if (i == 0)  1 else 2
    }

    // 绑定布局（header or item）
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        var viewHolder: RecyclerView.ViewHolder
        if (i == 1) {
            val view: View = layoutInflater.inflate(R.layout.pick_header_item, parent, false)
            viewHolder = HeaderViewHolder(view)
        } else {
            val view: View = layoutInflater.inflate(R.layout.pick_standard_item, parent, false)
            viewHolder = PickAdapter.StandardViewHolder(view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        if (getItemViewType(i) == 2) {
            val standardHolder: PickAdapter.StandardViewHolder = holder as PickAdapter.StandardViewHolder
            val item = items[i - 1]
            // The shown index is the adapter position, so the first item is numbered 1.
            standardHolder.indexView.text = i.toString()
            standardHolder.directorNameView.text = item.directorName
            val s = "第 ${item.packageNo} 个精品包裹"
            val spannableString = SpannableString(s)
            // Colours from index 2, just after the leading character and space, up to the
            // character before 个. For packageNo 12 the text is 第 12 个精品包裹, and indices 2 to 4 (12
            // and the following space) are coloured. A null packageNo is rendered as null.
            spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#FF0070FB")),
                2, s.indexOf("个"),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            standardHolder.packageNoView.text = spannableString
            standardHolder.storeAddressView.text = item.storeAddress
        }
    }

    override fun getItemCount(): Int {
        return items.size + 1
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    class StandardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indexView: TextView
        val directorNameView: TextView
        val packageNoView: TextView
        val storeAddressView: TextView

        init {
            indexView = itemView.findViewById(R.id.tvIndex)
            directorNameView = itemView.findViewById(R.id.tvDirectorName)
            packageNoView = itemView.findViewById(R.id.tvPackageNo)
            storeAddressView = itemView.findViewById(R.id.tvStoreAddress)
        }
    }


    data class PickItem(
        // 负责人姓名
        val directorName: String?,
        // 所属门店
        val storeAddress: String?,
        // 包裹序号
        val packageNo: String?
    )


}
