/*
 * Inflates the fragment_animetv_details layout and gathers 21 of its descendants, including
 * images, text, buttons, a RecyclerView, layout containers and a progress bar, into one object
 * under a NestedScrollView root. inflate creates the view tree detached, attaches it by hand if
 * asked, and then always goes through bind. bind resolves each id directly from the root in field
 * order and stops at the first one it cannot find, throwing NullPointerException with that id's
 * resource name. So a returned binding has every field filled and no partial object is ever built.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvarex.cloudstream3.R;

/** Holds the views of fragment_animetv_details. */
public final class FragmentAnimetvDetailsBinding implements ViewBinding {
  /**
   * bind casts the root to NestedScrollView only after all 21 lookups pass, so a layout with a
   * different top element fails late with ClassCastException and not with the missing-view
   * message.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageView animetvDetailsBackdrop;

  @NonNull
  public final TextView animetvDetailsEpisodeCount;

  @NonNull
  public final TextView animetvDetailsEpisodeOrder;

  @NonNull
  public final RecyclerView animetvDetailsEpisodes;

  @NonNull
  public final LinearLayout animetvDetailsEpisodesHeader;

  @NonNull
  public final LinearLayout animetvDetailsGenres;

  @NonNull
  public final TextView animetvDetailsMeta;

  @NonNull
  public final Button animetvDetailsMylist;

  @NonNull
  public final Button animetvDetailsPlay;

  @NonNull
  public final TextView animetvDetailsPlot;

  @NonNull
  public final ImageView animetvDetailsPoster;

  @NonNull
  public final ProgressBar animetvDetailsProgress;

  /**
   * The seasons row and its horizontal scroller have separate ids and are looked up separately
   * from the root, so renaming either one in the layout breaks bind.
   */
  @NonNull
  public final LinearLayout animetvDetailsSeasons;

  @NonNull
  public final HorizontalScrollView animetvDetailsSeasonsScroll;

  @NonNull
  public final Button animetvDetailsSources;

  @NonNull
  public final TextView animetvDetailsStatus;

  @NonNull
  public final TextView animetvDetailsTitle;

  @NonNull
  public final LinearLayout animetvDetailsUpcoming;

  @NonNull
  public final TextView animetvDetailsUpcomingEpisode;

  @NonNull
  public final TextView animetvDetailsUpcomingNext;

  @NonNull
  public final TextView animetvDetailsUpcomingSource;

  /**
   * Arguments are matched by position, and many share a type (nine TextViews, four LinearLayouts,
   * three Buttons). Two same-typed arguments swapped here or at the call in bind would compile and
   * quietly point fields at the wrong views.
   */
  private FragmentAnimetvDetailsBinding(@NonNull NestedScrollView rootView, @NonNull ImageView animetvDetailsBackdrop, @NonNull TextView animetvDetailsEpisodeCount, @NonNull TextView animetvDetailsEpisodeOrder, @NonNull RecyclerView animetvDetailsEpisodes, @NonNull LinearLayout animetvDetailsEpisodesHeader, @NonNull LinearLayout animetvDetailsGenres, @NonNull TextView animetvDetailsMeta, @NonNull Button animetvDetailsMylist, @NonNull Button animetvDetailsPlay, @NonNull TextView animetvDetailsPlot, @NonNull ImageView animetvDetailsPoster, @NonNull ProgressBar animetvDetailsProgress, @NonNull LinearLayout animetvDetailsSeasons, @NonNull HorizontalScrollView animetvDetailsSeasonsScroll, @NonNull Button animetvDetailsSources, @NonNull TextView animetvDetailsStatus, @NonNull TextView animetvDetailsTitle, @NonNull LinearLayout animetvDetailsUpcoming, @NonNull TextView animetvDetailsUpcomingEpisode, @NonNull TextView animetvDetailsUpcomingNext, @NonNull TextView animetvDetailsUpcomingSource) {
    this.rootView = rootView;
    this.animetvDetailsBackdrop = animetvDetailsBackdrop;
    this.animetvDetailsEpisodeCount = animetvDetailsEpisodeCount;
    this.animetvDetailsEpisodeOrder = animetvDetailsEpisodeOrder;
    this.animetvDetailsEpisodes = animetvDetailsEpisodes;
    this.animetvDetailsEpisodesHeader = animetvDetailsEpisodesHeader;
    this.animetvDetailsGenres = animetvDetailsGenres;
    this.animetvDetailsMeta = animetvDetailsMeta;
    this.animetvDetailsMylist = animetvDetailsMylist;
    this.animetvDetailsPlay = animetvDetailsPlay;
    this.animetvDetailsPlot = animetvDetailsPlot;
    this.animetvDetailsPoster = animetvDetailsPoster;
    this.animetvDetailsProgress = animetvDetailsProgress;
    this.animetvDetailsSeasons = animetvDetailsSeasons;
    this.animetvDetailsSeasonsScroll = animetvDetailsSeasonsScroll;
    this.animetvDetailsSources = animetvDetailsSources;
    this.animetvDetailsStatus = animetvDetailsStatus;
    this.animetvDetailsTitle = animetvDetailsTitle;
    this.animetvDetailsUpcoming = animetvDetailsUpcoming;
    this.animetvDetailsUpcomingEpisode = animetvDetailsUpcomingEpisode;
    this.animetvDetailsUpcomingNext = animetvDetailsUpcomingNext;
    this.animetvDetailsUpcomingSource = animetvDetailsUpcomingSource;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAnimetvDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is inflated with no container layout params. Callers that
    // already have the container should use the three-argument overload.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAnimetvDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater, which keeps the return value the layout
    // root that bind needs. When the flag is true the root is added to parent here, and a null
    // parent then throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_animetv_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAnimetvDetailsBinding bind(@NonNull View rootView) {
    int id;
    // The 21 lookups run in the same order as the fields. Each one sets id before searching, so a
    // break always leaves id on the view that was not found.
    missingId: {
      id = R.id.animetv_details_backdrop;
      // The lookup's return type comes from the variable it is assigned to. A view that exists
      // under this id but has an incompatible type throws ClassCastException here, not the
      // NullPointerException below. Example: an id that names a TextView in the layout fails this
      // line.
      ImageView animetvDetailsBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsBackdrop == null) {
        break missingId;
      }

      id = R.id.animetv_details_episode_count;
      TextView animetvDetailsEpisodeCount = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsEpisodeCount == null) {
        break missingId;
      }

      id = R.id.animetv_details_episode_order;
      TextView animetvDetailsEpisodeOrder = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsEpisodeOrder == null) {
        break missingId;
      }

      id = R.id.animetv_details_episodes;
      RecyclerView animetvDetailsEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsEpisodes == null) {
        break missingId;
      }

      id = R.id.animetv_details_episodes_header;
      LinearLayout animetvDetailsEpisodesHeader = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsEpisodesHeader == null) {
        break missingId;
      }

      id = R.id.animetv_details_genres;
      LinearLayout animetvDetailsGenres = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsGenres == null) {
        break missingId;
      }

      id = R.id.animetv_details_meta;
      TextView animetvDetailsMeta = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsMeta == null) {
        break missingId;
      }

      id = R.id.animetv_details_mylist;
      Button animetvDetailsMylist = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsMylist == null) {
        break missingId;
      }

      id = R.id.animetv_details_play;
      Button animetvDetailsPlay = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsPlay == null) {
        break missingId;
      }

      id = R.id.animetv_details_plot;
      TextView animetvDetailsPlot = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsPlot == null) {
        break missingId;
      }

      id = R.id.animetv_details_poster;
      ImageView animetvDetailsPoster = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsPoster == null) {
        break missingId;
      }

      id = R.id.animetv_details_progress;
      ProgressBar animetvDetailsProgress = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsProgress == null) {
        break missingId;
      }

      id = R.id.animetv_details_seasons;
      LinearLayout animetvDetailsSeasons = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsSeasons == null) {
        break missingId;
      }

      id = R.id.animetv_details_seasons_scroll;
      HorizontalScrollView animetvDetailsSeasonsScroll = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsSeasonsScroll == null) {
        break missingId;
      }

      id = R.id.animetv_details_sources;
      Button animetvDetailsSources = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsSources == null) {
        break missingId;
      }

      id = R.id.animetv_details_status;
      TextView animetvDetailsStatus = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsStatus == null) {
        break missingId;
      }

      id = R.id.animetv_details_title;
      TextView animetvDetailsTitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsTitle == null) {
        break missingId;
      }

      id = R.id.animetv_details_upcoming;
      LinearLayout animetvDetailsUpcoming = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsUpcoming == null) {
        break missingId;
      }

      id = R.id.animetv_details_upcoming_episode;
      TextView animetvDetailsUpcomingEpisode = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsUpcomingEpisode == null) {
        break missingId;
      }

      id = R.id.animetv_details_upcoming_next;
      TextView animetvDetailsUpcomingNext = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsUpcomingNext == null) {
        break missingId;
      }

      id = R.id.animetv_details_upcoming_source;
      TextView animetvDetailsUpcomingSource = ViewBindings.findChildViewById(rootView, id);
      if (animetvDetailsUpcomingSource == null) {
        break missingId;
      }

      // All lookups succeeded by this point, so the constructor receives 21 non-null views. The
      // only remaining failure is the root cast.
      return new FragmentAnimetvDetailsBinding((NestedScrollView) rootView, animetvDetailsBackdrop, animetvDetailsEpisodeCount, animetvDetailsEpisodeOrder, animetvDetailsEpisodes, animetvDetailsEpisodesHeader, animetvDetailsGenres, animetvDetailsMeta, animetvDetailsMylist, animetvDetailsPlay, animetvDetailsPlot, animetvDetailsPoster, animetvDetailsProgress, animetvDetailsSeasons, animetvDetailsSeasonsScroll, animetvDetailsSources, animetvDetailsStatus, animetvDetailsTitle, animetvDetailsUpcoming, animetvDetailsUpcomingEpisode, animetvDetailsUpcomingNext, animetvDetailsUpcomingSource);
    }
    // Example: if the poster is the first id the search cannot find, the ten views before it were
    // found and discarded, id is R.id.animetv_details_poster, and the message ends with
    // id/animetv_details_poster.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
