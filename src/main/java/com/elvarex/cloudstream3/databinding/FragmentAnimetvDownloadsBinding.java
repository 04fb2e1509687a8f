/*
 * Wraps the downloads screen's view tree in one object that holds typed references to its four
 * child views and to a nested binding for the included top navigation. Both inflate overloads
 * build the tree from R.layout.fragment_animetv_downloads and pass its root to bind. bind looks up
 * each required child by id and turns the navigation view into a WolfTopNavBinding. Only when
 * every lookup succeeds does it call the private constructor. Callers either inflate a new tree or
 * bind one that already exists, then use the public fields and getRoot.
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

public final class FragmentAnimetvDownloadsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout animetvDownloadsEmpty;

  @NonNull
  public final RecyclerView animetvDownloadsList;

  @NonNull
  public final ProgressBar animetvDownloadsProgress;

  @NonNull
  public final TextView animetvDownloadsSummary;

  @NonNull
  public final WolfTopNavBinding animetvTopNav;

  /**
   * Only bind calls this, and only after every lookup has returned a view, so each field is
   * non-null for the object's whole life.
   */
  private FragmentAnimetvDownloadsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout animetvDownloadsEmpty, @NonNull RecyclerView animetvDownloadsList,
      @NonNull ProgressBar animetvDownloadsProgress, @NonNull TextView animetvDownloadsSummary,
      @NonNull WolfTopNavBinding animetvTopNav) {
    this.rootView = rootView;
    this.animetvDownloadsEmpty = animetvDownloadsEmpty;
    this.animetvDownloadsList = animetvDownloadsList;
    this.animetvDownloadsProgress = animetvDownloadsProgress;
    this.animetvDownloadsSummary = animetvDownloadsSummary;
    this.animetvTopNav = animetvTopNav;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAnimetvDownloadsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation always passes false for attachToRoot, so parent only supplies layout parameters.
   * Attaching is a separate addView, which means attachToParent true needs a non-null parent.
   */
  @NonNull
  public static FragmentAnimetvDownloadsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_animetv_downloads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children are looked up in a fixed order: empty view, list, progress, summary, then top nav.
   * The first one not found ends the search, so one error names a single id even when several are
   * missing.
   */
  @NonNull
  public static FragmentAnimetvDownloadsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.animetv_downloads_empty;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and finds nothing if rootView is not a ViewGroup.
      LinearLayout animetvDownloadsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (animetvDownloadsEmpty == null) {
        break missingId;
      }

      id = R.id.animetv_downloads_list;
      RecyclerView animetvDownloadsList = ViewBindings.findChildViewById(rootView, id);
      if (animetvDownloadsList == null) {
        break missingId;
      }

      id = R.id.animetv_downloads_progress;
      ProgressBar animetvDownloadsProgress = ViewBindings.findChildViewById(rootView, id);
      if (animetvDownloadsProgress == null) {
        break missingId;
      }

      id = R.id.animetv_downloads_summary;
      TextView animetvDownloadsSummary = ViewBindings.findChildViewById(rootView, id);
      if (animetvDownloadsSummary == null) {
        break missingId;
      }

      id = R.id.animetv_top_nav;
      View animetvTopNav = ViewBindings.findChildViewById(rootView, id);
      if (animetvTopNav == null) {
        break missingId;
      }
      // The included layout is found as a plain View and handed to its own binding, which then
      // does its own lookups within that subtree.
      WolfTopNavBinding binding_animetvTopNav = WolfTopNavBinding.bind(animetvTopNav);

      // The cast needs the layout root to be a LinearLayout. Any other root type fails here with
      // ClassCastException instead of the missing-view message.
      return new FragmentAnimetvDownloadsBinding((LinearLayout) rootView, animetvDownloadsEmpty,
          animetvDownloadsList, animetvDownloadsProgress, animetvDownloadsSummary,
          binding_animetvTopNav);
    }
    // Reached only through break, so id still holds the lookup that failed, and getResourceName
    // turns it into a package:id/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
