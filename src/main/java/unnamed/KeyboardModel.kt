package unnamed

import androidx.lifecycle.MutableLiveData

/**
 * Whether the home search bar is shown and whether it takes input; the home activity hands both to
 * its search-bar controller.
 */
class KeyboardModel {
    /**
     * The search bar starts hidden but ready to take input.
     */
    val isShown = MutableLiveData<Boolean>(false)
    val isEnabled = MutableLiveData<Boolean>(true)
}
