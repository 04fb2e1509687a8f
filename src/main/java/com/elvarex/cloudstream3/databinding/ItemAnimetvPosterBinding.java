/*
 * Binds the views of one poster card layout to typed fields. inflate builds the layout and passes
 * its root to bind, which looks up each child by id and hands them all to the private constructor.
 * The root is cast to LinearLayout, so a layout with any other root type fails in bind with
 * ClassCastException. Callers reach the card's parts through the public final fields and the whole
 * card through getRoot.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** A poster card (item_animetv_poster): poster with badges and progress, title and subtitle. */
public final class ItemAnimetvPosterBinding implements ViewBinding {
  /**
   * Root of the inflated card; it stays private and is reached only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView animetvPoster;

  @NonNull
  public final TextView animetvPosterFav;

  @NonNull
  public final ImageView animetvPosterPlay;

  @NonNull
  public final TextView animetvPosterSubtitle;

  @NonNull
  public final TextView animetvPosterTitle;

  @NonNull
  public final ProgressBar animetvPosterWatchProgress;

  @NonNull
  public final TextView animetvPosterWatched;

  private ItemAnimetvPosterBinding(@NonNull LinearLayout rootView, @NonNull ImageView animetvPoster, @NonNull TextView animetvPosterFav, @NonNull ImageView animetvPosterPlay, @NonNull TextView animetvPosterSubtitle, @NonNull TextView animetvPosterTitle, @NonNull ProgressBar animetvPosterWatchProgress, @NonNull TextView animetvPosterWatched) {
    this.rootView = rootView;
    this.animetvPoster = animetvPoster;
    this.animetvPosterFav = animetvPosterFav;
    this.animetvPosterPlay = animetvPosterPlay;
    this.animetvPosterSubtitle = animetvPosterSubtitle;
    this.animetvPosterTitle = animetvPosterTitle;
    this.animetvPosterWatchProgress = animetvPosterWatchProgress;
    this.animetvPosterWatched = animetvPosterWatched;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAnimetvPosterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the card gets no layout params from a container until whoever
    // adds it supplies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAnimetvPosterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The third argument is always false, so parent only supplies layout params. Attaching is done
    // by addView afterwards, which keeps the returned root the card itself rather than the parent.
    View root = inflater.inflate(R.layout.item_animetv_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** Ids are checked in field order; the first one missing is named in the exception. */
  @NonNull
  public static ItemAnimetvPosterBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup break out while id still holds the id that failed.
    // For example, if only the title view is missing, the first four lookups succeed and id equals
    // R.id.animetv_poster_title when the block is left.
    missingId: {
      id = R.id.animetv_poster;
      ImageView animetvPoster = ViewBindings.findChildViewById(rootView, id);
      if (animetvPoster == null) {
        break missingId;
      }

      id = R.id.animetv_poster_fav;
      TextView animetvPosterFav = ViewBindings.findChildViewById(rootView, id);
      if (animetvPosterFav == null) {
        break missingId;
      }

      id = R.id.animetv_poster_play;
      ImageView animetvPosterPlay = ViewBindings.findChildViewById(rootView, id);
      if (animetvPosterPlay == null) {
        break missingId;
      }

      id = R.id.animetv_poster_subtitle;
      TextView animetvPosterSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvPosterSubtitle == null) {
        break missingId;
      }

      id = R.id.animetv_poster_title;
      TextView animetvPosterTitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvPosterTitle == null) {
        break missingId;
      }

      id = R.id.animetv_poster_watch_progress;
      ProgressBar animetvPosterWatchProgress = ViewBindings.findChildViewById(rootView, id);
      if (animetvPosterWatchProgress == null) {
        break missingId;
      }

      id = R.id.animetv_poster_watched;
      TextView animetvPosterWatched = ViewBindings.findChildViewById(rootView, id);
      if (animetvPosterWatched == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded.
      return new ItemAnimetvPosterBinding((LinearLayout) rootView, animetvPoster, animetvPosterFav, animetvPosterPlay, animetvPosterSubtitle, animetvPosterTitle, animetvPosterWatchProgress, animetvPosterWatched);
    }
    // Runs only after a break. getResourceName turns the numeric id into its full
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
