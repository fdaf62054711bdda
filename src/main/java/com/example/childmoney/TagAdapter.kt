/*
 * Binds a list of tags to RecyclerView rows, each showing the name, an icon and a delete button.
 * Each bind asks IconUtils for a drawable matching the tag's name and type. A found drawable is
 * tinted green or orange by type; otherwise the tag's emoji is shown as text on a grey circle.
 * Deletion is only reported through the callback given at construction. The list stays unchanged
 * until updateData swaps it and rebinds every row.
 */
package com.example.childmoney

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TagAdapter(
    private var tags: List<Tag>,
    private val onDeleteClick: (Tag) -> Unit
) : RecyclerView.Adapter<TagAdapter.TagViewHolder>() {

    class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvEmoji: TextView = itemView.findViewById(R.id.tvTagIcon)
        val ivIcon: android.widget.ImageView = itemView.findViewById(R.id.ivTagIcon)
        val tvTagName: TextView = itemView.findViewById(R.id.tvTagName)
        val btnDelete: View = itemView.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tag_setting, parent, false)
        return TagViewHolder(view)
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        val tag = tags[position]
        holder.tvTagName.text = tag.name

        val iconRes = IconUtils.getDrawableForTagName(tag.name, tag.type)
        // Exactly one of the image and emoji views is made visible, because a recycled row may
        // still hold the other state from a previous tag.
        if (iconRes != null) {
            holder.ivIcon.visibility = View.VISIBLE
            holder.tvEmoji.visibility = View.GONE
            holder.ivIcon.setImageResource(iconRes)
            // 设置背景色以匹配收支
            if (tag.type == 0) { // 0=收入 (Green)
                // Only type 0 gets green; any other type value takes the orange branch below.
                holder.ivIcon.setBackgroundResource(R.drawable.bg_circle_green_light)
                holder.ivIcon.setColorFilter(android.graphics.Color.parseColor("#4CAF50"))
            } else { // 1=支出 (Orange)
                holder.ivIcon.setBackgroundResource(R.drawable.bg_circle_orange_light)
                holder.ivIcon.setColorFilter(android.graphics.Color.parseColor("#FF7043"))
            }
        } else {
            holder.ivIcon.visibility = View.GONE
            holder.tvEmoji.visibility = View.VISIBLE
            holder.tvEmoji.text = tag.icon
            holder.tvEmoji.setBackgroundResource(R.drawable.bg_circle_gray_light)
        }

        holder.btnDelete.setOnClickListener {
            onDeleteClick(tag)
        }
    }

    override fun getItemCount(): Int = tags.size

    fun updateData(newTags: List<Tag>) {
        tags = newTags
        notifyDataSetChanged()
    }
}
