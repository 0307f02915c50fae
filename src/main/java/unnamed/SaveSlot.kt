package unnamed

/**
 * All eleven fields are vals set once by a constructor, so an instance never changes.
 */
class SaveSlot {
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
}
