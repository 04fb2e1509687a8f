/*
 * Binds the episode item layout: a LinearLayout root with twelve required children, including two
 * distinct ProgressBar fields and a FrameLayout download container. inflate creates the tree and
 * passes it to bind. bind looks up every id in a fixed order and returns a binding only when all
 * twelve exist; otherwise it throws a NullPointerException that names the first missing id. The
 * binding holds references only and sets no text, progress or listeners.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvarex.cloudstream3.R;

/** Holds the views of item_animetv_episode. */
public final class ItemAnimetvEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView animetvEpDelete;

  /**
   * A FrameLayout container. The download icon, percentage and progress fields are found from the
   * root rather than from this container, so binding succeeds wherever they sit in the tree.
   */
  @NonNull
  public final FrameLayout animetvEpDownload;

  @NonNull
  public final ImageView animetvEpDownloadIcon;

  @NonNull
  public final TextView animetvEpDownloadPct;

  @NonNull
  public final ProgressBar animetvEpDownloadProgress;

  @NonNull
  public final TextView animetvEpNumber;

  @NonNull
  public final LinearLayout animetvEpPlayArea;

  @NonNull
  public final ImageView animetvEpPlayIcon;

  /**
   * Separate from animetvEpDownloadProgress; the two are looked up by different ids, so updating
   * one never affects the other.
   */
  @NonNull
  public final ProgressBar animetvEpProgress;

  @NonNull
  public final TextView animetvEpStatus;

  @NonNull
  public final TextView animetvEpTitle;

  @NonNull
  public final ImageView animetvEpWatched;

  /**
   * Private. bind is its only caller and supplies twelve non-null views in the same order as the
   * fields.
   */
  private ItemAnimetvEpisodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView animetvEpDelete, @NonNull FrameLayout animetvEpDownload, @NonNull ImageView animetvEpDownloadIcon, @NonNull TextView animetvEpDownloadPct, @NonNull ProgressBar animetvEpDownloadProgress, @NonNull TextView animetvEpNumber, @NonNull LinearLayout animetvEpPlayArea, @NonNull ImageView animetvEpPlayIcon, @NonNull ProgressBar animetvEpProgress, @NonNull TextView animetvEpStatus, @NonNull TextView animetvEpTitle, @NonNull ImageView animetvEpWatched) {
    this.rootView = rootView;
    this.animetvEpDelete = animetvEpDelete;
    this.animetvEpDownload = animetvEpDownload;
    this.animetvEpDownloadIcon = animetvEpDownloadIcon;
    this.animetvEpDownloadPct = animetvEpDownloadPct;
    this.animetvEpDownloadProgress = animetvEpDownloadProgress;
    this.animetvEpNumber = animetvEpNumber;
    this.animetvEpPlayArea = animetvEpPlayArea;
    this.animetvEpPlayIcon = animetvEpPlayIcon;
    this.animetvEpProgress = animetvEpProgress;
    this.animetvEpStatus = animetvEpStatus;
    this.animetvEpTitle = animetvEpTitle;
    this.animetvEpWatched = animetvEpWatched;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAnimetvEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attach false, which gives a detached root without parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAnimetvEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the root itself; with true it would return the
    // parent, and bind would receive the parent instead.
    View root = inflater.inflate(R.layout.item_animetv_episode, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true; otherwise this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAnimetvEpisodeBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes id before searching, so after a break id names the failed view. Ids are
    // checked in alphabetical order: with both download and title missing, animetv_ep_download is
    // reported.
    missingId: {
      id = R.id.animetv_ep_delete;
      ImageView animetvEpDelete = ViewBindings.findChildViewById(rootView, id);
      if (animetvEpDelete == null) {
        break missingId;
      }

      id = R.id.animetv_ep_download;
      FrameLayout animetvEpDownload = ViewBindings.findChildViewById(rootView, id);
      if (animetvEpDownload == null) {
        break missingId;
      }

      id = R.id.animetv_ep_download_icon;
      ImageView animetvEpDownloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (animetvEpDownloadIcon == null) {
        break missingId;
      }

      id = R.id.animetv_ep_download_pct;
      TextView animetvEpDownloadPct = ViewBindings.findChildViewById(rootView, id);
      if (animetvEpDownloadPct == null) {
        break missingId;
      }

      id = R.id.animetv_ep_download_progress;
      ProgressBar animetvEpDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (animetvEpDownloadProgress == null) {
        break missingId;
      }

      id = R.id.animetv_ep_number;
      TextView animetvEpNumber = ViewBindings.findChildViewById(rootView, id);
      if (animetvEpNumber == null) {
        break missingId;
      }

      id = R.id.animetv_ep_play_area;
      LinearLayout animetvEpPlayArea = ViewBindings.findChildViewById(rootView, id);
      if (animetvEpPlayArea == null) {
        break missingId;
      }

      id = R.id.animetv_ep_play_icon;
      ImageView animetvEpPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (animetvEpPlayIcon == null) {
        break missingId;
      }

      id = R.id.animetv_ep_progress;
      ProgressBar animetvEpProgress = ViewBindings.findChildViewById(rootView, id);
      if (animetvEpProgress == null) {
        break missingId;
      }

      id = R.id.animetv_ep_status;
      TextView animetvEpStatus = ViewBindings.findChildViewById(rootView, id);
      if (animetvEpStatus == null) {
        break missingId;
      }

      id = R.id.animetv_ep_title;
      TextView animetvEpTitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvEpTitle == null) {
        break missingId;
      }

      id = R.id.animetv_ep_watched;
      ImageView animetvEpWatched = ViewBindings.findChildViewById(rootView, id);
      if (animetvEpWatched == null) {
        break missingId;
      }

      // Reached only when all twelve lookups found a view; the root must still be a LinearLayout
      // or the cast throws ClassCastException.
      return new ItemAnimetvEpisodeBinding((LinearLayout) rootView, animetvEpDelete, animetvEpDownload, animetvEpDownloadIcon, animetvEpDownloadPct, animetvEpDownloadProgress, animetvEpNumber, animetvEpPlayArea, animetvEpPlayIcon, animetvEpProgress, animetvEpStatus, animetvEpTitle, animetvEpWatched);
    }
    // getResourceName gives a package:id/name string for the message and throws
    // Resources.NotFoundException if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
