package app.focus.core

import com.brarelix.focus.R

/**
 * View ids of the About screen.
 */
object ViewIds {
    val circleImageView = R.id.circleImageView
    val name = R.id.name
}
