/*
 * Binds the required views of the fragment_unified_search layout to final public fields under a
 * CoordinatorLayout root, covering the search field, the results list and the widgets that report
 * progress and status. Both inflate overloads always delegate to bind. bind checks each id in a
 * fixed order and either builds the instance or throws an error naming the first absent view.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.elvarex.cloudstream3.R;

public final class FragmentUnifiedSearchBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialToolbar settingsToolbar;

  @NonNull
  public final Button unifiedRefreshProviders;

  @NonNull
  public final AppBarLayout unifiedSearchAppbar;

  @NonNull
  public final ProgressBar unifiedSearchProgress;

  @NonNull
  public final RecyclerView unifiedSearchRecycler;

  @NonNull
  public final TextView unifiedSearchStatus;

  /**
   * Typed as the AppCompat SearchView, not android.widget.SearchView; the layout must declare the
   * matching class or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final SearchView unifiedSearchView;

  private FragmentUnifiedSearchBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialToolbar settingsToolbar, @NonNull Button unifiedRefreshProviders,
      @NonNull AppBarLayout unifiedSearchAppbar, @NonNull ProgressBar unifiedSearchProgress,
      @NonNull RecyclerView unifiedSearchRecycler, @NonNull TextView unifiedSearchStatus,
      @NonNull SearchView unifiedSearchView) {
    this.rootView = rootView;
    this.settingsToolbar = settingsToolbar;
    this.unifiedRefreshProviders = unifiedRefreshProviders;
    this.unifiedSearchAppbar = unifiedSearchAppbar;
    this.unifiedSearchProgress = unifiedSearchProgress;
    this.unifiedSearchRecycler = unifiedSearchRecycler;
    this.unifiedSearchStatus = unifiedSearchStatus;
    this.unifiedSearchView = unifiedSearchView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUnifiedSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_* attributes produce no layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUnifiedSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the layout root, not the parent, reaches bind for its CoordinatorLayout
    // cast.
    View root = inflater.inflate(R.layout.fragment_unified_search, parent, false);
    // attachToParent true needs a non-null parent; otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUnifiedSearchBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Checking stops at the first gap. If unified_refresh_providers is absent, it is the one named
    // even when every later view exists.
    missingId: {
      id = R.id.settings_toolbar;
      MaterialToolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      id = R.id.unified_refresh_providers;
      Button unifiedRefreshProviders = ViewBindings.findChildViewById(rootView, id);
      if (unifiedRefreshProviders == null) {
        break missingId;
      }

      id = R.id.unified_search_appbar;
      AppBarLayout unifiedSearchAppbar = ViewBindings.findChildViewById(rootView, id);
      if (unifiedSearchAppbar == null) {
        break missingId;
      }

      id = R.id.unified_search_progress;
      ProgressBar unifiedSearchProgress = ViewBindings.findChildViewById(rootView, id);
      if (unifiedSearchProgress == null) {
        break missingId;
      }

      id = R.id.unified_search_recycler;
      RecyclerView unifiedSearchRecycler = ViewBindings.findChildViewById(rootView, id);
      if (unifiedSearchRecycler == null) {
        break missingId;
      }

      id = R.id.unified_search_status;
      TextView unifiedSearchStatus = ViewBindings.findChildViewById(rootView, id);
      if (unifiedSearchStatus == null) {
        break missingId;
      }

      id = R.id.unified_search_view;
      SearchView unifiedSearchView = ViewBindings.findChildViewById(rootView, id);
      if (unifiedSearchView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a CoordinatorLayout, even after all
      // seven lookups succeed.
      return new FragmentUnifiedSearchBinding((CoordinatorLayout) rootView, settingsToolbar,
          unifiedRefreshProviders, unifiedSearchAppbar, unifiedSearchProgress,
          unifiedSearchRecycler, unifiedSearchStatus, unifiedSearchView);
    }
    // The message carries the full package:type/entry resource name of the id held when the block
    // was left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
