/*
 * RecyclerView adapter for a balloon popup menu. Each MenuItem2 in items picks one of four row
 * kinds. getItemViewType turns that kind into a view type number, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills in the text and wires up clicks. Checked state is
 * read from actionController at bind time, so a changed answer only shows once the row is bound
 * again. Item rows and group rows get a click handler built from this adapter, the code 6 and the
 * item.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import app.click.ClickActionListener
import com.belvirix.flexcilnote.edu.R

class BallonMenuAdapter(val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * value is the number RecyclerView sees as the view type, and onCreateViewHolder compares
     * against it, so the four values must stay distinct.
     */
    enum class MenuItemViewType(val value: Int) {
        Item(0),
        GroupItem(1),
        Seperator(2),
        Label(3)
    }

    interface MenuActionListener {
        fun onItemClicked(itemID: Int)
        fun isItemChecked(itemID: Int): Boolean
    }

    class MenuItem2(
        val id: Int,
        val text: String,
        val menuItemViewType: MenuItemViewType
    ) {
        /**
         * This is a val set to null and is not a constructor parameter, so every group row binds
         * null description text.
         */
        val subText: String? = null
    }

    class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        val button: AppCompatButton?
        val label: TextView?
        val groupButton: BallonMenuDefaultGroupButton?

        init {
            // Each cast gives null when the inflated root is not that type, so one holder class
            // serves every layout. An AppCompatButton is also a TextView, so a button row sets
            // both button and label.
            button = itemView as? AppCompatButton
            label = itemView as? TextView
            groupButton = itemView as? BallonMenuDefaultGroupButton
        }
    }


    var actionController: MenuActionListener? = null
    /**
     * Replacing this list, directly or through menuItems, makes no notify call here; the rows
     * refresh only when the adapter is told to redraw.
     */
    var items: MutableList<MenuItem2> = mutableListOf()

    /** Callers' name for [items]. */
    var menuItems: MutableList<MenuItem2>
        get() = items
        set(value) {
            items = value
        }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A position past the end of items falls back to the base view type, 0, which is the same
     * number as Item.
     */
    override fun getItemViewType(position: Int): Int {
        return (items.getOrNull(position))?.let {
            when(it.menuItemViewType) {
                MenuItemViewType.Seperator -> MenuItemViewType.Seperator.value
                MenuItemViewType.Label -> MenuItemViewType.Label.value
                MenuItemViewType.GroupItem -> MenuItemViewType.GroupItem.value
                else -> MenuItemViewType.Item.value
            }
        } ?: super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as MenuViewHolder
        // A position that no longer exists in items is skipped without binding anything.
        val item = (items.getOrNull(position)) ?: return
        val text = item.text

        when(item.menuItemViewType) {
            MenuItemViewType.Item -> {
                itemHolder.button?.text = text
                itemHolder.button?.also { button ->
                    button.isSelected = actionController?.isItemChecked(item.id) ?: false
                    ClickActionListener(this, 6, item).also {
                        button.setOnClickListener(it)
                    }
                }
            }
            MenuItemViewType.Label -> {
                itemHolder.label?.text = text
            }
            MenuItemViewType.GroupItem -> {

                itemHolder.groupButton?.also {
                    it.labelView?.text = text
                    it.descriptionView?.text = item.subText
                }
                itemHolder.groupButton?.also {
                    ClickActionListener(this, 6, item).also { listener ->
                        it.setOnClickListener(listener)
                    }
                }
            }
            else -> {
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Any view type not matched here, including Item's 0 and the fallback, inflates the
        // check-button layout.
        val id = if (viewType == MenuItemViewType.Seperator.value) {
            R.layout.ballon_menu_default_seperator_item
        } else if (viewType == MenuItemViewType.Label.value) {
            R.layout.ballon_menu_default_label_item
        } else if (viewType == MenuItemViewType.GroupItem.value) {
            R.layout.ballon_menu_default_group_item
        } else {
            R.layout.ballon_menu_default_checkbtn_item
        }

        return layoutInflater.inflate(id, parent, false).let {
            MenuViewHolder(it)
        }
    }
}
