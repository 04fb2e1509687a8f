/*
 * Binds the download section item, a LinearLayout root with one required title TextView. inflate
 * creates the tree and calls bind, which finds the title by id or throws a NullPointerException
 * naming it.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.elvarex.cloudstream3.R;

/** Holds the views of item_animetv_download_section. */
public final class ItemAnimetvDownloadSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView animetvDlSectionTitle;

  private ItemAnimetvDownloadSectionBinding(@NonNull LinearLayout rootView, @NonNull TextView animetvDlSectionTitle) {
    this.rootView = rootView;
    this.animetvDlSectionTitle = animetvDlSectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAnimetvDownloadSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root gets no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAnimetvDownloadSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below so that the inflated root, not the parent, goes to bind;
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_animetv_download_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAnimetvDownloadSectionBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, a break here always means the title was not found under rootView.
    missingId: {
      id = R.id.animetv_dl_section_title;
      TextView animetvDlSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvDlSectionTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new ItemAnimetvDownloadSectionBinding((LinearLayout) rootView, animetvDlSectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
