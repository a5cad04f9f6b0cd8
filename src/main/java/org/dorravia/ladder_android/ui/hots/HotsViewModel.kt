/*
 * Empty view model obtained by the hots fragment; it holds no state.
 */
package org.dorravia.ladder_android.ui.hots

import androidx.lifecycle.ViewModel

class HotsViewModel : ViewModel() {
}
