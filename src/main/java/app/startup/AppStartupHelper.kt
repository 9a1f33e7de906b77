/*
 * Registers a billing service factory with the model layer and asks Firebase App Distribution to
 * install a newer release, sending progress and failure callbacks to private handlers.
 */
package app.startup

import com.google.firebase.appdistribution.FirebaseAppDistributionException
import com.google.firebase.appdistribution.UpdateProgress
import com.google.firebase.appdistribution.FirebaseAppDistribution
import ui.HostFragment
import billing.BillingServiceFactoryImpl
import yo.lib.mp.model.YoModel

object AppStartupHelper {
    /**
     * Hands the model a new BillingServiceFactoryImpl instance on each call.
     */
    fun installBillingFactory() {
        YoModel.setBillingServiceFactory(BillingServiceFactoryImpl())
    }

    /**
     * Returns at once, because the update check runs asynchronously and reports back through the
     * task listeners.
     */
    fun checkForUpdates(fragment: HostFragment) {
        FirebaseAppDistribution.getInstance()
            .updateIfNewReleaseAvailable()
            .addOnProgressListener { updateProgress: UpdateProgress ->
                onUpdateProgress(updateProgress)
            }
            .addOnFailureListener { e: Exception ->
                onUpdateFailure(e)
            }
    }

    private fun onUpdateProgress(updateProgress: UpdateProgress) {
    }

    // Update failures are inspected but not acted on
    private fun onUpdateFailure(e: Exception) {
        // Only App Distribution exceptions reach the status check, and other exceptions fall
        // through.
        if (e is FirebaseAppDistributionException) {
            when (e.errorCode) {
                FirebaseAppDistributionException.Status.NOT_IMPLEMENTED -> {
                }
                else -> {
                }
            }
        }
    }
}
