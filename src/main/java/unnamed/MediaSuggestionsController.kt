/*
 * Decides whether media suggestion items appear on the home page, based on pro state, whether any
 * media items exist, and which audio outputs are connected. updateMediaSuggestions computes the
 * enabled flag and then registers or unregisters a broadcast receiver. That receiver and
 * refreshAudioDevices write the headset and A2DP flags, whose setters call updateMediaVisibility.
 * updateMediaVisibility sets suggestionsActive and pushes the items to the presenter. getItems and
 * createHsiFor expose items only while suggestionsActive is true, and search start and stop
 * register and unregister the receiver again.
 */
package unnamed

import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.util.DeviceConfig
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.report

class MediaSuggestionsController(launcher: LauncherActivity, presenter: HomePagePresenter
) : ItemSection(launcher, presenter), PurchaseModel.AppComponent, SearchStateListener {
    private val suggestionsManager = launcher.syncManager.media
    /**
     * Null when the device config reports no audio support or the service lookup does not yield an
     * AudioManager; refreshAudioDevices then sees no devices.
     */
    private val audioManager =
        if (DeviceConfig.supportsAudio) {
            launcher.context.getSystemService(android.content.Context.AUDIO_SERVICE) as?
                    android.media.AudioManager
        } else {
            null
        }
    private val bluetoothSupported = dralalio.launcher.util.DemoMode.isBluetoothAvailable()
    private val headsetReceiver = HeadsetReceiver()

    private var mediaSuggestionsEnabled = false
    private var suggestionsActive = false
    /**
     * The setter returns early on an unchanged value, so visibility is recomputed only on a real
     * change.
     */
    private var a2dpConnected = false
        set(value) {
            if (value == field) return
            field = value
            updateMediaVisibility()
        }

    private var headsetConnected = false
        set(value) {
            if (value == field) return
            field = value
            updateMediaVisibility()
        }

    /**
     * Guards both register and unregister so each runs at most once per cycle; Android's
     * unregisterReceiver throws for a receiver that is not registered.
     */
    private var receiverRegistered = false

    init {
        launcher.shortcutHelper.observe(this)
        launcher.sessionTracker.addListener(this)
    }

    /**
     * The entry records the item's position in itemsView; null comes back when suggestions are
     * inactive or the item is not in that list.
     */
    override fun createHsiFor(info: ItemInfo): ItemOptions? {
        if (suggestionsActive) {
            val index = suggestionsManager.itemsView.indexOf(info)
            if (index >= 0) {
                return MediaItemEntry(getLauncher(), index, info)
            }
        }
        return null
    }

    override fun getItems(): List<ItemInfo> {
        return if (suggestionsActive) {
            suggestionsManager.itemsView
        } else {
            emptyList()
        }
    }

    fun refreshSuggestions() {
        updateMediaSuggestions()
    }

    override fun onSearchStarted(time: Long) {
        registerHeadsetReceiver()
    }

    override fun onSearchStopped() {
        unregisterHeadsetReceiver()
    }

    override fun onNewYearEvent(housingModel: PurchaseModel.ComponentBase) {
        updateMediaSuggestions()
    }

    private fun updateMediaSuggestions() {
        // The initial media suggestion is picked only once
        if (!getLauncher().preferences.getBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET",
                false)
        ) {
            if (getLauncher().shortcutHelper.state.isPro) {
                // Keeps only AppShortcut items whose installTime equals 10L and takes the highest
                // rank; with ranks 2 and 5 the rank 5 item wins, and with no matches the result is
                // null.
                val suggestion = getLauncher().saveManager.getSortedShortcuts()
                    .filter { item -> (item as? AppShortcut)?.installTime == 10L }
                    .maxByOrNull { item -> item.rank }

                getLauncher().preferences.edit()
                    .putBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", true).apply()

                if (suggestion != null) {
                    suggestionsManager.addItems(listOf(suggestion))
                }
            }
        }

        // Both conditions are needed: for example, a pro user with an empty itemsView stays
        // disabled.
        val enabled =
            suggestionsManager.itemsView.isNotEmpty() && getLauncher().shortcutHelper
                .state.isPro
        // Without this early return, repeated calls would register the receiver again or re-run
        // the hide path.
        if (mediaSuggestionsEnabled == enabled) {
            return
        }

        mediaSuggestionsEnabled = enabled

        // Enabling goes through registerHeadsetReceiver, which refreshes devices and so reaches
        // updateMediaVisibility. Disabling calls updateMediaVisibility directly, and because
        // mediaSuggestionsEnabled is now false, it computes inactive.
        if (enabled) {
            registerHeadsetReceiver()
        } else {
            unregisterHeadsetReceiver()
            updateMediaVisibility()
        }
    }

    private fun unregisterHeadsetReceiver() {
        if (!receiverRegistered) {
            return
        }

        getLauncher().context.unregisterReceiver(headsetReceiver)
        receiverRegistered = false
    }

    private fun registerHeadsetReceiver() {
        // Because of this check, onSearchStarted does nothing while suggestions are disabled.
        if (receiverRegistered || !mediaSuggestionsEnabled) {
            return
        }

        // Reads the current outputs first, because the receiver reports only changes made after
        // registration.
        refreshAudioDevices()

        val filter = android.content.IntentFilter()
        filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(android.bluetooth.BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(android.media.AudioManager.ACTION_HEADSET_PLUG)
        getLauncher().context.registerReceiver(headsetReceiver, filter)
        receiverRegistered = true
    }

    private fun refreshAudioDevices() {
        val devices =
            if (DeviceConfig.supportsAudio) {
                audioManager?.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS)
            } else {
                null
            }

        // Both flags start false, so a null or empty device list clears both.
        var headset = false
        var a2dp = false
        if (devices != null) {
            for (d in devices) {
                // Only wired headset, wired headphones and A2DP outputs count; every other device
                // type is ignored.
                when (d.getType()) {
                    android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                    -> {
                        // Headset connected
                        headset = true
                    }
                    android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> {
                        // A2DP (music) connected
                        a2dp = true
                    }
                }
            }
        }

        headsetConnected = headset
        a2dpConnected = a2dp

        // This call is needed because the setters above recompute visibility only when a value
        // changes.
        if (bluetoothSupported) {
            updateMediaVisibility()
        }
    }

    private fun updateMediaVisibility() {
        // For example, with suggestions enabled and no devices connected, active is true when
        // bluetoothSupported is true, but false otherwise until a headset or A2DP device connects.
        val active = mediaSuggestionsEnabled && (a2dpConnected || headsetConnected
                || bluetoothSupported)
        if (suggestionsActive == active) {
            return
        }

        suggestionsActive = active

        // The tutorial is dispatched on every inactive-to-active change while this preference,
        // which defaults to true, stays true; nothing here sets it to false.
        if (active
            && getLauncher().preferences
                .getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)
        ) {
            getPresenter().messageDispatcher.dispatch(
                PromptType.MEDIA_EXPLANATION)
        }

        // Pass the current media items to the presenter
        getPresenter().onItemsUpdated(suggestionsManager.itemsView)
    }

    /**
     * Only a state of exactly 1 triggers an update; every other value is ignored.
     */
    fun onDeviceStateChanged(state: Int) {
        if (state != 1) {
            return
        }
        updateMediaSuggestions()
    }

    /**
     * An inner class, so its assignments go through the outer class's flag setters and can trigger
     * visibility updates.
     */
    private inner class HeadsetReceiver : android.content.BroadcastReceiver() {

        override fun onReceive(context: android.content.Context?, intent: android.content.Intent) {
            when (intent.action) {
                android.bluetooth.BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                    // A missing extra defaults to disconnected, which clears the A2DP flag.
                    val state = intent.getIntExtra(android.bluetooth.BluetoothProfile.EXTRA_STATE,
                        android.bluetooth.BluetoothProfile.STATE_DISCONNECTED)
                    a2dpConnected = state == android.bluetooth.BluetoothProfile.STATE_CONNECTED
                    return
                }
                android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A2DP is no longer connected once Bluetooth is turned off
                    val state = intent.getIntExtra(android.bluetooth.BluetoothAdapter
                        .EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_ON)
                    // The default is STATE_ON, so a missing extra, or any state other than off,
                    // leaves the flag unchanged.
                    if (state == android.bluetooth.BluetoothAdapter.STATE_OFF) {
                        a2dpConnected = false
                    }
                    return
                }
                android.media.AudioManager.ACTION_HEADSET_PLUG -> {
                    // Headset plugged or unplugged
                    val state = intent.getIntExtra("state", -1)
                    // A value of 0 or 1 maps to the flag. Any other value, including the -1
                    // default for a missing extra, is reported, and the return leaves the flag
                    // unchanged.
                    headsetConnected = when (state) {
                        0 -> {
                            // Headset disconnected
                            false
                        }
                        1 -> {
                            // Headset connected
                            true
                        }
                        else -> {
                            SwitchCaseException(state).report()
                            return
                        }
                    }
                    return
                }
            }

            // Each matched branch returns, so this line runs only for an action outside the three
            // registered ones.
            SwitchCaseException(intent.action).report()
        }
    }
}
