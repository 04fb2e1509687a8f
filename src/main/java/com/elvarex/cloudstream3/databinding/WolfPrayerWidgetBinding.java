/*
 * Binds a widget layout with two text views. bind looks up the city view and then the text view by
 * id, using nested ifs instead of a labeled block. When either view is missing, control falls
 * through to the throw with id holding the last id tried.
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

/**
 * ViewBinding for the prayer widget (layout wolf_prayer_widget, included by Home): the status line
 * and the city, which WolfPrayerWidget fills.
 */
public final class WolfPrayerWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wolfPrayerCity;

  @NonNull
  public final TextView wolfPrayerText;

  private WolfPrayerWidgetBinding(@NonNull LinearLayout rootView, @NonNull TextView wolfPrayerCity,
      @NonNull TextView wolfPrayerText) {
    this.rootView = rootView;
    this.wolfPrayerCity = wolfPrayerCity;
    this.wolfPrayerText = wolfPrayerText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WolfPrayerWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WolfPrayerWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the returned root is the widget. addView attaches it only
    // when the caller asks.
    View root = inflater.inflate(R.layout.wolf_prayer_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WolfPrayerWidgetBinding bind(@NonNull View rootView) {
    // id changes only once the city view is found. So a missing city is reported under the city's
    // id, and a missing text under the text's id.
    int id = R.id.wolf_prayer_city;
    TextView wolfPrayerCity = ViewBindings.findChildViewById(rootView, id);
    if (wolfPrayerCity != null) {
      id = R.id.wolf_prayer_text;
      TextView wolfPrayerText = ViewBindings.findChildViewById(rootView, id);
      if (wolfPrayerText != null) {
        // Any root type other than LinearLayout throws ClassCastException at this cast.
        return new WolfPrayerWidgetBinding((LinearLayout) rootView, wolfPrayerCity, wolfPrayerText);
      }
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
