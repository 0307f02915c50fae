/*
 * Binds the views in onCreate, attaches the activity to the purchase model and calls load, which
 * either shows the pro status or queries the products in a coroutine and adds one button per
 * product. A state change to pro, reported through onPurchaseStateChanged, replaces the progress,
 * buttons and no-network view with the status line. Retry from the no-network view reconnects
 * billing and loads again. The activity is removed as the model's listener in onDestroy.
 */
package dralalio.launcher.purchase.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.ProductDetails
import dralalio.launcher.R
import dralalio.launcher.core.ExtendedAppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.LauncherActivity
import dralalio.launcher.util.ErrorReporter
import kotlinx.coroutines.launch
import unnamed.NoNetworkView
import unnamed.NoNetworkViewModel
import unnamed.PurchaseModel

/**
 * The pro screen: what pro adds and the products that unlock it, bought through the store. While
 * the store cannot be reached it says so and offers a retry; for pro users it says pro is active.
 */
class PurchaseProActivity : LauncherActivity(), NoNetworkViewModel, PurchaseModel.Listener {

    private lateinit var model: PurchaseModel
    private lateinit var noNetworkView: NoNetworkView
    private lateinit var products: LinearLayout
    private lateinit var progress: View
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_pro)
        // The purchase model is the launcher's shortcutHelper, the same object whose billing start
        // reconnects.
        model = LauncherApplication.getLauncher(this).shortcutHelper
        noNetworkView = NoNetworkView(this, this)
        products = findViewById<LinearLayout>(R.id.purchase_products)!!
        progress = findViewById<View>(R.id.purchase_progress)!!
        status = findViewById<TextView>(R.id.purchase_status)!!
        model.attach(this, false)
        load()
    }

    override fun onDestroy() {
        model.removeListener(this)
        super.onDestroy()
    }

    /**
     * The no-network view is hidden first, so only the progress shows while load queries again.
     */
    override fun retry() {
        noNetworkView.hide()
        model.billing.reconnect()
        load()
    }

    override fun onPurchaseStateChanged(state: PurchaseModel.State) {
        if (state.isPro) showPro()
    }

    private fun load() {
        // Clearing first keeps a second load, as from retry, from adding every button twice.
        products.removeAllViews()
        if (model.state.isPro) {
            showPro()
            return
        }
        status.visibility = View.GONE
        progress.visibility = View.VISIBLE
        launch {
            val details = model.queryProducts()
            progress.visibility = View.GONE
            // A null or empty product list is taken as the store being unreachable, so the retry
            // view shows instead of an empty list.
            if (details.isNullOrEmpty()) {
                noNetworkView.show()
            } else {
                details.forEach { addProduct(it) }
            }
        }
    }

    private fun addProduct(product: ProductDetails) {
        val button = layoutInflater.inflate(R.layout.purchase_product_button, products, false) as Button
        // A one-time offer's price comes first; otherwise the first pricing phase of the first
        // subscription offer is used, and with neither the label gets an empty price.
        val price = product.oneTimePurchaseOfferDetails?.formattedPrice
            ?: product.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
        button.text = getString(R.string.purchase_product, product.name, price.orEmpty())
        button.setOnClickListener {
            // When model.purchase returns false, the failure is reported and the screen stays as
            // it is.
            if (!model.purchase(this, product)) ErrorReporter.report(this)
        }
        products.addView(button)
    }

    private fun showPro() {
        progress.visibility = View.GONE
        products.removeAllViews()
        noNetworkView.hide()
        status.visibility = View.VISIBLE
        status.setText(R.string.purchase_pro_active)
    }

    companion object {
        /** Opens the pro screen; the store connection is started so the products load sooner. */
        fun start(launcher: ExtendedAppComponent, activity: Activity) {
            launcher.shortcutHelper.billing.reconnect()
            activity.startActivity(Intent(activity, PurchaseProActivity::class.java))
        }
    }
}
