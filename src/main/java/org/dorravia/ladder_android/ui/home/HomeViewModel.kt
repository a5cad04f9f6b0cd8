/*
 * Declares an empty ViewModel with no state, which HomeFragment obtains.
 */
package org.dorravia.ladder_android.ui.home

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel()
