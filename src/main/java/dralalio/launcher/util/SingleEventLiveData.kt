package dralalio.launcher.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Delivers a pending value to an observer only once, then resets the value to null.
 */
open class SingleEventLiveData<T: Any> : androidx.lifecycle.MutableLiveData<T>() {
    private val pending: AtomicBoolean = AtomicBoolean(false)

    /**
     * Marks the value as pending and stores it.
     */
    open fun setPendingValue(value: T) {
        pending.set(true)
        setValue(value)
    }

    /**
     * The observer is wrapped so it only sees values set through setPendingValue.
     */
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        hasActiveObservers()

        super.observe(owner, { arg ->
            if (pending.compareAndSet(true, false)) {
                arg?.let(observer::onChanged)
                // Clears the value after delivery so a later re-subscribe does not replay it.
                setValue(null)
            }
        })
    }
}
