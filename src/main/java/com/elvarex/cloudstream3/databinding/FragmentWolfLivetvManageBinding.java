/*
 * Binds the fragment_wolf_livetv_manage layout to typed, final view references, with no included
 * sub-binding: every field is a view found directly by id. The two-argument inflate loads the
 * layout detached, attaches it if asked, and calls bind. bind collects all nine views and builds
 * the instance through the private constructor, or throws naming the first id it could not find.
 * Once built, the object only hands out the views and its LinearLayout root.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** Holds the views of fragment_wolf_livetv_manage: summary, tabs, filter box, list and empty line. */
public final class FragmentWolfLivetvManageBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the passed view to LinearLayout before storing it here.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wolfLiveManageEmpty;

  @NonNull
  public final EditText wolfLiveManageFilter;

  @NonNull
  public final RecyclerView wolfLiveManageList;

  @NonNull
  public final TextView wolfLiveManageSummary;

  /**
   * The five tab fields, categories through networks, are held as plain TextViews; the binding
   * adds no listeners or state to them.
   */
  @NonNull
  public final TextView wolfLiveManageTabCategories;

  @NonNull
  public final TextView wolfLiveManageTabChannels;

  @NonNull
  public final TextView wolfLiveManageTabCountries;

  @NonNull
  public final TextView wolfLiveManageTabHidden;

  @NonNull
  public final TextView wolfLiveManageTabNetworks;

  /**
   * Only bind calls this, after all nine lookups have returned non-null views.
   */
  private FragmentWolfLivetvManageBinding(@NonNull LinearLayout rootView, @NonNull TextView wolfLiveManageEmpty, @NonNull EditText wolfLiveManageFilter, @NonNull RecyclerView wolfLiveManageList, @NonNull TextView wolfLiveManageSummary, @NonNull TextView wolfLiveManageTabCategories, @NonNull TextView wolfLiveManageTabChannels, @NonNull TextView wolfLiveManageTabCountries, @NonNull TextView wolfLiveManageTabHidden, @NonNull TextView wolfLiveManageTabNetworks) {
    this.rootView = rootView;
    this.wolfLiveManageEmpty = wolfLiveManageEmpty;
    this.wolfLiveManageFilter = wolfLiveManageFilter;
    this.wolfLiveManageList = wolfLiveManageList;
    this.wolfLiveManageSummary = wolfLiveManageSummary;
    this.wolfLiveManageTabCategories = wolfLiveManageTabCategories;
    this.wolfLiveManageTabChannels = wolfLiveManageTabChannels;
    this.wolfLiveManageTabCountries = wolfLiveManageTabCountries;
    this.wolfLiveManageTabHidden = wolfLiveManageTabHidden;
    this.wolfLiveManageTabNetworks = wolfLiveManageTabNetworks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWolfLivetvManageBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWolfLivetvManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's layout params here; attaching waits for the
    // check below.
    View root = inflater.inflate(R.layout.fragment_wolf_livetv_manage, parent, false);
    // attachToParent true needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** Ids are checked in field order. The first one missing is named in the NullPointerException. */
  @NonNull
  public static FragmentWolfLivetvManageBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the exception code after it can still read the last id
    // tried.
    int id;
    missingId: {
      id = R.id.wolf_live_manage_empty;
      // A null result means no view below rootView has this id, and the break skips every later
      // lookup.
      TextView wolfLiveManageEmpty = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveManageEmpty == null) {
        break missingId;
      }

      id = R.id.wolf_live_manage_filter;
      EditText wolfLiveManageFilter = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveManageFilter == null) {
        break missingId;
      }

      id = R.id.wolf_live_manage_list;
      RecyclerView wolfLiveManageList = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveManageList == null) {
        break missingId;
      }

      id = R.id.wolf_live_manage_summary;
      TextView wolfLiveManageSummary = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveManageSummary == null) {
        break missingId;
      }

      id = R.id.wolf_live_manage_tab_categories;
      TextView wolfLiveManageTabCategories = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveManageTabCategories == null) {
        break missingId;
      }

      id = R.id.wolf_live_manage_tab_channels;
      TextView wolfLiveManageTabChannels = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveManageTabChannels == null) {
        break missingId;
      }

      id = R.id.wolf_live_manage_tab_countries;
      TextView wolfLiveManageTabCountries = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveManageTabCountries == null) {
        break missingId;
      }

      id = R.id.wolf_live_manage_tab_hidden;
      TextView wolfLiveManageTabHidden = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveManageTabHidden == null) {
        break missingId;
      }

      id = R.id.wolf_live_manage_tab_networks;
      TextView wolfLiveManageTabNetworks = ViewBindings.findChildViewById(rootView, id);
      if (wolfLiveManageTabNetworks == null) {
        break missingId;
      }

      // With all nine views present, only the cast of rootView to LinearLayout can still fail
      // here.
      return new FragmentWolfLivetvManageBinding((LinearLayout) rootView, wolfLiveManageEmpty, wolfLiveManageFilter, wolfLiveManageList, wolfLiveManageSummary, wolfLiveManageTabCategories, wolfLiveManageTabChannels, wolfLiveManageTabCountries, wolfLiveManageTabHidden, wolfLiveManageTabNetworks);
    }
    // If both wolf_live_manage_tab_hidden and wolf_live_manage_tab_networks were missing, the
    // break at the hidden tab stops the search, so only the hidden tab's resource name appears in
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
