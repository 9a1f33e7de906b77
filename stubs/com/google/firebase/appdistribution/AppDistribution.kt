// Stand-in for Firebase App Distribution (Android only): as the SDK does where it cannot run, the update check fails with NOT_IMPLEMENTED.
package com.google.firebase.appdistribution

import core.AppHost
import rs.core.p

class UpdateProgress

class FirebaseAppDistributionException(message: String, val errorCode: Status) : Exception(message) {
    enum class Status { NOT_IMPLEMENTED }
}

fun interface OnProgressListener { fun onProgressUpdate(p: UpdateProgress) }
fun interface OnFailureListener { fun onFailure(e: Exception) }

class UpdateTask(private val failure: FirebaseAppDistributionException) {
    /**
     * This stub drops the listener, whereas the SDK's UpdateTask keeps it and reports update
     * progress to it.
     */
    fun addOnProgressListener(l: OnProgressListener) = this
    fun addOnFailureListener(l: OnFailureListener): UpdateTask {
        checkNotNull(AppHost.mainThread).post { p("app distribution: update check failed with ${failure.errorCode}: ${failure.message}"); l.onFailure(failure) }
        return this
    }
}

class FirebaseAppDistribution private constructor() {
    fun updateIfNewReleaseAvailable() = UpdateTask(
        FirebaseAppDistributionException("App Distribution is not available on this platform", FirebaseAppDistributionException.Status.NOT_IMPLEMENTED)
    )

    companion object {
        private val instance = FirebaseAppDistribution()
        fun getInstance() = instance
    }
}
