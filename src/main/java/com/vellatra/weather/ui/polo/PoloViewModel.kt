package com.vellatra.weather.ui.polo

import androidx.lifecycle.ViewModel

/**
 * PoloActivity's view model; the screen keeps no state in it yet.
 */
class PoloViewModel : ViewModel()
