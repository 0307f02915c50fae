package dralalio.launcher.core

import kotlinx.coroutines.iDConukt4gMG03YEaFiBjtfJiq7Ab
import kotlinx.coroutines.nAguTclObBkogGiPzlVHwJ

class ScopeHolder {
    /**
     * Scope object built once per holder, so all work launched through one AppComponent shares it.
     */
    val scope: nAguTclObBkogGiPzlVHwJ = iDConukt4gMG03YEaFiBjtfJiq7Ab.NmrDhKVfZWQJ5otgUdR4LED(null, 1, null)
}
