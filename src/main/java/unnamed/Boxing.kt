package unnamed

// Boxing helpers; Int and Long always get a new instance
public fun boxBoolean(value: Boolean): Boolean? = value

/**
 * Calls the constructor, so equal values are never shared instances.
 */
public fun boxInt(value: Int): java.lang.Integer = java.lang.Integer(value)

public fun boxLong(value: Long): java.lang.Long = java.lang.Long(value)
