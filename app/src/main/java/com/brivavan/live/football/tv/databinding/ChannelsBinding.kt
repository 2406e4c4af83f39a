/*
 * Looks up the views of the channels screen once at construction and keeps one variable, event.
 * Setting event marks the binding dirty and asks for a rebind. executeBindings then writes the
 * event's name into the three title views. The dirty flag is read and written under the instance
 * lock, because rebinds can be requested from other threads than the one that binds.
 */
package com.brivavan.live.football.tv.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.brivavan.live.football.tv.R
import com.brivavan.live.football.tv.models.Event

/** What the data binding compiler would generate for fragment_channels: variable event, its name in the titles. */
class ChannelsBinding(component: Any?, root: View) : ViewDataBinding(component, root, 0) {
    val btnBack: View = root.findViewById(R.id.btn_back)
    val btnMenu: View = root.findViewById(R.id.btn_menu)
    val emptyView: TextView = root.findViewById(R.id.empty_view)
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    val toolbarBackground: View = root.findViewById(R.id.toolbar_background)
    val toolbarTitle: TextView = root.findViewById(R.id.toolbar_title)
    /**
     * All three views get the same text; a null event, or one with a null name, empties them.
     */
    private val titles = listOf<TextView>(root.findViewById(R.id.tv_profile_name), root.findViewById(R.id.tv_profile_name_single), toolbarTitle)
    private var dirty = true

    var event: Event? = null
        set(value) {
            field = value
            invalidateAll()
        }

    init {
        setRootTag(root)
    }

    override fun executeBindings() {
        // Cleared before the views are written.
        synchronized(this) { dirty = false }
        titles.forEach { it.text = event?.name }
    }

    override fun invalidateAll() {
        synchronized(this) { dirty = true }
        requestRebind()
    }

    override fun hasPendingBindings() = synchronized(this) { dirty }
    /**
     * Returns false for any id, so event can only be set through its property.
     */
    override fun setVariable(variableId: Int, variable: Any?) = false
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
}
