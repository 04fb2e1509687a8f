/*
 * Drives a two-pane Quran screen: a sidebar of QuranSection entries with counts, and a grid of
 * QuranRow items that QuranSections builds from the catalog, the stored state, the engine session
 * and the search query. Every change to those flows, to the section, to the query or to a setting
 * ends in render(), which rebuilds both lists, the header, the message and the spinners. On the TV
 * layout, posted and retried callbacks move focus once submitted rows are laid out, and the
 * pendingContentFocus and pendingRestore flags carry that intent across a submit. Section, query
 * and the last focused row id live in the companion, so they outlast a view rebuild.
 */
package com.elvarex.cloudstream3.ui.wolf.quran

import android.content.Context
import android.content.res.Configuration
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.quran.QuranLibrary
import com.elvarex.cloudstream3.contentlayer.quran.QuranMode
import com.elvarex.cloudstream3.databinding.FragmentWolfQuranBinding
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment
import com.elvarex.cloudstream3.ui.wolf.WolfDestination
import com.elvarex.cloudstream3.ui.wolf.WolfTopNav
import com.elvarex.cloudstream3.ui.wolf.live.LiveSideAdapter
import com.elvarex.cloudstream3.ui.wolf.live.LiveSideItem
import com.elvarex.cloudstream3.wolf.platform.WolfPlatformStore
import com.elvarex.cloudstream3.wolf.quran.QuranBackgrounds
import com.elvarex.cloudstream3.wolf.quran.QuranCatalogRepo
import com.elvarex.cloudstream3.wolf.quran.QuranEngine
import com.elvarex.cloudstream3.wolf.quran.QuranStore
import com.elvarex.cloudstream3.wolf.quran.QuranSync
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Quran tab: a sidebar of sections next to a list of content rows.
 */
class QuranFragment : BaseFragment<FragmentWolfQuranBinding>(
    BaseFragment.BindingCreator.Inflate(FragmentWolfQuranBinding::inflate),
) {
    override val rebuildOnResize = true
    override fun fixLayout(view: View) {
        SettingsFragment.setSystemBarsPadding(this)
    }

    /**
     * Both adapters are created in onBindingCreated and stay null before it, so every use goes
     * through a safe call.
     */
    private var rowAdapter: QuranRowAdapter? = null
    private var sideAdapter: LiveSideAdapter? = null
    /**
     * The delayed sidebar commit that is waiting to run, kept so that a newer scheduleSection or a
     * direct click can cancel it first.
     */
    private var sectionTask: Runnable? = null
    /**
     * Set by focusContentSoon and cleared by whichever runs first with non-empty rows: the submit
     * callback in render or the delayed runnable. This way focus moves into the list once.
     */
    private var pendingContentFocus = false
    /**
     * The span count the current GridLayoutManager was built with; it is 0 until the first
     * setSpan, so that call always installs a manager.
     */
    private var shownSpan = 0

    /** Whether sidebar rows lead focus sideways to the search field. */
    private var sidebarToSearch = false

    /** Put focus back on the last focused row once the next rows are submitted. */
    private var pendingRestore = false

    /**
     * Returns early when binding or context is gone, so a flow emission or posted call after the
     * view is destroyed does nothing.
     */
    private fun render() {
        val binding = binding ?: return
        val context = context ?: return
        val tv = Globals.isLayout(TV)
        val catalog = QuranCatalogRepo.catalog.value
        val state = QuranStore.state(context)
        val currentSection = section

        // Only Continue, Favorites and Reciters carry counts; the others show 0, and Reciters also
        // shows 0 while the catalog is still null.
        sideAdapter?.activeKey = currentSection.key
        sideAdapter?.submitList(
            QuranSection.entries.map { entry ->
                val count =
                    when (entry) {
                        QuranSection.Continue -> QuranLibrary.activeProgress(state).size
                        QuranSection.Favorites -> QuranLibrary.activeFavorites(state).size
                        QuranSection.Reciters -> catalog?.reciters?.size ?: 0
                        else -> 0
                    }
                LiveSideItem(entry.key, getString(entry.label), count)
            },
        )

        binding.wolfQuranSearch.visibility =
            if (currentSection == QuranSection.Search) View.VISIBLE else View.GONE
        // The small refreshing indicator shows only once a catalog is on screen; before that, the
        // full progress view below covers the loading state.
        binding.wolfQuranRefreshing.visibility =
            if (QuranCatalogRepo.refreshing.value && catalog != null) View.VISIBLE else View.GONE

        binding.wolfQuranProgress.visibility = if (catalog == null) View.VISIBLE else View.GONE
        binding.wolfQuranSectionTitle.text = getString(currentSection.label)
        // A subtitle is built only for Reciters with a loaded catalog, filled from the reciter
        // count, recordingCount and completeRecordingCount. The empty string for other sections
        // hides the view through the check just below.
        binding.wolfQuranSectionSub.text =
            if (catalog == null) {
                getString(R.string.wolf_quran_loading)
            } else if (currentSection == QuranSection.Reciters) {
                getString(
                    R.string.wolf_quran_catalog_info,
                    catalog.reciters.size,
                    catalog.recordingCount,
                    catalog.completeRecordingCount,
                )
            } else {
                ""
            }
        binding.wolfQuranSectionSub.visibility =
            if (binding.wolfQuranSectionSub.text.isNotEmpty()) View.VISIBLE else View.GONE

        // While the catalog is null the list is empty, and message stays null, so only the
        // progress view is visible.
        val rows =
            if (catalog == null) {
                emptyList<QuranRow>()
            } else {
                QuranSections(context, catalog, state).rows(
                    currentSection,
                    QuranEngine.session.value,
                    query,
                    tv,
                    QuranCatalogRepo.refreshing.value,
                )
            }

        // A message shows only for a loaded catalog with no rows. Search tells a blank query
        // (prompt) from a query with no hits, and other sections, such as an empty Reciters list,
        // show nothing.
        val message =
            if (catalog != null && rows.isEmpty()) {
                when (currentSection) {
                    QuranSection.Continue -> getString(R.string.wolf_quran_empty_continue)
                    QuranSection.Favorites -> getString(R.string.wolf_quran_empty_favorites)
                    QuranSection.Search ->
                        if (query.isBlank()) {
                            getString(R.string.wolf_quran_search_prompt)
                        } else {
                            getString(R.string.wolf_quran_no_results)
                        }
                    else -> null
                }
            } else {
                null
            }
        binding.wolfQuranMessage.text = message
        binding.wolfQuranMessage.visibility =
            if (message != null) View.VISIBLE else View.GONE

        // True only for Search with no rows, so Right from the sidebar reaches the search field
        // instead of an empty list. Attached children are updated here, and the attach listener
        // covers rows bound later.
        sidebarToSearch = currentSection == QuranSection.Search && rows.isEmpty()
        for (item in binding.wolfQuranSidebar.children) {
            linkToSearch(item)
        }

        // The callback runs after the diff is applied and only moves focus on TV. Priority: a
        // pending content focus first, then a pending restore, then the sidebar if nothing holds
        // focus. pendingRestore waits for a non-null catalog, so the empty loading submit does not
        // use it up. Example: after a continue entry is removed, its id is no longer found (pos
        // -1), so focus goes to the first Entry, or to the sidebar if none is left.
        rowAdapter?.submitList(rows) {
            val current = this.binding ?: return@submitList
            if (!Globals.isLayout(TV)) return@submitList
            when {
                pendingContentFocus && rows.isNotEmpty() -> {
                    pendingContentFocus = false
                    focusRow(current, firstFocusable(rows), attempts = 3)
                }
                pendingRestore && catalog != null -> {
                    pendingRestore = false
                    val pos = rowAdapter?.positionOf(focusedRowId) ?: -1
                    if (pos >= 0) {
                        focusRow(current, pos, attempts = 3)
                    } else if (rows.any { it is QuranRow.Entry }) {
                        focusRow(current, firstFocusable(rows), attempts = 3)
                    } else {
                        focusSidebar(current)
                    }
                }
                current.root.findFocus() == null && catalog != null -> focusSidebar(current)
            }
        }
    }

    /** A sidebar Right should reach the search field only when it leads there. */
    private fun linkToSearch(item: View) {
        // In RTL the content sits to the left of the sidebar, so the left link is set instead.
        // NO_ID clears the override and lets normal focus search decide.
        val target = if (sidebarToSearch) R.id.wolf_quran_search else View.NO_ID
        if (item.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            item.nextFocusLeftId = target
        } else {
            item.nextFocusRightId = target
        }
    }

    /** Where the pointer lands first: the first listening row, headers are not focusable. */
    private fun firstFocusable(rows: List<QuranRow>) = rows.indexOfFirst { it is QuranRow.Entry }.coerceAtLeast(0)

    /** Commits a sidebar section right away. */
    private fun select(
        binding: FragmentWolfQuranBinding,
        key: String,
    ) {
        // Re-selecting the current section returns here, which keeps the scroll position and
        // focusedRowId. A real change clears the remembered row, since it belonged to the old
        // section's rows.
        val wanted = QuranSection.of(key)
        if (wanted == section) return
        section = wanted
        focusedRowId = null
        binding.wolfQuranList.scrollToPosition(0)
        render()
    }

    /**
     * Arrowing over the sidebar commits the section only once focus
     * settles on it.
     */
    private fun scheduleSection(
        binding: FragmentWolfQuranBinding,
        key: String,
    ) {
        // Cancelling first means only the last key commits: arrowing across three items less than
        // SIDE_DELAY_MS apart selects just the third one.
        cancelSectionTask(binding)
        val task = Runnable { select(binding, key) }
        sectionTask = task
        binding.root.postDelayed(task, SIDE_DELAY_MS)
    }

    private fun cancelSectionTask(binding: FragmentWolfQuranBinding) {
        sectionTask?.let { binding.root.removeCallbacks(it) }
        sectionTask = null
    }

    /** Focus only lands once the committed rows exist. */
    private fun focusContentSoon() {
        val binding = binding ?: return
        // A blank search has no rows to focus, so the field itself takes focus and the pending
        // flag is never set.
        if (section == QuranSection.Search && query.isBlank()) {
            binding.wolfQuranSearch.requestFocus()
            return
        }
        pendingContentFocus = true
        // A fallback for when no new submit arrives, for example when the same rows are already
        // shown. The flag check makes it a no-op once render's callback has already placed focus.
        binding.wolfQuranList.postDelayed(
            {
                val current = this.binding ?: return@postDelayed
                if (!pendingContentFocus) return@postDelayed
                val rows = rowAdapter?.currentList.orEmpty()
                if (rows.isEmpty()) return@postDelayed
                pendingContentFocus = false
                focusRow(current, firstFocusable(rows), attempts = 3)
            },
            CONTENT_FOCUS_DELAY_MS,
        )
    }

    /** Scrolling is asynchronous, so give the row view a few frames to appear. */
    private fun focusRow(
        binding: FragmentWolfQuranBinding,
        pos: Int,
        attempts: Int,
    ) {
        // With attempts = 3 there is the first posted try plus two retries 80 ms apart, and then
        // focus falls back to the sidebar when the row view never appears.
        binding.wolfQuranList.scrollToPosition(pos)
        binding.wolfQuranList.post {
            val current = this.binding ?: return@post
            val holder = current.wolfQuranList.layoutManager?.findViewByPosition(pos)
            if (holder?.requestFocus() == true) return@post
            if (attempts > 1) {
                current.wolfQuranList.postDelayed({ this.binding?.let { focusRow(it, pos, attempts - 1) } }, 80)
            } else {
                // Out of attempts: fall back to the sidebar.
                focusSidebar(current)
            }
        }
    }

    private fun focusSidebar(binding: FragmentWolfQuranBinding): Boolean {
        // A missing key or adapter falls back to position 0. The method returns true even when it
        // could only post the request, so callers treat the back press as handled.
        val pos = sideAdapter?.positionOf(section.key)?.coerceAtLeast(0) ?: 0
        val holder = binding.wolfQuranSidebar.layoutManager?.findViewByPosition(pos)
        if (holder != null) return holder.requestFocus()
        binding.wolfQuranSidebar.post { this.binding?.wolfQuranSidebar?.layoutManager?.findViewByPosition(pos)?.requestFocus() }
        return true
    }

    /**
     * On any layout, a back press in Search with text clears the field, and the TextWatcher then
     * resets query and re-renders. On TV a further press from the list or the search field goes to
     * the sidebar. A press from the sidebar is not consumed.
     */
    private fun handleBack(binding: FragmentWolfQuranBinding): Boolean {
        if (section == QuranSection.Search && query.isNotEmpty()) {
            binding.wolfQuranSearch.setText("")
            if (Globals.isLayout(TV)) focusSidebar(binding)
            return true
        }
        if (!Globals.isLayout(TV)) return false
        val focused = binding.root.findFocus() ?: return false
        val inContent =
            isAncestorOf(binding.wolfQuranList, focused) ||
                focused == binding.wolfQuranSearch
        if (!inContent) return false
        return focusSidebar(binding)
    }

    private fun isAncestorOf(
        ancestor: View,
        view: View?,
    ): Boolean {
        // Checks the view itself and then each parent, and stops at the first parent that is not a
        // View, such as the root of the window.
        var current = view
        while (current != null) {
            if (current === ancestor) return true
            current = current.parent as? View
        }
        return false
    }

    private fun setSpan(binding: FragmentWolfQuranBinding) {
        val span = mobileSpan()
        // The manager is only replaced when the span changes or none is set yet, so a plain
        // re-render keeps the scroll state.
        if (shownSpan == span && binding.wolfQuranList.layoutManager != null) return
        shownSpan = span
        binding.wolfQuranList.layoutManager =
            GridLayoutManager(requireContext(), span).apply {
                spanSizeLookup =
                    object : GridLayoutManager.SpanSizeLookup() {
                        // Full-span rows take the whole width.
                        override fun getSpanSize(position: Int): Int {
                            // Without an adapter every position is full width. With span 3, a
                            // full-span row covers 3 columns and an item covers 1.
                            val full = rowAdapter?.isFullSpan(position) ?: true
                            return if (full) span else 1
                        }
                    }
            }
    }

    /** One column per 280dp of usable width, at most four. */
    private fun mobileSpan(): Int {
        // The dimension is in pixels and is divided by density to get dp. Phone portrait (smallest
        // width under 600dp, not landscape) has no rail: 411dp gives (411 - 24) / 280 = 1 column.
        // A 1280dp-wide screen with an 80dp rail gives (1280 - 80 - 24) / 280 = 4.2, which becomes
        // 4.
        val config = resources.configuration
        val phonePortrait = config.smallestScreenWidthDp < 600 &&
            config.orientation != Configuration.ORIENTATION_LANDSCAPE
        val rail =
            if (phonePortrait) {
                0f
            } else {
                resources.getDimension(R.dimen.nav_rail_view_width) / resources.displayMetrics.density
            }
        val available = config.screenWidthDp - rail - 24f
        return (available / 280f).toInt().coerceIn(1, 4)
    }

    /**
     * Does nothing without an activity, a loaded catalog or a row action. A Play action whose
     * recording id is not found in the catalog also returns silently.
     */
    private fun open(entry: QuranRow.Entry) {
        val activity = activity ?: return
        val catalog = QuranCatalogRepo.catalog.value ?: return
        when (val action = entry.action ?: return) {
            is QuranAction.OpenReciter ->
                QuranUi.openReciter(activity, action.reciterId, action.recordingId)
            is QuranAction.Play -> {
                val recording = catalog.recording(action.recordingId) ?: return
                QuranUi.play(activity, recording, action.surah, action.startMs)
            }
            is QuranAction.PickReciter -> QuranUi.pickReciter(activity, catalog, action.surah)
            QuranAction.OpenPlayer -> QuranUi.openPlayer(activity)
            is QuranAction.Setting -> setting(action.key)
        }
    }

    private fun rowMenu(entry: QuranRow.Entry) {
        val activity = activity ?: return
        val favorite = entry.favoriteTarget
        val removable = entry.removeRecording
        // Rows without a removable recording get no dialog: the favorite toggles directly, and a
        // row with neither does nothing.
        if (removable == null) {
            favorite?.let { QuranUi.toggleFavorite(activity, it) }
            return
        }
        val options = mutableListOf<Pair<String, () -> Unit>>()
        if (favorite != null) {
            // The label is picked from the current favorite state, so the same item reads as
            // either add or remove.
            val isFav = QuranLibrary.isFavorite(QuranStore.state(activity), favorite.key)
            options += getString(
                if (isFav) R.string.wolf_quran_remove_favorite else R.string.wolf_quran_add_favorite,
            ) to { QuranUi.toggleFavorite(activity, favorite) }
        }
        options += getString(R.string.wolf_quran_remove_continue) to {
            // On TV, the store update triggers a re-render, and this flag makes that submit put
            // focus back on the remembered row or on a fallback.
            pendingRestore = Globals.isLayout(TV)
            // The trusted clock is preferred, and the device clock is used when it gives null. The
            // change is written locally first and then queued for sync.
            val now = WolfPlatformStore.trustedNow(activity) ?: System.currentTimeMillis()
            QuranStore.update(activity) { state -> QuranLibrary.remove(state, removable, now) }
            QuranSync.flushSoon(activity)
            Toast.makeText(activity, R.string.wolf_quran_removed, Toast.LENGTH_SHORT).show()
        }
        AlertDialog
            .Builder(activity)
            .setTitle(entry.title)
            .setItems(options.map { it.first }.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                options[which].second()
            }.setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Handles the keys "mode", "background", "dim" and "refresh"; any other key is ignored.
     */
    private fun setting(key: String) {
        val activity = activity ?: return
        val state = QuranStore.state(activity)
        when (key) {
            "mode" -> {
                val modes = QuranMode.entries
                // A stored mode that QuranMode.of does not recognise is shown as COMPLETE. Each
                // choice is two lines: the label and then its hint.
                val current = QuranMode.of(state.settings.mode) ?: QuranMode.COMPLETE
                AlertDialog
                    .Builder(activity)
                    .setTitle(R.string.wolf_quran_default_mode)
                    .setSingleChoiceItems(
                        modes.map { "${getString(QuranUi.modeLabel(it))}\n${getString(QuranUi.modeHint(it))}" }.toTypedArray(),
                        modes.indexOf(current),
                    ) { dialog, which ->
                        dialog.dismiss()
                        QuranEngine.setMode(activity, modes[which])
                    }.setNegativeButton(R.string.cancel, null)
                    .show()
            }
            "background" -> chooseBackground(activity)
            "dim" -> {
                QuranStore.setTvDim(activity, !QuranStore.tvDim(activity))
                render()
            }
            "refresh" -> {
                // Only the toast is shown here; the refreshing flow drives the spinner through the
                // collector in onBindingCreated.
                QuranCatalogRepo.refreshNow(activity)
                Toast.makeText(activity, R.string.wolf_quran_refreshing, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart and onStop report this screen as shown or hidden to QuranSync; on stop the
        // report is made before super.
        context?.let { QuranSync.sectionShown(it, true) }
    }

    override fun onStop() {
        context?.let { QuranSync.sectionShown(it, false) }
        super.onStop()
    }

    override fun onBindingCreated(binding: FragmentWolfQuranBinding) {
        val context = requireContext()
        val tv = Globals.isLayout(TV)
        AnimeTvLanguage.applyRtl(binding.root)
        QuranCatalogRepo.ensure(context)
        QuranStore.state(context)

        // The first callback on TV defers a different key through scheduleSection, and cancels any
        // pending commit otherwise. The second callback cancels and commits at once, then on TV
        // sends focus into the content.
        sideAdapter =
            LiveSideAdapter({ item ->
                if (tv && item.key != section.key) scheduleSection(binding, item.key) else cancelSectionTask(binding)
            }) { item ->
                cancelSectionTask(binding)
                select(binding, item.key)
                if (tv) focusContentSoon()
            }
        binding.wolfQuranSidebar.adapter = sideAdapter
        // Without an item animator, the frequent full resubmits from render() change rows in place
        // without animating them.
        binding.wolfQuranSidebar.itemAnimator = null
        binding.wolfQuranSidebar.addOnChildAttachStateChangeListener(
            object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    linkToSearch(view)
                }

                override fun onChildViewDetachedFromWindow(view: View) = Unit
            },
        )

        rowAdapter =
            QuranRowAdapter(
                ::open,
                ::rowMenu,
                { focusedRowId = it.id },
            )
        binding.wolfQuranList.adapter = rowAdapter
        binding.wolfQuranList.itemAnimator = null
        // The list itself never takes focus, so focus goes straight to its row views.
        binding.wolfQuranList.isFocusable = false
        setSpan(binding)

        // The saved query is written back into the field before the watcher is attached, so this
        // does not trigger a render.
        if (query.isNotEmpty()) binding.wolfQuranSearch.setText(query)
        binding.wolfQuranSearch.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) = Unit

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) = Unit

                override fun afterTextChanged(s: Editable?) {
                    val text = s?.toString().orEmpty()
                    // The comparison skips a render when the text already equals query.
                    if (text != query) {
                        query = text
                        render()
                    }
                }
            },
        )
        // Search or Done hides the keyboard and, on TV, moves focus into the results. Returning
        // true consumes the action; other actions keep their default handling.
        binding.wolfQuranSearch.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(view.windowToken, 0)
                if (tv) focusContentSoon()
                true
            } else {
                false
            }
        }

        val backCallback =
            object : OnBackPressedCallback(true) {
                // When the screen does not handle the press, the callback disables itself and
                // re-dispatches so the next callback or the activity default receives it. It
                // re-enables on a later post so the next press reaches it again.
                override fun handleOnBackPressed() {
                    if (handleBack(binding)) return
                    // Step aside so the next handler gets this press.
                    isEnabled = false
                    activity?.onBackPressedDispatcher?.onBackPressed()
                    view?.post { isEnabled = true }
                }
            }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)

        val handled =
            WolfTopNav.bind(
                binding.animetvTopNav,
                WolfDestination.Quran,
                R.id.wolf_quran_sidebar,
            )
        // Up from the search field goes to the Quran item of the top navigation.
        binding.wolfQuranSearch.nextFocusUpId = WolfDestination.Quran.itemId
        // On TV, when WolfTopNav.bind returns false, the first render with a catalog restores
        // focus to the remembered row or a fallback.
        pendingRestore = tv && !handled

        viewLifecycleOwner.lifecycleScope.launch {
            // The combined values are ignored; any emission just triggers render(). Collection
            // stops below STARTED and starts again on the next start, so returning to the screen
            // renders with current values.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Re-render whenever the catalog, local state, session or refresh flag changes.
                combine(
                    QuranCatalogRepo.catalog,
                    QuranStore.flow,
                    QuranEngine.session,
                    QuranCatalogRepo.refreshing,
                ) { _, _, _, _ -> }.collect { render() }
            }
        }
    }

    /**
     * Static state shared by every instance: the section, the query and the last row id survive
     * view and fragment rebuilds for as long as the process lives.
     */
    companion object {
        private var section: QuranSection = QuranSection.Continue
        private var query = ""

        /** Last focused content row, so returning to the list lands where the pointer was. */
        private var focusedRowId: String? = null

        /** Layout flag for TV in [Globals.isLayout]. */
        private const val TV = 2
        private const val TV_SPAN = 2
        /**
         * SIDE_DELAY_MS is how long sidebar focus must rest on an item before its section commits.
         * CONTENT_FOCUS_DELAY_MS is the wait before the fallback focus attempt in
         * focusContentSoon.
         */
        private const val SIDE_DELAY_MS = 220L
        private const val CONTENT_FOCUS_DELAY_MS = 160L

        /**
         * Also usable from outside this fragment. The current background is preselected, and index
         * 0 is used when the stored key matches no option. onChosen runs only after a pick, not on
         * cancel, once the choice is stored and a sync is queued.
         */
        fun chooseBackground(
            context: Context,
            onChosen: () -> Unit = {},
        ) {
            val state = QuranStore.state(context)
            val options = QuranBackgrounds.all
            val current = options.indexOfFirst { it.key == state.settings.background }.coerceAtLeast(0)
            AlertDialog
                .Builder(context)
                .setTitle(R.string.wolf_quran_background)
                .setSingleChoiceItems(
                    options.map { context.getString(it.label) }.toTypedArray(),
                    current,
                ) { dialog, which ->
                    dialog.dismiss()
                    val now = WolfPlatformStore.trustedNow(context) ?: System.currentTimeMillis()
                    QuranStore.update(context) {
                        QuranLibrary.setSettings(it, it.settings.copy(background = options[which].key), now)
                    }
                    QuranSync.flushSoon(context)
                    onChosen()
                }.setNegativeButton(R.string.cancel, null)
                .show()
        }
    }
}
