package unnamed

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * The eleven fields below are vals set once by a constructor; the columns after them change.
 */
@Entity(tableName = "apps")
class SaveSlot {
    @PrimaryKey
    val index: Int
    val title: String
    val label: String
    val startTime: Long
    val count: Int
    val limit: Int
    val address: String
    val summary: String
    val priority: Int
    val flags: Int
    val endTime: Long

    /**
     * Values are stored exactly as given. Nothing checks startTime against endTime or count
     * against limit.
     */
    constructor(
        index: Int,
        title: String,
        label: String,
        startTime: Long,
        count: Int,
        limit: Int,
        address: String,
        summary: String,
        priority: Int,
        flags: Int,
        endTime: Long
    ) {
        this.index = index
        this.title = title
        this.label = label
        this.startTime = startTime
        this.count = count
        this.limit = limit
        this.address = address
        this.summary = summary
        this.priority = priority
        this.flags = flags
        this.endTime = endTime
    }

    /**
     * Each field is filled from the decoder method of the same name, with no checks or defaults.
     */
    @Ignore
    constructor(decoder: RecordDecoder) {
        this.index = decoder.index()
        this.title = decoder.title()
        this.label = decoder.label()
        this.startTime = decoder.startTime()
        this.count = decoder.count()
        this.limit = decoder.limit()
        this.address = decoder.address()
        this.summary = decoder.summary()
        this.priority = decoder.priority()
        this.flags = decoder.flags()
        this.endTime = decoder.endTime()
    }

    /*
        The installed-app row: the names AppShortcut, NotificationKey and CheckAppsChangedTask read
        for the fields above.
     */
    val screen: Int get() = index
    val position: String get() = title
    val packageName: String get() = address
    val component: String get() = summary
    val installTime: Long get() = startTime
    val userSerial: Long get() = endTime
    val userId: Long get() = endTime
    val sortKey: Int get() = count
    val appIcon: Int get() = limit
    val appFlags: Int get() = flags

    // Written by SaveSystem when the app is added or updated, compared by CheckAppsChangedTask.
    var versionCode: Long = 0
    var lastUpdate: Long = 0
    var lastSeen: Long = 0

    // The app's icon (encoded) and its dominant colour.
    var iconBytes: ByteArray? = null
    var color: Int = 0
}
