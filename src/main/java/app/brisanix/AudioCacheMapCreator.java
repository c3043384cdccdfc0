/*
 * Parcelable creator that rebuilds an AudioCacheMap from a Parcel and supplies typed AudioCacheMap
 * arrays.
 */
package app.brisanix;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioCacheMapCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        return new AudioCacheMap(parcel);
    }

    public final Object[] newArray(int size) {
        return new AudioCacheMap[size];
    }
}
