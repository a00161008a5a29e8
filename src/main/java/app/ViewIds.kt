package app

import com.brarelix.focus.R

/**
 * View ids of the timer screen and the main screen.
 */
object ViewIds {
    val button_grid = R.id.button_grid
    val hours = R.id.hours
    val minutes = R.id.minutes
    val h = R.id.h
    val m = R.id.m
    val play_button = R.id.play_button
    val viewPager = R.id.viewPager
}
