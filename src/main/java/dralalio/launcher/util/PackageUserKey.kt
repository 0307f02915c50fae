package dralalio.launcher.util

/**
 * A package of one user profile: FileMetadata holds the package name and the user's serial number.
 */
typealias PackageUserKey = FileMetadata
