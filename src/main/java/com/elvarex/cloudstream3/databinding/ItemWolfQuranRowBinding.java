/*
 * Gives typed access to the six child views of a list row layout. inflate builds the row, attaches
 * it to the parent only when asked, and passes the root to bind. bind finds the badge, progress,
 * star, subtitle, title and trailing views by id. It calls the private constructor only once all
 * six are found, casting the root to LinearLayout.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** Holds the views of the item_wolf_quran_row layout (one Quran row), whose root is a LinearLayout. */
public final class ItemWolfQuranRowBinding implements ViewBinding {
  /**
   * The root getRoot returns; it is the row itself, not the parent, even when the row is attached.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wolfQuranRowBadge;

  @NonNull
  public final ProgressBar wolfQuranRowProgress;

  @NonNull
  public final TextView wolfQuranRowStar;

  @NonNull
  public final TextView wolfQuranRowSubtitle;

  @NonNull
  public final TextView wolfQuranRowTitle;

  @NonNull
  public final TextView wolfQuranRowTrailing;

  private ItemWolfQuranRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView wolfQuranRowBadge,
      @NonNull ProgressBar wolfQuranRowProgress,
      @NonNull TextView wolfQuranRowStar,
      @NonNull TextView wolfQuranRowSubtitle,
      @NonNull TextView wolfQuranRowTitle,
      @NonNull TextView wolfQuranRowTrailing) {
    this.rootView = rootView;
    this.wolfQuranRowBadge = wolfQuranRowBadge;
    this.wolfQuranRowProgress = wolfQuranRowProgress;
    this.wolfQuranRowStar = wolfQuranRowStar;
    this.wolfQuranRowSubtitle = wolfQuranRowSubtitle;
    this.wolfQuranRowTitle = wolfQuranRowTitle;
    this.wolfQuranRowTrailing = wolfQuranRowTrailing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWolfQuranRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no container to build layout params from,
    // so whoever adds the row supplies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWolfQuranRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping the attach argument false lets the inflater build the root's
    // layout params from it. addView below then attaches the row explicitly.
    View root = inflater.inflate(R.layout.item_wolf_quran_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** Ids are checked in field order. The first one missing is named in the NullPointerException. */
  @NonNull
  public static ItemWolfQuranRowBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out, skipping the constructor, with id still holding the id of the
    // view not found. Example: if the star view is absent, badge and progress are found, id is
    // left at R.id.wolf_quran_row_star, and the exception names that id.
    missingId: {
      id = R.id.wolf_quran_row_badge;
      TextView wolfQuranRowBadge = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranRowBadge == null) {
        break missingId;
      }

      id = R.id.wolf_quran_row_progress;
      ProgressBar wolfQuranRowProgress = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranRowProgress == null) {
        break missingId;
      }

      id = R.id.wolf_quran_row_star;
      TextView wolfQuranRowStar = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranRowStar == null) {
        break missingId;
      }

      id = R.id.wolf_quran_row_subtitle;
      TextView wolfQuranRowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranRowSubtitle == null) {
        break missingId;
      }

      id = R.id.wolf_quran_row_title;
      TextView wolfQuranRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranRowTitle == null) {
        break missingId;
      }

      id = R.id.wolf_quran_row_trailing;
      TextView wolfQuranRowTrailing = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranRowTrailing == null) {
        break missingId;
      }

      return new ItemWolfQuranRowBinding((LinearLayout) rootView, wolfQuranRowBadge, wolfQuranRowProgress, wolfQuranRowStar, wolfQuranRowSubtitle, wolfQuranRowTitle, wolfQuranRowTrailing);
    }
    // Runs only after a break; getResourceName gives the id's full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
