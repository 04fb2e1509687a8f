/*
 * Gives typed access to the nine required child views of the fragment_unified_details layout,
 * whose root is a CoordinatorLayout. Both inflate overloads funnel into bind. bind resolves the
 * ids in a fixed order and passes the results to the private constructor. The instance then keeps
 * the same view references for its whole life, one binding per inflated tree.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.elvarex.cloudstream3.R;

public final class FragmentUnifiedDetailsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Looked up through R.id.settings_toolbar, the same constant FragmentUnifiedSearchBinding uses,
   * because ids are shared across layouts by name.
   */
  @NonNull
  public final MaterialToolbar settingsToolbar;

  @NonNull
  public final AppBarLayout unifiedDetailsAppbar;

  @NonNull
  public final TextView unifiedDetailsPlot;

  @NonNull
  public final ImageView unifiedDetailsPoster;

  @NonNull
  public final ProgressBar unifiedDetailsProgress;

  @NonNull
  public final TextView unifiedDetailsProviders;

  @NonNull
  public final TextView unifiedDetailsStatus;

  @NonNull
  public final TextView unifiedDetailsTitle;

  @NonNull
  public final RecyclerView unifiedEpisodeRecycler;

  /**
   * Only stores references. Four arguments are TextViews in a row, so the order must match the
   * call in bind exactly; a swap would compile and leave fields on the wrong labels.
   */
  private FragmentUnifiedDetailsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialToolbar settingsToolbar, @NonNull AppBarLayout unifiedDetailsAppbar,
      @NonNull TextView unifiedDetailsPlot, @NonNull ImageView unifiedDetailsPoster,
      @NonNull ProgressBar unifiedDetailsProgress, @NonNull TextView unifiedDetailsProviders,
      @NonNull TextView unifiedDetailsStatus, @NonNull TextView unifiedDetailsTitle,
      @NonNull RecyclerView unifiedEpisodeRecycler) {
    this.rootView = rootView;
    this.settingsToolbar = settingsToolbar;
    this.unifiedDetailsAppbar = unifiedDetailsAppbar;
    this.unifiedDetailsPlot = unifiedDetailsPlot;
    this.unifiedDetailsPoster = unifiedDetailsPoster;
    this.unifiedDetailsProgress = unifiedDetailsProgress;
    this.unifiedDetailsProviders = unifiedDetailsProviders;
    this.unifiedDetailsStatus = unifiedDetailsStatus;
    this.unifiedDetailsTitle = unifiedDetailsTitle;
    this.unifiedEpisodeRecycler = unifiedEpisodeRecycler;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUnifiedDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root receives no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUnifiedDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the returned view is the layout root, which bind casts to
    // CoordinatorLayout; attaching here would hand back the parent instead.
    View root = inflater.inflate(R.layout.fragment_unified_details, parent, false);
    // Requires a non-null parent when attachToParent is true, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUnifiedDetailsBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Nine lookups in the order written, stopping at the first null. If both unified_details_plot
    // and unified_episode_recycler are absent, only the plot is named.
    missingId: {
      id = R.id.settings_toolbar;
      // A view of a different class under this id fails with a ClassCastException at this
      // assignment, not as a missing view.
      MaterialToolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      id = R.id.unified_details_appbar;
      AppBarLayout unifiedDetailsAppbar = ViewBindings.findChildViewById(rootView, id);
      if (unifiedDetailsAppbar == null) {
        break missingId;
      }

      id = R.id.unified_details_plot;
      TextView unifiedDetailsPlot = ViewBindings.findChildViewById(rootView, id);
      if (unifiedDetailsPlot == null) {
        break missingId;
      }

      id = R.id.unified_details_poster;
      ImageView unifiedDetailsPoster = ViewBindings.findChildViewById(rootView, id);
      if (unifiedDetailsPoster == null) {
        break missingId;
      }

      id = R.id.unified_details_progress;
      ProgressBar unifiedDetailsProgress = ViewBindings.findChildViewById(rootView, id);
      if (unifiedDetailsProgress == null) {
        break missingId;
      }

      id = R.id.unified_details_providers;
      TextView unifiedDetailsProviders = ViewBindings.findChildViewById(rootView, id);
      if (unifiedDetailsProviders == null) {
        break missingId;
      }

      id = R.id.unified_details_status;
      TextView unifiedDetailsStatus = ViewBindings.findChildViewById(rootView, id);
      if (unifiedDetailsStatus == null) {
        break missingId;
      }

      id = R.id.unified_details_title;
      TextView unifiedDetailsTitle = ViewBindings.findChildViewById(rootView, id);
      if (unifiedDetailsTitle == null) {
        break missingId;
      }

      id = R.id.unified_episode_recycler;
      RecyclerView unifiedEpisodeRecycler = ViewBindings.findChildViewById(rootView, id);
      if (unifiedEpisodeRecycler == null) {
        break missingId;
      }

      // The cast requires a CoordinatorLayout root; any other root type throws ClassCastException
      // even when all nine children exist.
      return new FragmentUnifiedDetailsBinding((CoordinatorLayout) rootView, settingsToolbar,
          unifiedDetailsAppbar, unifiedDetailsPlot, unifiedDetailsPoster, unifiedDetailsProgress,
          unifiedDetailsProviders, unifiedDetailsStatus, unifiedDetailsTitle,
          unifiedEpisodeRecycler);
    }
    // getResourceName yields the package:type/entry name, so the message reads like Missing
    // required view with ID: <package>:id/unified_details_plot.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
