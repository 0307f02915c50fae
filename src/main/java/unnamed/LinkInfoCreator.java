/*
 * Rebuilds a LinkInfo from a Parcel in the SafeParcel format by reading an object header and then
 * id-tagged fields, and supplies typed arrays for the Parcelable framework.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LinkInfoCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      // Returns the parcel offset where this object's fields end, which bounds the loop below.
      int end = SafeParcelReader.validateObjectHeader(parcel);
      LinkDetails details = null;
      // Field 1 may be absent, so the version defaults to 1; the other fields stay null.
      int versionCode = 1;
      IBinder firstBinder = null;
      IBinder secondBinder = null;

      // Read each field by its id until the end of the object; unknown fields are skipped
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         switch(SafeParcelReader.getFieldId(header)) {
         case 1:
            versionCode = SafeParcelReader.readInt(parcel, header);
            break;
         case 2:
            details = SafeParcelReader.createParcelable(parcel, header, LinkDetails.CREATOR);
            break;
         case 3:
            firstBinder = SafeParcelReader.readIBinder(parcel, header);
            break;
         case 4:
            secondBinder = SafeParcelReader.readIBinder(parcel, header);
            break;
         default:
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      // Confirms that reading stopped exactly at the end offset.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new LinkInfo(versionCode, details, firstBinder, secondBinder);
   }

   @Override
   public final Object[] newArray(int size) {
      return new LinkInfo[size];
   }
}
