/*
 * Binds one row layout: inflate builds it and hands its root to bind. bind finds the empty-state
 * view, the RecyclerView and the title by id and passes them to the private constructor. This
 * binding has only the three-argument inflate, so callers always pass a parent, which may be null,
 * and the attach flag.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** One Home row (item_animetv_row): its title, the empty note and the poster strip. */
public final class ItemAnimetvRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed only as View, so callers can change its visibility but need a cast for any subtype
   * method.
   */
  @NonNull
  public final View animetvRowEmpty;

  @NonNull
  public final RecyclerView animetvRowRecycler;

  @NonNull
  public final TextView animetvRowTitle;

  private ItemAnimetvRowBinding(@NonNull LinearLayout rootView, @NonNull View animetvRowEmpty,
      @NonNull RecyclerView animetvRowRecycler, @NonNull TextView animetvRowTitle) {
    this.rootView = rootView;
    this.animetvRowEmpty = animetvRowEmpty;
    this.animetvRowRecycler = animetvRowRecycler;
    this.animetvRowTitle = animetvRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAnimetvRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with false and then calling addView keeps the returned root the row itself. Layout
    // params still come from parent when one is given.
    View root = inflater.inflate(R.layout.item_animetv_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAnimetvRowBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run empty, then recycler, then title. A failed one leaves the block with id set
    // to the missing view's id, which the message below names.
    missingId: {
      id = R.id.animetv_row_empty;
      View animetvRowEmpty = ViewBindings.findChildViewById(rootView, id);
      if (animetvRowEmpty == null) {
        break missingId;
      }

      id = R.id.animetv_row_recycler;
      RecyclerView animetvRowRecycler = ViewBindings.findChildViewById(rootView, id);
      if (animetvRowRecycler == null) {
        break missingId;
      }

      id = R.id.animetv_row_title;
      TextView animetvRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvRowTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all three lookups
      // have succeeded.
      return new ItemAnimetvRowBinding((LinearLayout) rootView, animetvRowEmpty, animetvRowRecycler,
          animetvRowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
