package unnamed

import android.content.ComponentName

typealias ComponentRef = ComponentName
