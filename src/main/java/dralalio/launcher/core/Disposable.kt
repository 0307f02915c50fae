/*
 * Contract for objects that release their resources when dispose is called.
 */
package dralalio.launcher.core

interface Disposable {
    fun dispose()
}
