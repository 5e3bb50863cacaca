/*
 * Shows a list of categories and tracks which one is selected. The selected index changes on a
 * click or when a row gains focus, and either path calls onCategorySelected. setSelectedPosition
 * changes the selection only from code and does not call that callback. The selected row gets the
 * highlight colour only while it does not hold focus, and a focused row stays white.
 */
package com.example.mytv

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(
    private val categories: List<ApiCategory>,
    private val onCategorySelected: (ApiCategory) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    /**
     * Starts at 0 even when the list is empty, so it can point past the end.
     * getCurrentSelectedCategory guards against that.
     */
    var currentSelectedPosition = 0 // Selección por defecto
        private set

    /**
     * Both rows are notified so that each one rebinds and recolours. If position equals the old
     * index, the same row simply rebinds twice.
     */
    fun setSelectedPosition(position: Int) {
        val previous = currentSelectedPosition
        currentSelectedPosition = position
        notifyItemChanged(previous)
        notifyItemChanged(currentSelectedPosition)
    }

    /**
     * Returns null when the index is out of range, for example index 0 with an empty list.
     */
    fun getCurrentSelectedCategory(): ApiCategory? {
        return if (currentSelectedPosition in categories.indices) {
            categories[currentSelectedPosition]
        } else null
    }

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The row layout is shared with the channel list, which is why the id names a channel.
         */
        val textCategoryName: TextView = view.findViewById(R.id.text_channel_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        return CategoryViewHolder(view)
    }

    /**
     * Colour rule: with selection 2 and no focus, row 2 gets the highlight and all others are
     * white. Once row 2 gains focus, it turns white.
     */
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.textCategoryName.text = category.name ?: "Categoría"
        
        // Mostrar la categoría seleccionada con color rojo si no tiene el foco
        if (currentSelectedPosition == position && !holder.itemView.hasFocus()) {
            holder.textCategoryName.setTextColor(Color.parseColor("#E50914"))
        } else {
            holder.textCategoryName.setTextColor(Color.WHITE)
        }

        holder.itemView.setOnClickListener {
            val prev = currentSelectedPosition
            // bindingAdapterPosition gives the row's current index rather than the position
            // captured when the row was bound. Clicking the row that is already selected still
            // calls the callback.
            currentSelectedPosition = holder.bindingAdapterPosition
            notifyItemChanged(prev)
            notifyItemChanged(currentSelectedPosition)
            onCategorySelected(category)
        }

        holder.itemView.setOnKeyListener { v, keyCode, event ->
            false
        }

        // Keeps the colour right when focus moves, without a full rebind.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.isSelected = hasFocus
            
            if (hasFocus) {
                holder.textCategoryName.setTextColor(Color.WHITE)
            } else if (currentSelectedPosition == holder.bindingAdapterPosition) {
                holder.textCategoryName.setTextColor(Color.parseColor("#E50914"))
            } else {
                holder.textCategoryName.setTextColor(Color.WHITE)
            }
            
            // Al ganar foco, la categoría pasa a ser la seleccionada
            if (hasFocus) {
                val prev = currentSelectedPosition
                val realPos = holder.bindingAdapterPosition
                // NO_POSITION means the holder is no longer bound, so it is skipped. Focus
                // returning to the row that is already selected does not call the callback again.
                // For example, with selection 2 and focus moving to row 3, the selection becomes 3
                // and row 2 is whitened.
                if (realPos != RecyclerView.NO_POSITION && prev != realPos) {
                    currentSelectedPosition = realPos
                    
                    // Forzamos el texto del item anterior a blanco si no tiene el foco
                    (v.parent as? RecyclerView)?.findViewHolderForAdapterPosition(prev)?.let { oldHolder ->
                        if (!oldHolder.itemView.hasFocus()) {
                            (oldHolder as? CategoryViewHolder)?.textCategoryName?.setTextColor(Color.WHITE)
                        }
                    }

                    onCategorySelected(category)
                }
            }
        }
    }

    override fun getItemCount(): Int = categories.size
}
