package unnamed

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter

/** A link as [LinkInfoCreator] reads it: version (field 1), details (2) and two binders (3, 4). */
class LinkInfo(
    val versionCode: Int,
    val details: LinkDetails?,
    val firstBinder: IBinder?,
    val secondBinder: IBinder?
)

/** The details part of a [LinkInfo]: a SafeParcel object whose fields this app does not read. */
class LinkDetails : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes an object header with no fields inside it.
        SafeParcelWriter.finishObjectHeader(dest, SafeParcelWriter.beginObjectHeader(dest))
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LinkDetails> = object : Parcelable.Creator<LinkDetails> {
            override fun createFromParcel(parcel: Parcel): LinkDetails {
                // end is where this object's fields stop, as read from its header.
                val end = SafeParcelReader.validateObjectHeader(parcel)
                // Every field is skipped, whatever its id, so details can be read without knowing
                // their layout.
                while (parcel.dataPosition() < end) SafeParcelReader.skipUnknownField(parcel, SafeParcelReader.readHeader(parcel))
                // Throws if skipping ran past the object's end.
                SafeParcelReader.ensureAtEnd(parcel, end)
                return LinkDetails()
            }

            override fun newArray(size: Int): Array<LinkDetails?> = arrayOfNulls(size)
        }
    }
}
