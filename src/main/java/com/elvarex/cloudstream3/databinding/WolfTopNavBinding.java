package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elvarex.cloudstream3.R;

/**
 * Holds the wolf_top_nav layout, whose root is a HorizontalScrollView. WolfTopNav finds the tabs
 * under the root by their ids.
 */
public final class WolfTopNavBinding implements ViewBinding {
  @NonNull
  private final HorizontalScrollView rootView;

  private WolfTopNavBinding(@NonNull HorizontalScrollView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public HorizontalScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static WolfTopNavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WolfTopNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.wolf_top_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** A root that is not a HorizontalScrollView throws ClassCastException. */
  @NonNull
  public static WolfTopNavBinding bind(@NonNull View rootView) {
    return new WolfTopNavBinding((HorizontalScrollView) rootView);
  }
}
