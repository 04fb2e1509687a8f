/*
 * Shows a live TV browser with a section sidebar, a searchable grid of channels or channel groups,
 * and TV-remote focus handling. The view model's state drives render(), which fills both adapters
 * and then settles focus from pending flags set elsewhere. Those flags are set by section
 * selection, search submit, group open, back presses, returning from the player and hiding a
 * channel. On a TV layout, render() checks them in a fixed order once each grid diff is applied.
 * Delayed tasks read the current binding again, because the view may be destroyed before they run.
 */
package com.elvarex.cloudstream3.ui.wolf.live

import android.content.Context
import android.content.res.Configuration
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.FragmentWolfLivetvBinding
import com.elvarex.cloudstream3.mvvm.observe
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment
import com.elvarex.cloudstream3.ui.wolf.WolfDestination
import com.elvarex.cloudstream3.ui.wolf.WolfTopNav
import com.elvarex.cloudstream3.utils.UIHelper.navigate

/**
 * The fragment rebuilds its view on resize, so onDestroyView resets the state that is tied to the
 * view.
 */
class LiveTvFragment : BaseFragment<FragmentWolfLivetvBinding>(BindingCreator.Inflate(FragmentWolfLivetvBinding::inflate)) {

    override val rebuildOnResize = true

    private val viewModel: LiveTvViewModel by viewModels()

    /**
     * The pending delayed section switch, kept so that it can be removed by identity.
     */
    private var sideTask: Runnable? = null
    private var pendingFocusRestore = false
    private var pendingGridFocus = false
    private var pendingGridKey: String? = null
    /**
     * This is the grid index to refocus after a hide, or -1 when no hide is pending.
     */
    private var pendingHideFocusAt = -1
    private var pendingHideId: String? = null
    /**
     * This is the span of the current grid layout manager; 0 means no manager has been set for
     * this view yet.
     */
    private var shownSpan = 0
    private var focusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null

    override fun fixLayout(view: View) {
        SettingsFragment.setSystemBarsPadding(this)
    }

    override fun onBindingCreated(binding: FragmentWolfLivetvBinding) {
        val context = requireContext()
        AnimeTvLanguage.applyRtl(binding.root)
        WolfLiveTv.restoreAsync(context)
        WolfLiveTv.ensureFresh(context, "livetv-screen")

        // ---- side list: focusing a row selects its section after a delay, clicking selects it at once ----
        lateinit var sideAdapter: LiveSideAdapter
        // This is declared lateinit so that the focus lambda can read sideAdapter.activeKey.
        sideAdapter = LiveSideAdapter(
            { item ->
                if (item.key == sideAdapter.activeKey) {
                    // Moving focus back onto the active row cancels a switch that is still
                    // scheduled from another row.
                    cancelSectionTask(binding)
                } else {
                    scheduleSection(binding, item.key)
                }
            },
            { item ->
                cancelSectionTask(binding)
                selectSection(binding, item.key)
                // A click also arms grid focus for that section, so focus moves into the grid once
                // its page shows.
                focusGridSoon(binding, item.key)
            },
        )
        binding.wolfLiveSidebar.adapter = sideAdapter
        binding.wolfLiveSidebar.itemAnimator = null

        // ---- grid cards ----
        val gridAdapter = LiveGridAdapter(
            { item -> viewModel.focusedItemId = item.id },
            { item -> open(binding, item) },
            { item ->
                when (item) {
                    is LiveGridItem.Channel -> showActions(item.channel)
                    is LiveGridItem.Group -> showGroupActions(item)
                }
            },
        )
        binding.wolfLiveGrid.adapter = gridAdapter
        binding.wolfLiveGrid.itemAnimator = null
        binding.wolfLiveGrid.setItemViewCacheSize(12)
        // The grid starts with the channel span; render() switches to the group span on group
        // pages.
        setSpan(binding, channelSpan())

        // ---- search ----
        if (viewModel.query.isNotEmpty()) binding.wolfLiveSearch.setText(viewModel.query)
        // The saved query is put back before the watcher is attached, so restoring it does not
        // trigger a search. Each later edit calls search, including the setText("") calls in
        // selectSection and handleBack.
        binding.wolfLiveSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = viewModel.search(s?.toString().orEmpty())
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        // The Done or Search key hides the keyboard and arms grid focus with no section key, so
        // any non-empty page qualifies.
        binding.wolfLiveSearch.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                (v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(v.windowToken, 0)
                focusGridSoon(binding)
                true
            } else {
                false
            }
        }

        // ---- back: search -> group -> sidebar ----
        val backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!handleBack(binding, sideAdapter)) {
                    // The callback disables itself so that the dispatcher's back press reaches the
                    // next handler. It enables itself again after a post, so that later presses
                    // come here again.
                    isEnabled = false
                    activity?.onBackPressedDispatcher?.onBackPressed()
                    view?.post { isEnabled = true }
                }
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)

        // ---- nav rail ----
        val isSideNavOpen = WolfTopNav.bind(
            binding.animetvTopNav,
            WolfDestination.LiveTv,
            R.id.wolf_live_sidebar,
        )
        // Pressing up from the search field goes to the Live TV item of the navigation.
        binding.wolfLiveSearch.nextFocusUpId = WolfDestination.LiveTv.itemId

        // Returning from the player: remember the channel that was last played.
        val returnedChannel = LivePlayQueue.lastPlayed
        if (returnedChannel != null) {
            LivePlayQueue.lastPlayed = null
            // The last-played channel replaces the remembered focus only if the screen already had
            // one.
            if (viewModel.focusedItemId != null) {
                viewModel.focusedItemId = returnedChannel
            }
        }
        // Grid focus is restored only when the side navigation is not open.
        pendingFocusRestore = !isSideNavOpen && viewModel.focusedItemId != null

        // Focus entering the side list from elsewhere lands on the active section.
        enterSidebarOnActive(binding, sideAdapter)

        observe(viewModel.state) { state ->
            render(binding, sideAdapter, gridAdapter, state)
        }

        // This starts the view model with localized labels and the search hint text.
        viewModel.start(liveLabels(context), getString(R.string.wolf_live_search_hint))
    }

    private fun render(
        binding: FragmentWolfLivetvBinding,
        sideAdapter: LiveSideAdapter,
        gridAdapter: LiveGridAdapter,
        state: LiveTvUiState,
    ) {
        val page = state.page
        // The small refreshing indicator shows only when an index exists. The full progress shows
        // while there is no index and loading has not failed.
        binding.wolfLiveRefreshing.isVisible = state.hasIndex && state.refreshing
        binding.wolfLiveProgress.isVisible = !state.hasIndex && !state.failed

        sideAdapter.activeKey = state.activeSideKey
        sideAdapter.submitList(state.side)

        binding.wolfLiveSectionTitle.text = page?.title ?: getString(R.string.wolf_live_title)
        binding.wolfLiveSectionSub.text = when {
            page != null -> page.subtitle
            state.failed -> ""
            else -> getString(R.string.wolf_live_loading)
        }

        // The message is chosen in this order: first-load failure, first load, then an empty page.
        // An empty page explains itself by search, favorites, recent, or as a generic empty
        // section.
        val message = when {
            !state.hasIndex && state.failed -> getString(R.string.wolf_live_load_failed)
            !state.hasIndex -> getString(R.string.wolf_live_first_load)
            page != null && page.items.isEmpty() -> when {
                state.searching -> getString(R.string.wolf_live_no_results)
                page.sectionKey == LiveSection.Favorites.key -> getString(R.string.wolf_live_empty_favorites)
                page.sectionKey == LiveSection.Recent.key -> getString(R.string.wolf_live_empty_recent)
                else -> getString(R.string.wolf_live_empty_section)
            }

            else -> null
        }
        binding.wolfLiveMessage.text = message
        binding.wolfLiveMessage.isVisible = message != null

        // Group pages use the wider group cells; every other case, including no page, uses channel
        // cells.
        setSpan(binding, if (page?.groups == true) groupSpan() else channelSpan())

        val items = page?.items.orEmpty()
        gridAdapter.submitList(items) {
            // This runs after the diff is applied, possibly after the view is gone. Focus moves
            // here happen only when Globals.isLayout(Globals.TV) holds.
            if (view == null || !Globals.isLayout(Globals.TV)) return@submitList
            // After a hide, the hidden item is gone once its id is missing. Focus then moves to
            // the old index, clamped to the list end. For example, if index 5 of 6 items was
            // hidden, the new list has 5 items and focus goes to index 4.
            if (pendingHideFocusAt >= 0 && items.isNotEmpty() && items.none { it.id == pendingHideId }) {
                val fallback = pendingHideFocusAt.coerceAtMost(items.lastIndex)
                pendingHideFocusAt = -1
                pendingHideId = null
                focusGridAt(binding, fallback, sideAdapter)
            } else if (pendingGridFocus &&
                items.isNotEmpty() &&
                (pendingGridKey == null || page?.sectionKey == pendingGridKey)
            ) {
                pendingGridFocus = false
                focusGridAt(binding, 0, sideAdapter)
            } else if (pendingFocusRestore && items.isNotEmpty()) {
                pendingFocusRestore = false
                restoreFocus(binding, gridAdapter, sideAdapter)
            } else if (binding.root.findFocus() == null && state.hasIndex) {
                focusSidebarActive(binding, sideAdapter)
            }
        }
    }

    /**
     * The column count is the usable width divided by the minimum cell width, clamped to
     * minSpan..8. The rail width is subtracted except on narrow portrait screens, along with 24dp
     * of padding. For example, a 411dp portrait phone gives (411-0-24)/118 = 3 channel columns and
     * 387/180 = 2 group columns.
     */
    private fun mobileSpan(minCellDp: Int, minSpan: Int): Int {
        val cfg = resources.configuration
        val railDp = if (cfg.smallestScreenWidthDp < 600 && cfg.orientation != Configuration.ORIENTATION_LANDSCAPE) 0f else
            resources.getDimension(R.dimen.nav_rail_view_width) / resources.displayMetrics.density
        return (((cfg.screenWidthDp - railDp - 24f) / minCellDp).toInt()).coerceIn(minSpan, 8)
    }

    private fun channelSpan(): Int = mobileSpan(118, 3)

    private fun groupSpan(): Int = mobileSpan(180, 2)

    private fun setSpan(binding: FragmentWolfLivetvBinding, span: Int) {
        // This keeps the current manager when the span is unchanged; assigning a new
        // GridLayoutManager would lay the grid out again from scratch.
        if (shownSpan == span && binding.wolfLiveGrid.layoutManager != null) return
        shownSpan = span
        binding.wolfLiveGrid.layoutManager = GridLayoutManager(requireContext(), span)
    }

    private fun scheduleSection(binding: FragmentWolfLivetvBinding, key: String) {
        // Only one delayed switch exists at a time; moving between rows quickly keeps only the
        // last one.
        cancelSectionTask(binding)
        val task = Runnable { selectSection(binding, key) }
        sideTask = task
        binding.root.postDelayed(task, SIDE_DELAY_MS)
    }

    private fun selectSection(binding: FragmentWolfLivetvBinding, key: String) {
        pendingHideFocusAt = -1
        viewModel.select(key)
        // Picking a section clears any search text. The watcher then sends an empty query.
        if (binding.wolfLiveSearch.text?.isNotEmpty() == true) binding.wolfLiveSearch.setText("")
    }

    private fun cancelSectionTask(binding: FragmentWolfLivetvBinding) {
        sideTask?.let(binding.root::removeCallbacks)
        sideTask = null
    }

    private fun focusGridSoon(binding: FragmentWolfLivetvBinding, sectionKey: String? = null) {
        pendingGridFocus = true
        pendingGridKey = sectionKey
        binding.wolfLiveGrid.postDelayed({
            // This reads the binding again, since the view may be gone after the 180 ms delay.
            val current = this.binding ?: return@postDelayed
            // A completed render may already have consumed the request.
            if (!pendingGridFocus) return@postDelayed
            // Skip if the shown page is no longer the requested section.
            if (sectionKey != null && viewModel.state.value?.page?.sectionKey != sectionKey) return@postDelayed
            val first = current.wolfLiveGrid.layoutManager?.findViewByPosition(0)
            if (first != null) {
                pendingGridFocus = false
                first.requestFocus()
            }
            // Otherwise the request stays armed for the next submitList completion.
        }, GRID_FOCUS_DELAY_MS)
    }

    private fun focusSidebarActive(binding: FragmentWolfLivetvBinding, sideAdapter: LiveSideAdapter): Boolean {
        // An unknown active key gives a negative position, which becomes the first row.
        val pos = sideAdapter.positionOf(sideAdapter.activeKey).coerceAtLeast(0)
        val target = binding.wolfLiveSidebar.layoutManager?.findViewByPosition(pos)
        // If the row is not laid out, the list scrolls to it and focus is requested after the next
        // layout. The method then still reports true.
        if (target != null) return target.requestFocus()
        binding.wolfLiveSidebar.scrollToPosition(pos)
        binding.wolfLiveSidebar.post {
            this.binding?.wolfLiveSidebar?.layoutManager?.findViewByPosition(pos)?.requestFocus()
        }
        return true
    }

    private fun restoreFocus(binding: FragmentWolfLivetvBinding, gridAdapter: LiveGridAdapter, sideAdapter: LiveSideAdapter) {
        // If the remembered id is no longer on the page, focus falls back to the sidebar.
        val pos = gridAdapter.positionOf(viewModel.focusedItemId)
        if (pos < 0) {
            focusSidebarActive(binding, sideAdapter)
            return
        }
        focusGridAt(binding, pos, sideAdapter)
    }

    private fun focusGridAt(binding: FragmentWolfLivetvBinding, pos: Int, sideAdapter: LiveSideAdapter, attempts: Int = 3) {
        // The list scrolls first so that the target row gets a view. The lookup waits for the
        // post, after layout.
        binding.wolfLiveGrid.scrollToPosition(pos)
        binding.wolfLiveGrid.post {
            val current = this.binding ?: return@post
            val found = current.wolfLiveGrid.layoutManager?.findViewByPosition(pos)
            when {
                found != null && found.requestFocus() -> Unit
                // With the default of 3 attempts, there are up to three tries spaced 80 ms apart.
                // After that, focus goes to the active sidebar row.
                attempts > 1 -> current.wolfLiveGrid.postDelayed({
                    val retryBinding = this.binding ?: return@postDelayed
                    focusGridAt(retryBinding, pos, sideAdapter, attempts - 1)
                }, FOCUS_RETRY_MS)
                else -> focusSidebarActive(current, sideAdapter)
            }
        }
    }

    private fun enterSidebarOnActive(binding: FragmentWolfLivetvBinding, sideAdapter: LiveSideAdapter) {
        val sidebar = binding.wolfLiveSidebar
        // Moves within the sidebar are left alone; only focus arriving from outside is redirected.
        val listener = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
            if (oldFocus != null && newFocus != null &&
                sidebar.isAncestorOf(newFocus) &&
                !sidebar.isAncestorOf(oldFocus)
            ) {
                // Focus entered the sidebar from outside: move it to the active row.
                val pos = sideAdapter.positionOf(sideAdapter.activeKey)
                val active = sidebar.layoutManager?.findViewByPosition(pos)
                if (active != null && active != newFocus) {
                    // Landing on a non-active row would have scheduled a section switch, so that
                    // switch is cancelled before focus moves.
                    cancelSectionTask(binding)
                    active.post { active.requestFocus() }
                }
            }
        }
        focusListener = listener
        // The listener is kept in focusListener so that onDestroyView can remove it from this
        // observer.
        binding.root.viewTreeObserver.addOnGlobalFocusChangeListener(listener)
    }

    /**
     * This walks up the parent chain, so a view counts as its own ancestor.
     */
    private fun View.isAncestorOf(view: View?): Boolean {
        var current = view
        while (current != null) {
            if (current === this) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * The order is: clear the search, then close a group, then move from the grid to the sidebar.
     * A false result lets the system handle back. On TV, only focus in the grid or sidebar is
     * handled.
     */
    internal fun handleBack(binding: FragmentWolfLivetvBinding, sideAdapter: LiveSideAdapter): Boolean {
        // Clear an active search first.
        if (viewModel.query.isNotEmpty()) {
            binding.wolfLiveSearch.setText("")
            focusSidebarActive(binding, sideAdapter)
            return true
        }
        // Outside the TV layout, back only pops an open group.
        if (!Globals.isLayout(Globals.TV)) return viewModel.popGroup() != null
        val focused = binding.root.findFocus() ?: return false
        val grid = binding.wolfLiveGrid
        if (!grid.isAncestorOf(focused) && !binding.wolfLiveSidebar.isAncestorOf(focused)) return false
        // Closing a group arms focus restore, so the next render refocuses the remembered item in
        // the parent page.
        if (viewModel.popGroup() != null) {
            pendingFocusRestore = true
            return true
        }
        // Back from the sidebar with no open group exits the screen.
        if (!grid.isAncestorOf(focused)) return false
        return focusSidebarActive(binding, sideAdapter)
    }

    private fun open(binding: FragmentWolfLivetvBinding, item: LiveGridItem) {
        when (item) {
            is LiveGridItem.Group -> {
                // A group opens under the current root section; without one, the click is ignored.
                val root = viewModel.sectionKey ?: return
                viewModel.openGroup(root, item.section)
                focusGridSoon(binding, item.section)
            }

            is LiveGridItem.Channel -> {
                viewModel.focusedItemId = item.id
                // Queue the channels of the visible page for the player.
                val ids = viewModel.state.value?.page?.items
                    ?.filterIsInstance<LiveGridItem.Channel>()
                    ?.map { it.id }
                    ?: listOf(item.id)
                LivePlayQueue.set(ids)
                activity?.let {
                    it.navigate(
                        com.elvarex.cloudstream3.R.id.navigation_wolf_livetv_player,
                        LiveTvPlayerFragment.args(item.id),
                    )
                }
            }
        }
    }

    private fun showActions(channel: LiveChannel) {
        val context = activity ?: return
        // The dialog rows and their actions come from the same list, so the clicked index always
        // selects its own action.
        val user = WolfLiveTv.snapshot.value.state
        val favoriteLabel = getString(
            if (user.isFavorite(channel.id)) R.string.wolf_live_remove_favorite
            else R.string.wolf_live_add_favorite
        )
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        actions += favoriteLabel to { WolfLiveTv.toggleFavorite(context, channel.id) }
        actions += getString(R.string.wolf_live_hide_channel) to { hide(context) { it.hideChannel(channel.id) } }
        channel.country?.let { code ->
            val name = liveCountryName(code, context.liveLocale())
                ?: WolfLiveTv.snapshot.value.index?.countries?.get(code) ?: code
            actions += getString(R.string.wolf_live_hide_named, getString(R.string.wolf_live_disable_country), name) to
                { hide(context, R.string.wolf_live_country_disabled_toast) { it.withCountry(code, false) } }
        }
        val networkId = channel.networkId
        val network = channel.network
        // Hiding a network is offered only when the channel has both an id and a name for it.
        if (networkId != null && network != null) {
            actions += getString(R.string.wolf_live_hide_named, getString(R.string.wolf_live_hide_network), network) to
                { hide(context) { it.hideNetwork(networkId) } }
        }
        // Categories that LiveCategory.of does not recognize get no row.
        channel.categories.mapNotNull { LiveCategory.of(it) }.forEach { category ->
            actions += getString(R.string.wolf_live_hide_named, getString(R.string.wolf_live_hide_category), getString(category.label)) to
                { hide(context) { it.hideCategory(category.key) } }
        }
        AlertDialog.Builder(context)
            .setTitle(channel.name)
            .setItems(actions.map { it.first }.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                actions[which].second()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showGroupActions(group: LiveGridItem.Group) {
        val context = activity ?: return
        // Only country and network groups have an action; any other group shows no dialog.
        val section = LiveSection.parse(group.section)
        val action = when (section) {
            is LiveSection.Country -> getString(R.string.wolf_live_disable_country) to
                { state: LiveUserState -> state.withCountry(section.code, false) }

            is LiveSection.Network -> getString(R.string.wolf_live_hide_network) to
                { state: LiveUserState -> state.hideNetwork(section.id) }

            else -> return
        }
        val actionLabel = action.first
        val change = action.second
        val country = section is LiveSection.Country
        AlertDialog.Builder(context)
            .setTitle(group.name)
            .setItems(arrayOf(getString(R.string.wolf_live_hide_named, actionLabel, group.name))) { dialog, _ ->
                dialog.dismiss()
                hide(
                    context,
                    if (country) R.string.wolf_live_country_disabled_toast else R.string.wolf_live_hidden_toast,
                    change,
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun hide(context: Context, message: Int = R.string.wolf_live_hidden_toast, change: (LiveUserState) -> LiveUserState) {
        // The focused index is stored before the update. If the focused id is not on the page,
        // indexOfFirst gives -1 and no refocus is armed.
        val focusedId = viewModel.focusedItemId
        val currentIndex = viewModel.state.value?.page?.items.orEmpty()
            .indexOfFirst { it.id == focusedId }
        pendingHideFocusAt = currentIndex
        pendingHideId = focusedId

        WolfLiveTv.update(context, change)
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()

        // If focus has left both lists after the change, fall back to the active side row.
        binding?.let { current ->
            current.root.postDelayed({
                val sideAdapter = current.wolfLiveSidebar.adapter as? LiveSideAdapter ?: return@postDelayed
                val focus = current.root.findFocus()
                if (focus != null &&
                    current.wolfLiveGrid.isAncestorOf(focus) ||
                    focus != null && current.wolfLiveSidebar.isAncestorOf(focus)
                ) return@postDelayed
                focusSidebarActive(current, sideAdapter)
            }, 700L)
        }
    }

    override fun onDestroyView() {
        // The pending section switch and the focus listener belong to this view, so both are
        // removed here.
        binding?.let { current ->
            cancelSectionTask(current)
            val observer = current.root.viewTreeObserver
            focusListener?.let {
                if (observer.isAlive) observer.removeOnGlobalFocusChangeListener(it)
            }
        }
        focusListener = null
        // Resetting the span makes setSpan install a layout manager on the next view.
        shownSpan = 0
        super.onDestroyView()
    }

    /**
     * These are timings in milliseconds for the delayed section switch, grid focus, and focus
     * retries.
     */
    companion object {
        private const val CHANNEL_SPAN = 4
        private const val GROUP_SPAN = 3
        private const val GRID_FOCUS_DELAY_MS = 180L
        private const val SIDE_DELAY_MS = 260L
        private const val FOCUS_RETRY_MS = 80L
        private const val HIDE_FOCUS_FALLBACK_MS = 700L
    }
}
