/*
 * Binds the header view of a download album: a LinearLayout root with six required children,
 * including a nested LinearLayout that has its own icon and text fields. inflate builds the tree
 * and calls bind. bind resolves the children by id in a fixed order and stops at the first one
 * that is absent, reporting it by resource name. Otherwise it returns a binding whose fields never
 * change.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvarex.cloudstream3.R;

/** Holds the views of item_animetv_download_album_header. */
public final class ItemAnimetvDownloadAlbumHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView animetvDlAlbumHeaderPoster;

  @NonNull
  public final TextView animetvDlAlbumHeaderSummary;

  @NonNull
  public final TextView animetvDlAlbumHeaderTitle;

  /**
   * bind finds this container and the icon and text below it separately, all starting from the
   * root. The icon and text are therefore resolved by id wherever they sit in the tree.
   */
  @NonNull
  public final LinearLayout animetvDlDeleteAll;

  @NonNull
  public final ImageView animetvDlDeleteAllIcon;

  @NonNull
  public final TextView animetvDlDeleteAllText;

  private ItemAnimetvDownloadAlbumHeaderBinding(@NonNull LinearLayout rootView, @NonNull ImageView animetvDlAlbumHeaderPoster, @NonNull TextView animetvDlAlbumHeaderSummary, @NonNull TextView animetvDlAlbumHeaderTitle, @NonNull LinearLayout animetvDlDeleteAll, @NonNull ImageView animetvDlDeleteAllIcon, @NonNull TextView animetvDlDeleteAllText) {
    this.rootView = rootView;
    this.animetvDlAlbumHeaderPoster = animetvDlAlbumHeaderPoster;
    this.animetvDlAlbumHeaderSummary = animetvDlAlbumHeaderSummary;
    this.animetvDlAlbumHeaderTitle = animetvDlAlbumHeaderTitle;
    this.animetvDlDeleteAll = animetvDlDeleteAll;
    this.animetvDlDeleteAllIcon = animetvDlDeleteAllIcon;
    this.animetvDlDeleteAllText = animetvDlDeleteAllText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAnimetvDownloadAlbumHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAnimetvDownloadAlbumHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching lets the root use the parent's layout
    // params, while this method still gets the root itself to pass to bind.
    View root = inflater.inflate(R.layout.item_animetv_download_album_header, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true; a null one throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAnimetvDownloadAlbumHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes id first and then searches, and breaks on null, so id names the failed
    // lookup. Order matters: if both the poster and the title are missing, only the poster is
    // reported.
    missingId: {
      id = R.id.animetv_dl_album_header_poster;
      ImageView animetvDlAlbumHeaderPoster = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlAlbumHeaderPoster == null) {
        break missingId;
      }

      id = R.id.animetv_dl_album_header_summary;
      TextView animetvDlAlbumHeaderSummary = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlAlbumHeaderSummary == null) {
        break missingId;
      }

      id = R.id.animetv_dl_album_header_title;
      TextView animetvDlAlbumHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlAlbumHeaderTitle == null) {
        break missingId;
      }

      id = R.id.animetv_dl_delete_all;
      LinearLayout animetvDlDeleteAll = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlDeleteAll == null) {
        break missingId;
      }

      id = R.id.animetv_dl_delete_all_icon;
      ImageView animetvDlDeleteAllIcon = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlDeleteAllIcon == null) {
        break missingId;
      }

      id = R.id.animetv_dl_delete_all_text;
      TextView animetvDlDeleteAllText = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlDeleteAllText == null) {
        break missingId;
      }

      // Cast to LinearLayout; a different root type throws ClassCastException after all six
      // lookups succeed.
      return new ItemAnimetvDownloadAlbumHeaderBinding((LinearLayout) rootView, animetvDlAlbumHeaderPoster, animetvDlAlbumHeaderSummary, animetvDlAlbumHeaderTitle, animetvDlDeleteAll, animetvDlDeleteAllIcon, animetvDlDeleteAllText);
    }
    // getResourceName turns the int id into a readable package:id/name string; it throws
    // Resources.NotFoundException if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
