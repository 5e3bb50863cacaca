/*
 * Shows the channel list for whatever list updateData last supplied, and reports a clicked channel
 * through onChannelSelected. D-pad handling keeps focus inside the list: down on the last row
 * wraps to the first row. Left calls focusActiveCategory on the host MainActivity.
 * getChannelPosition lets a caller map a channel id back to its row.
 */
package com.example.mytv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ChannelAdapter(
    private var channels: List<ApiChannel>,
    private val onChannelSelected: (ApiChannel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textChannelName: TextView = view.findViewById(R.id.text_channel_name)
    }

    /**
     * Swaps the list reference without diffing, so every row rebinds.
     */
    fun updateData(newChannels: List<ApiChannel>) {
        channels = newChannels
        notifyDataSetChanged()
    }

    /**
     * A null id and an id that is not found both give -1 (NO_POSITION). With duplicate ids, the
     * first match wins.
     */
    fun getChannelPosition(channelId: String?): Int {
        if (channelId == null) return RecyclerView.NO_POSITION
        return channels.indexOfFirst { it.id == channelId }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        
        val num = channel.channel_number
        // With "5" and "News" the row shows "5 - News". A number of "0" or an empty number shows
        // only the name.
        if (!num.isNullOrEmpty() && num != "0") {
            holder.textChannelName.text = "$num - ${channel.name ?: "Desconocido"}"
        } else {
            holder.textChannelName.text = channel.name ?: "Desconocido"
        }
        
        holder.itemView.setOnClickListener {
            onChannelSelected(channel)
        }

        holder.itemView.setOnKeyListener { v, keyCode, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN && position == channels.size - 1) {
                    // Wrap around to top
                    val recyclerView = v.parent as RecyclerView
                    // Row 0 may be scrolled off, so it is brought back before it takes focus.
                    recyclerView.scrollToPosition(0)
                    // The post runs the focus request after the scroll has been laid out. If row 0
                    // still has no holder, nothing gets focus.
                    recyclerView.post { recyclerView.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
                    return@setOnKeyListener true
                } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Move focus back to the active category
                    val activity = v.context as? MainActivity
                    activity?.focusActiveCategory()
                    return@setOnKeyListener true
                }
            }
            false
        }

        // Mirrors focus into the selected state so the row's selected-state styling follows the
        // D-pad cursor.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            view.isSelected = hasFocus
        }
    }

    override fun getItemCount(): Int = channels.size
}
