/*
 * Hosts a searchable list with a progress bar, swipe-to-refresh and a search field, and leaves
 * loading to subclasses through loadItems and getSearchCallback. onViewCreated must run before any
 * other method, because it binds the lateinit views and wires up the listeners. A pull calls
 * onRefresh, which reloads the items and then resets the search. Subclasses call setLoading around
 * a load and call refreshSearch when it ends, which stops the spinner and reapplies the current
 * query. Every query reaches the list through filterDevotions on the search callback, cast to
 * DevotionListFragment.
 */
package app.items

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import app.novena.actions.DevotionListFragment
import app.util.DebounceTextListener
import com.jalberel.praythecatholicnovenaapp.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

abstract class LoadingListFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * These views are bound in onViewCreated; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cancelButton: MaterialButton
    lateinit var constraintLayout: ConstraintLayout
    lateinit var progressBar: ProgressBar
    lateinit var recyclerView: RecyclerView
    lateinit var searchEditText: TextInputEditText
    lateinit var searchTextInputLayout: TextInputLayout
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    abstract fun loadItems()
    /**
     * A null result hides the search bar in setLoading and turns every filter call into a no-op.
     */
    abstract fun getSearchCallback(): ItemMarker?

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_loading_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        cancelButton = requireView().findViewById(R.id.loading_list_search_bar_cancel_button)
        constraintLayout = requireView().findViewById(R.id.loading_list_constraint_layout)
        progressBar = requireView().findViewById(R.id.loading_list_progress_bar)
        recyclerView = requireView().findViewById(R.id.loading_list_recyclerview)
        swipeRefreshLayout = requireView().findViewById(R.id.loading_list_swipe_refresh_layout)
        searchEditText = requireView().findViewById(R.id.loading_list_search_bar_edit_text)
        searchTextInputLayout = requireView().findViewById(R.id.loading_list_search_bar)

        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.isEnabled = true
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary)

        cancelButton.setOnClickListener { clearSearch() }

        // Text from DebounceTextListener, tied to this fragment's lifecycle, is passed to the
        // callback's filterDevotions.
        searchEditText.addTextChangedListener(
            DebounceTextListener(lifecycle, { text ->
                (getSearchCallback() as DevotionListFragment?)?.filterDevotions(text)
            })
        )
        searchTextInputLayout.setEndIconOnClickListener { clearSearch() }

        // Constraints used while the search field has focus
        val txtFocused = ConstraintSet()
        // It is cloned before anything is changed, so this set keeps the search bar's constraints
        // exactly as inflated.
        txtFocused.clone(constraintLayout)

        // Constraints used while the search field has no focus
        val txtUnfocused = ConstraintSet()
        txtUnfocused.clone(constraintLayout)

        val textViewId: Int = searchTextInputLayout.id
        // This is the only difference between the two sets: when unfocused, the search bar's end
        // is pinned to the parent's end.
        txtUnfocused.connect(textViewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

        val transition: Transition = AutoTransition()
        // Each focus switch animates over 150 ms.
        transition.setDuration(150)

        // Animate between the two constraint sets when the search field's focus changes
        searchEditText.setOnFocusChangeListener { _, hasFocus ->
            TransitionManager.beginDelayedTransition(constraintLayout, transition)

            if (hasFocus) {
                txtFocused.applyTo(constraintLayout)
            } else {
                txtUnfocused.applyTo(constraintLayout)
            }

            // A focus change hides the progress bar, unless a load has hidden the list.
            if (recyclerView.visibility == View.VISIBLE) progressBar.visibility = View.GONE
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dxScroll: Int, dyScroll: Int) {
                // only hide the keyboard when the list actually moved
                if (dxScroll == 0 && dyScroll == 0) return

                val imm: InputMethodManager? =
                    activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(recyclerView.windowToken, 0)
            }
        })
    }

    /**
     * The reload runs first; clearSearch then empties the field and calls filterDevotions with an
     * empty string, showing the unfiltered list.
     */
    override fun onRefresh() {
        loadItems()
        clearSearch()
    }

    /**
     * Empties the field and drops focus; if the field had focus, its focus listener animates to
     * the unfocused constraints. It then hides the keyboard and the cancel button and calls
     * filterDevotions("") on the callback.
     */
    fun clearSearch() {
        searchEditText.setText("")
        searchTextInputLayout.clearFocus()
        val imm: InputMethodManager? =
            cancelButton.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(cancelButton.windowToken, 0)
        cancelButton.visibility = View.GONE

        (getSearchCallback() as DevotionListFragment?)?.filterDevotions("")
    }

    /**
     * For example, setLoading(true) shows the progress bar, hides the list and clears the search,
     * and setLoading(false) swaps them back. In both cases the search bar is shown only while
     * getSearchCallback() is non-null.
     */
    fun setLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isLoading) View.GONE else View.VISIBLE
        searchTextInputLayout.visibility = if (getSearchCallback() != null) View.VISIBLE else View.GONE

        if (isLoading) {
            clearSearch()
        }
    }

    fun refreshSearch() {
        // Stops the swipe spinner that a pull started.
        swipeRefreshLayout.isRefreshing = false

        val query = searchEditText.text?.toString()
        // A query such as "rosary" is filtered again; a null, empty or whitespace-only query is
        // skipped.
        if (!query.isNullOrBlank()) {
            (getSearchCallback() as DevotionListFragment?)?.filterDevotions(query)
        }
    }
}
