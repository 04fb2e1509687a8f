package com.elvarex.cloudstream3.ui.animetv

import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.FragmentAnimetvDownloadsBinding
import com.elvarex.cloudstream3.mvvm.observe
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.settings.SettingsFragment
import com.elvarex.cloudstream3.ui.wolf.WolfDestination
import com.elvarex.cloudstream3.ui.wolf.WolfTopNav

/**
 * The downloads screen: a summary line and a list of download rows, episodes and album cards.
 * Opening an album shows its contents in place; Back closes it again. Keeps track of the focused
 * row so dpad focus can be restored after the list changes.
 */
class AnimeTvDownloadsFragment : BaseFragment<FragmentAnimetvDownloadsBinding>(
    BaseFragment.BindingCreator.Inflate(FragmentAnimetvDownloadsBinding::inflate)
) {
    override val rebuildOnResize = true

    private val viewModel: AnimeTvDownloadsViewModel by viewModels()

    private var focusedKey: String? = null
    /** Which button was focused when [focusedKey] was captured (true = the delete button). */
    private var focusedSecondary = false
    /**
     * -1 means no position. The position is kept as a fallback for when the focused key no longer
     * exists, such as after its row was deleted.
     */
    private var focusedPosition = -1
    private var pendingFocusRestore = false
    /** Which album is on screen (null = top level). A change scrolls to top and resets focus. */
    private var shownAlbum: String? = null
    /** The album card tapped to open, so closing the album restores focus to that card. */
    private var albumCardKey: String? = null

    override fun fixLayout(view: View) {
        SettingsFragment.setSystemBarsPadding(this)
    }

    override fun onBindingCreated(binding: FragmentAnimetvDownloadsBinding) {
        AnimeTvLanguage.applyRtl(binding.root)

        // Declared before the adapter so the focus callback can call the adapter, which cannot
        // refer to itself while its own constructor arguments are being built. It stays null only
        // until the assignment below.
        var dlAdapter: AnimeTvDownloadsAdapter? = null
        val adapter = AnimeTvDownloadsAdapter(
            onPlay = { row -> viewModel.play(activity, row) },
            onResume = { row -> viewModel.resume(activity, row) },
            onDelete = { row -> viewModel.confirmDelete(activity, row) { pendingFocusRestore = true } },
            onOpenAlbum = { album ->
                // Remember which card was opened, then open the album.
                albumCardKey = album.key
                viewModel.openAlbum(album.albumKey)
            },
            onDeleteAll = { downloads ->
                viewModel.confirmDeleteAll(activity, downloads) { pendingFocusRestore = true }
            },
        ) { key, secondary ->
            focusedKey = key
            focusedSecondary = secondary
            focusedPosition = dlAdapter?.positionOf(key) ?: -1
            // When the second row gets focus and the first row can't take it, scroll fully to the top.
            if (focusedPosition == 1 && dlAdapter?.isFocusable(0) == false) {
                binding.animetvDownloadsList.scrollToPosition(0)
            }
        }
        dlAdapter = adapter
        binding.animetvDownloadsList.apply {
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = adapter
            itemAnimator = null
        }

        // While an album is open, Back closes it rather than leaving the page.
        // Disabled once no album is open.
        val backCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() { viewModel.closeAlbum() }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)

        // Focus is restored after the first list only when bind returns false and a row was
        // focused before. These fields live on the fragment, so they survive a rebuild of the
        // view.
        pendingFocusRestore = !WolfTopNav.bind(
            binding.animetvTopNav,
            WolfDestination.Downloads,
            R.id.animetv_downloads_list,
        ) && focusedKey != null

        observe(viewModel.state) { state ->
            backCallback.isEnabled = state.openAlbum != null
            // Opening or closing an album scrolls to top and resets the focus trail; when closing,
            // focus goes back to the card that was tapped.
            val drilled = state.openAlbum != shownAlbum
            if (drilled) {
                shownAlbum = state.openAlbum
                focusedKey = if (state.openAlbum != null) null else albumCardKey
                focusedSecondary = false
                focusedPosition = -1
                pendingFocusRestore = true
            }

            // The spinner shows only while loading with nothing to list. The empty message shows
            // only after loading finished with no rows.
            binding.animetvDownloadsProgress.visibility =
                if (state.loading && state.rows.isEmpty()) View.VISIBLE else View.GONE
            binding.animetvDownloadsEmpty.visibility =
                if (!state.loading && state.rows.isEmpty()) View.VISIBLE else View.GONE
            binding.animetvDownloadsList.visibility =
                if (state.rows.isEmpty()) View.GONE else View.VISIBLE

            binding.animetvDownloadsSummary.text = state.summary
            binding.animetvDownloadsSummary.isVisible = state.summary.isNotBlank()

            adapter.submitList(state.rows) {
                // While loading, focus is left alone. pendingFocusRestore stays set, so the first
                // finished state still restores focus.
                if (state.loading) return@submitList
                if (drilled) binding.animetvDownloadsList.scrollToPosition(0)
                if (pendingFocusRestore) {
                    pendingFocusRestore = false
                    restoreFocus(binding, adapter)
                } else if (binding.root.findFocus() == null) {
                    if (focusedKey != null) restoreFocus(binding, adapter) else focusFirst(binding, adapter)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the list reflects changes made while the screen was hidden.
        viewModel.load()
    }

    private fun restoreFocus(binding: FragmentAnimetvDownloadsBinding, adapter: AnimeTvDownloadsAdapter) {
        val rows = adapter.currentList
        val focusable = rows.indices.filter { adapter.isFocusable(it) }
        if (focusable.isEmpty()) {
            focusTab(binding)
            return
        }

        var position = focusedKey?.let(adapter::positionOf) ?: -1
        // Falls back to the first focusable row at or after the old position, clamped to the list,
        // else the last focusable row. For example, with old position 7, five rows and focusable
        // rows [1, 3], the request becomes 4, nothing is at or after it, so focus goes to 3.
        if (position < 0) {
            val requested = focusedPosition
                .takeIf { it >= 0 }
                ?.coerceIn(0, rows.lastIndex)
            if (requested != null) {
                position = focusable.firstOrNull { it >= requested } ?: focusable.last()
            }
        }
        // Reached when neither a key nor a position was recorded.
        if (position < 0) {
            position = firstContentRow(adapter, focusable)
        }
        // Only return to the delete button if the focused key is still on the chosen row.
        val secondary = focusedSecondary && focusedKey?.let(adapter::positionOf) == position
        focusRow(binding, position, secondary)
    }

    /**
     * Prefers episode or album rows over other focusable rows. The caller must pass a non-empty
     * list, since first() throws on an empty one.
     */
    private fun firstContentRow(adapter: AnimeTvDownloadsAdapter, focusable: List<Int>): Int {
        return focusable.firstOrNull { position ->
            adapter.currentList[position] is AnimeTvDownloadRow.Episode ||
                adapter.currentList[position] is AnimeTvDownloadRow.Album
        } ?: focusable.first()
    }

    private fun focusFirst(binding: FragmentAnimetvDownloadsBinding, adapter: AnimeTvDownloadsAdapter) {
        val focusable = adapter.currentList.indices.filter(adapter::isFocusable)
        if (focusable.isEmpty()) {
            focusTab(binding)
            return
        }
        focusRow(binding, firstContentRow(adapter, focusable), secondary = false)
    }

    private fun focusRow(binding: FragmentAnimetvDownloadsBinding, position: Int, secondary: Boolean) {
        val list = binding.animetvDownloadsList
        // Scrolls first and looks up the holder in a post, because the target row may not have a
        // view holder until the next layout.
        list.scrollToPosition(position)
        list.post {
            val holder = list.findViewHolderForAdapterPosition(position)
            val target = when (holder) {
                is AnimeTvDownloadsAdapter.EpisodeHolder ->
                    holder.binding.let { if (secondary) it.animetvDlDelete else it.animetvDlPlayArea }
                is AnimeTvDownloadsAdapter.AlbumHolder -> holder.binding.animetvDlAlbumCard
                is AnimeTvDownloadsAdapter.AlbumHeaderHolder -> holder.binding.animetvDlDeleteAll
                else -> null
            }
            // If the row has no holder, has an unhandled type, or refuses focus, focus moves to
            // the Downloads tab so dpad focus is not lost.
            if (target == null || !target.requestFocus()) focusTab(binding)
        }
    }

    private fun focusTab(binding: FragmentAnimetvDownloadsBinding) {
        WolfTopNav.focusItem(binding.animetvTopNav, WolfDestination.Downloads)
    }
}
