/*
 * Binds the download episode item layout, whose LinearLayout root holds eight required views,
 * among them a ProgressBar and several texts. inflate turns the layout into a view tree and passes
 * it to bind. bind finds each child by id, stops at the first missing one and throws; otherwise it
 * returns a binding that keeps the eight references. Nothing here sets text, progress or
 * listeners; the caller fills the views after binding.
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

/** Holds the views of item_animetv_download_episode. */
public final class ItemAnimetvDownloadEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView animetvDlDelete;

  @NonNull
  public final ImageView animetvDlIcon;

  @NonNull
  public final TextView animetvDlNumber;

  @NonNull
  public final TextView animetvDlPct;

  @NonNull
  public final LinearLayout animetvDlPlayArea;

  /**
   * Only referenced here; its range and current value stay as the inflated layout set them until
   * the caller changes them.
   */
  @NonNull
  public final ProgressBar animetvDlProgress;

  @NonNull
  public final TextView animetvDlStatus;

  @NonNull
  public final TextView animetvDlTitle;

  /**
   * Called only from bind, after all eight lookups returned non-null views.
   */
  private ItemAnimetvDownloadEpisodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView animetvDlDelete, @NonNull ImageView animetvDlIcon, @NonNull TextView animetvDlNumber, @NonNull TextView animetvDlPct, @NonNull LinearLayout animetvDlPlayArea, @NonNull ProgressBar animetvDlProgress, @NonNull TextView animetvDlStatus, @NonNull TextView animetvDlTitle) {
    this.rootView = rootView;
    this.animetvDlDelete = animetvDlDelete;
    this.animetvDlIcon = animetvDlIcon;
    this.animetvDlNumber = animetvDlNumber;
    this.animetvDlPct = animetvDlPct;
    this.animetvDlPlayArea = animetvDlPlayArea;
    this.animetvDlProgress = animetvDlProgress;
    this.animetvDlStatus = animetvDlStatus;
    this.animetvDlTitle = animetvDlTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAnimetvDownloadEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the returned root is detached and has no parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAnimetvDownloadEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so inflate returns the new root itself. When attachToParent is true the
    // root is added below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_animetv_download_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAnimetvDownloadEpisodeBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets each failed lookup jump straight to the error path with id still set
    // to that view's id.
    missingId: {
      id = R.id.animetv_dl_delete;
      // Lookups search rootView's descendants. If rootView is not a ViewGroup, this first lookup
      // returns null and animetv_dl_delete is reported missing.
      ImageView animetvDlDelete = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlDelete == null) {
        break missingId;
      }

      id = R.id.animetv_dl_icon;
      ImageView animetvDlIcon = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlIcon == null) {
        break missingId;
      }

      id = R.id.animetv_dl_number;
      TextView animetvDlNumber = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlNumber == null) {
        break missingId;
      }

      id = R.id.animetv_dl_pct;
      TextView animetvDlPct = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlPct == null) {
        break missingId;
      }

      id = R.id.animetv_dl_play_area;
      LinearLayout animetvDlPlayArea = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlPlayArea == null) {
        break missingId;
      }

      id = R.id.animetv_dl_progress;
      ProgressBar animetvDlProgress = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlProgress == null) {
        break missingId;
      }

      id = R.id.animetv_dl_status;
      TextView animetvDlStatus = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlStatus == null) {
        break missingId;
      }

      id = R.id.animetv_dl_title;
      TextView animetvDlTitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlTitle == null) {
        break missingId;
      }

      // Needs a LinearLayout root; otherwise this cast throws ClassCastException.
      return new ItemAnimetvDownloadEpisodeBinding((LinearLayout) rootView, animetvDlDelete, animetvDlIcon, animetvDlNumber, animetvDlPct, animetvDlPlayArea, animetvDlProgress, animetvDlStatus, animetvDlTitle);
    }
    // Reached only by a break. If, say, both the status and the title are absent, id holds
    // animetv_dl_status, because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
