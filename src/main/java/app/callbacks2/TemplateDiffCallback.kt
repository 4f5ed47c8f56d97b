/*
 * Tells ListAdapter that rows with equal ids are the same row, which is rebound only when the
 * items are not equal.
 */
package app.callbacks2

import androidx.recyclerview.widget.DiffUtil

object TemplateDiffCallback : DiffUtil.ItemCallback<ListItem>() {
    override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean {
        return oldItem == newItem
    }
}
