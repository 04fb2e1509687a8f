/*
 * Drives the TV home screen: a hero panel above a vertical list of card rows, both fed by the
 * state of an activity-scoped view model. Each state emission updates the progress and status
 * views, picks or refreshes the hero card, and submits the rows; once the submit commits, it
 * restores scroll and card focus. Scroll offset, focused view, row and card ids, and a
 * tracking-paused flag live in AnimeTvHomeUiPersistence, which outlives this view. onPause and the
 * navigation handlers write those values, and onResume and list submits read them. Leaving Home
 * for a card, playback or another tab records the target and pauses focus tracking for a grace
 * period, so the saved focus is not overwritten on the way out.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import coil3.asDrawable
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.databinding.AnimetvLanguageChooserBinding
import com.elvarex.cloudstream3.databinding.FragmentAnimetvHomeBinding
import com.elvarex.cloudstream3.mvvm.observe
import com.elvarex.cloudstream3.ui.BaseFragment
import com.elvarex.cloudstream3.ui.contentlayer.UnifiedContentHolder
import com.elvarex.cloudstream3.ui.settings.Globals
import com.elvarex.cloudstream3.ui.settings.SettingsFragment
import com.elvarex.cloudstream3.ui.wolf.WolfCatalogBrowseFragment
import com.elvarex.cloudstream3.ui.wolf.WolfCatalogLabels
import com.elvarex.cloudstream3.ui.wolf.WolfDestination
import com.elvarex.cloudstream3.ui.wolf.WolfTopNav
import com.elvarex.cloudstream3.ui.wolf.live.LivePlayQueue
import com.elvarex.cloudstream3.ui.wolf.live.LiveTvPlayerFragment
import com.elvarex.cloudstream3.ui.wolf.prayer.WolfPrayerWidget
import com.elvarex.cloudstream3.ui.wolf.quran.QuranWhatsNew
import com.elvarex.cloudstream3.utils.AppContextUtils.setDefaultFocus
import com.elvarex.cloudstream3.utils.ImageLoader
import com.elvarex.cloudstream3.utils.UIHelper.navigate
import com.elvarex.cloudstream3.wolf.account.WolfSync

class AnimeTvHomeFragment : BaseFragment<FragmentAnimetvHomeBinding>(
    BaseFragment.BindingCreator.Inflate(FragmentAnimetvHomeBinding::inflate)
) {
    private companion object {
        /**
         * Delay before resumeFocusTrackingSoon clears the paused flags; it only clears them if the
         * fragment is still resumed at that point.
         */
        const val FOCUS_TRACKING_GRACE_MS = 800L
    }

    override fun fixLayout(view: View) {
        SettingsFragment.setSystemBarsPadding(this)
    }

    /**
     * Shared with the activity, so the row state outlives this view and is read again whenever the
     * binding is rebuilt.
     */
    private val viewModel: AnimeTvHomeViewModel by activityViewModels()
    /**
     * Non-null only while the language chooser is showing; it blocks a second chooser and tells
     * QuranWhatsNew.maybeShow that a dialog is up.
     */
    private var languageDialog: Dialog? = null
    private var rowAdapter: AnimeTvRowAdapter? = null
    /**
     * The card shown in the hero; the hero Play and Details buttons act on it.
     */
    private var heroCard: AnimeTvCard? = null
    /**
     * Set only when the hero came from a focus event. While it is null, each emission picks a
     * default hero; once set, emissions look that card up again instead.
     */
    private var focusedHeroCardId: String? = null
    /**
     * A fragment field, so it survives view rebuilds; the initial focus post and repo bootstrap
     * therefore run once per fragment instance.
     */
    private var initialFocusApplied = false
    /**
     * True while a saved card should regain focus; a successful requestFocus in restoreCardFocus
     * clears it, and so does arriving via the top nav.
     */
    private var pendingCardFocusRestore = false
    /**
     * Holds the result of WolfTopNav.bind. When true, Home was reached through the top nav: saved
     * focus is wiped here and onResume focuses the Home tab instead.
     */
    private var navFocusPending = false
    /** Set while leaving Home for another screen; keeps focus tracking paused. */
    private var leavingHome = false
    /** Set when leaving Home for another top-nav tab — skip focusedView→card persistence. */
    private var leftViaTab = false

    override val rebuildOnResize = true

    override fun onBindingCreated(binding: FragmentAnimetvHomeBinding) {
        // The view is rebuilt; drop stale hero state.
        focusedHeroCardId = null
        heroCard = null
        // Applied before any children are added, so the hero and rows are laid out in the chosen
        // language's direction.
        AnimeTvLanguage.applyRtl(binding.root)
        // Host the daily-prayer widget.
        WolfPrayerWidget(binding.wolfPrayerWidget, viewLifecycleOwner)

        // Only cards without a browseQuery drive the hero on focus, so focusing a browse card
        // leaves the current hero in place.
        val adapter =
            AnimeTvRowAdapter(
                onOpen = ::openCard,
                onPlay = ::playContinueCard,
                onFocused = { card ->
                    if (card.browseQuery == null) showHero(card, fromFocus = true)
                },
                onContinueLongPress = { card ->
                    confirmRemoveFromContinue(card)
                },
            ).also { rowAdapter = it }
        binding.animetvRows.apply {
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = adapter
        }

        // Top nav shared with the other tabs.
        navFocusPending =
            WolfTopNav.bind(
                binding.animetvTopNav,
                WolfDestination.Home,
                R.id.animetv_hero_play,
                { scrollHomeToTop(binding) },
            ) { dest ->
                leftViaTab = true
                // On leaving for another tab, the scroll offset and the tab id are saved as the
                // focused view, and the card ids are cleared. Returning therefore restores tab
                // focus, and leftViaTab stops onPause from overwriting this.
                AnimeTvHomeUiPersistence.scrollY = binding.animetvScroll.scrollY
                AnimeTvHomeUiPersistence.focusedViewId = dest.itemId
                AnimeTvHomeUiPersistence.focusedRowId = null
                AnimeTvHomeUiPersistence.focusedCardId = null
            }
        if (navFocusPending) {
            // Arriving via the top nav starts like a fresh open.
            AnimeTvHomeUiPersistence.scrollY = 0
            AnimeTvHomeUiPersistence.focusedViewId = null
            AnimeTvHomeUiPersistence.focusedRowId = null
            AnimeTvHomeUiPersistence.focusedCardId = null
        }
        // Play branches on the hero card's kind in playHeroPrimary; Details does nothing when no
        // hero is set.
        binding.animetvHeroPlay.setOnClickListener { playHeroPrimary() }
        binding.animetvHeroDetails.setOnClickListener { heroCard?.let(::openCard) }
        // Touch-mode focus so the D-pad can reach the hero buttons on TV.
        if (Globals.isLayout(Globals.TV)) {
            binding.animetvHeroPlay.isFocusableInTouchMode = true
            binding.animetvHeroDetails.isFocusableInTouchMode = true
        }

        observe(viewModel.state) { state ->
            binding.animetvProgress.visibility =
                if (state.loading && state.rows.isEmpty()) VISIBLE else GONE
            binding.animetvProgress.isIndeterminate = state.refreshing || state.loading
            if (state.refreshing && state.rows.isNotEmpty()) {
                binding.animetvProgress.visibility = VISIBLE
            }
            binding.animetvStatus.visibility = if (state.statusText.isNotBlank()) VISIBLE else GONE
            binding.animetvStatus.text = state.statusText

            // With no focused hero yet, use the state's hero card, or else the first card across
            // all rows that has unified content and is not a live channel; a null result shows the
            // branded empty hero.
            if (focusedHeroCardId == null) {
                val initialHero =
                    state.hero?.card
                        ?: state.rows
                            .flatMap { it.cards }
                            .firstOrNull { it.unified != null && it.liveChannelId == null }
                showHero(initialHero, fromFocus = false)
            } else {
                // Preserve the card the user last focused.
                val refreshed =
                    state.rows
                        .sortedByDescending { it.id == AnimeTvHomeUiPersistence.focusedRowId }
                        .asSequence()
                        .mapNotNull { row -> row.cards.firstOrNull { it.id == focusedHeroCardId } }
                        .firstOrNull()
                // Rebinds only when the looked-up card is not equal to the one shown, so an
                // unchanged emission does not reload hero art.
                if (refreshed != null && refreshed != heroCard) {
                    showHero(refreshed, fromFocus = false)
                }
            }

            // Pause focus tracking while the list is submitted; resume two posts later.
            AnimeTvHomeUiPersistence.trackingPaused = true
            // The callback runs after the diff is committed, so card views for the new list can be
            // searched.
            adapter.submitList(state.rows) {
                restoreScrollIfNeeded(binding)
                // Restore card focus only when pending, lost, or drifted to another card in the rows.
                val focusedAfterDiff = binding.root.findFocus()
                // Drift example: saved card "c1" while focus sits on a view tagged "c2" inside the
                // rows triggers a restore. Focus on the top nav is outside the rows, so it is left
                // alone.
                val focusDrifted =
                    focusedAfterDiff != null &&
                        AnimeTvHomeUiPersistence.focusedCardId != null &&
                        focusedAfterDiff.tag is String &&
                        focusedAfterDiff.tag != AnimeTvHomeUiPersistence.focusedCardId &&
                        focusedAfterDiff.isDescendantOf(binding.animetvRows)
                if (pendingCardFocusRestore || focusDrifted ||
                    (focusedAfterDiff == null && AnimeTvHomeUiPersistence.focusedCardId != null)
                ) {
                    restoreCardFocus(binding)
                }
                // Two nested posts defer unpausing until work queued behind the submit has run;
                // while leavingHome is set, tracking stays paused.
                binding.animetvRows.post {
                    binding.animetvRows.post {
                        if (!leavingHome) AnimeTvHomeUiPersistence.trackingPaused = false
                    }
                }
            }
        }

        // The chooser is shown on every rebuild until a language is chosen; the languageDialog
        // guard prevents duplicates.
        if (!AnimeTvLanguage.isChosen(requireContext())) {
            showLanguageChooser()
        }

        // Initial focus and repo bootstrap, once per fragment.
        if (!initialFocusApplied) {
            // Posted so the views exist and are attached. Skipped after a top-nav arrival, because
            // onResume focuses the Home tab then.
            binding.root.post {
                if (!navFocusPending) restoreFocusPreferringCard(binding)
            }

            initialFocusApplied = true

            // Repo bootstrap only after the first frame.
            binding.root.doOnPreDraw {
                // doOnPreDraw fires just before the first draw, and the extra post pushes the
                // bootstrap past it; the activity null check covers a fragment that has already
                // detached.
                it.post {
                    activity?.let(AnimeTvRepoBootstrap::runIfNeeded)
                }
            }
        }

        if (viewModel.state.value?.rows.isNullOrEmpty()) viewModel.load(false) else viewModel.load(false)
    }

    /**
     * The scroll offset is saved on every pause, but a tab change skips focus saving because the
     * tab callback already stored what it needs.
     */
    override fun onPause() {
        binding?.animetvScroll?.let { AnimeTvHomeUiPersistence.scrollY = it.scrollY }
        if (leftViaTab) {
            leftViaTab = false
            super.onPause()
            return
        }
        val focused = binding?.root?.findFocus()
        // Views without an id are stored as null, so restoreFocusPreferringCard falls back to the
        // Home tab.
        AnimeTvHomeUiPersistence.focusedViewId =
            focused?.id?.takeIf { it != View.NO_ID }
        // While leaving Home, don't record the focused card.
        val restoreTargetCardId = if (leavingHome) null else focused?.tag as? String
        if (restoreTargetCardId != null) {
            AnimeTvHomeUiPersistence.focusedCardId = restoreTargetCardId
            // Climbs the ancestors until one whose tag, or whose parent's tag, is a known row id;
            // the first match is saved as the focused row. If none matches, the row id keeps its
            // previous value.
            var parent = focused?.parent
            while (parent is View) {
                when {
                    parent.tag is String &&
                        AnimeTvHomeViewModel.ROW_IDS.contains(parent.tag as String) -> {
                        AnimeTvHomeUiPersistence.focusedRowId = parent.tag as String
                        break
                    }
                    parent.parent is View &&
                        (parent.parent as View).tag is String &&
                        AnimeTvHomeViewModel.ROW_IDS.contains((parent.parent as View).tag as String) -> {
                        AnimeTvHomeUiPersistence.focusedRowId = (parent.parent as View).tag as String
                        break
                    }
                }
                parent = parent.parent
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Card focus is wanted again whenever a card id was saved; tracking stays paused until the
        // grace delay ends.
        pendingCardFocusRestore = AnimeTvHomeUiPersistence.focusedCardId != null
        resumeFocusTrackingSoon()
        viewModel.load(false)
        // Request a background sync when Home is shown.
        context?.let { WolfSync.requestSync(it) }
        // The lambda lets the what's-new prompt wait while the language chooser is open.
        QuranWhatsNew.maybeShow(this) { languageDialog != null }
        val binding = this.binding ?: return
        // Returning via a top-nav tab lands on Home — focus must be the Home tab.
        if (navFocusPending) {
            navFocusPending = false
            pendingCardFocusRestore = false
            if (Globals.isLayout(Globals.TV)) {
                WolfTopNav.focusItem(binding.animetvTopNav, WolfDestination.Home)
            }
            return
        }
        // Ordinary returns, for example from details or the player, restore scroll and, on TV, the
        // saved card or view.
        restoreScrollIfNeeded(binding)
        if (Globals.isLayout(Globals.TV)) {
            restoreFocusPreferringCard(binding)
        }
    }

    /**
     * A full-screen, non-cancelable chooser, so the user must pick a language before using Home.
     */
    private fun showLanguageChooser() {
        if (languageDialog != null) return
        val cb = AnimetvLanguageChooserBinding.inflate(layoutInflater)
        val arabic = cb.animetvLanguageArabic
        val english = cb.animetvLanguageEnglish
        // Buttons get focused programmatically — touchmode so D-pad select registers on TV.
        if (Globals.isLayout(Globals.TV)) {
            arabic.isFocusableInTouchMode = true
            english.isFocusableInTouchMode = true
        }
        val dialog = Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(cb.root)
        dialog.setCancelable(false)
        var chosen = false
        // The chosen flag makes a double press act once. When select returns true, focus is left
        // alone; otherwise the saved card or view is focused again.
        fun choose(tag: String) {
            if (chosen) return
            chosen = true
            dialog.dismiss()
            languageDialog = null
            val act = activity ?: return
            if (AnimeTvLanguage.select(act, tag)) return
            binding?.let { restoreFocusPreferringCard(it) }
        }
        // The Arabic tag carries the Unicode nu=latn extension, selecting Arabic with Latin
        // digits.
        arabic.setOnClickListener { choose("ar-u-nu-latn") }
        english.setOnClickListener { choose("en") }
        // Focus the button of the current language.
        val defaultFocus =
            if (AnimeTvLanguage.isArabic(requireContext())) arabic
            else english
        defaultFocus.requestFocus()
        // Focus may not take until the dialog window is shown; enforce on show too.
        dialog.setOnShowListener {
            if (!arabic.isFocused && !english.isFocused) defaultFocus.requestFocus()
        }
        languageDialog = dialog
        dialog.show()
    }

    /**
     * Dismissed with the view so the dialog does not outlive it; clearing the field lets the next
     * view show the chooser again.
     */
    override fun onDestroyView() {
        languageDialog?.dismiss()
        languageDialog = null
        super.onDestroyView()
    }

    /**
     * Zero or negative saved offsets are ignored. A positive one, such as 640, is applied as
     * scrollTo(0, 640) in a post, after the pending layout.
     */
    private fun restoreScrollIfNeeded(binding: FragmentAnimetvHomeBinding) {
        val targetScrollY = AnimeTvHomeUiPersistence.scrollY
        if (targetScrollY <= 0) return
        binding.animetvScroll.post {
            binding.animetvScroll.scrollTo(0, targetScrollY)
        }
    }

    /**
     * Focus the last card on the exact saved row when both ids are known.
     */
    private fun restoreFocusPreferringCard(binding: FragmentAnimetvHomeBinding) {
        // Focus restoration applies only to the TV layout; elsewhere nothing is requested.
        if (!Globals.isLayout(Globals.TV)) return
        if (AnimeTvHomeUiPersistence.focusedCardId != null && AnimeTvHomeUiPersistence.focusedRowId != null) {
            restoreCardFocus(binding)
            return
        }
        // Otherwise restore the last focused view, falling back to the Home tab.
        val focusedId = AnimeTvHomeUiPersistence.focusedViewId?.let { binding.root.findViewById<View>(it) }
        val target =
            if (focusedId != null && focusedId.isShown && focusedId.requestFocus()) {
                focusedId
            } else null
        if (target != null) return
        WolfTopNav.focusItem(binding.animetvTopNav, WolfDestination.Home)
    }

    /**
     * Walks the parent chain; a view is not its own descendant, so the ancestor itself returns
     * false.
     */
    private fun View.isDescendantOf(ancestor: View): Boolean {
        var p = parent
        while (p is View) {
            if (p == ancestor) return true
            p = p.parent
        }
        return false
    }

    /**
     * Needs both saved ids and an adapter. The lookup is posted so it runs after pending layout,
     * and the adapter calls back with the card view it finds.
     */
    private fun restoreCardFocus(binding: FragmentAnimetvHomeBinding) {
        val rowId = AnimeTvHomeUiPersistence.focusedRowId ?: return
        val cardId = AnimeTvHomeUiPersistence.focusedCardId ?: return
        val adapter = rowAdapter ?: return
        binding.animetvRows.post {
            adapter.findCardView(binding.animetvRows, rowId, cardId) { view ->
                val ok = view.requestFocus()
                // Keep the restore pending until a card actually takes focus.
                if (ok) pendingCardFocusRestore = false
                Log.i("AnimeTvHome", "Focus restore row=$rowId card=$cardId focused=$ok")
            }
        }
    }

    /**
     * Tapping the already active Home tab scrolls to the top, forgets the saved card and moves
     * focus to the hero Play button.
     */
    private fun scrollHomeToTop(binding: FragmentAnimetvHomeBinding) {
        binding.animetvScroll.smoothScrollTo(0, 0)
        AnimeTvHomeUiPersistence.scrollY = 0
        AnimeTvHomeUiPersistence.focusedRowId = null
        AnimeTvHomeUiPersistence.focusedCardId = null
        binding.animetvHeroPlay.requestFocus()
    }

    /**
     * Only focus events record the hero id; default or refreshed heroes keep the existing one. A
     * null card shows the brand title with no art, and both buttons are disabled.
     */
    private fun showHero(card: AnimeTvCard?, fromFocus: Boolean) {
        val binding = binding ?: return
        heroCard = card
        if (fromFocus && card != null) {
            focusedHeroCardId = card.id
        }
        binding.animetvHeroTitle.text = card?.title ?: getString(R.string.wolf_brand)
        val heroMeta =
            card?.let {
                val unified = it.unified
                AnimeTvKindLabels.heroMeta(
                    kind = unified?.mediaKind,
                    year = it.year,
                    subtitle = it.subtitle,
                    favorite = it.isFavorite,
                    s = AnimeTvKindLabels.strings(requireContext()),
                    form = unified?.form,
                )
            }.orEmpty()
        binding.animetvHeroMeta.text = heroMeta
        binding.animetvHeroMeta.visibility = if (heroMeta.isBlank()) GONE else VISIBLE
        // Cache-only read; no synopsis when the details are not cached.
        val cachedArDetails = card?.unified?.id?.let { AnimeTvContentCache.getDetails(it)?.data }
        val heroDescription = cachedArDetails?.plot?.takeIf { it.isNotBlank() }
        binding.animetvHeroSubtitle.text = heroDescription ?: ""
        binding.animetvHeroSubtitle.visibility = if (heroDescription != null) VISIBLE else GONE
        bindGenreChips(cachedArDetails?.tags ?: emptyList())
        // Prefer the card's poster; fall back to cached details art.
        val posterUrl = card?.posterUrl?.takeIf { it.isNotBlank() }
            ?: cachedArDetails?.posterUrl
        // The backdrop is used only if it is non-blank and differs from both the chosen poster and
        // the cached details poster; otherwise the poster path is taken.
        val backgroundPosterUrl =
            cachedArDetails?.backgroundPosterUrl?.takeIf {
                it.isNotBlank() && it != posterUrl && it != cachedArDetails.posterUrl
            }
        // Live channels never switch to the wide hero image.
        bindHeroArt(
            backdropUrl = backgroundPosterUrl,
            posterUrl = posterUrl,
            allowWide = card?.liveChannelId == null,
        )
        val resume = card?.isContinueWatching == true
        binding.animetvHeroPlay.text =
            getString(if (resume) R.string.animetv_hero_resume else R.string.animetv_hero_play)
        val liveHero = card?.liveChannelId != null
        // Buttons are enabled for live channels or cards with unified content, matching the cases
        // playHeroPrimary and openCard can handle.
        val hasContent = liveHero || card?.unified != null
        binding.animetvHeroPlay.isEnabled = hasContent
        binding.animetvHeroDetails.isEnabled = hasContent
    }

    /** Shows the hero's genre tags as chips. */
    private fun bindGenreChips(tags: List<String>) {
        // Old chips are removed first, and an empty tag list hides the container. Sizes convert dp
        // to px: at density 2, the padding is 20×8 px and the gap 16 px.
        val container = binding?.animetvHeroGenres ?: return
        container.removeAllViews()
        val genres = WolfCatalogLabels.genreTags(container.context, tags)
        container.visibility = if (genres.isEmpty()) GONE else VISIBLE
        if (genres.isEmpty()) return
        val density = container.resources.displayMetrics.density
        val padH = (10f * density).toInt()
        val padV = (4f * density).toInt()
        val gap = (8f * density).toInt()
        for (genre in genres) {
            container.addView(
                TextView(container.context).apply {
                    text = genre
                    // An ARGB literal with an opaque alpha, converted to the signed Int that
                    // setTextColor expects.
                    setTextColor(0xFFF5F5F7.toInt())
                    textSize = 14f
                    isFocusable = false
                    isClickable = false
                    setPadding(padH, padV, padH, padV)
                    setBackgroundResource(R.drawable.animetv_genre_chip)
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = gap },
            )
        }
    }

    /**
     * Wide hero uses backdrop when present. Otherwise show the full poster (FIT_CENTER) — cropping
     * portrait art with CENTER_CROP cuts it off in the 16:9 hero.
     */
    private fun bindHeroArt(backdropUrl: String?, posterUrl: String?, allowWide: Boolean = true) {
        // Both images are cleared first so art from the previous hero never lingers. A backdrop
        // goes cropped into the wide view; otherwise the poster is shown whole, and the poster
        // view's tag records which URL is loading.
        val binding = binding ?: return
        val wide = binding.animetvHeroImage
        val full = binding.animetvHeroPoster
        wide.setImageDrawable(null)
        full.setImageDrawable(null)
        full.tag = null
        if (!backdropUrl.isNullOrBlank()) {
            full.visibility = GONE
            wide.visibility = VISIBLE
            wide.scaleType = ImageView.ScaleType.CENTER_CROP
            ImageLoader.loadImage(wide, backdropUrl)
            return
        }
        wide.visibility = GONE
        if (posterUrl.isNullOrBlank()) {
            full.visibility = GONE
            return
        }
        full.visibility = VISIBLE
        full.scaleType = ImageView.ScaleType.FIT_CENTER
        full.tag = posterUrl
        ImageLoader.loadImage(full, posterUrl) {
            listener(
                onSuccess = { _, result ->
                    if (!allowWide) return@listener
                    val bitmap = result.image
                    // Only a wide poster is shown cropped in the wide hero image.
                    val wideEnough = bitmap.width > bitmap.height * 1.2f
                    if (!wideEnough) return@listener
                    full.post {
                        // The tag guard drops a load that finished after a newer hero bound a
                        // different poster.
                        if (full.tag != posterUrl) return@post
                        wide.setImageDrawable(bitmap.asDrawable(full.resources))
                        wide.scaleType = ImageView.ScaleType.CENTER_CROP
                        wide.visibility = VISIBLE
                        full.visibility = GONE
                    }
                },
            )
        }
    }

    /**
     * Live cards open the live player; cards with unified content resume through the view model;
     * anything else does nothing.
     */
    private fun playHeroPrimary() {
        val card = heroCard ?: return
        if (card.liveChannelId != null) {
            openCard(card)
        } else if (card.unified != null) {
            playContinueCard(card)
        }
    }

    /**
     * Marks Home as being left so the submit callbacks keep tracking paused, then schedules the
     * grace-period resume.
     */
    private fun freezeFocusTracking() {
        leavingHome = true
        AnimeTvHomeUiPersistence.trackingPaused = true
        resumeFocusTrackingSoon()
    }

    /**
     * If the fragment is not resumed when the delay ends, the flags stay set, and the next
     * onResume schedules another attempt.
     */
    private fun resumeFocusTrackingSoon() {
        binding?.root?.postDelayed({
            if (isResumed) {
                leavingHome = false
                AnimeTvHomeUiPersistence.trackingPaused = false
            }
        }, FOCUS_TRACKING_GRACE_MS)
    }

    /**
     * Checked in order: live channel, then browse query, then unified content; a card with none of
     * these only shows a toast. Each route saves the card id before navigating.
     */
    private fun openCard(card: AnimeTvCard) {
        val liveId = card.liveChannelId
        if (liveId != null) {
            AnimeTvHomeUiPersistence.focusedCardId = card.id
            freezeFocusTracking()
            // The player queue holds the channel ids of the live_tv row; if that row is missing,
            // it holds just the opened channel.
            val channels =
                viewModel.state.value?.rows
                    ?.firstOrNull { it.id == "live_tv" }
                    ?.cards
                    ?.mapNotNull { it.liveChannelId } ?: listOf(liveId)
            LivePlayQueue.set(channels)
            activity?.navigate(
                R.id.navigation_wolf_livetv_player,
                LiveTvPlayerFragment.args(liveId),
            )
            return
        }

        val browseUrl = card.browseQuery
        if (browseUrl != null) {
            AnimeTvHomeUiPersistence.focusedCardId = card.id
            freezeFocusTracking()
            activity?.navigate(
                R.id.navigation_wolf_catalog_browse,
                WolfCatalogBrowseFragment.args(browseUrl, ""),
            )
            return
        }

        val item = card.unified ?: run {
            Toast.makeText(requireContext(), R.string.animetv_no_playable_item, Toast.LENGTH_SHORT).show()
            return
        }

        AnimeTvHomeUiPersistence.focusedCardId = card.id
        freezeFocusTracking()
        // The content is handed over through the holder, and only its key travels in the
        // navigation bundle.
        val key = UnifiedContentHolder.put(item)
        activity?.navigate(
            R.id.navigation_animetv_details,
            Bundle().apply { putString("unified_content_key", key) },
        )
    }

    /**
     * Uses the activity as context and gives the dialog default focus so D-pad users land on a
     * button.
     */
    private fun confirmRemoveFromContinue(card: AnimeTvCard) {
        val ctx = activity ?: return
        AlertDialog.Builder(ctx)
            .setTitle(R.string.animetv_continue_remove_title)
            .setMessage(card.title)
            .setPositiveButton(R.string.animetv_mylist_remove) { _, _ ->
                removeFromContinue(card)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
            .also { it.setDefaultFocus() }
    }

    /**
     * Saves the next focus target before removing. For example, with continue cards [a, b, c],
     * removing b targets c, removing c targets b, and removing a lone a targets the first card of
     * the first other non-empty row.
     */
    private fun removeFromContinue(card: AnimeTvCard) {
        val rows = viewModel.state.value?.rows.orEmpty()
        val continueCards = rows.firstOrNull { it.id == "continue" }?.cards.orEmpty()
        val removedIndex = continueCards.indexOfFirst { it.id == card.id }
        val nextInRow =
            if (removedIndex < 0) null
            else continueCards.getOrNull(removedIndex + 1) ?: continueCards.getOrNull(removedIndex - 1)

        if (nextInRow != null) {
            AnimeTvHomeUiPersistence.focusedRowId = "continue"
            AnimeTvHomeUiPersistence.focusedCardId = nextInRow.id
        } else {
            // No neighbour left in the row — focus the first card of the first other populated row.
            val nextElsewhere =
                rows
                    .filter { it.id != "continue" && it.cards.isNotEmpty() }
                    .firstOrNull()
            AnimeTvHomeUiPersistence.focusedRowId = nextElsewhere?.id
            AnimeTvHomeUiPersistence.focusedCardId = nextElsewhere?.cards?.firstOrNull()?.id
        }
        pendingCardFocusRestore = AnimeTvHomeUiPersistence.focusedCardId != null
        // If the removed card is the hero, the next emission picks a default hero again.
        if (heroCard?.id == card.id) focusedHeroCardId = null
        // With no card left to focus, focus goes to the Home tab.
        if (!pendingCardFocusRestore) {
            binding?.let { WolfTopNav.focusItem(it.animetvTopNav, WolfDestination.Home) }
        }
        // Removal runs last, so the state emission it triggers finds the new focus targets and the
        // pending flag already set.
        viewModel.removeFromContinueWatching(card)
    }

    /** Resumes the card through the view model. */
    private fun playContinueCard(card: AnimeTvCard) {
        // The card id is saved and tracking frozen before playback starts, so returning restores
        // focus to this card.
        val activity = activity ?: return
        AnimeTvHomeUiPersistence.focusedCardId = card.id
        freezeFocusTracking()
        viewModel.playContinueWatching(activity, card)
    }
}
