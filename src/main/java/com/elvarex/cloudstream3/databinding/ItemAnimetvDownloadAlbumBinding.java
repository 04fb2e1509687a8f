/*
 * Binds a download album item whose root is a FrameLayout and exposes its five child views as
 * typed fields. An inflate overload builds the view tree and passes it to bind, which looks up
 * each id in turn. bind builds the binding only once every view is found; a missing id ends in a
 * NullPointerException that names it.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvarex.cloudstream3.R;

/** Holds the views of item_animetv_download_album. */
public final class ItemAnimetvDownloadAlbumBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout animetvDlAlbumCard;

  @NonNull
  public final ImageView animetvDlAlbumChevron;

  @NonNull
  public final ImageView animetvDlAlbumPoster;

  @NonNull
  public final TextView animetvDlAlbumSummary;

  @NonNull
  public final TextView animetvDlAlbumTitle;

  /**
   * Private. bind is the only caller and passes non-null views, which the fields keep for the
   * binding's lifetime.
   */
  private ItemAnimetvDownloadAlbumBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout animetvDlAlbumCard, @NonNull ImageView animetvDlAlbumChevron, @NonNull ImageView animetvDlAlbumPoster, @NonNull TextView animetvDlAlbumSummary, @NonNull TextView animetvDlAlbumTitle) {
    this.rootView = rootView;
    this.animetvDlAlbumCard = animetvDlAlbumCard;
    this.animetvDlAlbumChevron = animetvDlAlbumChevron;
    this.animetvDlAlbumPoster = animetvDlAlbumPoster;
    this.animetvDlAlbumSummary = animetvDlAlbumSummary;
    this.animetvDlAlbumTitle = animetvDlAlbumTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAnimetvDownloadAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching, so the caller must add
    // the root to a container later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAnimetvDownloadAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in this call and is done below with addView, so the method gets back
    // the inflated root and not the parent.
    View root = inflater.inflate(R.layout.item_animetv_download_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAnimetvDownloadAlbumBinding bind(@NonNull View rootView) {
    int id;
    // Labelled block: a failed lookup breaks out with id still set to the missing view, which
    // skips the return.
    missingId: {
      id = R.id.animetv_dl_album_card;
      LinearLayout animetvDlAlbumCard = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlAlbumCard == null) {
        break missingId;
      }

      id = R.id.animetv_dl_album_chevron;
      ImageView animetvDlAlbumChevron = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlAlbumChevron == null) {
        break missingId;
      }

      id = R.id.animetv_dl_album_poster;
      ImageView animetvDlAlbumPoster = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlAlbumPoster == null) {
        break missingId;
      }

      id = R.id.animetv_dl_album_summary;
      TextView animetvDlAlbumSummary = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlAlbumSummary == null) {
        break missingId;
      }

      id = R.id.animetv_dl_album_title;
      TextView animetvDlAlbumTitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlAlbumTitle == null) {
        break missingId;
      }

      return new ItemAnimetvDownloadAlbumBinding((FrameLayout) rootView, animetvDlAlbumCard, animetvDlAlbumChevron, animetvDlAlbumPoster, animetvDlAlbumSummary, animetvDlAlbumTitle);
    }
    // Runs only after a break. For example, a missing chevron leaves a name ending in
    // id/animetv_dl_album_chevron for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
