/*
 * Binds the fragment_wolf_placeholder layout to final fields. inflate loads it detached,
 * optionally adds it to the parent, and calls bind. bind finds the top bar first and wraps it with
 * WolfTopNavBinding.bind, then looks up the three remaining ids and builds the object, or throws
 * naming the first absent id.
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

/**
 * Holds the views of the fragment_wolf_placeholder layout, whose root is a LinearLayout: the
 * included top bar, the icon, the title and the message.
 */
public final class FragmentWolfPlaceholderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Stores the wrapped top bar returned by WolfTopNavBinding.bind, not the raw View.
   */
  @NonNull
  public final WolfTopNavBinding animetvTopNav;

  @NonNull
  public final ImageView wolfPlaceholderIcon;

  @NonNull
  public final TextView wolfPlaceholderMessage;

  @NonNull
  public final TextView wolfPlaceholderTitle;

  /**
   * Private: instances come only from bind once all four lookups have succeeded.
   */
  private FragmentWolfPlaceholderBinding(@NonNull LinearLayout rootView,
      @NonNull WolfTopNavBinding animetvTopNav, @NonNull ImageView wolfPlaceholderIcon,
      @NonNull TextView wolfPlaceholderMessage, @NonNull TextView wolfPlaceholderTitle) {
    this.rootView = rootView;
    this.animetvTopNav = animetvTopNav;
    this.wolfPlaceholderIcon = wolfPlaceholderIcon;
    this.wolfPlaceholderMessage = wolfPlaceholderMessage;
    this.wolfPlaceholderTitle = wolfPlaceholderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWolfPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching: the root is returned detached and without parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWolfPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_wolf_placeholder, parent, false);
    // Needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** Ids are checked in field order. The first one missing is named in the NullPointerException. */
  @NonNull
  public static FragmentWolfPlaceholderBinding bind(@NonNull View rootView) {
    // Overwritten before each lookup, so on a break it holds the id that produced the null.
    int id;
    missingId: {
      id = R.id.animetv_top_nav;
      View animetvTopNav = ViewBindings.findChildViewById(rootView, id);
      if (animetvTopNav == null) {
        break missingId;
      }
      // Wrapped as soon as the bar is found, before the icon, message and title are checked.
      WolfTopNavBinding binding_animetvTopNav = WolfTopNavBinding.bind(animetvTopNav);

      id = R.id.wolf_placeholder_icon;
      ImageView wolfPlaceholderIcon = ViewBindings.findChildViewById(rootView, id);
      if (wolfPlaceholderIcon == null) {
        break missingId;
      }

      id = R.id.wolf_placeholder_message;
      TextView wolfPlaceholderMessage = ViewBindings.findChildViewById(rootView, id);
      if (wolfPlaceholderMessage == null) {
        break missingId;
      }

      id = R.id.wolf_placeholder_title;
      TextView wolfPlaceholderTitle = ViewBindings.findChildViewById(rootView, id);
      if (wolfPlaceholderTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new FragmentWolfPlaceholderBinding((LinearLayout) rootView, binding_animetvTopNav,
          wolfPlaceholderIcon, wolfPlaceholderMessage, wolfPlaceholderTitle);
    }
    // If wolf_placeholder_title is missing, the bar, icon and message are found first, id ends at
    // R.id.wolf_placeholder_title, and that resource name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
