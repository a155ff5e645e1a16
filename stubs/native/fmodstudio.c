/*
 * Stand-in for the game's native library libfmodstudio, which can't be had here: it holds nothing,
 * and is there so that the launcher finds it.
 */
