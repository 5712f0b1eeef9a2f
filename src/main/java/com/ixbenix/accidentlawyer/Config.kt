package com.ixbenix.accidentlawyer

// The backend; the stub server (stubs/server.py) listens here on this machine.
var BASE_URL = "http://localhost:8080/"

// Post list: grid or list rows, and a native ad after post ADMOB_NATIVE_START + 1, then every
// ADMOB_NATIVE_INTERVAL posts.
var SHOW_GRID_VIEW = false
const val SHOW_GRID_COL = 2
const val ADMOB_NATIVE_START = 2
const val ADMOB_NATIVE_INTERVAL = 6
const val SHOW_MORE_APP_MENU = true

// Player screen: the gallery under the player.
const val PLAYER_SHOW_GRID_COL = 2
const val PLAYER_ADMOB_NATIVE_START = 4
const val PLAYER_ADMOB_NATIVE_INTERVAL = 6
const val SHOW_DOWNLOAD_BUTTON = true
const val SHOW_SHARE_BUTTON = true
