package com.elvarex.cloudstream3.ui.wolf

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.contentlayer.cartoons.CartoonEra
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogCategory
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogFacets
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogGenre
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogQuery
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogRegion
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogSort
import com.elvarex.cloudstream3.contentlayer.catalog.CatalogStatus
import com.elvarex.cloudstream3.contentlayer.regional.ArabCountry
import com.elvarex.cloudstream3.contentlayer.regional.CatalogCollection
import com.elvarex.cloudstream3.contentlayer.regional.CatalogEra
import com.elvarex.cloudstream3.databinding.FragmentWolfCatalogBrowseBinding
import com.elvarex.cloudstream3.mvvm.observe
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.animetv.AnimeTvCard
import com.elvarex.cloudstream3.ui.animetv.AnimeTvLanguage
import com.elvarex.cloudstream3.ui.animetv.AnimeTvPosterAdapter
import com.elvarex.cloudstream3.ui.contentlayer.UnifiedContentHolder
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment
import com.elvarex.cloudstream3.utils.UIHelper

/**
 * Browse grid for one catalog query. Filter chips are built from the catalog's facets, collection
 * panes get segment rows of their own, and cards open the shared Details page.
 */
class WolfCatalogBrowseFragment : BaseFragment<FragmentWolfCatalogBrowseBinding>(
    BaseFragment.BindingCreator.Inflate(FragmentWolfCatalogBrowseBinding::inflate)
) {
    override val rebuildOnResize: Boolean = true

    internal val viewModel: WolfCatalogBrowseViewModel by viewModels()

    override fun fixLayout(view: View) {
        SettingsFragment.setSystemBarsPadding(this)
    }

    override fun onBindingCreated(binding: FragmentWolfCatalogBrowseBinding) {
        AnimeTvLanguage.applyRtl(binding.root)
        // The column count is read once per binding. Because rebuildOnResize is set, a resize
        // creates a new binding and takes a fresh count.
        val span = spanCount()
        val adapter = AnimeTvPosterAdapter(
            rowId = ROW_ID,
            onOpen = ::openDetails,
            onFocused = { card -> onCardFocused(card, span) },
        )
        binding.wolfBrowseGrid.layoutManager = GridLayoutManager(requireContext(), span)
        binding.wolfBrowseGrid.adapter = adapter
        binding.wolfBrowseGrid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0) return
                // Paging only reacts to downward scrolls. With 6 columns and 60 loaded cards, the
                // next page is requested once position 48 is visible, two rows from the end.
                val manager = recyclerView.layoutManager as? GridLayoutManager ?: return
                // Near the end of the loaded rows: fetch the next page.
                if (manager.findLastVisibleItemPosition() >= adapter.itemCount - span * 2) viewModel.loadMore()
            }
        })
        binding.wolfBrowseRetry.setOnClickListener { viewModel.retry() }

        // The fragment instance can outlive its view (back stack, or a resize that rebuilds the
        // binding), so a remembered card id here means the user is coming back to this grid and
        // focus should return to that card.
        pendingFocusRestore = focusedCardId != null
        observe(viewModel.state) { state -> render(binding, adapter, state) }

        viewModel.start(initialQuery())
    }

    private val rawTitle: String
        get() = arguments?.getString(ARG_TITLE).orEmpty()

    private fun initialQuery(): CatalogQuery {
        val args = arguments
        return CatalogQuery(
            world = runCatching { MediaKind.valueOf(args?.getString(ARG_WORLD).orEmpty()) }
                .getOrDefault(MediaKind.Anime),
            category = CatalogCategory.fromKey(args?.getString(ARG_CATEGORY)) ?: CatalogCategory.ALL,
            genre = CatalogGenre.fromKey(args?.getString(ARG_GENRE)),
            region = CatalogRegion.fromKey(args?.getString(ARG_REGION)),
            year = args?.getInt(ARG_YEAR, 0)?.takeIf { it > 0 },
            status = CatalogStatus.fromKey(args?.getString(ARG_STATUS)),
            laneKey = args?.getString(ARG_LANE),
            // Restored across recreation like any other filter; an unknown key reads as the default.
            sort = CatalogSort.entries.firstOrNull { it.key == args?.getString(ARG_SORT) }
                ?: CatalogSort.DEFAULT,
            collection = CatalogCollection.fromKey(args?.getString(ARG_COLLECTION)),
            country = ArabCountry.fromKey(args?.getString(ARG_COUNTRY)),
            era = CatalogEra.fromKey(args?.getString(ARG_ERA)),
            decade = args?.getInt(ARG_DECADE, 0)?.takeIf { it > 0 },
        )
    }

    private fun render(binding: FragmentWolfCatalogBrowseBinding, adapter: AnimeTvPosterAdapter, state: WolfBrowseState) {
        val query = state.query ?: return
        val context = requireContext()
        binding.wolfBrowseTitle.text = WolfCatalogLabels.title(context, query, rawTitle)
        // A collection pane shows the catalog total; everything else counts the loaded cards.
        val heading = (state.regional?.total?.takeIf { query.collection != null } ?: state.cards.size)
        binding.wolfBrowseCount.isVisible = heading > 0
        binding.wolfBrowseCount.text = resources.getQuantityString(R.plurals.wolf_catalog_count, heading, heading)
        bindChips(binding, query, state)

        val empty = state.cards.isEmpty()
        // Note focus on Retry before the empty-state block below can hide it.
        if (binding.wolfBrowseRetry.hasFocus()) retryHadFocus = true
        // These three states only apply while the grid is empty. Once any card is shown, progress,
        // error and empty are all hidden.
        binding.wolfBrowseProgress.isVisible = state.loading && empty
        binding.wolfBrowseError.isVisible = state.error && empty
        binding.wolfBrowseEmpty.isVisible = !state.loading && !state.error && empty
        binding.wolfBrowseEmpty.setText(
            when {
                // Cartoons has no region lanes; a form or era that matched nothing is just nothing.
                query.collection?.regional == false &&
                    (query.category != CatalogCategory.ALL || query.decade != null) ->
                    R.string.wolf_cartoons_empty
                // Country and era together narrowed the pane to nothing.
                query.collection != null && query.country != null && query.era != null &&
                    (state.regional?.allEras ?: 0) > 0 ->
                    R.string.wolf_regional_country_era_empty
                query.collection != null && query.country != null -> R.string.wolf_regional_country_empty
                query.genre != null || query.year != null || query.status != null || query.era != null ||
                    (query.region != null && query.category != CatalogCategory.REGION) ->
                    R.string.wolf_catalog_empty_filtered
                else -> R.string.wolf_catalog_empty
            }
        )
        binding.wolfBrowseGrid.isVisible = !empty
        // The bottom spinner also stays up while providers are still answering, even when no page
        // load is running.
        binding.wolfBrowseLoadingMore.isVisible =
            (state.loadingMore || (!empty && state.pendingProviders.isNotEmpty()))

        // This is compared before shownQueryKey is overwritten. Later renders of the same query
        // then leave the scroll position alone.
        val filterChanged = shownQueryKey != query.cacheKey
        shownQueryKey = query.cacheKey
        adapter.submitList(state.cards) {
            // A filter swap rebuilds the list from its first row; the previous scroll position points
            // at rows that no longer exist.
            if (filterChanged && !empty) binding.wolfBrowseGrid.scrollToPosition(0)
            // Focus is only steered on the TV layout, once loading has finished.
            if (!Globals.isLayout(Globals.TV) || view == null || state.loading) return@submitList
            // Back from a details page: put the cursor back on the card that was opened. One shot only.
            if (pendingFocusRestore && !empty) {
                pendingFocusRestore = false
                // If the remembered card is no longer in the list, the old index is clamped
                // instead. For example, index 30 with 12 cards lands on card 11. The list is
                // non-empty here, so lastIndex is at least 0.
                val restored = state.cards.indexOfFirst { it.id == focusedCardId }
                    .takeIf { it >= 0 } ?: focusedIndex.coerceIn(0, state.cards.lastIndex)
                focusCard(binding, restored)
            } else if (binding.wolfBrowseError.isVisible) {
                // A failed page has no grid to focus; land on Retry.
                binding.wolfBrowseRetry.requestFocus()
            } else if ((focusFirstCard || retryHadFocus) && !empty) {
                // The first list, or the one after Retry, takes focus on its first card.
                focusCard(binding, 0)
            } else if (binding.root.findFocus() == null) {
                // Nothing holds focus any more; pull it to the first chip rather than leaving the
                // D-pad dead.
                firstChip(binding)?.requestFocus()
            }
            focusFirstCard = false
            // While the error is still shown, the flag is kept so the list that follows a
            // successful retry still takes focus.
            if (!binding.wolfBrowseError.isVisible) retryHadFocus = false
        }
    }

    /** Whether the next list should put focus on its first card; only the first one does. */
    private var focusFirstCard = true

    /** Cache key of the query the grid last showed; a different key means a new list. */
    private var shownQueryKey: String? = null

    /** Set when the view is rebuilt with a remembered card, so the next list restores focus to it once. */
    private var pendingFocusRestore = false

    /** Which card last had focus or was opened, so Back can put the cursor back on it. */
    private var focusedCardId: String? = null
    private var focusedIndex = 0

    /** Retry had focus before the error block was hidden; the next list then focuses its first card. */
    private var retryHadFocus = false

    /** Remembers the focused card and loads the next page when focus nears the end of the list. */
    private fun onCardFocused(card: AnimeTvCard, span: Int) {
        focusedCardId = card.id
        val current = viewModel.state.value?.cards.orEmpty()
        val index = current.indexOfFirst { it.id == card.id }
        if (index >= 0) focusedIndex = index
        // This uses the same two-row threshold as the scroll listener. An unknown card gives index
        // -1, which only triggers a load when fewer than 2 * span - 1 cards are loaded.
        if (index >= current.size - span * 2) viewModel.loadMore()
    }

    /** The filter chips above the grid, plus the note on what this grid cannot filter. */
    private fun bindChips(binding: FragmentWolfCatalogBrowseBinding, query: CatalogQuery, state: WolfBrowseState) {
        val context = requireContext()
        val facets = state.facets
        val any = getString(R.string.wolf_catalog_filter_any)
        // Collection panes use their own segment rows instead of the category, region, genre and
        // status chips.
        val flatCatalog = query.collection == null
        // Segment rows are bound first, so the era row's visibility is settled before
        // linkChipRowEnds reads it.
        bindRegional(binding, query, state)
        binding.wolfBrowseChipCategory.isVisible = flatCatalog
        binding.wolfBrowseChipGenre.isVisible = flatCatalog

        // One chip picks among every lane the facets offer.
        val categories = categoryOptions(query, facets)
        if (flatCatalog) {
            chip(
                binding.wolfBrowseChipCategory,
                R.string.wolf_catalog_filter_category,
                WolfCatalogLabels.title(
                    context,
                    query.category,
                    query.genre.takeIf { query.category == CatalogCategory.GENRE },
                    rawTitle,
                    query.world,
                    query.region.takeIf { query.category == CatalogCategory.REGION }
                ),
                enabled = categories.size > 1,
                active = query.category != CatalogCategory.ALL
            ) {
                // If no option matches, this is -1. The dialog then shows no checked entry, and
                // any pick counts as a change.
                val current = categories.indexOfFirst { (option, _) ->
                    option.category == query.category &&
                        option.laneKey == query.laneKey &&
                        (query.category != CatalogCategory.GENRE || option.genre == query.genre) &&
                        (query.category != CatalogCategory.REGION || option.region == query.region)
                }
                pick(R.string.wolf_catalog_filter_category, categories.map { it.second }, current) { index ->
                    val option = categories[index].first
                    apply(
                        query.copy(
                            category = option.category,
                            region = if (option.category == CatalogCategory.REGION) option.region
                            else query.region.takeIf { query.category != CatalogCategory.REGION },
                            genre = if (option.category == CatalogCategory.GENRE) option.genre
                            else query.genre.takeIf { query.category != CatalogCategory.GENRE },
                            laneKey = option.laneKey
                        )
                    )
                }
            }
        }

        // The region chip is offered everywhere except Anime; it is disabled when the facets do not
        // support regions.
        binding.wolfBrowseChipRegion.isVisible =
            query.world != MediaKind.Anime && flatCatalog
        if (query.world != MediaKind.Anime && flatCatalog) {
            chip(
                binding.wolfBrowseChipRegion,
                R.string.wolf_catalog_filter_region,
                query.region?.let { WolfCatalogLabels.region(context, it) } ?: any,
                enabled = facets.regionSupported,
                active = query.region != null
            ) {
                // The null entry stands for "any". If the current region is not among the facets,
                // indexOf returns -1 and nothing is checked.
                val options = listOf<CatalogRegion?>(null) + facets.regions
                val labels = options.map { region: CatalogRegion? ->
                    region?.let { WolfCatalogLabels.region(context, it) } ?: any
                }
                pick(R.string.wolf_catalog_filter_region, labels, options.indexOf(query.region)) { index ->
                    apply(
                        options[index]?.let {
                            // Picking a region turns the grid into that region's lane and drops
                            // any lane key.
                            query.copy(region = it, category = CatalogCategory.REGION, laneKey = null)
                        }
                            ?: if (query.category == CatalogCategory.REGION) {
                                // Clearing the region on a region lane leaves no lane to show, so
                                // the grid falls back to All.
                                query.copy(region = null, category = CatalogCategory.ALL)
                            } else {
                                query.copy(region = null)
                            }
                    )
                }
            }
        }

        // On a genre lane the genre is part of the title, so the genre chip is locked.
        val genreDrivesHeadline = query.category == CatalogCategory.GENRE
        if (flatCatalog) {
            chip(
                binding.wolfBrowseChipGenre,
                R.string.wolf_catalog_filter_genre,
                query.genre?.let { WolfCatalogLabels.genre(context, it) } ?: any,
                enabled = facets.genreSupported && !genreDrivesHeadline,
                active = query.genre != null
            ) {
                val options = listOf<CatalogGenre?>(null) + facets.genres
                val labels = options.map { genre: CatalogGenre? ->
                    genre?.let { WolfCatalogLabels.genre(context, it) } ?: any
                }
                pick(R.string.wolf_catalog_filter_genre, labels, options.indexOf(query.genre)) { index ->
                    apply(query.copy(genre = options[index]))
                }
            }
        }

        // Cartoons has no year chip; every other pane keeps it.
        val cartoons = query.collection?.regional == false
        binding.wolfBrowseChipYear.isVisible = !cartoons
        if (!cartoons) {
            chip(
                binding.wolfBrowseChipYear,
                R.string.wolf_catalog_filter_year,
                query.year?.toString() ?: any,
                enabled = facets.yearSupported,
                active = query.year != null
            ) {
                val options = listOf<Int?>(null) + facets.years
                val labels = options.map { year: Int? ->
                    year?.toString() ?: any
                }
                pick(R.string.wolf_catalog_filter_year, labels, options.indexOf(query.year)) { index ->
                    apply(query.copy(year = options[index]))
                }
            }
        }

        // Movies get no status chip. The airing and completed lanes carry their status in the lane
        // itself and lock it the same way a genre lane locks its genre.
        val movies = query.world == MediaKind.Movie
        val statusDrivenByLane = query.category == CatalogCategory.AIRING ||
            query.category == CatalogCategory.COMPLETED
        binding.wolfBrowseChipStatus.isVisible = !movies && flatCatalog
        if (!movies && flatCatalog) {
            chip(
                binding.wolfBrowseChipStatus,
                R.string.wolf_catalog_filter_status,
                query.status?.let { WolfCatalogLabels.status(context, it) } ?: any,
                enabled = facets.statusSupported && !statusDrivenByLane,
                active = query.status != null
            ) {
                val options = listOf<CatalogStatus?>(null) + facets.statuses
                val labels = options.map { status: CatalogStatus? ->
                    status?.let { WolfCatalogLabels.status(context, it) } ?: any
                }
                pick(R.string.wolf_catalog_filter_status, labels, options.indexOf(query.status)) { index ->
                    apply(query.copy(status = options[index]))
                }
            }
        }

        // The sort chip is shown on every pane.
        chip(
            binding.wolfBrowseChipSort,
            R.string.wolf_catalog_filter_sort,
            WolfCatalogLabels.sort(context, query.sort),
            enabled = facets.sorts.size > 1,
            active = query.sort != CatalogSort.DEFAULT
        ) {
            // Sort has no "any" entry; every option is a concrete order.
            val options = facets.sorts
            val labels = options.map { sort: CatalogSort ->
                WolfCatalogLabels.sort(context, sort)
            }
            pick(R.string.wolf_catalog_filter_sort, labels, options.indexOf(query.sort)) { index ->
                apply(query.copy(sort = options[index]))
            }
        }

        // Keep left/right from leaving the chip row at its ends.
        linkChipRowEnds(binding)

        // ── Say what this grid is missing, so a sparse screen is never read as a broken one ──────
        if (!flatCatalog) {
            // Collection panes report indexing progress here instead.
            val indexing = state.indexing
            // The two values from indexing fill the indexing message's format arguments, in order.
            binding.wolfBrowseUnavailable.isVisible = indexing != null
            if (indexing != null) {
                binding.wolfBrowseUnavailable.text = getString(
                    if (cartoons) R.string.wolf_cartoons_indexing else R.string.wolf_regional_indexing,
                    indexing.first,
                    indexing.second
                )
            }
            // Collection panes end here and never show the unsupported-filters note.
            return
        }
        // These conditions mirror the chips' enablement, so the note lists exactly the filters
        // this catalog cannot apply.
        val uncovered = buildList {
            if (query.world != MediaKind.Anime && !facets.regionSupported) add(getString(R.string.wolf_catalog_filter_region))
            if (!facets.genreSupported) add(getString(R.string.wolf_catalog_filter_genre))
            if (!facets.yearSupported) add(getString(R.string.wolf_catalog_filter_year))
            if (!movies && !facets.statusSupported) add(getString(R.string.wolf_catalog_filter_status))
        }
        // The note stays hidden during the first load, so facets that have not arrived yet are not
        // reported as unsupported.
        val stillLoading = state.loading && state.cards.isEmpty()
        binding.wolfBrowseUnavailable.isVisible = !stillLoading && uncovered.isNotEmpty()
        binding.wolfBrowseUnavailable.text = getString(
            R.string.wolf_catalog_filters_unavailable,
            uncovered.joinToString(getString(R.string.wolf_catalog_list_separator))
        )
    }

    private fun chip(view: TextView, label: Int, value: String, enabled: Boolean, active: Boolean, onClick: () -> Unit) {
        view.text = getString(R.string.wolf_catalog_filter_value, getString(label), value)
        view.isEnabled = enabled
        view.isFocusable = enabled
        // Only the TV layout lets a chip take focus in touch mode.
        view.isFocusableInTouchMode = enabled && Globals.isLayout(Globals.TV)
        view.isActivated = active
        view.setOnFocusChangeListener { v, focused ->
            v.animate().scaleX(if (focused) 1.06f else 1f).scaleY(if (focused) 1.06f else 1f)
                .setDuration(120).start()
        }
        // enabled is captured at bind time, so a disabled chip ignores clicks even if it somehow
        // gains focus.
        view.setOnClickListener { if (enabled) onClick() }
    }

    private fun pick(title: Int, labels: List<String>, current: Int, onPicked: (Int) -> Unit) {
        // With no activity attached, no dialog is shown and the query stays as it is.
        val activity = activity ?: return
        // A single-choice menu; picking the current entry again changes nothing.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(labels.toTypedArray(), current) { dialog, index ->
                dialog.dismiss()
                // current may be -1, and then any pick applies.
                if (index != current) onPicked(index)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ── Regional: its own small axes, rendered as chip rows ──────────────────────────────

    /** One chip in a segment row. */
    private class Segment(val key: String, val label: String, val count: Int?, val query: CatalogQuery, val selected: Boolean)

    private fun bindRegional(binding: FragmentWolfCatalogBrowseBinding, query: CatalogQuery, state: WolfBrowseState) {
        val collection = query.collection
        binding.wolfBrowseCountriesScroll.isVisible = collection != null
        binding.wolfBrowseEras.isVisible = collection != null
        if (collection == null) return
        if (!collection.regional) return bindCartoons(binding, query, state)

        val context = requireContext()
        val counts = state.regional

        // The country row: 'All', then (on the Arabic theatre) a switch to the Gulf theatre, the
        // countries, and (on the Gulf theatre) a switch back to the Arabic theatre.
        val countryChildren = state.regional?.countries
            ?: if (collection.gulfOnly) ArabCountry.GULF.map { it to 0 } else emptyList()
        val segments = mutableListOf(
            Segment("all", getString(R.string.wolf_regional_all), counts?.allCountries,
                query.copy(country = null, year = null, page = 1), query.country == null),
        )
        if (collection == CatalogCollection.ARABIC_THEATRE) {
            segments += Segment("gulf", getString(R.string.wolf_regional_gulf), null,
                query.copy(collection = CatalogCollection.GULF_THEATRE, country = null, year = null, page = 1),
                selected = false)
        }
        segments += countryChildren.map { (country, count) ->
            Segment(country.key, WolfCatalogLabels.country(context, country),
                counts?.let { count }, query.copy(country = country, year = null, page = 1),
                query.country == country)
        }
        if (collection == CatalogCollection.GULF_THEATRE) {
            segments += Segment("arabic", getString(R.string.wolf_regional_arabic_theatre), null,
                query.copy(collection = CatalogCollection.ARABIC_THEATRE, country = null, year = null, page = 1),
                selected = false)
        }
        /**
         * -1 is View.NO_ID, so Down from the country row uses the default focus search.
         */
        bindSegments(binding.wolfBrowseCountries, segments, downTo = -1)
        linkRowEnds(binding, segmentChips(binding.wolfBrowseCountries))

        // The era row:
        //   all      → no era
        //   classic  → CatalogEra.CLASSIC
        //   modern   → CatalogEra.MODERN
        //   decades  → CatalogEra.CLASSIC plus one decade, listed only while Classic is picked
        val withoutEra = query.copy(year = null, page = 1, decade = null)
        val eraSegments = listOf(
            Segment("all", getString(R.string.wolf_regional_all), counts?.allEras,
                withoutEra.copy(era = null), query.era == null),
            Segment("classic", getString(R.string.wolf_regional_classic), counts?.classic,
                withoutEra.copy(era = CatalogEra.CLASSIC),
                query.era == CatalogEra.CLASSIC && query.decade == null),
            Segment("modern", getString(R.string.wolf_regional_modern), counts?.modern,
                withoutEra.copy(era = CatalogEra.MODERN),
                query.era == CatalogEra.MODERN),
        ) + if (query.era == CatalogEra.CLASSIC)
            (counts?.decades ?: emptyList()).map { (decade, dc) ->
                Segment("d$decade", WolfCatalogLabels.decade(context, decade), dc,
                    withoutEra.copy(era = CatalogEra.CLASSIC, decade = decade),
                    query.decade == decade)
            }
        else emptyList()
        bindSegments(binding.wolfBrowseEras, eraSegments, downTo = R.id.wolf_browse_grid)
    }

    /** Cartoons: a form row (all, series, movies) and an era row in place of the country and era rows. */
    private fun bindCartoons(binding: FragmentWolfCatalogBrowseBinding, query: CatalogQuery, state: WolfBrowseState) {
        val context = requireContext()
        val counts = state.regional
        // A form switch clears the year and goes back to the first page.
        val reformed = query.copy(year = null, page = 1)
        val formRow = listOf(
            Segment("all", getString(R.string.wolf_regional_all), counts?.allForms,
                reformed.copy(category = CatalogCategory.ALL), query.category == CatalogCategory.ALL),
            Segment("series", getString(R.string.wolf_cartoons_series), counts?.series,
                reformed.copy(category = CatalogCategory.SERIES), query.category == CatalogCategory.SERIES),
            Segment("movies", getString(R.string.wolf_cartoons_movies), counts?.movies,
                reformed.copy(category = CatalogCategory.MOVIES), query.category == CatalogCategory.MOVIES),
        )
        bindSegments(binding.wolfBrowseCountries, formRow, downTo = -1)
        linkRowEnds(binding, segmentChips(binding.wolfBrowseCountries))

        // Era chips come from the facet decades that map to a cartoon era.
        val eras = (counts?.decades ?: emptyList()).mapNotNull { (decade, count) ->
            CartoonEra.fromDecade(decade)?.let { it to count }
        }
        // The era row stays visible while a decade is picked, even if no eras came back, so "All"
        // can still clear it.
        binding.wolfBrowseEras.isVisible = eras.isNotEmpty() || query.decade != null
        // "All" drops the decade from the query.
        val cleared = reformed.copy(decade = null)
        val eraSegs = listOf(
            Segment("all", getString(R.string.wolf_regional_all), counts?.allEras,
                cleared, query.decade == null),
        ) + eras.map { (era, count) ->
            Segment("e${era.decade}", WolfCatalogLabels.cartoonEra(context, era), count,
                cleared.copy(decade = era.decade), query.decade == era.decade)
        }
        bindSegments(binding.wolfBrowseEras, eraSegs, downTo = R.id.wolf_browse_grid)
    }

    /** The TextView children of a segment row. */
    private fun segmentChips(container: LinearLayout): List<TextView> =
        (0 until container.childCount).mapNotNull { container.getChildAt(it) as? TextView }

    private fun bindSegments(container: LinearLayout, segments: List<Segment>, downTo: Int) {
        // The tag holds the list of segment keys. List equality is structural, so chips are
        // rebuilt only when the set or order of keys changes; otherwise the existing chips are
        // just rebound.
        val signature = segments.map { it.key }
        if (container.tag != signature) {
            // The focused chip's key is saved before the views are removed, so focus can move to
            // the chip with the same key in the new row.
            val held = container.findFocus()?.tag as? String
            container.removeAllViews()
            val inflater = layoutInflater
            segments.forEach { seg ->
                val chip = inflater.inflate(R.layout.item_wolf_segment_chip, container, false) as TextView
                chip.id = View.generateViewId()
                chip.tag = seg.key
                chip.isFocusableInTouchMode = Globals.isLayout(Globals.TV)
                chip.setOnFocusChangeListener { v, got ->
                    v.animate().scaleX(if (got) 1.06f else 1f).scaleY(if (got) 1.06f else 1f).setDuration(120).start()
                }
                container.addView(chip)
            }
            container.tag = signature
            // A re-render rebuilds every chip; without this the cursor would be stranded on a view
            // that no longer exists.
            if (held != null) segmentChips(container).firstOrNull { it.tag == held }?.requestFocus()
        }
        // Chips and segments pair by position. This holds because the row was built from a list
        // with the same keys.
        segmentChips(container).zip(segments).forEach { (chip, seg) ->
            chip.text = when (val c = seg.count) {
                null -> seg.label
                else -> getString(R.string.wolf_regional_chip_count, seg.label, c)
            }
            chip.isActivated = seg.selected
            // Empty segments are dimmed but stay reachable.
            chip.alpha = if (seg.count == 0 && !seg.selected) 0.5f else 1f
            // Down from the row goes to the given view (the grid for the era rows).
            chip.nextFocusDownId = downTo
            // Picking the selected segment again does nothing.
            chip.setOnClickListener { if (!seg.selected) apply(seg.query) }
        }
    }

    /** The era chips (when shown) and the filter chips form one row for left/right focus. */
    private fun linkChipRowEnds(binding: FragmentWolfCatalogBrowseBinding) {
        val rowChips = buildList {
            // The era chips come first in the left/right order, ahead of the filter chips.
            if (binding.wolfBrowseEras.isVisible) addAll(segmentChips(binding.wolfBrowseEras))
            add(binding.wolfBrowseChipCategory)
            add(binding.wolfBrowseChipRegion)
            add(binding.wolfBrowseChipGenre)
            add(binding.wolfBrowseChipYear)
            add(binding.wolfBrowseChipStatus)
            add(binding.wolfBrowseChipSort)
        }
        linkRowEnds(binding, rowChips)
    }

    /**
     * Pins left/right focus at the ends of a row, so a press past the edge stays put. Only visible,
     * focusable views take part.
     */
    private fun linkRowEnds(binding: FragmentWolfCatalogBrowseBinding, all: List<View>) {
        // Links from earlier renders are cleared first, because a view that was an end last time
        // may be in the middle now or hidden.
        all.forEach { view ->
            view.nextFocusLeftId = View.NO_ID
            view.nextFocusRightId = View.NO_ID
        }
        val visible = all.filter { it.isVisible && it.isFocusable }
        val first = visible.firstOrNull() ?: return
        val last = visible.last()
        val rtl = AnimeTvLanguage.isRtl(binding.root.context)
        if (!rtl) {
            first.nextFocusLeftId = first.id
            last.nextFocusRightId = last.id
            return
        }
        // In a right-to-left layout the first view sits at the right edge and the last at the left.
        first.nextFocusRightId = first.id
        last.nextFocusLeftId = last.id
    }

    /**
     * Options for the category chip: 'All', each facet category, and the current lane when it is a
     * genre, region or other lane.
     */
    private fun categoryOptions(query: CatalogQuery, facets: CatalogFacets): List<Pair<CatalogQuery, String>> {
        val context = requireContext()
        val world = query.world
        // Each option starts from a bare query of the same world, so picking a category drops
        // every other filter except what apply carries over.
        val base = CatalogQuery(world)
        val options = mutableListOf(
            base to WolfCatalogLabels.title(context, CatalogCategory.ALL, null, "", world),
        )
        for (category in facets.categories) {
            options += base.copy(category = category) to
                WolfCatalogLabels.title(context, category, null, "", world)
        }

        // Genre, region and other lanes are not among the facet categories, so the current lane is
        // inserted right after All. Without this, the match for the current option would find no
        // entry.
        if (query.category == CatalogCategory.OTHER ||
            query.category == CatalogCategory.GENRE ||
            query.category == CatalogCategory.REGION
        ) {
            options.add(
                1,
                base.copy(
                    category = query.category,
                    region = query.region,
                    genre = query.genre,
                    laneKey = query.laneKey,
                ) to WolfCatalogLabels.title(context, query, rawTitle)
            )
        }
        return options
    }

    /**
     * Put the cursor on a card. The card can only take focus once the grid has laid out, so focus
     * lands one pass later; if it cannot, the first chip takes it.
     */
    private fun focusCard(binding: FragmentWolfCatalogBrowseBinding, index: Int) {
        val grid = binding.wolfBrowseGrid
        // The row has to be scrolled into place first. The holder is looked up after layout,
        // because before that it may not exist yet.
        grid.scrollToPosition(index)
        grid.post {
            val holder = grid.findViewHolderForAdapterPosition(index)
            // If the holder is missing or refuses focus, focus moves to a chip so the D-pad still
            // has a target.
            if (holder?.itemView?.requestFocus() != true) {
                firstChip(binding)?.requestFocus()
            }
        }
    }

    /**
     * What can take focus when the grid cannot: the first chip of the country row, else the category
     * chip, else the year chip.
     */
    private fun firstChip(binding: FragmentWolfCatalogBrowseBinding): View? =
        segmentChips(binding.wolfBrowseCountries).takeIf { binding.wolfBrowseCountriesScroll.isVisible }?.firstOrNull()
            ?: binding.wolfBrowseChipCategory.takeIf { it.isVisible }
            ?: binding.wolfBrowseChipYear

    private fun apply(query: CatalogQuery) {
        // A new spec is a new grid: its cursor has nothing to return to.
        focusedCardId = null
        focusedIndex = 0
        // Keep the spec on the arguments bag too, so it survives the fragment being recreated.
        arguments?.let { saved ->
            saved.remove(ARG_YEAR)
            saved.remove(ARG_SORT)
            saved.remove(ARG_DECADE)
            saved.putAll(args(query, rawTitle))
        }
        viewModel.setQuery(query)
    }

    private fun openDetails(card: AnimeTvCard) {
        // Cards the discovery filter rejects do nothing when clicked.
        if (!WolfDiscoveryFilter.isAllowed(card)) return
        // Without a unified reference there is nothing to open.
        val unified = card.unified ?: return
        // The opened card is remembered so the cursor can return to it after Back.
        focusedCardId = card.id
        // The content goes through UnifiedContentHolder, and only its key is put in the navigation
        // bundle.
        val key = UnifiedContentHolder.put(unified)
        activity?.let { act ->
            UIHelper.navigate(
                act,
                R.id.navigation_animetv_details,
                Bundle().apply { putString("unified_content_key", key) }
            )
        }
    }

    /** Grid columns for the current screen. */
    private fun spanCount(): Int = WolfGrid.spanCount(requireContext())

    companion object {
        private const val ROW_ID = "wolf_browse"
        private const val ARG_WORLD = "wolf_world"
        private const val ARG_CATEGORY = "wolf_category"
        private const val ARG_GENRE = "wolf_genre"
        private const val ARG_REGION = "wolf_region"
        private const val ARG_YEAR = "wolf_year"
        private const val ARG_SORT = "wolf_sort"
        private const val ARG_STATUS = "wolf_status"
        private const val ARG_LANE = "wolf_lane"
        private const val ARG_TITLE = "wolf_title"
        private const val ARG_COLLECTION = "wolf_collection"
        private const val ARG_COUNTRY = "wolf_country"
        private const val ARG_ERA = "wolf_era"
        private const val ARG_DECADE = "wolf_decade"

        fun args(query: CatalogQuery, rawTitle: String): Bundle = Bundle().apply {
            putString(ARG_WORLD, query.world.name)
            putString(ARG_CATEGORY, query.category.key)
            putString(ARG_GENRE, query.genre?.key)
            putString(ARG_REGION, query.region?.key)
            // A year of 0 or less is treated as unset on the way back in, because getInt defaults
            // to 0.
            query.year?.let { putInt(ARG_YEAR, it) }
            putString(ARG_STATUS, query.status?.key)
            putString(ARG_LANE, query.laneKey)
            putString(ARG_TITLE, rawTitle)
            // A missing sort key reads back as CatalogSort.DEFAULT in initialQuery, so the default
            // is never written.
            if (query.sort != CatalogSort.DEFAULT) putString(ARG_SORT, query.sort.key)
            putString(ARG_COLLECTION, query.collection?.key)
            putString(ARG_COUNTRY, query.country?.key)
            // Both the era and the decade survive a re-entry.
            putString(ARG_ERA, query.era?.key)
            query.decade?.let { putInt(ARG_DECADE, it) }
        }
    }
}
