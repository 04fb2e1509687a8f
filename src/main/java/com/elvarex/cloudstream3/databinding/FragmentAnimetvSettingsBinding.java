/*
 * Gives typed access to the views of the fragment_animetv_settings layout, so callers can reach
 * its rows and value labels without repeated id lookups. Callers can inflate the layout through
 * either inflate method or pass an already inflated tree to bind. Both paths end in bind, which
 * looks up each required id in a fixed order and builds the instance through the private
 * constructor. The root must be a LinearLayout. Every field is set once and never changes, so an
 * instance stays tied to the one view tree it was built from. The top navigation bar is held as
 * its own WolfTopNavBinding rather than as a bare view.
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
 * Instances come only from bind, because the constructor is private. Once an instance is returned,
 * every public field has passed a null check.
 */
public final class FragmentAnimetvSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout animetvSettingsAdvanced;

  @NonNull
  public final LinearLayout animetvSettingsLanguage;

  @NonNull
  public final TextView animetvSettingsLanguageValue;

  @NonNull
  public final LinearLayout animetvSettingsProviders;

  @NonNull
  public final LinearLayout animetvSettingsRefreshInterval;

  @NonNull
  public final TextView animetvSettingsRefreshIntervalValue;

  @NonNull
  public final LinearLayout animetvSettingsRefreshNow;

  @NonNull
  public final TextView animetvSettingsTitle;

  @NonNull
  public final TextView animetvSettingsVersion;

  /**
   * Held as a nested binding rather than a view, so the bar's own children are reached through
   * that object.
   */
  @NonNull
  public final WolfTopNavBinding animetvTopNav;

  @NonNull
  public final LinearLayout wolfSettingsAbout;

  @NonNull
  public final LinearLayout wolfSettingsAccount;

  @NonNull
  public final TextView wolfSettingsAccountSummary;

  @NonNull
  public final LinearLayout wolfSettingsDevices;

  @NonNull
  public final LinearLayout wolfSettingsLiveManage;

  @NonNull
  public final TextView wolfSettingsLiveManageSummary;

  @NonNull
  public final LinearLayout wolfSettingsLogout;

  @NonNull
  public final LinearLayout wolfSettingsPrayerCity;

  @NonNull
  public final TextView wolfSettingsPrayerCityValue;

  @NonNull
  public final LinearLayout wolfSettingsUpdate;

  private FragmentAnimetvSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout animetvSettingsAdvanced, @NonNull LinearLayout animetvSettingsLanguage,
      @NonNull TextView animetvSettingsLanguageValue, @NonNull LinearLayout animetvSettingsProviders,
      @NonNull LinearLayout animetvSettingsRefreshInterval,
      @NonNull TextView animetvSettingsRefreshIntervalValue,
      @NonNull LinearLayout animetvSettingsRefreshNow, @NonNull TextView animetvSettingsTitle,
      @NonNull TextView animetvSettingsVersion, @NonNull WolfTopNavBinding animetvTopNav,
      @NonNull LinearLayout wolfSettingsAbout, @NonNull LinearLayout wolfSettingsAccount,
      @NonNull TextView wolfSettingsAccountSummary, @NonNull LinearLayout wolfSettingsDevices,
      @NonNull LinearLayout wolfSettingsLiveManage,
      @NonNull TextView wolfSettingsLiveManageSummary, @NonNull LinearLayout wolfSettingsLogout,
      @NonNull LinearLayout wolfSettingsPrayerCity, @NonNull TextView wolfSettingsPrayerCityValue,
      @NonNull LinearLayout wolfSettingsUpdate) {
    this.rootView = rootView;
    this.animetvSettingsAdvanced = animetvSettingsAdvanced;
    this.animetvSettingsLanguage = animetvSettingsLanguage;
    this.animetvSettingsLanguageValue = animetvSettingsLanguageValue;
    this.animetvSettingsProviders = animetvSettingsProviders;
    this.animetvSettingsRefreshInterval = animetvSettingsRefreshInterval;
    this.animetvSettingsRefreshIntervalValue = animetvSettingsRefreshIntervalValue;
    this.animetvSettingsRefreshNow = animetvSettingsRefreshNow;
    this.animetvSettingsTitle = animetvSettingsTitle;
    this.animetvSettingsVersion = animetvSettingsVersion;
    this.animetvTopNav = animetvTopNav;
    this.wolfSettingsAbout = wolfSettingsAbout;
    this.wolfSettingsAccount = wolfSettingsAccount;
    this.wolfSettingsAccountSummary = wolfSettingsAccountSummary;
    this.wolfSettingsDevices = wolfSettingsDevices;
    this.wolfSettingsLiveManage = wolfSettingsLiveManage;
    this.wolfSettingsLiveManageSummary = wolfSettingsLiveManageSummary;
    this.wolfSettingsLogout = wolfSettingsLogout;
    this.wolfSettingsPrayerCity = wolfSettingsPrayerCity;
    this.wolfSettingsPrayerCityValue = wolfSettingsPrayerCityValue;
    this.wolfSettingsUpdate = wolfSettingsUpdate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAnimetvSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_* attributes are not turned into layout parameters
    // for any container; use the three-argument form when the container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAnimetvSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attachToParent is true. The parent only shapes the
    // root's layout parameters, and the view is added separately below. With attach true, inflate
    // would return the parent instead of the layout root that bind needs.
    View root = inflater.inflate(R.layout.fragment_animetv_settings, parent, false);
    // attachToParent true requires a non-null parent; with parent null, the addView call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs the same checks as a direct bind call, so a layout lacking a required id fails right
    // after inflation.
    return bind(root);
  }

  /**
   * Returns either a fully populated binding or throws; no partially filled instance can escape.
   */
  @NonNull
  public static FragmentAnimetvSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // There are twenty lookups, checked in the order written, so when several views are absent
    // only the first is named. For example, with both animetv_settings_title and
    // wolf_settings_update missing, the error reports the title.
    missingId: {
      id = R.id.animetv_settings_advanced;
      // The result type comes from the assignment target, so a view of another class under this id
      // fails with a ClassCastException here rather than being reported as missing.
      LinearLayout animetvSettingsAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (animetvSettingsAdvanced == null) {
        break missingId;
      }

      id = R.id.animetv_settings_language;
      LinearLayout animetvSettingsLanguage = ViewBindings.findChildViewById(rootView, id);
      if (animetvSettingsLanguage == null) {
        break missingId;
      }

      id = R.id.animetv_settings_language_value;
      TextView animetvSettingsLanguageValue = ViewBindings.findChildViewById(rootView, id);
      if (animetvSettingsLanguageValue == null) {
        break missingId;
      }

      id = R.id.animetv_settings_providers;
      LinearLayout animetvSettingsProviders = ViewBindings.findChildViewById(rootView, id);
      if (animetvSettingsProviders == null) {
        break missingId;
      }

      id = R.id.animetv_settings_refresh_interval;
      LinearLayout animetvSettingsRefreshInterval = ViewBindings.findChildViewById(rootView, id);
      if (animetvSettingsRefreshInterval == null) {
        break missingId;
      }

      id = R.id.animetv_settings_refresh_interval_value;
      TextView animetvSettingsRefreshIntervalValue = ViewBindings.findChildViewById(rootView, id);
      if (animetvSettingsRefreshIntervalValue == null) {
        break missingId;
      }

      id = R.id.animetv_settings_refresh_now;
      LinearLayout animetvSettingsRefreshNow = ViewBindings.findChildViewById(rootView, id);
      if (animetvSettingsRefreshNow == null) {
        break missingId;
      }

      id = R.id.animetv_settings_title;
      TextView animetvSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (animetvSettingsTitle == null) {
        break missingId;
      }

      id = R.id.animetv_settings_version;
      TextView animetvSettingsVersion = ViewBindings.findChildViewById(rootView, id);
      if (animetvSettingsVersion == null) {
        break missingId;
      }

      id = R.id.animetv_top_nav;
      // Fetched as a plain View and handed to WolfTopNavBinding.bind. Any exception from that call
      // ends this bind before the wolf_settings ids below are checked.
      View animetvTopNav = ViewBindings.findChildViewById(rootView, id);
      if (animetvTopNav == null) {
        break missingId;
      }
      WolfTopNavBinding binding_animetvTopNav = WolfTopNavBinding.bind(animetvTopNav);

      id = R.id.wolf_settings_about;
      LinearLayout wolfSettingsAbout = ViewBindings.findChildViewById(rootView, id);
      if (wolfSettingsAbout == null) {
        break missingId;
      }

      id = R.id.wolf_settings_account;
      LinearLayout wolfSettingsAccount = ViewBindings.findChildViewById(rootView, id);
      if (wolfSettingsAccount == null) {
        break missingId;
      }

      id = R.id.wolf_settings_account_summary;
      TextView wolfSettingsAccountSummary = ViewBindings.findChildViewById(rootView, id);
      if (wolfSettingsAccountSummary == null) {
        break missingId;
      }

      id = R.id.wolf_settings_devices;
      LinearLayout wolfSettingsDevices = ViewBindings.findChildViewById(rootView, id);
      if (wolfSettingsDevices == null) {
        break missingId;
      }

      id = R.id.wolf_settings_live_manage;
      LinearLayout wolfSettingsLiveManage = ViewBindings.findChildViewById(rootView, id);
      if (wolfSettingsLiveManage == null) {
        break missingId;
      }

      id = R.id.wolf_settings_live_manage_summary;
      TextView wolfSettingsLiveManageSummary = ViewBindings.findChildViewById(rootView, id);
      if (wolfSettingsLiveManageSummary == null) {
        break missingId;
      }

      id = R.id.wolf_settings_logout;
      LinearLayout wolfSettingsLogout = ViewBindings.findChildViewById(rootView, id);
      if (wolfSettingsLogout == null) {
        break missingId;
      }

      id = R.id.wolf_settings_prayer_city;
      LinearLayout wolfSettingsPrayerCity = ViewBindings.findChildViewById(rootView, id);
      if (wolfSettingsPrayerCity == null) {
        break missingId;
      }

      id = R.id.wolf_settings_prayer_city_value;
      TextView wolfSettingsPrayerCityValue = ViewBindings.findChildViewById(rootView, id);
      if (wolfSettingsPrayerCityValue == null) {
        break missingId;
      }

      id = R.id.wolf_settings_update;
      LinearLayout wolfSettingsUpdate = ViewBindings.findChildViewById(rootView, id);
      if (wolfSettingsUpdate == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException here even after every child was found.
      return new FragmentAnimetvSettingsBinding((LinearLayout) rootView, animetvSettingsAdvanced,
          animetvSettingsLanguage, animetvSettingsLanguageValue, animetvSettingsProviders,
          animetvSettingsRefreshInterval, animetvSettingsRefreshIntervalValue,
          animetvSettingsRefreshNow, animetvSettingsTitle, animetvSettingsVersion,
          binding_animetvTopNav, wolfSettingsAbout, wolfSettingsAccount, wolfSettingsAccountSummary,
          wolfSettingsDevices, wolfSettingsLiveManage, wolfSettingsLiveManageSummary,
          wolfSettingsLogout, wolfSettingsPrayerCity, wolfSettingsPrayerCityValue,
          wolfSettingsUpdate);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry form, giving a message such as Missing required view with ID:
    // <package>:id/animetv_settings_refresh_now.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
