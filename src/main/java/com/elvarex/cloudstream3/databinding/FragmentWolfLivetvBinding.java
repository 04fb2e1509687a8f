/*
 * Binds the fragment_wolf_livetv layout to typed, final view references. The two-argument inflate
 * loads the layout detached, attaches it only when asked, and hands the root to bind. bind looks
 * up each id beneath that root and passes the results to the private constructor, or throws once
 * an id is absent. The included top bar is wrapped in its own WolfTopNavBinding rather than kept
 * as a View, and nothing changes after construction.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** Holds the views of fragment_wolf_livetv: the top bar, the sidebar, the search box, the heading and the grid. */
public final class FragmentWolfLivetvBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; it is the same view bind received, held as a LinearLayout
   * because bind casts it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds what WolfTopNavBinding.bind returned for the view under animetv_top_nav, so callers
   * reach the bar through that binding, not a raw View.
   */
  @NonNull
  public final WolfTopNavBinding animetvTopNav;

  @NonNull
  public final RecyclerView wolfLiveGrid;

  @NonNull
  public final TextView wolfLiveMessage;

  @NonNull
  public final ProgressBar wolfLiveProgress;

  @NonNull
  public final ProgressBar wolfLiveRefreshing;

  @NonNull
  public final EditText wolfLiveSearch;

  @NonNull
  public final TextView wolfLiveSectionSub;

  @NonNull
  public final TextView wolfLiveSectionTitle;

  @NonNull
  public final RecyclerView wolfLiveSidebar;

  /**
   * Private, so an instance exists only after bind has found every id; none of the arguments can
   * be null by then.
   */
  private FragmentWolfLivetvBinding(@NonNull LinearLayout rootView, @NonNull WolfTopNavBinding animetvTopNav, @NonNull RecyclerView wolfLiveGrid, @NonNull TextView wolfLiveMessage, @NonNull ProgressBar wolfLiveProgress, @NonNull ProgressBar wolfLiveRefreshing, @NonNull EditText wolfLiveSearch, @NonNull TextView wolfLiveSectionSub, @NonNull TextView wolfLiveSectionTitle, @NonNull RecyclerView wolfLiveSidebar) {
    this.rootView = rootView;
    this.animetvTopNav = animetvTopNav;
    this.wolfLiveGrid = wolfLiveGrid;
    this.wolfLiveMessage = wolfLiveMessage;
    this.wolfLiveProgress = wolfLiveProgress;
    this.wolfLiveRefreshing = wolfLiveRefreshing;
    this.wolfLiveSearch = wolfLiveSearch;
    this.wolfLiveSectionSub = wolfLiveSectionSub;
    this.wolfLiveSectionTitle = wolfLiveSectionTitle;
    this.wolfLiveSidebar = wolfLiveSidebar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWolfLivetvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWolfLivetvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but false lets the parent shape the root's layout params while
    // attaching stays a separate, optional step below.
    View root = inflater.inflate(R.layout.fragment_wolf_livetv, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** Ids are checked in field order. The first one missing is named in the NullPointerException. */
  @NonNull
  public static FragmentWolfLivetvBinding bind(@NonNull View rootView) {
    // Every lookup sets id before searching, so after a break id still names the view that was not
    // found.
    int id;
    missingId: {
      id = R.id.animetv_top_nav;
      // findChildViewById searches the views below rootView and returns null when no view carries
      // the id.
      View animetvTopNav = ViewBindings.findChildViewById(rootView, id);
      if (animetvTopNav == null) {
        break missingId;
      }
      WolfTopNavBinding binding_animetvTopNav = WolfTopNavBinding.bind(animetvTopNav);

      id = R.id.wolf_live_grid;
      RecyclerView wolfLiveGrid = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveGrid == null) {
        break missingId;
      }

      id = R.id.wolf_live_message;
      TextView wolfLiveMessage = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveMessage == null) {
        break missingId;
      }

      id = R.id.wolf_live_progress;
      ProgressBar wolfLiveProgress = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveProgress == null) {
        break missingId;
      }

      id = R.id.wolf_live_refreshing;
      ProgressBar wolfLiveRefreshing = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveRefreshing == null) {
        break missingId;
      }

      id = R.id.wolf_live_search;
      EditText wolfLiveSearch = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveSearch == null) {
        break missingId;
      }

      id = R.id.wolf_live_section_sub;
      TextView wolfLiveSectionSub = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveSectionSub == null) {
        break missingId;
      }

      id = R.id.wolf_live_section_title;
      TextView wolfLiveSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveSectionTitle == null) {
        break missingId;
      }

      id = R.id.wolf_live_sidebar;
      RecyclerView wolfLiveSidebar = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveSidebar == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; with any other root type this line throws a
      // ClassCastException even though every id was found.
      return new FragmentWolfLivetvBinding((LinearLayout) rootView, binding_animetvTopNav, wolfLiveGrid, wolfLiveMessage, wolfLiveProgress, wolfLiveRefreshing, wolfLiveSearch, wolfLiveSectionSub, wolfLiveSectionTitle, wolfLiveSidebar);
    }
    // Reached only by a break. If wolf_live_search were missing, the five lookups before it
    // succeed, id is left at R.id.wolf_live_search, and its resource name goes into the message,
    // while the views found so far are dropped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
