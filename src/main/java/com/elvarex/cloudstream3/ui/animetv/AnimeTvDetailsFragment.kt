package com.elvarex.cloudstream3.ui.animetv

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.viewModels
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import coil3.asDrawable
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.FragmentAnimetvDetailsBinding
import com.elvarex.cloudstream3.mvvm.observe
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment.Companion.setSystemBarsPadding
import com.elvarex.cloudstream3.utils.ImageLoader.loadImage
import com.elvarex.cloudstream3.utils.Qualities
import com.elvarex.cloudstream3.utils.SingleSelectionHelper
import com.elvarex.cloudstream3.utils.UIHelper

/**
 * Details page for one title: header, art, sources, season strip and episode list. D-pad focus is
 * kept across rebuilds and state updates.
 */
class AnimeTvDetailsFragment : BaseFragment<FragmentAnimetvDetailsBinding>(
    BaseFragment.BindingCreator.Inflate(FragmentAnimetvDetailsBinding::inflate)
) {
    override val rebuildOnResize: Boolean = true
    private val viewModel: AnimeTvDetailsViewModel by viewModels()
    // Last `backdrop|poster` art applied (see bindHeroArt), so unchanged art is not reloaded.
    private var boundArtKey: String? = null
    // Last genre list applied (see bindGenreChips), so chips rebuild only on real change.
    private var boundTags: List<String>? = null
    // Last season strip applied (see bindSeasons), so the chips rebuild only on real change.
    private var boundSeasons: List<Int?>? = null
    // Selected-season key of the last bind, used to detect a season switch.
    private var boundSelectedSeason: String? = null
    // Identity of the last focused episode row, used to restore focus after a rebuild.
    private var lastFocusedEpisodeKey: String? = null
    // True while focus still has to be restored to the row named by lastFocusedEpisodeKey.
    private var pendingEpisodeRestore = false

    override fun fixLayout(view: View) {
        setSystemBarsPadding()
    }

    override fun onBindingCreated(binding: FragmentAnimetvDetailsBinding) {
        AnimeTvLanguage.applyRtl(binding.root)
        UIHelper.hideKeyboard(this)

        // Reset per-binding caches so the fresh views get fully bound.
        boundArtKey = null
        boundTags = null
        boundSeasons = null
        boundSelectedSeason = null
        // Restore focus to the last focused episode after a rebuild.
        pendingEpisodeRestore = Globals.isLayout(Globals.TV) && lastFocusedEpisodeKey != null
        // Declared before assignment because the focus callback passed to the constructor reads
        // adapter.currentList. That lambda only runs after the assignment below.
        lateinit var adapter: AnimeTvEpisodeAdapter
        adapter = AnimeTvEpisodeAdapter(
            { detailEpisode ->
                viewModel.playEpisode(activity, detailEpisode)
            },
            { detailEpisode ->
                val selected = detailEpisode
                chooseEpisodeSource(selected, forDownload = true) { hint ->
                    viewModel.downloadEpisode(activity, selected.episode, hint)
                }
            },
            { detailEpisode ->
                val selected = detailEpisode
                chooseEpisodeSource(selected, forDownload = true) { hint ->
                    viewModel.downloadEpisodeChooseQuality(activity, selected.episode, hint)
                }
            },
            { detailEpisode ->
                viewModel.confirmDeleteDownload(activity, detailEpisode)
            },
            { detailEpisode ->
                viewModel.confirmCancelDownload(activity, detailEpisode)
            },
            { position ->
                // Track the focused row by identity, so a later rebuild can find it
                // again regardless of the display order.
                adapter.currentList.getOrNull(position)?.let { lastFocusedEpisodeKey = episodeKey(it) }
            },
            { detailEpisode ->
                val selected = detailEpisode
                chooseEpisodeSource(selected, forDownload = false) { hint ->
                    viewModel.playEpisode(activity, selected, hint)
                }
            }
        )
        binding.animetvDetailsEpisodes.layoutManager = LinearLayoutManager(requireContext())
        binding.animetvDetailsEpisodes.adapter = adapter
        boundEpisodeListHeight(binding)

        binding.animetvDetailsPlay.setOnClickListener {
            val state = viewModel.state.value
            // This is the same condition that labels the button Retry below. In that case Play
            // reloads instead of playing.
            if (state?.unavailable == true || state?.catalogOnly == true) {
                viewModel.retry()
            } else {
                // An explicit Play clears the remembered episode focus.
                lastFocusedEpisodeKey = null
                viewModel.playPrimary(activity)
            }
        }
        binding.animetvDetailsMylist.setOnClickListener { viewModel.toggleMyList() }
        binding.animetvDetailsSources.setOnClickListener { chooseTitleSource() }

        bindOrderButton(binding, isNewestFirst())
        binding.animetvDetailsEpisodeOrder.setOnClickListener {
            // The displayed order is derived from the preference (see displayOrder),
            // so toggling only needs to persist it and resubmit the list.
            val newestFirst = !isNewestFirst()
            // Saved before the list is resubmitted. The state observer reads the preference on
            // every emission, so later updates keep this order.
            setNewestFirst(newestFirst)
            bindOrderButton(binding, newestFirst)
            val episodes = viewModel.state.value?.visibleEpisodes.orEmpty()
            // Clear first so the reorder is applied as a fresh list instead of
            // animated moves of every item.
            adapter.submitList(null)
            // The callback runs once the new list is committed, so position 0 is the first
            // reordered entry.
            adapter.submitList(displayOrder(episodes, newestFirst)) {
                // Show the start of the reordered list.
                binding.animetvDetailsEpisodes.scrollToPosition(0)
            }
        }

        observe(viewModel.state) { state ->
            binding.animetvDetailsProgress.isVisible = state.loading
            binding.animetvDetailsTitle.text = state.title
            binding.animetvDetailsMeta.text = state.metaLine
            binding.animetvDetailsMeta.isVisible = state.metaLine.isNotBlank()
            // "Next" banner for upcoming/ongoing shows.
            state.upcoming.let { upcoming ->
                binding.animetvDetailsUpcoming.isVisible = upcoming != null
                if (upcoming != null) {
                    binding.animetvDetailsUpcomingNext.text = upcoming.next
                    binding.animetvDetailsUpcomingEpisode.text = upcoming.episode.orEmpty()
                    binding.animetvDetailsUpcomingEpisode.isVisible = upcoming.episode != null
                    binding.animetvDetailsUpcomingSource.text = upcoming.credit
                }
            }
            binding.animetvDetailsPlot.text = state.plot
            binding.animetvDetailsPlot.isVisible = state.plot.isNotBlank()
            bindHeroArt(binding, state.backdropUrl, state.posterUrl)
            bindGenreChips(binding, state.tags)
            bindSources(binding, state)
            // True only when the selected season changed since the previous bind, not when the
            // chips were merely rebuilt.
            val seasonsBound = bindSeasons(binding, state)

            val visibleEpisodes = state.visibleEpisodes
            val episodeCount = visibleEpisodes.size
            binding.animetvDetailsEpisodeCount.text = if (episodeCount > 0) {
                resources.getQuantityString(R.plurals.animetv_episode_count, episodeCount, episodeCount)
            } else {
                ""
            }
            binding.animetvDetailsEpisodeCount.isVisible = episodeCount > 0
            // Shown while loading, so the header is in place before episodes arrive. Never shown
            // for a movie.
            binding.animetvDetailsEpisodesHeader.isVisible =
                !state.isMovie && (state.loading || state.episodes.isNotEmpty())
            // Reordering a single entry is meaningless - hide the order toggle then.
            binding.animetvDetailsEpisodeOrder.isVisible = episodeCount > 1

            binding.animetvDetailsPlay.text = if (state.unavailable || state.catalogOnly) {
                getString(R.string.wolf_catalog_retry)
            } else {
                state.playLabel.ifBlank { getString(R.string.animetv_play) }
            }
            bindMovieStatus(binding, state)

            // Nothing to add to the list for an unavailable or catalog-only title.
            binding.animetvDetailsMylist.isVisible = !state.unavailable && !state.catalogOnly
            binding.animetvDetailsMylist.text = getString(
                if (state.inMyList) R.string.animetv_in_my_list else R.string.animetv_add_my_list
            )

            // Move focus to Play once loaded, unless the user already focuses something on the page.
            val sizeGridEpisodes =
                Globals.isLayout(Globals.TV) && !state.loading &&
                        binding.animetvDetailsEpisodes.findFocus() == null &&
                        !binding.animetvDetailsMylist.hasFocus() &&
                        !binding.animetvDetailsSources.hasFocus() &&
                        binding.animetvDetailsSeasons.findFocus() == null &&
                        !binding.animetvDetailsPlay.hasFocus()
            // Read from the preference on every emission, so state updates keep the chosen order.
            val displayedEpisodes = displayOrder(visibleEpisodes, isNewestFirst())

            // Season switch -> pass an empty list first so the new season is shown
            // as a fresh list rather than diffed against the previous one.
            if (seasonsBound) adapter.submitList(null)

            // Focus-restore target: the remembered row, found by key in the current order.
            val focusIndex = if (pendingEpisodeRestore && !state.loading) {
                // indexOfFirst gives -1 when the remembered row is not in this list. takeIf turns
                // that into null, so no focus is attempted.
                displayedEpisodes.indexOfFirst { episodeKey(it) == lastFocusedEpisodeKey }
                    .takeIf { it >= 0 }
            } else null
            // The restore stays pending until an emission actually contains the remembered row,
            // and then it runs only once.
            if (focusIndex != null) pendingEpisodeRestore = false

            adapter.submitList(displayedEpisodes) {
                // After a season switch the new list starts at its top.
                if (seasonsBound) {
                    binding.animetvDetailsEpisodes.scrollToPosition(0)
                }

                if (focusIndex != null) {
                    // Scroll the target into view, then focus its play area once bound;
                    // fall back to Play when that is not possible.
                    binding.animetvDetailsEpisodes.scrollToPosition(focusIndex)
                    // Posted so the scroll has been laid out first. Before that,
                    // findViewHolderForAdapterPosition returns null for a row that was off screen.
                    binding.animetvDetailsEpisodes.post {
                        val holder = binding.animetvDetailsEpisodes
                            .findViewHolderForAdapterPosition(focusIndex)
                            as? AnimeTvEpisodeAdapter.Holder
                        val play = holder?.binding?.animetvEpPlayArea
                        // requestFocus can return false, so any failure here lands on Play.
                        if (play == null || !play.isFocusable || !play.requestFocus()) {
                            binding.animetvDetailsPlay.requestFocus()
                        }
                    }
                } else if (sizeGridEpisodes) {
                    // Posted so Play is focused after the list update has been laid out.
                    binding.animetvDetailsPlay.post { binding.animetvDetailsPlay.requestFocus() }
                }
            }

            state.error?.let { error ->
                Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show()
            }
        }

        // Mirror choice for a pending download.
        observe(viewModel.downloadChoices) { sheet ->
            if (sheet == null) return@observe
            // Each label is the link name followed by its quality text.
            val labels = sheet.links.map { link ->
                "${link.name} ${Qualities.getStringByInt(link.quality)}"
            }
            val host = activity ?: return@observe
            // -1 preselects nothing. Dismissing clears the pending choices, and a picked position
            // goes to confirmDownloadChoice.
            SingleSelectionHelper.showBottomDialog(
                host,
                labels,
                -1,
                getString(R.string.episode_action_download_mirror),
                false,
                { viewModel.clearDownloadChoices() }
            ) { position -> viewModel.confirmDownloadChoice(position) }
        }
        // Without a content key nothing is loaded.
        val contentKey = arguments?.getString("unified_content_key")
        if (contentKey != null) {
            viewModel.load(contentKey)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refresh watched/progress/download state that may have changed elsewhere.
        viewModel.refreshLocalEpisodeState()
    }

    // Persisted (not session-scoped): a viewer who flips the order once keeps it
    // next time they open an episode list.
    private fun isNewestFirst(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean(PREF_EPISODES_NEWEST_FIRST, false)

    private fun setNewestFirst(value: Boolean) {
        // The in-memory value changes at once, so isNewestFirst sees it immediately. The disk
        // write happens in the background.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit {
            putBoolean(PREF_EPISODES_NEWEST_FIRST, value)
        }
    }

    private fun bindOrderButton(binding: FragmentAnimetvDetailsBinding, newestFirst: Boolean) {
        // Label the CURRENT order.
        binding.animetvDetailsEpisodeOrder.setText(
            if (newestFirst) R.string.animetv_episodes_newest_first
            else R.string.animetv_episodes_oldest_first
        )
    }

    // The episode list sits inside the NestedScrollView; give it a bounded height (the
    // scroll viewport minus paddings) so it scrolls on its own instead of growing to
    // its full content height.
    private fun boundEpisodeListHeight(binding: FragmentAnimetvDetailsBinding) {
        val root = binding.root
        val list = binding.animetvDetailsEpisodes

        // Example: height 1920, root padding 48 top and 32 bottom, first child bottom padding 24,
        // gives a 1816 px viewport.
        fun viewportFor(heightPx: Int): Int =
            heightPx - root.paddingTop - root.paddingBottom - (root.getChildAt(0)?.paddingBottom ?: 0)

        fun apply(heightPx: Int) {
            // Heights of zero or below are clamped to 1 px. Negative values would be read as
            // MATCH_PARENT (-1) or WRAP_CONTENT (-2), and the list would grow to its content
            // height again.
            list.updateLayoutParams { height = heightPx.coerceAtLeast(1) }
        }

        // The first pass uses the display height, since the root has not been laid out yet.
        apply(viewportFor(resources.displayMetrics.heightPixels))

        // Re-clamp whenever the root's height changes.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, _, oldTop, oldRight, oldBottom ->
            val height = bottom - top
            // Only a height change matters. Width-only or position-only layout changes are
            // ignored.
            if (height == oldBottom - oldTop) return@addOnLayoutChangeListener
            val viewport = viewportFor(height)
            // A non-positive viewport is ignored, keeping the last usable height.
            if (viewport > 0 && list.layoutParams.height != viewport) {
                // Not during the current layout pass.
                list.post { apply(viewport) }
            }
        }
    }

    private fun bindHeroArt(binding: FragmentAnimetvDetailsBinding, backdropUrl: String?, posterUrl: String?) {
        // Null URLs enter the key as "null", so any change of either URL, including to or from
        // null, counts as new art.
        val key = "$backdropUrl|$posterUrl"
        if (key == boundArtKey) return
        boundArtKey = key

        val backdrop = binding.animetvDetailsBackdrop
        val poster = binding.animetvDetailsPoster
        // Never let the previous art flash under the new one.
        backdrop.setImageDrawable(null)
        poster.setImageDrawable(null)

        if (!backdropUrl.isNullOrBlank()) {
            val posterVisible = !posterUrl.isNullOrBlank()
            poster.isVisible = posterVisible
            if (posterVisible) {
                // Start invisible: a landscape image in the poster slot is hidden
                // once its shape is known instead of flashing as a poster.
                poster.alpha = 0f
                poster.loadImage(posterUrl) {
                    listener(
                        onSuccess = { _, result ->
                            val image = result.image
                            poster.post {
                                // The load can finish after different art was bound. A stale
                                // result must not touch the current views.
                                if (key != boundArtKey) return@post
                                val payloadIsLandscape =
                                    image.width.toFloat() > image.height * 1.2f
                                if (payloadIsLandscape) {
                                    poster.isVisible = false
                                } else {
                                    poster.alpha = 1f
                                }
                            }
                        },
                        onError = { _, _ ->
                            poster.post {
                                if (key == boundArtKey) poster.isVisible = false
                            }
                        }
                    )
                }
            }
            backdrop.isVisible = true
            backdrop.loadImage(backdropUrl)
        } else {
            backdrop.isVisible = false
            if (!posterUrl.isNullOrBlank()) {
                // Measure the image first: a landscape poster is moved to the backdrop.
                poster.isVisible = true
                poster.alpha = 0f
                poster.loadImage(posterUrl) {
                    listener(
                        onSuccess = { _, result ->
                            val image = result.image
                            poster.post {
                                if (key != boundArtKey) return@post
                                if (image.width.toFloat() > image.height * 1.2f) {
                                    // The already decoded poster image is reused as the backdrop,
                                    // so no second load is made.
                                    backdrop.setImageDrawable(
                                        image.asDrawable(poster.resources)
                                    )
                                    backdrop.isVisible = true
                                    poster.isVisible = false
                                } else {
                                    poster.alpha = 1f
                                }
                            }
                        },
                        onError = { _, _ ->
                            poster.post {
                                if (key == boundArtKey) poster.isVisible = false
                            }
                        }
                    )
                }
            } else {
                poster.isVisible = false
            }
        }
    }

    private fun bindSources(binding: FragmentAnimetvDetailsBinding, state: AnimeTvDetailsUiState) {
        val sourcesButton = binding.animetvDetailsSources
        val multi = !state.loading && state.sources.size > 1
        // Don't lose focus when the focused button is about to be hidden.
        if (!multi && sourcesButton.hasFocus()) binding.animetvDetailsMylist.requestFocus()
        sourcesButton.isVisible = multi
        if (multi) {
            sourcesButton.text = getString(R.string.wolf_sources_count, state.sources.size)
        }
    }

    // Returns true when the selected season changed since the previous bind, so the
    // caller can clear the episode list and scroll back to its start.
    private fun bindSeasons(binding: FragmentAnimetvDetailsBinding, state: AnimeTvDetailsUiState): Boolean {
        val row = binding.animetvDetailsSeasons
        val seasons = state.seasons
        // Captured before the rebuild - removeAllViews would drop the focus.
        val hadFocus = row.findFocus() != null
        // Compared by content, so an equal list from a new state keeps the existing chips and
        // their focus.
        if (seasons != boundSeasons) {
            boundSeasons = seasons
            row.removeAllViews()
            val inflater = layoutInflater
            seasons.forEach { season ->
                val chip = inflater.inflate(R.layout.item_wolf_season_chip, row, false) as TextView
                // A generated id lets the buttons and the order toggle name this chip as a focus
                // target.
                chip.id = View.generateViewId()
                // The tag is what the active-chip check below compares with state.selectedSeason.
                // A null season is the "other" chip.
                chip.tag = season
                chip.text = season?.let { getString(R.string.wolf_season, it) }
                    ?: getString(R.string.wolf_season_other)
                chip.setOnClickListener {
                    // A season switch replaces the episode list: forget the old focus target.
                    lastFocusedEpisodeKey = null
                    viewModel.selectSeason(season)
                }
                row.addView(chip)
            }
        }
        binding.animetvDetailsSeasonsScroll.isVisible = seasons.isNotEmpty()
        // The "s:" prefix keeps a selected "other" season (null) apart from having no seasons at
        // all. The former yields "s:null", the latter null.
        val selectedKey = if (seasons.isEmpty()) null else "s:${state.selectedSeason}"
        val previousKey = boundSelectedSeason
        // A null previous key means the first bind since the binding was created. That is never
        // reported as a switch, so opening the page does not clear and rescroll the list.
        val seasonChanged = previousKey != null && selectedKey != previousKey
        boundSelectedSeason = selectedKey

        var selectedChip: View? = null
        for (index in 0 until row.childCount) {
            val chip = row.getChildAt(index)
            // chip.tag is Any? and is compared with equals. A boxed Int tag matches an Int season,
            // and a null tag matches a null selection.
            val active = chip.tag == state.selectedSeason
            chip.isActivated = active
            if (active) selectedChip = chip
        }

        // D-pad wiring: the buttons lead down to the active season chip, or straight
        // to the episodes when there is none.
        val order = binding.animetvDetailsEpisodeOrder
        val buttons = listOf(
            binding.animetvDetailsPlay,
            binding.animetvDetailsMylist,
            binding.animetvDetailsSources
        )
        val selectedId = selectedChip?.id
        if (selectedId != null) {
            buttons.forEach { it.nextFocusDownId = selectedId }
            order.nextFocusUpId = selectedId
            for (index in 0 until row.childCount) {
                val chip = row.getChildAt(index)
                chip.nextFocusUpId = R.id.animetv_details_play
                // Matches the order toggle's visibility rule (more than one episode). Otherwise
                // down leads straight to the list, skipping the hidden toggle.
                chip.nextFocusDownId = if (state.visibleEpisodes.size > 1) {
                    R.id.animetv_details_episode_order
                } else {
                    R.id.animetv_details_episodes
                }
            }
            // Keep focus in the strip when the focused chip was replaced by the rebuild.
            if (hadFocus && row.findFocus() == null) selectedChip?.requestFocus()
            return seasonChanged
        }
        // With no active chip, the buttons lead straight down to the episode list and the toggle
        // leads up to Play.
        buttons.forEach { it.nextFocusDownId = R.id.animetv_details_episodes }
        order.nextFocusUpId = R.id.animetv_details_play
        return seasonChanged
    }

    private fun chooseTitleSource() {
        val state = viewModel.state.value ?: return
        if (state.sources.size < 2) return
        val labels = listOf(getString(R.string.wolf_sources_automatic)) + state.sources.map { it.name }
        // Row 0 is "automatic"; the preferred source, if any, is pre-checked.
        val checked = state.sources.indexOfFirst { it.providerId == state.preferredSource } + 1
        pick(getString(R.string.wolf_sources), labels, checked) { index ->
            viewModel.setPreferredSource(state.sources.getOrNull(index - 1)?.providerId)
        }
    }

    // Movie-only status line: watched plus queued/progress/done/failed download state.
    private fun bindMovieStatus(binding: FragmentAnimetvDetailsBinding, state: AnimeTvDetailsUiState) {
        // Only a loaded movie with exactly one episode entry gets a status. singleOrNull gives
        // null for zero or several entries.
        val episode = state.episodes.singleOrNull()?.takeIf { state.isMovie && !state.loading }
        val watched = episode != null &&
                (episode.watched || AnimeTvResumeSelector.isCompleted(episode.progress))
        val download = episode?.downloadState
        val downloadLabel = when (download) {
            null -> null
            AnimeTvDownloadUiState.Queued -> getString(R.string.animetv_ep_status_queued)
            AnimeTvDownloadUiState.Downloading ->
                getString(R.string.animetv_ep_status_downloading, episode?.downloadPercent)
            AnimeTvDownloadUiState.Done -> getString(R.string.wolf_download_done)
            AnimeTvDownloadUiState.Failed -> getString(R.string.wolf_download_failed)
            AnimeTvDownloadUiState.None -> null
        }
        val watchedLabel = getString(R.string.wolf_movie_watched)
        val parts = listOfNotNull(
            if (watched) watchedLabel else null,
            downloadLabel
        )
        // With one part there is no separator. With none the text is empty and the line is hidden.
        val text = parts.joinToString("  \u00b7  ")
        binding.animetvDetailsStatus.text = text
        binding.animetvDetailsStatus.isVisible = text.isNotEmpty()
        // Red for a failed download, green for everything else.
        binding.animetvDetailsStatus.setTextColor(
            Color.parseColor(if (download == AnimeTvDownloadUiState.Failed) "#E57373" else "#81C784")
        )
    }

    // Lets the user pick a source for [detailEpisode] when there is more than one;
    // otherwise (or for a download that already exists) picks automatically (null).
    private fun chooseEpisodeSource(detailEpisode: AnimeTvEpisodeUi, forDownload: Boolean, onPicked: (String?) -> Unit) {
        val sourceCount = if (forDownload) detailEpisode.downloadSourceCount else detailEpisode.sourceCount
        // Queued, Downloading and Done skip the chooser. Only None and Failed let the user pick a
        // source again.
        val downloadAlreadyDone = forDownload && (
                detailEpisode.downloadState != AnimeTvDownloadUiState.None
                    && detailEpisode.downloadState != AnimeTvDownloadUiState.Failed
                )
        if (sourceCount < 2 || downloadAlreadyDone) {
            onPicked(null)
            return
        }
        // The listed sources can be fewer than the counted ones. With fewer than two there is
        // nothing to choose, so automatic is used.
        val sources = viewModel.episodeSources(detailEpisode, forDownload)
        if (sources.size < 2) {
            onPicked(null)
            return
        }
        val labels = listOf(getString(R.string.wolf_sources_automatic)) + sources.map { it.name }
        val title = getString(
            if (forDownload) R.string.wolf_sources_download_from else R.string.wolf_sources_watch_from
        )
        // Row 0 is "automatic" (null), the rest map onto [sources].
        pick(title, labels, -1) { index ->
            onPicked(sources.getOrNull(index - 1)?.providerId)
        }
    }

    private fun pick(title: String, labels: List<String>, checked: Int, onPicked: (Int) -> Unit) {
        // Without an attached activity no dialog is shown and onPicked is never called.
        val host = activity ?: return
        AlertDialog.Builder(host)
            .setTitle(title)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                dialog.dismiss()
                onPicked(which)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun bindGenreChips(binding: FragmentAnimetvDetailsBinding, tags: List<String>) {
        // Compared by content, so equal tags from a new state leave the chips untouched.
        if (tags == boundTags) return
        boundTags = tags
        val row = binding.animetvDetailsGenres
        row.removeAllViews()
        row.isVisible = tags.isNotEmpty()
        if (tags.isEmpty()) return
        val density = row.resources.displayMetrics.density
        // With density 2.0 this gives 20 px horizontal and 8 px vertical padding, plus a 16 px
        // gap.
        val padH = (10 * density).toInt()
        val padV = (4 * density).toInt()
        val gap = (8 * density).toInt()
        tags.forEach { tag ->
            val chip = TextView(row.context)
            chip.text = tag
            // The ARGB literal is a Long in Kotlin. toInt keeps its low 32 bits as the color int.
            chip.setTextColor(0xFFF5F5F7.toInt())
            chip.textSize = 14f
            // Plain labels, not navigation targets: leave them out of the
            // focus search so D-pad never stops on an inert chip.
            chip.isFocusable = false
            chip.isClickable = false
            chip.setPadding(padH, padV, padH, padV)
            chip.setBackgroundResource(R.drawable.animetv_genre_chip)
            row.addView(
                chip,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = gap }
            )
        }
    }

    companion object {
        /**
         * Stored in the default shared preferences. A missing value means oldest first.
         */
        private const val PREF_EPISODES_NEWEST_FIRST = "animetv_episodes_newest_first"

        // Newest-first is a display reversal of the stored order, not a different fetch.
        private fun displayOrder(
            episodes: List<AnimeTvEpisodeUi>,
            newestFirst: Boolean
        ): List<AnimeTvEpisodeUi> = if (newestFirst) episodes.reversed() else episodes

        // Identity of an episode row, independent of its position in the list.
        private fun episodeKey(ui: AnimeTvEpisodeUi): String =
            "${ui.resultEpisodeId}|${ui.episode.number}|${ui.title}"
    }
}
