// Stand-in for the app's model root (yo.lib.mp.model.YoModel): holds the billing service factory.
package yo.lib.mp.model

import billing.BillingServiceFactory

object YoModel {
    private var billingFactory: BillingServiceFactory? = null
    val billingService get() = billingFactory?.create()

    fun setBillingServiceFactory(f: BillingServiceFactory) { billingFactory = f }
}
