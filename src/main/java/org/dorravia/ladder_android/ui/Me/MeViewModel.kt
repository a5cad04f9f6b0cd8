/*
 * An empty ViewModel that declares no state or methods.
 */
package org.dorravia.ladder_android.ui.Me

import androidx.lifecycle.ViewModel

class MeViewModel : ViewModel()
{
}
