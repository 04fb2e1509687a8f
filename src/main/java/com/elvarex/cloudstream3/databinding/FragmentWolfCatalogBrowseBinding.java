/*
 * Inflates the fragment_wolf_catalog_browse layout under a LinearLayout root and collects 18
 * children into one object: six chip TextViews, the count and title texts, two scroll rows, a
 * RecyclerView grid, two ProgressBars, and the empty, error, retry and unavailable views. Both
 * inflate overloads end in bind. bind checks each id in field order and returns a fully populated
 * binding only when none is missing. Otherwise it throws NullPointerException naming the first id
 * it could not resolve.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** The catalog browse grid (fragment_wolf_catalog_browse): title, filter chips, segment rows, grid and states. */
public final class FragmentWolfCatalogBrowseBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout after the child lookups, so the layout's top element must
   * stay a LinearLayout or binding fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wolfBrowseChipCategory;

  @NonNull
  public final TextView wolfBrowseChipGenre;

  @NonNull
  public final TextView wolfBrowseChipRegion;

  @NonNull
  public final TextView wolfBrowseChipSort;

  @NonNull
  public final TextView wolfBrowseChipStatus;

  @NonNull
  public final TextView wolfBrowseChipYear;

  @NonNull
  public final TextView wolfBrowseCount;

  @NonNull
  public final LinearLayout wolfBrowseCountries;

  @NonNull
  public final HorizontalScrollView wolfBrowseCountriesScroll;

  @NonNull
  public final TextView wolfBrowseEmpty;

  @NonNull
  public final LinearLayout wolfBrowseEras;

  @NonNull
  public final LinearLayout wolfBrowseError;

  @NonNull
  public final RecyclerView wolfBrowseGrid;

  /**
   * Two ProgressBars are bound, and each is told apart only by its id. Swapping their ids in the
   * layout would not fail; the fields would simply point at the other bar.
   */
  @NonNull
  public final ProgressBar wolfBrowseLoadingMore;

  @NonNull
  public final ProgressBar wolfBrowseProgress;

  @NonNull
  public final TextView wolfBrowseRetry;

  @NonNull
  public final TextView wolfBrowseTitle;

  @NonNull
  public final TextView wolfBrowseUnavailable;

  /**
   * Eighteen positional parameters, eleven of them TextViews. The argument order in bind must
   * follow this list, since a swap between same-typed views still compiles.
   */
  private FragmentWolfCatalogBrowseBinding(@NonNull LinearLayout rootView, @NonNull TextView wolfBrowseChipCategory, @NonNull TextView wolfBrowseChipGenre, @NonNull TextView wolfBrowseChipRegion, @NonNull TextView wolfBrowseChipSort, @NonNull TextView wolfBrowseChipStatus, @NonNull TextView wolfBrowseChipYear, @NonNull TextView wolfBrowseCount, @NonNull LinearLayout wolfBrowseCountries, @NonNull HorizontalScrollView wolfBrowseCountriesScroll, @NonNull TextView wolfBrowseEmpty, @NonNull LinearLayout wolfBrowseEras, @NonNull LinearLayout wolfBrowseError, @NonNull RecyclerView wolfBrowseGrid, @NonNull ProgressBar wolfBrowseLoadingMore, @NonNull ProgressBar wolfBrowseProgress, @NonNull TextView wolfBrowseRetry, @NonNull TextView wolfBrowseTitle, @NonNull TextView wolfBrowseUnavailable) {
    this.rootView = rootView;
    this.wolfBrowseChipCategory = wolfBrowseChipCategory;
    this.wolfBrowseChipGenre = wolfBrowseChipGenre;
    this.wolfBrowseChipRegion = wolfBrowseChipRegion;
    this.wolfBrowseChipSort = wolfBrowseChipSort;
    this.wolfBrowseChipStatus = wolfBrowseChipStatus;
    this.wolfBrowseChipYear = wolfBrowseChipYear;
    this.wolfBrowseCount = wolfBrowseCount;
    this.wolfBrowseCountries = wolfBrowseCountries;
    this.wolfBrowseCountriesScroll = wolfBrowseCountriesScroll;
    this.wolfBrowseEmpty = wolfBrowseEmpty;
    this.wolfBrowseEras = wolfBrowseEras;
    this.wolfBrowseError = wolfBrowseError;
    this.wolfBrowseGrid = wolfBrowseGrid;
    this.wolfBrowseLoadingMore = wolfBrowseLoadingMore;
    this.wolfBrowseProgress = wolfBrowseProgress;
    this.wolfBrowseRetry = wolfBrowseRetry;
    this.wolfBrowseTitle = wolfBrowseTitle;
    this.wolfBrowseUnavailable = wolfBrowseUnavailable;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWolfCatalogBrowseBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the root's layout params are not taken from any parent. The
    // caller adds getRoot() wherever it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWolfCatalogBrowseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches, which keeps the returned view the layout root and not the parent.
    // Attaching happens next only when requested, and doing so with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_wolf_catalog_browse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** Ids are checked in field order; the first one missing is named in the exception. */
  @NonNull
  public static FragmentWolfCatalogBrowseBinding bind(@NonNull View rootView) {
    int id;
    // A break from any check skips the return and falls through to the throw. Since id is set just
    // before each search, it names the failing view.
    missingId: {
      id = R.id.wolf_browse_chip_category;
      TextView wolfBrowseChipCategory = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseChipCategory == null) {
        break missingId;
      }

      id = R.id.wolf_browse_chip_genre;
      TextView wolfBrowseChipGenre = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseChipGenre == null) {
        break missingId;
      }

      id = R.id.wolf_browse_chip_region;
      TextView wolfBrowseChipRegion = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseChipRegion == null) {
        break missingId;
      }

      id = R.id.wolf_browse_chip_sort;
      TextView wolfBrowseChipSort = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseChipSort == null) {
        break missingId;
      }

      id = R.id.wolf_browse_chip_status;
      TextView wolfBrowseChipStatus = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseChipStatus == null) {
        break missingId;
      }

      id = R.id.wolf_browse_chip_year;
      TextView wolfBrowseChipYear = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseChipYear == null) {
        break missingId;
      }

      id = R.id.wolf_browse_count;
      TextView wolfBrowseCount = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseCount == null) {
        break missingId;
      }

      id = R.id.wolf_browse_countries;
      LinearLayout wolfBrowseCountries = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseCountries == null) {
        break missingId;
      }

      id = R.id.wolf_browse_countries_scroll;
      // The countries row and the scroller around it are separate ids, each searched from the
      // root. Both must exist even if only one is used by callers.
      HorizontalScrollView wolfBrowseCountriesScroll = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseCountriesScroll == null) {
        break missingId;
      }

      id = R.id.wolf_browse_empty;
      TextView wolfBrowseEmpty = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseEmpty == null) {
        break missingId;
      }

      id = R.id.wolf_browse_eras;
      LinearLayout wolfBrowseEras = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseEras == null) {
        break missingId;
      }

      id = R.id.wolf_browse_error;
      LinearLayout wolfBrowseError = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseError == null) {
        break missingId;
      }

      id = R.id.wolf_browse_grid;
      RecyclerView wolfBrowseGrid = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseGrid == null) {
        break missingId;
      }

      id = R.id.wolf_browse_loading_more;
      // If two views in the tree carry the same id, the search returns whichever it reaches first,
      // so each id bound here needs to be unique in the layout.
      ProgressBar wolfBrowseLoadingMore = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseLoadingMore == null) {
        break missingId;
      }

      id = R.id.wolf_browse_progress;
      ProgressBar wolfBrowseProgress = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseProgress == null) {
        break missingId;
      }

      id = R.id.wolf_browse_retry;
      TextView wolfBrowseRetry = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseRetry == null) {
        break missingId;
      }

      id = R.id.wolf_browse_title;
      TextView wolfBrowseTitle = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseTitle == null) {
        break missingId;
      }

      id = R.id.wolf_browse_unavailable;
      TextView wolfBrowseUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (wolfBrowseUnavailable == null) {
        break missingId;
      }

      // Every lookup has succeeded here, so all 18 arguments are non-null. Only the LinearLayout
      // cast of the root can still fail.
      return new FragmentWolfCatalogBrowseBinding((LinearLayout) rootView, wolfBrowseChipCategory, wolfBrowseChipGenre, wolfBrowseChipRegion, wolfBrowseChipSort, wolfBrowseChipStatus, wolfBrowseChipYear, wolfBrowseCount, wolfBrowseCountries, wolfBrowseCountriesScroll, wolfBrowseEmpty, wolfBrowseEras, wolfBrowseError, wolfBrowseGrid, wolfBrowseLoadingMore, wolfBrowseProgress, wolfBrowseRetry, wolfBrowseTitle, wolfBrowseUnavailable);
    }
    // Example: if the chips and count are found but the countries row is missing, id is
    // R.id.wolf_browse_countries and the message ends with id/wolf_browse_countries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
