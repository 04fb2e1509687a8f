/*
 * Wraps the my-list screen's view tree in one object holding typed references to its five child
 * views and to a nested WolfTopNavBinding for the included top navigation. Both inflate overloads
 * build the tree from R.layout.fragment_animetv_mylist and hand the root to bind. bind finds each
 * child by id, checks each for null and builds the navigation binding. If every lookup succeeds it
 * calls the private constructor; if not, it throws with the name of the first id it failed to
 * find. Callers then use the public fields and getRoot.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

public final class FragmentAnimetvMylistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout animetvMylistEmpty;

  @NonNull
  public final ProgressBar animetvMylistProgress;

  @NonNull
  public final RecyclerView animetvMylistRecycler;

  @NonNull
  public final TextView animetvMylistSummary;

  @NonNull
  public final TextView animetvMylistTitle;

  @NonNull
  public final WolfTopNavBinding animetvTopNav;

  /**
   * bind is the only caller, after all six lookups have succeeded, so every field is non-null once
   * the object exists.
   */
  private FragmentAnimetvMylistBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout animetvMylistEmpty, @NonNull ProgressBar animetvMylistProgress,
      @NonNull RecyclerView animetvMylistRecycler, @NonNull TextView animetvMylistSummary,
      @NonNull TextView animetvMylistTitle, @NonNull WolfTopNavBinding animetvTopNav) {
    this.rootView = rootView;
    this.animetvMylistEmpty = animetvMylistEmpty;
    this.animetvMylistProgress = animetvMylistProgress;
    this.animetvMylistRecycler = animetvMylistRecycler;
    this.animetvMylistSummary = animetvMylistSummary;
    this.animetvMylistTitle = animetvMylistTitle;
    this.animetvTopNav = animetvTopNav;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAnimetvMylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot is always false, so the parent only shapes layout parameters. Attaching is done
   * with addView afterwards, which requires a non-null parent whenever attachToParent is true.
   */
  @NonNull
  public static FragmentAnimetvMylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_animetv_mylist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup order is empty view, progress, recycler, summary, title, then top nav. Because the
   * search stops at the first miss, a layout missing both summary and title reports only summary.
   */
  @NonNull
  public static FragmentAnimetvMylistBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.animetv_mylist_empty;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null for a root that is not a ViewGroup.
      LinearLayout animetvMylistEmpty = ViewBindings.findChildViewById(rootView, id);
      if (animetvMylistEmpty == null) {
        break missingId;
      }

      id = R.id.animetv_mylist_progress;
      ProgressBar animetvMylistProgress = ViewBindings.findChildViewById(rootView, id);
      if (animetvMylistProgress == null) {
        break missingId;
      }

      id = R.id.animetv_mylist_recycler;
      RecyclerView animetvMylistRecycler = ViewBindings.findChildViewById(rootView, id);
      if (animetvMylistRecycler == null) {
        break missingId;
      }

      id = R.id.animetv_mylist_summary;
      TextView animetvMylistSummary = ViewBindings.findChildViewById(rootView, id);
      if (animetvMylistSummary == null) {
        break missingId;
      }

      id = R.id.animetv_mylist_title;
      TextView animetvMylistTitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvMylistTitle == null) {
        break missingId;
      }

      id = R.id.animetv_top_nav;
      // Other screens look up the same animetv_top_nav id. Each search stays beneath its own
      // rootView, so this binding finds only this layout's copy.
      View animetvTopNav = ViewBindings.findChildViewById(rootView, id);
      if (animetvTopNav == null) {
        break missingId;
      }
      WolfTopNavBinding binding_animetvTopNav = WolfTopNavBinding.bind(animetvTopNav);

      // The root must be a LinearLayout. A different root type fails at this cast with
      // ClassCastException, not with the missing-view message.
      return new FragmentAnimetvMylistBinding((LinearLayout) rootView, animetvMylistEmpty,
          animetvMylistProgress, animetvMylistRecycler, animetvMylistSummary, animetvMylistTitle,
          binding_animetvTopNav);
    }
    // Reached only through break, with id holding the lookup that failed. getResourceName turns it
    // into a package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
