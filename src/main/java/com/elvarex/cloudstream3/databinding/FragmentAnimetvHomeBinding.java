/*
 * Wraps the home screen's view tree in one object with typed references to fourteen child views
 * and two nested bindings, one for the included top navigation and one for the prayer widget. Ten
 * of the views carry the animetv_hero prefix: its container, two buttons, two images, a genres
 * container and four text views. A progress bar, a RecyclerView of rows, a NestedScrollView and a
 * status text complete the set. Both inflate overloads build the tree from
 * R.layout.fragment_animetv_home and pass it to bind. bind resolves every id, or else throws,
 * before calling the private constructor, so holders of the binding never see a partly filled
 * object.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

public final class FragmentAnimetvHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout animetvHero;

  @NonNull
  public final Button animetvHeroDetails;

  @NonNull
  public final LinearLayout animetvHeroGenres;

  @NonNull
  public final ImageView animetvHeroImage;

  @NonNull
  public final TextView animetvHeroKicker;

  @NonNull
  public final TextView animetvHeroMeta;

  @NonNull
  public final Button animetvHeroPlay;

  @NonNull
  public final ImageView animetvHeroPoster;

  @NonNull
  public final TextView animetvHeroSubtitle;

  @NonNull
  public final TextView animetvHeroTitle;

  @NonNull
  public final ProgressBar animetvProgress;

  @NonNull
  public final RecyclerView animetvRows;

  @NonNull
  public final NestedScrollView animetvScroll;

  @NonNull
  public final TextView animetvStatus;

  /**
   * This is a binding over the included navigation layout, not a View, so its own child views are
   * reached through its fields.
   */
  @NonNull
  public final WolfTopNavBinding animetvTopNav;

  /**
   * A nested binding for the included prayer widget, built in bind the same way as the top
   * navigation.
   */
  @NonNull
  public final WolfPrayerWidgetBinding wolfPrayerWidget;

  /**
   * Only bind reaches this, after all sixteen lookups have succeeded, so every public field is
   * non-null from here on.
   */
  private FragmentAnimetvHomeBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout animetvHero, @NonNull Button animetvHeroDetails,
      @NonNull LinearLayout animetvHeroGenres, @NonNull ImageView animetvHeroImage,
      @NonNull TextView animetvHeroKicker, @NonNull TextView animetvHeroMeta,
      @NonNull Button animetvHeroPlay, @NonNull ImageView animetvHeroPoster,
      @NonNull TextView animetvHeroSubtitle, @NonNull TextView animetvHeroTitle,
      @NonNull ProgressBar animetvProgress, @NonNull RecyclerView animetvRows,
      @NonNull NestedScrollView animetvScroll, @NonNull TextView animetvStatus,
      @NonNull WolfTopNavBinding animetvTopNav,
      @NonNull WolfPrayerWidgetBinding wolfPrayerWidget) {
    this.rootView = rootView;
    this.animetvHero = animetvHero;
    this.animetvHeroDetails = animetvHeroDetails;
    this.animetvHeroGenres = animetvHeroGenres;
    this.animetvHeroImage = animetvHeroImage;
    this.animetvHeroKicker = animetvHeroKicker;
    this.animetvHeroMeta = animetvHeroMeta;
    this.animetvHeroPlay = animetvHeroPlay;
    this.animetvHeroPoster = animetvHeroPoster;
    this.animetvHeroSubtitle = animetvHeroSubtitle;
    this.animetvHeroTitle = animetvHeroTitle;
    this.animetvProgress = animetvProgress;
    this.animetvRows = animetvRows;
    this.animetvScroll = animetvScroll;
    this.animetvStatus = animetvStatus;
    this.animetvTopNav = animetvTopNav;
    this.wolfPrayerWidget = wolfPrayerWidget;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAnimetvHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attachToRoot false, so parent only supplies layout
   * parameters. addView then attaches it when asked, which makes a non-null parent a precondition
   * whenever attachToParent is true.
   */
  @NonNull
  public static FragmentAnimetvHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_animetv_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Sixteen lookups run in a fixed order: the fourteen plain views first, then top nav, then
   * prayer widget. Each one updates id before searching, so the id that remains when the block is
   * left is the one that failed.
   */
  @NonNull
  public static FragmentAnimetvHomeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.animetv_hero;
      // findChildViewById searches beneath rootView, not rootView itself, and finds nothing when
      // rootView is not a ViewGroup. A view of a different class than the declared variable fails
      // with ClassCastException, not with the missing-view message.
      FrameLayout animetvHero = ViewBindings.findChildViewById(rootView, id);
      if (animetvHero == null) {
        break missingId;
      }

      id = R.id.animetv_hero_details;
      Button animetvHeroDetails = ViewBindings.findChildViewById(rootView, id);
      if (animetvHeroDetails == null) {
        break missingId;
      }

      id = R.id.animetv_hero_genres;
      LinearLayout animetvHeroGenres = ViewBindings.findChildViewById(rootView, id);
      if (animetvHeroGenres == null) {
        break missingId;
      }

      id = R.id.animetv_hero_image;
      ImageView animetvHeroImage = ViewBindings.findChildViewById(rootView, id);
      if (animetvHeroImage == null) {
        break missingId;
      }

      id = R.id.animetv_hero_kicker;
      TextView animetvHeroKicker = ViewBindings.findChildViewById(rootView, id);
      if (animetvHeroKicker == null) {
        break missingId;
      }

      id = R.id.animetv_hero_meta;
      TextView animetvHeroMeta = ViewBindings.findChildViewById(rootView, id);
      if (animetvHeroMeta == null) {
        break missingId;
      }

      id = R.id.animetv_hero_play;
      Button animetvHeroPlay = ViewBindings.findChildViewById(rootView, id);
      if (animetvHeroPlay == null) {
        break missingId;
      }

      id = R.id.animetv_hero_poster;
      ImageView animetvHeroPoster = ViewBindings.findChildViewById(rootView, id);
      if (animetvHeroPoster == null) {
        break missingId;
      }

      id = R.id.animetv_hero_subtitle;
      TextView animetvHeroSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvHeroSubtitle == null) {
        break missingId;
      }

      id = R.id.animetv_hero_title;
      TextView animetvHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvHeroTitle == null) {
        break missingId;
      }

      id = R.id.animetv_progress;
      ProgressBar animetvProgress = ViewBindings.findChildViewById(rootView, id);
      if (animetvProgress == null) {
        break missingId;
      }

      id = R.id.animetv_rows;
      RecyclerView animetvRows = ViewBindings.findChildViewById(rootView, id);
      if (animetvRows == null) {
        break missingId;
      }

      id = R.id.animetv_scroll;
      NestedScrollView animetvScroll = ViewBindings.findChildViewById(rootView, id);
      if (animetvScroll == null) {
        break missingId;
      }

      id = R.id.animetv_status;
      TextView animetvStatus = ViewBindings.findChildViewById(rootView, id);
      if (animetvStatus == null) {
        break missingId;
      }

      id = R.id.animetv_top_nav;
      View animetvTopNav = ViewBindings.findChildViewById(rootView, id);
      if (animetvTopNav == null) {
        break missingId;
      }
      // The nested binding is built as soon as its view is found, so WolfTopNavBinding.bind runs
      // its own lookups before the prayer widget has been checked.
      WolfTopNavBinding binding_animetvTopNav = WolfTopNavBinding.bind(animetvTopNav);

      id = R.id.wolf_prayer_widget;
      View wolfPrayerWidget = ViewBindings.findChildViewById(rootView, id);
      if (wolfPrayerWidget == null) {
        break missingId;
      }
      // Trace: if all fifteen earlier views are found but the prayer widget is not, the top
      // navigation binding built above is dropped, and the error names wolf_prayer_widget.
      WolfPrayerWidgetBinding binding_wolfPrayerWidget = WolfPrayerWidgetBinding.bind(wolfPrayerWidget);

      // The root must be a FrameLayout, because getRoot returns that type. Any other root type
      // fails at this cast.
      return new FragmentAnimetvHomeBinding((FrameLayout) rootView, animetvHero, animetvHeroDetails,
          animetvHeroGenres, animetvHeroImage, animetvHeroKicker, animetvHeroMeta, animetvHeroPlay,
          animetvHeroPoster, animetvHeroSubtitle, animetvHeroTitle, animetvProgress, animetvRows,
          animetvScroll, animetvStatus, binding_animetvTopNav, binding_wolfPrayerWidget);
    }
    // Reached only through break. getResourceName returns a package:id/entry name for the stored
    // id, which makes the first missing view in lookup order easy to find in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
