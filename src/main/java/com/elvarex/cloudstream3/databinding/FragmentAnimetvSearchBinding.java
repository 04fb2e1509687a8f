/*
 * Wraps the search screen's view tree in one object holding typed references to a text input, a
 * message text, a progress bar, a results RecyclerView and a nested WolfTopNavBinding. Both
 * inflate overloads build the tree from R.layout.fragment_animetv_search and pass it to bind. bind
 * resolves each id in turn and calls the private constructor only after all of them are found. It
 * throws if any child is missing, so a finished binding never holds a null view.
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

public final class FragmentAnimetvSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The declared type is EditText, so the view found under this id must be an EditText or a
   * subclass; any other type fails in bind with ClassCastException.
   */
  @NonNull
  public final EditText animetvSearchInput;

  @NonNull
  public final TextView animetvSearchMessage;

  @NonNull
  public final ProgressBar animetvSearchProgress;

  @NonNull
  public final RecyclerView animetvSearchResults;

  @NonNull
  public final WolfTopNavBinding animetvTopNav;

  /**
   * Only bind calls this, after every lookup has succeeded, so all fields are non-null.
   */
  private FragmentAnimetvSearchBinding(@NonNull LinearLayout rootView,
      @NonNull EditText animetvSearchInput, @NonNull TextView animetvSearchMessage,
      @NonNull ProgressBar animetvSearchProgress, @NonNull RecyclerView animetvSearchResults,
      @NonNull WolfTopNavBinding animetvTopNav) {
    this.rootView = rootView;
    this.animetvSearchInput = animetvSearchInput;
    this.animetvSearchMessage = animetvSearchMessage;
    this.animetvSearchProgress = animetvSearchProgress;
    this.animetvSearchResults = animetvSearchResults;
    this.animetvTopNav = animetvTopNav;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAnimetvSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation passes false for attachToRoot, so parent only supplies layout parameters. addView
   * attaches the view afterwards, so attachToParent true requires a non-null parent.
   */
  @NonNull
  public static FragmentAnimetvSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_animetv_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run as input, message, progress, results, then top nav. The first miss ends the
   * search, and only that id is reported.
   */
  @NonNull
  public static FragmentAnimetvSearchBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      id = R.id.animetv_search_input;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when rootView is not a ViewGroup.
      EditText animetvSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (animetvSearchInput == null) {
        break missingId;
      }

      id = R.id.animetv_search_message;
      TextView animetvSearchMessage = ViewBindings.findChildViewById(rootView, id);
      if (animetvSearchMessage == null) {
        break missingId;
      }

      id = R.id.animetv_search_progress;
      ProgressBar animetvSearchProgress = ViewBindings.findChildViewById(rootView, id);
      if (animetvSearchProgress == null) {
        break missingId;
      }

      id = R.id.animetv_search_results;
      RecyclerView animetvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (animetvSearchResults == null) {
        break missingId;
      }

      id = R.id.animetv_top_nav;
      View animetvTopNav = ViewBindings.findChildViewById(rootView, id);
      if (animetvTopNav == null) {
        break missingId;
      }
      // The navigation view is turned into its own binding, which does its own lookups within that
      // included subtree.
      WolfTopNavBinding binding_animetvTopNav = WolfTopNavBinding.bind(animetvTopNav);

      // The root must be a LinearLayout. Any other root type fails at this cast instead of
      // producing the missing-view message.
      return new FragmentAnimetvSearchBinding((LinearLayout) rootView, animetvSearchInput,
          animetvSearchMessage, animetvSearchProgress, animetvSearchResults, binding_animetvTopNav);
    }
    // Reached only through break, so id names the failed lookup. getResourceName gives it as
    // package:id/entry for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
