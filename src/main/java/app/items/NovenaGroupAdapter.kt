/*
 * Flattens a header-to-rows map into one list and binds each entry by its kind. In that list each
 * header is followed by its rows, in the map's iteration order. allItems keeps the full list,
 * while setItems swaps in another one, such as a filtered list, and dispatches the changes through
 * DiffUtil. View types are ItemViewType ordinals, turned back into layouts when holders are
 * created. Each bound row passes its item to the listener on click.
 */
package app.items

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jalberel.praythecatholicnovenaapp.R

/**
 * Shows groups of rows, each header followed by its rows. Bundle novenas show as locked unless
 * patronMode is on.
 */
class NovenaGroupAdapter(
    private val context: Context,
    private val listener: OnItemClickListener,
    private val patronMode: Boolean,
    @JvmField val itemListMap: Map<out ListItem, List<ListItem>>
) : RecyclerView.Adapter<NovenaGroupAdapter.ItemViewHolder>() {

    /**
     * Built once from the constructor's map; setItems never changes it, so the unfiltered list can
     * always be restored from it.
     */
    @JvmField
    val allItems: List<ListItem> = buildItems(itemListMap)
    /**
     * The list currently shown, starting as the full one.
     */
    private var items: List<ListItem> = allItems

    interface OnItemClickListener {
        fun onItemClick(item: ListItem)
    }

    fun buildItems(map: Map<out ListItem, List<ListItem>>): List<ListItem> {
        val built = ArrayList<ListItem>()
        // A LinkedHashMap keeps its insertion order here; a header with no rows still appears,
        // alone.
        for ((header, rows) in map) {
            built.add(header)
            built.addAll(rows)
        }
        return built
    }

    fun setItems(newItems: List<ListItem>) {
        // The old list is captured before the field is replaced, so the diff compares the two
        // lists.
        val oldItems = items
        items = newItems
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size
            // Identity and contents both use isSameAs. A matching row is neither moved nor
            // redrawn; an unmatched row is removed and the new one inserted.
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                oldItems[oldPosition].isSameAs(newItems[newPosition])
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                oldItems[oldPosition].isSameAs(newItems[newPosition])
        }).dispatchUpdatesTo(this)
    }

    override fun getItemCount() = items.size

    /**
     * The ordinal is turned back into the enum in onCreateViewHolder through values().
     */
    override fun getItemViewType(position: Int) = items[position].viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // The when covers every ItemViewType value, so a new view type must be given a layout
        // here.
        val layout = when (ItemViewType.values()[viewType]) {
            ItemViewType.GROUP_HEADER -> R.layout.item_group_header
            ItemViewType.GROUP_CONTENT -> R.layout.item_group_content
            ItemViewType.GROUP_CONTENT_MESSAGE -> R.layout.item_group_message
            ItemViewType.GROUP_CONTENT_NAVIGATION -> R.layout.item_group_navigation
        }
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        // Items of none of these kinds get no text set, only the click listener.
        when (item) {
            is HeaderItem -> view.findViewById<TextView>(R.id.group_header_title).text = item.headerTitle
            is MessageItem -> view.findViewById<TextView>(R.id.group_message_text).text = item.messageText
            is NavigationItem -> view.findViewById<TextView>(R.id.group_navigation_label).text = item.label
            is ContentItem -> {
                view.findViewById<TextView>(R.id.group_content_title).text = item.title
                view.findViewById<TextView>(R.id.group_content_subtitle).text = item.subtitle
                // A row is locked only outside patron mode and only for a bundle devotion. For
                // example, a bundle row with patronMode false shows the lock. Every other row
                // hides it, which also clears the lock on a recycled view.
                val locked = !patronMode && item.primaryObject.isBundle
                view.findViewById<View>(R.id.group_content_locked).visibility = if (locked) View.VISIBLE else View.GONE
                // Glide replaces any earlier request into this recycled ImageView; the placeholder
                // shows while loading and on failure.
                Glide.with(context).load(item.primaryObject.thumbnailUrl)
                    .placeholder(R.drawable.placeholder_image)
                    .error(R.drawable.placeholder_image)
                    .into(view.findViewById<ImageView>(R.id.group_content_thumbnail))
            }
        }
        // Set on every bind, so a recycled view reports the item now at its position, headers
        // included.
        view.setOnClickListener { listener.onItemClick(item) }
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
