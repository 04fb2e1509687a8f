/*
 * Shows a tabbed, filterable list of Live-TV rows and turns each click into a toggle applied
 * through WolfLiveTv.update. Every emission of WolfLiveTv.snapshot, every tab change and every
 * filter edit leads to rebuild. rebuild cancels any build still running, computes rows on
 * Dispatchers.Default with LiveManage.rows, then submits them to RowAdapter. The fields tab,
 * filter, pendingToggleAt and focusedRow hold state that the click and focus callbacks write and
 * rebuild reads. Focus is restored only after the diff has been applied and a posted layout pass
 * has run.
 */
package com.elvarex.cloudstream3.ui.wolf.live

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.FragmentWolfLivetvManageBinding
import com.elvarex.cloudstream3.databinding.ItemWolfLiveManageRowBinding
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One management list for every Live-TV browse layer. Tabs pick the layer; a filter box narrows it.
 * Clicking a row flips its on/off state — channel/network/category rows hide or show, country rows
 * enable or disable. The Hidden tab lists hidden rows so they can be restored.
 */
class LiveTvManageFragment : BaseFragment<FragmentWolfLivetvManageBinding>(BindingCreator.Inflate(FragmentWolfLivetvManageBinding::inflate)) {
    override val rebuildOnResize = true

    /**
     * The active layer. rebuild copies it into activeTab at call time, so a build that is already
     * running keeps using the tab it started with.
     */
    private var tab = LiveManageTab.CHANNELS
    /**
     * Raw text from the filter box. A cleared or null Editable becomes an empty string.
     */
    private var filter = ""
    /** Adapter position of the last toggled row, so the next rebuild refocuses it; -1 otherwise. */
    var pendingToggleAt = -1

    /** Identity (kind:id) of the last focused row, used to restore focus after a rebuild. */
    var focusedRow: String? = null
    /**
     * Holds the only build that may be running. Each rebuild cancels it before launching a new
     * one, so only the newest list is submitted.
     */
    private var building: Job? = null

    override fun fixLayout(view: View) {
        SettingsFragment.setSystemBarsPadding(this)
    }

    override fun onBindingCreated(binding: FragmentWolfLivetvManageBinding) {
        val ctx = requireContext()
        AnimeTvLanguage.applyRtl(binding.root)
        WolfLiveTv.restoreAsync(ctx)

        // Stores the clicked position before calling update, so the next rebuild refocuses that
        // spot instead of searching for focusedRow.
        val adapter = RowAdapter(
            onFocused = { focusedRow = "${it.kind.name}:${it.id}" },
            onToggle = { row, pos ->
                pendingToggleAt = pos
                WolfLiveTv.update(ctx) { LiveManage.toggle(it, row) }
                Toast.makeText(
                    ctx,
                    when {
                        // row is the state before the toggle. A country row with hidden=true is
                        // therefore being enabled, and a non-country row with hidden=true is being
                        // restored.
                        row.kind == LiveHideKind.COUNTRY && row.hidden -> R.string.wolf_live_country_enabled_toast
                        row.kind == LiveHideKind.COUNTRY -> R.string.wolf_live_country_disabled
                        row.hidden -> R.string.wolf_live_restored_toast
                        else -> R.string.wolf_live_hidden
                    },
                    Toast.LENGTH_SHORT,
                ).show()
            },
        )
        binding.wolfLiveManageList.adapter = adapter
        binding.wolfLiveManageList.itemAnimator = null

        val tabs = tabViews(binding)
        // Each tab's activated flag mirrors tab, so exactly one tab starts out activated.
        tabs.forEach { (which, view) ->
            view.isActivated = which == tab
            // TV: tabs take D-pad focus directly so "up from the list" has somewhere to land.
            if (Globals.isLayout(Globals.TV)) view.isFocusableInTouchMode = true
            // On focus the tab grows to 106% over 120 ms, and it shrinks back when focus leaves.
            view.setOnFocusChangeListener { v, hasFocus ->
                v.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f)
                    .setDuration(120).start()
            }
            view.setOnClickListener {
                // Clicking the tab that is already active returns early, so no rebuild runs.
                if (tab == which) return@setOnClickListener
                tab = which
                // Resets the activated flag on every tab, not only the two that changed.
                tabs.forEach { (t, v) -> v.isActivated = t == which }
                rebuild(binding, adapter)
            }
        }
        binding.wolfLiveManageFilter.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                filter = s?.toString().orEmpty()
                // Debounced because this fires on every keystroke. Typing "abc" quickly cancels
                // the first two builds while they wait, and only one build runs, 200 ms after the
                // last key.
                rebuild(binding, adapter, debounce = true)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Collection stops when the view drops below STARTED and restarts when it returns to
        // STARTED, so each return also triggers a fresh rebuild.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The snapshot includes the index, so this also covers the list arriving after open.
                WolfLiveTv.snapshot.collect { rebuild(binding, adapter) }
            }
        }
        // Posted so the focus request runs after the tab views have been attached and laid out.
        if (Globals.isLayout(Globals.TV)) tabs.getValue(tab).post { tabs.getValue(tab).requestFocus() }
    }

    /**
     * Builds a new map on each call. The posted focus code calls it again on the current binding,
     * not the one captured earlier.
     */
    private fun tabViews(binding: FragmentWolfLivetvManageBinding) = mapOf(
        LiveManageTab.CHANNELS to binding.wolfLiveManageTabChannels,
        LiveManageTab.COUNTRIES to binding.wolfLiveManageTabCountries,
        LiveManageTab.NETWORKS to binding.wolfLiveManageTabNetworks,
        LiveManageTab.CATEGORIES to binding.wolfLiveManageTabCategories,
        LiveManageTab.HIDDEN to binding.wolfLiveManageTabHidden,
    )

    private fun rebuild(binding: FragmentWolfLivetvManageBinding, adapter: RowAdapter, debounce: Boolean = false) {
        val ctx = context ?: return
        // Labels are resolved here, before the job switches to Dispatchers.Default, because
        // getString needs the fragment's context.
        val labels = liveLabels(ctx)
        val kindLabels = mapOf(
            LiveHideKind.CHANNEL to getString(R.string.wolf_live_kind_channel),
            LiveHideKind.COUNTRY to getString(R.string.wolf_live_kind_country),
            LiveHideKind.NETWORK to getString(R.string.wolf_live_kind_network),
            LiveHideKind.CATEGORY to getString(R.string.wolf_live_kind_category),
        )
        val activeTab = tab
        val activeFilter = filter
        building?.cancel()
        building = viewLifecycleOwner.lifecycleScope.launch {
            if (debounce) delay(200)
            // Read after the debounce delay, so a debounced build uses the newest snapshot and not
            // the one current when typing happened.
            val snap = WolfLiveTv.snapshot.value
            val rows = withContext(Dispatchers.Default) {
                // A snapshot with no index yet is given an empty LiveIndex, and the empty-state
                // view shows until the index arrives.
                LiveManage.rows(activeTab, snap.index ?: LiveIndex(), snap.state, labels, activeFilter) { kindLabels.getValue(it) }
            }
            binding.wolfLiveManageSummary.text = getString(R.string.wolf_live_manage_summary)
            binding.wolfLiveManageEmpty.setText(
                if (activeTab == LiveManageTab.HIDDEN) R.string.wolf_live_no_hidden else R.string.wolf_live_empty_section,
            )
            binding.wolfLiveManageEmpty.isVisible = rows.isEmpty()
            // The labels and modes are set before submitList, so rows bound by this diff already
            // use them.
            adapter.hiddenLabel = getString(R.string.wolf_live_hidden)
            adapter.restoreLabel = getString(R.string.wolf_live_restore)
            adapter.enabledLabel = getString(R.string.wolf_live_country_enabled)
            adapter.disabledLabel = getString(R.string.wolf_live_country_disabled)
            // Setting restoreMode rebinds every row only when the value changes. See its setter.
            adapter.restoreMode = activeTab == LiveManageTab.HIDDEN
            adapter.upTargetId = tabViews(binding).getValue(activeTab).id
            // Read once and cleared, so a toggle refocuses its position in the next build only.
            val pos = pendingToggleAt
            pendingToggleAt = -1
            // Focus goes back to the list only once the diff has landed.
            val focusList = binding.wolfLiveManageList.hasFocus() || pos >= 0
            adapter.submitList(rows) {
                // Skips focus handling when the list did not own focus and no toggle is pending,
                // or when the view is already gone.
                if (!focusList || view == null) return@submitList
                binding.wolfLiveManageList.post {
                    val b = this@LiveTvManageFragment.binding ?: return@post // gone before the post ran
                    val tabView = tabViews(b).getValue(activeTab)
                    if (rows.isEmpty()) {
                        tabView.requestFocus()
                    } else if (b.wolfLiveManageList.findFocus() == null) {
                        // Example: a toggle at position 5 uses 5. Otherwise the row whose kind:id
                        // equals focusedRow is used, and if none matches, row 0.
                        val idx = if (pos >= 0) pos else {
                            rows.indexOfFirst { "${it.kind.name}:${it.id}" == focusedRow }.takeIf { it >= 0 } ?: 0
                        }
                        // A row that isn't laid out falls back to the tab.
                        val focused = b.wolfLiveManageList.layoutManager
                            ?.findViewByPosition(idx.coerceAtMost(rows.lastIndex))
                            ?.requestFocus() ?: false
                        if (!focused) tabView.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Rows of the management list. A click toggles the row; focusing a row reports it.
     * In restore mode (Hidden tab) every row is labelled as restorable.
     */
    class RowAdapter(
        private val onFocused: (LiveManageRow) -> Unit,
        private val onToggle: (LiveManageRow, Int) -> Unit,
    ) : ListAdapter<LiveManageRow, RowAdapter.Holder>(Diff) {
        /**
         * Every row's state text depends on this flag, so a change rebinds all rows instead of
         * relying on the diff.
         */
        var restoreMode = false
            set(value) {
                if (field == value) return
                field = value
                notifyDataSetChanged()
            }
        /**
         * These are empty until rebuild fills them in before its first submitList.
         */
        var hiddenLabel = ""
        var restoreLabel = ""
        var enabledLabel = ""
        var disabledLabel = ""

        /** Focus id the first row's UP jumps to (the active tab). */
        var upTargetId = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val holder = Holder(ItemWolfLiveManageRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            // The position is read when the event fires, not at creation, because holders are
            // recycled. getOrNull returns null for NO_POSITION (-1), so no callback runs then.
            holder.binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) currentList.getOrNull(holder.bindingAdapterPosition)?.let(onFocused)
            }
            holder.binding.root.setOnClickListener {
                // The same position is passed to onToggle so the fragment can refocus it later.
                val pos = holder.bindingAdapterPosition
                currentList.getOrNull(pos)?.let { onToggle(it, pos) }
            }
            return holder
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = getItem(position)
            // Rebinding recycled holders must not keep the previous binding's UP redirect.
            holder.binding.root.nextFocusUpId = if (position == 0) upTargetId else View.NO_ID
            holder.binding.wolfLiveManageName.text = row.name
            holder.binding.wolfLiveManageDetail.text = row.detail
            // Restore mode takes precedence over the row kind. Non-country rows that are not
            // hidden show empty text.
            holder.binding.wolfLiveManageState.text = when {
                restoreMode -> restoreLabel
                // Country rows are enabled/disabled, not hidden.
                row.kind == LiveHideKind.COUNTRY -> if (row.hidden) disabledLabel else enabledLabel
                row.hidden -> hiddenLabel
                else -> ""
            }
            // One color is shared by restore mode and enabled countries. Disabled countries get a
            // second color, and every other row gets a third, which is invisible when its text is
            // empty.
            holder.binding.wolfLiveManageState.setTextColor(
                when {
                    restoreMode -> 0xFF6BD18A.toInt()
                    row.kind == LiveHideKind.COUNTRY -> if (row.hidden) 0xFF9AA0A6.toInt() else 0xFF6BD18A.toInt()
                    else -> 0xFFFF6B6B.toInt()
                },
            )
        }

        class Holder(val binding: ItemWolfLiveManageRowBinding) : RecyclerView.ViewHolder(binding.root)

        private object Diff : DiffUtil.ItemCallback<LiveManageRow>() {
            /**
             * Identity is kind plus id, the same key that focusedRow stores as kind:id.
             */
            override fun areItemsTheSame(a: LiveManageRow, b: LiveManageRow) = a.kind == b.kind && a.id == b.id
            /**
             * Any difference in the row's equality, such as its hidden flag, rebinds that row.
             */
            override fun areContentsTheSame(a: LiveManageRow, b: LiveManageRow) = a == b
        }
    }
}
