// Stand-in for the app's billing (billing.*): no store here, so every purchase reads as unpaid.
package billing

interface BillingService {
    fun isPurchased(sku: String): Boolean
}

interface BillingServiceFactory {
    fun create(): BillingService
}

class BillingServiceFactoryImpl : BillingServiceFactory {
    override fun create() = object : BillingService {
        override fun isPurchased(sku: String) = false
    }
}
