/*
 * A status view for the purchase screen that, when shown, displays the no-network message and,
 * where the device config allows, a retry button that calls the view model's retry.
 */
package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.DeviceConfig

class NoNetworkView(
    activity: PurchaseProActivity,
    private val viewModel: NoNetworkViewModel
) : StatusView(activity) {

    override fun show() {
        containerView.visibility = View.VISIBLE
        view.let {
            it.visibility = View.VISIBLE
            it.text = context.getText(R.string.error_no_network)
        }
        // When showRetryButton is false, the button's visibility is never touched, so it keeps
        // whatever state StatusView gave it.
        if (DeviceConfig.showRetryButton) {
            retryButton.let {
                it.visibility = View.VISIBLE
                it.text = context.getText(R.string.error_no_network_button)
                it.setOnClickListener { viewModel.retry() }
            }
        }
    }
}
