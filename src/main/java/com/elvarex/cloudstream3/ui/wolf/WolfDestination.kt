/*
 * Ten screens of the wolf navigation, each tied to two resource ids: navId from the navigation_
 * ids and itemId from the nav-item ids. Home, MyList, Search, Downloads and Settings reuse animetv
 * ids.
 */
package com.elvarex.cloudstream3.ui.wolf

import com.elvarex.cloudstream3.R

enum class WolfDestination(
    val navId: Int,
    val itemId: Int
) {
    Home(R.id.navigation_animetv_home_experimental, R.id.animetv_nav_home),
    Anime(R.id.navigation_wolf_anime, R.id.animetv_nav_anime),
    Series(R.id.navigation_wolf_series, R.id.wolf_nav_series),
    Movies(R.id.navigation_wolf_movies, R.id.wolf_nav_movies),
    LiveTv(R.id.navigation_wolf_livetv, R.id.wolf_nav_livetv),
    Quran(R.id.navigation_wolf_quran, R.id.wolf_nav_quran),
    MyList(R.id.navigation_animetv_mylist, R.id.animetv_nav_mylist),
    Search(R.id.navigation_animetv_search, R.id.animetv_nav_search),
    Downloads(R.id.navigation_animetv_downloads, R.id.animetv_nav_downloads),
    Settings(R.id.navigation_animetv_settings, R.id.animetv_nav_settings)
}
