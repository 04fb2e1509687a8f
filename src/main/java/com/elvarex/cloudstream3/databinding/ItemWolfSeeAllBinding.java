/*
 * Binds a tile layout that holds a count text and an icon. inflate builds the layout, attaches it
 * when asked, and passes the root to bind. bind finds the count and then the icon by id before
 * calling the private constructor.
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

/** The "See all" tile (item_wolf_see_all): an arrow and the count. */
public final class ItemWolfSeeAllBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wolfSeeAllCount;

  @NonNull
  public final ImageView wolfSeeAllIcon;

  /**
   * Only bind calls this, after both views were found.
   */
  private ItemWolfSeeAllBinding(@NonNull LinearLayout rootView, @NonNull TextView wolfSeeAllCount, @NonNull ImageView wolfSeeAllIcon) {
    this.rootView = rootView;
    this.wolfSeeAllCount = wolfSeeAllCount;
    this.wolfSeeAllIcon = wolfSeeAllIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWolfSeeAllBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWolfSeeAllBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The third argument is always false. When attaching is asked for, addView does it, so the
    // binding's root is the tile and not the parent.
    View root = inflater.inflate(R.layout.item_wolf_see_all, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** Ids are checked in field order; the first one missing is named in the exception. */
  @NonNull
  public static ItemWolfSeeAllBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this block with id left at that view's id. The count is checked
    // first, so if both views are missing the message names the count's id.
    missingId: {
      id = R.id.wolf_see_all_count;
      TextView wolfSeeAllCount = ViewBindings.findChildViewById(rootView, id);
      if (wolfSeeAllCount == null) {
        break missingId;
      }

      id = R.id.wolf_see_all_icon;
      ImageView wolfSeeAllIcon = ViewBindings.findChildViewById(rootView, id);
      if (wolfSeeAllIcon == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemWolfSeeAllBinding((LinearLayout) rootView, wolfSeeAllCount, wolfSeeAllIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
