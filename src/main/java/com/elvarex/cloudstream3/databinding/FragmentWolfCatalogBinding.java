/*
 * Inflates the fragment_wolf_catalog layout under a FrameLayout root and holds typed references to
 * its text, image, list, progress, error and plain-view children. It also holds a nested binding
 * for the included top bar. The two inflate overloads always finish in bind. bind first resolves
 * the top-bar view and wraps it by calling WolfTopNavBinding.bind, then checks the remaining ids
 * one by one. It returns only when every one is present, and otherwise it throws
 * NullPointerException carrying the resource name of the id that failed.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** A catalog landing (fragment_wolf_catalog): backdrop, top bar, title, lanes and the loading, error and empty states. */
public final class FragmentWolfCatalogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds a binding object rather than a view. Its children are reached through its own fields,
   * and only its root was looked up here by id.
   */
  @NonNull
  public final WolfTopNavBinding animetvTopNav;

  @NonNull
  public final ImageView wolfCatalogBackdrop;

  @NonNull
  public final TextView wolfCatalogBrowseAll;

  @NonNull
  public final TextView wolfCatalogEmpty;

  @NonNull
  public final LinearLayout wolfCatalogError;

  @NonNull
  public final TextView wolfCatalogErrorText;

  @NonNull
  public final RecyclerView wolfCatalogLanes;

  @NonNull
  public final ProgressBar wolfCatalogProgress;

  @NonNull
  public final TextView wolfCatalogRefreshing;

  @NonNull
  public final TextView wolfCatalogRetry;

  /**
   * Typed as plain View, so its lookup accepts any widget type placed under this id.
   */
  @NonNull
  public final View wolfCatalogScrimStart;

  @NonNull
  public final TextView wolfCatalogSetup;

  @NonNull
  public final TextView wolfCatalogSources;

  @NonNull
  public final TextView wolfCatalogTitle;

  /**
   * Parameters are positional and several are TextViews. The order at the call in bind must match
   * this list exactly, or fields silently refer to the wrong views.
   */
  private FragmentWolfCatalogBinding(@NonNull FrameLayout rootView, @NonNull WolfTopNavBinding animetvTopNav, @NonNull ImageView wolfCatalogBackdrop, @NonNull TextView wolfCatalogBrowseAll, @NonNull TextView wolfCatalogEmpty, @NonNull LinearLayout wolfCatalogError, @NonNull TextView wolfCatalogErrorText, @NonNull RecyclerView wolfCatalogLanes, @NonNull ProgressBar wolfCatalogProgress, @NonNull TextView wolfCatalogRefreshing, @NonNull TextView wolfCatalogRetry, @NonNull View wolfCatalogScrimStart, @NonNull TextView wolfCatalogSetup, @NonNull TextView wolfCatalogSources, @NonNull TextView wolfCatalogTitle) {
    this.rootView = rootView;
    this.animetvTopNav = animetvTopNav;
    this.wolfCatalogBackdrop = wolfCatalogBackdrop;
    this.wolfCatalogBrowseAll = wolfCatalogBrowseAll;
    this.wolfCatalogEmpty = wolfCatalogEmpty;
    this.wolfCatalogError = wolfCatalogError;
    this.wolfCatalogErrorText = wolfCatalogErrorText;
    this.wolfCatalogLanes = wolfCatalogLanes;
    this.wolfCatalogProgress = wolfCatalogProgress;
    this.wolfCatalogRefreshing = wolfCatalogRefreshing;
    this.wolfCatalogRetry = wolfCatalogRetry;
    this.wolfCatalogScrimStart = wolfCatalogScrimStart;
    this.wolfCatalogSetup = wolfCatalogSetup;
    this.wolfCatalogSources = wolfCatalogSources;
    this.wolfCatalogTitle = wolfCatalogTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWolfCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWolfCatalogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater only gets parent for layout params and never attaches. Adding the root by hand
    // afterwards means bind always receives the layout root. A true flag with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_wolf_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** Ids are checked in field order; the first one missing is named in the exception. */
  @NonNull
  public static FragmentWolfCatalogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.animetv_top_nav;
      // The included top bar is fetched as a plain View because it is handed on whole rather than
      // used as a widget. A null result exits through the same missing-id path as the other ids.
      View animetvTopNavView = ViewBindings.findChildViewById(rootView, id);
      if (animetvTopNavView == null) {
        break missingId;
      }
      // The nested bind runs before any other id here is checked. If it throws, the exception
      // comes from that call, and the backdrop and later ids are never looked up.
      WolfTopNavBinding animetvTopNav = WolfTopNavBinding.bind(animetvTopNavView);

      id = R.id.wolf_catalog_backdrop;
      ImageView wolfCatalogBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogBackdrop == null) {
        break missingId;
      }

      id = R.id.wolf_catalog_browse_all;
      TextView wolfCatalogBrowseAll = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogBrowseAll == null) {
        break missingId;
      }

      id = R.id.wolf_catalog_empty;
      TextView wolfCatalogEmpty = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogEmpty == null) {
        break missingId;
      }

      id = R.id.wolf_catalog_error;
      LinearLayout wolfCatalogError = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogError == null) {
        break missingId;
      }

      id = R.id.wolf_catalog_error_text;
      TextView wolfCatalogErrorText = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogErrorText == null) {
        break missingId;
      }

      id = R.id.wolf_catalog_lanes;
      RecyclerView wolfCatalogLanes = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogLanes == null) {
        break missingId;
      }

      id = R.id.wolf_catalog_progress;
      ProgressBar wolfCatalogProgress = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogProgress == null) {
        break missingId;
      }

      id = R.id.wolf_catalog_refreshing;
      TextView wolfCatalogRefreshing = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogRefreshing == null) {
        break missingId;
      }

      id = R.id.wolf_catalog_retry;
      TextView wolfCatalogRetry = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogRetry == null) {
        break missingId;
      }

      id = R.id.wolf_catalog_scrim_start;
      View wolfCatalogScrimStart = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogScrimStart == null) {
        break missingId;
      }

      id = R.id.wolf_catalog_setup;
      TextView wolfCatalogSetup = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogSetup == null) {
        break missingId;
      }

      id = R.id.wolf_catalog_sources;
      TextView wolfCatalogSources = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogSources == null) {
        break missingId;
      }

      id = R.id.wolf_catalog_title;
      TextView wolfCatalogTitle = ViewBindings.findChildViewById(rootView, id);
      if (wolfCatalogTitle == null) {
        break missingId;
      }

      // The cast to FrameLayout comes after every lookup. A layout with a different root type
      // fails here with ClassCastException even though all children were found.
      return new FragmentWolfCatalogBinding((FrameLayout) rootView, animetvTopNav, wolfCatalogBackdrop, wolfCatalogBrowseAll, wolfCatalogEmpty, wolfCatalogError, wolfCatalogErrorText, wolfCatalogLanes, wolfCatalogProgress, wolfCatalogRefreshing, wolfCatalogRetry, wolfCatalogScrimStart, wolfCatalogSetup, wolfCatalogSources, wolfCatalogTitle);
    }
    // Example: if the retry view is the first id the search cannot find, id holds
    // R.id.wolf_catalog_retry and the message ends with id/wolf_catalog_retry. The top-bar binding
    // built earlier is dropped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
