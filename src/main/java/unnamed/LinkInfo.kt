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
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeInt(dest, 1, versionCode)
        // An absent field is left out, so the creator keeps its null.
        details?.let { SafeParcelWriter.writeParcelable(dest, 2, it, flags, false) }
        firstBinder?.let { SafeParcelWriter.writeIBinder(dest, 3, it, false) }
        secondBinder?.let { SafeParcelWriter.writeIBinder(dest, 4, it, false) }
        SafeParcelWriter.finishObjectHeader(dest, start)
    }

    override fun describeContents(): Int = 0

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<LinkInfo> = LinkInfoCreator() as Parcelable.Creator<LinkInfo>
    }
}

/** The details part of a [LinkInfo]: a SafeParcel object whose fields this app does not read. */
class LinkDetails : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        SafeParcelWriter.finishObjectHeader(dest, SafeParcelWriter.beginObjectHeader(dest))
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LinkDetails> = object : Parcelable.Creator<LinkDetails> {
            override fun createFromParcel(parcel: Parcel): LinkDetails {
                val end = SafeParcelReader.validateObjectHeader(parcel)
                while (parcel.dataPosition() < end) SafeParcelReader.skipUnknownField(parcel, SafeParcelReader.readHeader(parcel))
                SafeParcelReader.ensureAtEnd(parcel, end)
                return LinkDetails()
            }

            override fun newArray(size: Int): Array<LinkDetails?> = arrayOfNulls(size)
        }
    }
}
