/*
 * Wraps the fragment_wolf_about layout, which has a FrameLayout root, a content container and two
 * text views, so callers can fill them without id lookups. Both inflate overloads end in bind,
 * which confirms the three ids in order and throws on the first absent one.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

public final class FragmentWolfAboutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout wolfAboutContent;

  @NonNull
  public final TextView wolfAboutTitle;

  @NonNull
  public final TextView wolfAboutVersion;

  /**
   * Title and version are both TextViews, so their argument order must match the call in bind or
   * the fields would point at each other's views.
   */
  private FragmentWolfAboutBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout wolfAboutContent, @NonNull TextView wolfAboutTitle,
      @NonNull TextView wolfAboutVersion) {
    this.rootView = rootView;
    this.wolfAboutContent = wolfAboutContent;
    this.wolfAboutTitle = wolfAboutTitle;
    this.wolfAboutVersion = wolfAboutVersion;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWolfAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWolfAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so bind receives the FrameLayout root itself rather than the parent.
    View root = inflater.inflate(R.layout.fragment_wolf_about, parent, false);
    // A true attachToParent with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWolfAboutBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Three lookups in order. If both wolf_about_title and wolf_about_version are missing, only
    // the title is reported.
    missingId: {
      id = R.id.wolf_about_content;
      LinearLayout wolfAboutContent = ViewBindings.findChildViewById(rootView, id);
      if (wolfAboutContent == null) {
        break missingId;
      }

      id = R.id.wolf_about_title;
      TextView wolfAboutTitle = ViewBindings.findChildViewById(rootView, id);
      if (wolfAboutTitle == null) {
        break missingId;
      }

      id = R.id.wolf_about_version;
      TextView wolfAboutVersion = ViewBindings.findChildViewById(rootView, id);
      if (wolfAboutVersion == null) {
        break missingId;
      }

      // Requires a FrameLayout root; any other root type throws ClassCastException here.
      return new FragmentWolfAboutBinding((FrameLayout) rootView, wolfAboutContent, wolfAboutTitle,
          wolfAboutVersion);
    }
    // Builds a message such as Missing required view with ID: <package>:id/wolf_about_content from
    // the id that broke the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
