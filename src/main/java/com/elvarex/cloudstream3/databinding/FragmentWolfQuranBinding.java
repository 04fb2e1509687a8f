/*
 * Binds the fragment_wolf_quran layout to typed, final view references. The two-argument inflate
 * loads the layout without attaching, adds it to the parent only when asked, and passes the root
 * to bind. bind wraps the included top bar with WolfTopNavBinding.bind, then looks up the list,
 * message, two progress bars, search box, section texts and sidebar. It builds the object only
 * when all are found and otherwise throws with the first missing id; the instance holds nothing
 * beyond these references.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** Holds the views of the fragment_wolf_quran layout (the Quran hub), whose root is a LinearLayout. */
public final class FragmentWolfQuranBinding implements ViewBinding {
  /**
   * Private and handed out by getRoot; bind casts the incoming root to LinearLayout before it
   * lands here.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WolfTopNavBinding animetvTopNav;

  /**
   * wolfQuranList and wolfQuranSidebar are separate RecyclerViews with their own ids; the binding
   * sets no adapter or layout manager on either.
   */
  @NonNull
  public final RecyclerView wolfQuranList;

  @NonNull
  public final TextView wolfQuranMessage;

  /**
   * Two distinct ProgressBars, under wolf_quran_progress and wolf_quran_refreshing; both are
   * required, so a layout with only one fails bind.
   */
  @NonNull
  public final ProgressBar wolfQuranProgress;

  @NonNull
  public final ProgressBar wolfQuranRefreshing;

  @NonNull
  public final EditText wolfQuranSearch;

  @NonNull
  public final TextView wolfQuranSectionSub;

  @NonNull
  public final TextView wolfQuranSectionTitle;

  @NonNull
  public final RecyclerView wolfQuranSidebar;

  /**
   * Called only from bind after all nine lookups return non-null views.
   */
  private FragmentWolfQuranBinding(@NonNull LinearLayout rootView,
      @NonNull WolfTopNavBinding animetvTopNav,
      @NonNull RecyclerView wolfQuranList,
      @NonNull TextView wolfQuranMessage,
      @NonNull ProgressBar wolfQuranProgress,
      @NonNull ProgressBar wolfQuranRefreshing,
      @NonNull EditText wolfQuranSearch,
      @NonNull TextView wolfQuranSectionSub,
      @NonNull TextView wolfQuranSectionTitle,
      @NonNull RecyclerView wolfQuranSidebar) {
    this.rootView = rootView;
    this.animetvTopNav = animetvTopNav;
    this.wolfQuranList = wolfQuranList;
    this.wolfQuranMessage = wolfQuranMessage;
    this.wolfQuranProgress = wolfQuranProgress;
    this.wolfQuranRefreshing = wolfQuranRefreshing;
    this.wolfQuranSearch = wolfQuranSearch;
    this.wolfQuranSectionSub = wolfQuranSectionSub;
    this.wolfQuranSectionTitle = wolfQuranSectionTitle;
    this.wolfQuranSidebar = wolfQuranSidebar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWolfQuranBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root is returned detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWolfQuranBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build the root's layout params; attaching is left to the check
    // below.
    View root = inflater.inflate(R.layout.fragment_wolf_quran, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  /** Ids are checked in field order. The first one missing is named in the NullPointerException. */
  @NonNull
  public static FragmentWolfQuranBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still names the id that could not be found.
    int id;
    missingId: {
      id = R.id.animetv_top_nav;
      // A null result means no view below rootView has this id; the break skips all later lookups.
      View animetvTopNav = ViewBindings.findChildViewById(rootView, id);
      if (animetvTopNav == null) {
        break missingId;
      }
      WolfTopNavBinding binding_animetvTopNav = WolfTopNavBinding.bind(animetvTopNav);

      id = R.id.wolf_quran_list;
      RecyclerView wolfQuranList = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranList == null) {
        break missingId;
      }

      id = R.id.wolf_quran_message;
      TextView wolfQuranMessage = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranMessage == null) {
        break missingId;
      }

      id = R.id.wolf_quran_progress;
      ProgressBar wolfQuranProgress = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranProgress == null) {
        break missingId;
      }

      id = R.id.wolf_quran_refreshing;
      ProgressBar wolfQuranRefreshing = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranRefreshing == null) {
        break missingId;
      }

      id = R.id.wolf_quran_search;
      EditText wolfQuranSearch = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranSearch == null) {
        break missingId;
      }

      id = R.id.wolf_quran_section_sub;
      TextView wolfQuranSectionSub = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranSectionSub == null) {
        break missingId;
      }

      id = R.id.wolf_quran_section_title;
      TextView wolfQuranSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranSectionTitle == null) {
        break missingId;
      }

      id = R.id.wolf_quran_sidebar;
      RecyclerView wolfQuranSidebar = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranSidebar == null) {
        break missingId;
      }

      // Even with every view found, a root that is not a LinearLayout makes this cast throw a
      // ClassCastException.
      return new FragmentWolfQuranBinding((LinearLayout) rootView, binding_animetvTopNav, wolfQuranList, wolfQuranMessage, wolfQuranProgress, wolfQuranRefreshing, wolfQuranSearch, wolfQuranSectionSub, wolfQuranSectionTitle, wolfQuranSidebar);
    }
    // If wolf_quran_sidebar were the only missing id, eight lookups succeed first, id ends at
    // R.id.wolf_quran_sidebar, and that resource name is reported while the views found are
    // dropped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
