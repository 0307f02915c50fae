/*
 * Runs model.verifyPurchases on the IO dispatcher up to six times, stopping at the first call that
 * returns without a PVException. verifyWithRetries supplies a 6000 ms starting delay and two
 * zeroed counters in Ref boxes, which the loop changes in place. Failures set the model's error
 * and state flags, then usually wait before the next attempt. At the end the model leaves the
 * verifying state and either has its error cleared or is marked failed.
 */
package unnamed

import dralalio.launcher.util.PVException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Верификация покупок: до 6 попыток с растущей задержкой между ними.
 * - по завершении *всегда* снимаем флаг verifying;
 * - при успехе сбрасываем ошибку, иначе переключаем FAILED.
 */
private suspend fun purchaseVerificationLoop(
    model: PurchaseModel,
    delayRef: Ref.LongRef,
    retryCount: Ref.IntRef,
    rateLimitHits: Ref.IntRef
) {
    val verificationSuccessful = Ref.BooleanRef().apply { elem = false }
    val maxAttempts = 6
    var attempt = 0
    while (attempt < maxAttempts) {
        // Only PVException is caught, so any other exception, including cancellation, leaves the
        // function before the final flag updates.
        val lastException: PVException? = try {
            val attemptMessage = "verifyAndAcknowledgePurchases (attempt #$attempt)"
            withContext(Dispatchers.IO) { model.verifyPurchases() }
            verificationSuccessful.elem = true
            null
        } catch (e: PVException) {
            e
        }

        if (lastException == null) {
            // успешная верификация
            break
        }

        val failureMessage = "Verification failed: $lastException"

        if (lastException.isRetryable) {
            if (delayRef.elem < 6000L) delayRef.elem = 6000L
            // Once two retryable failures have been seen, each further retryable failure uses up
            // an attempt at once, with no error update and no delay.
            retryCount.elem++
            rateLimitHits.elem++
            if (rateLimitHits.elem >= 2) { attempt++; continue }
        }

        // Отмечаем ошибку (может быть скрыта позже при успехе)
        model.setError(lastException)
        // retryCount grows only on retryable failures, so the fourth one marks the model failed.
        if (retryCount.elem >= 4) {
            model.setFailed(true)
            model.notifyStateChanged()
        }

        if (lastException.isSuccess) {
            model.setRetrying(true)
            model.setFailed(true)
            model.notifyStateChanged()
            // Suspends until billing reconnects, and failed stays true for the whole wait.
            model.billing.reconnect().awaitConnected()
            model.setRetrying(false)
            model.setFailed(false)
            model.notifyStateChanged()
        }
        delay(delayRef.elem)
        // Doubles with a 16000 ms cap, giving waits of 6000, 12000, then 16000 for every later
        // one.
        delayRef.elem = (delayRef.elem * 2.0)
            .toLong().coerceAtMost(16000L)
        attempt++
    }
    val finishMessage = "finishing verification: verificationSuccessful=${verificationSuccessful.elem}"
    model.setVerifying(false)
    if (verificationSuccessful.elem) {
        model.setError(null)
    } else {
        model.setFailed(true)
    }
    model.notifyStateChanged()
}

// Kotlin's Ref holders keep their value in element.
private var Ref.LongRef.elem: Long get() = element; set(value) { element = value }
private var Ref.IntRef.elem: Int get() = element; set(value) { element = value }
private var Ref.BooleanRef.elem: Boolean get() = element; set(value) { element = value }

/** Verifies the model's purchases, up to 6 attempts; the first retry waits 6 s. */
internal suspend fun verifyWithRetries(model: PurchaseModel) =
    purchaseVerificationLoop(model, Ref.LongRef().apply { elem = 6000L }, Ref.IntRef(), Ref.IntRef())
