/*
 * An int code plus a text description that can travel inside a Bundle as a Parcelable, which is
 * how AuthorizationClientActivity returns failures through its ResultReceiver.
 */
package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error reported to SDK callbacks: a code and a readable description.
 */
public class MRGSError implements Parcelable {

    private final int code;
    private final String description;

    public MRGSError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Reads in the same order writeToParcel writes: code first, then description. Changing one
     * order without the other mixes up the values.
     */
    protected MRGSError(Parcel in) {
        code = in.readInt();
        description = in.readString();
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel, for example when Bundle.getParcelable
     * unpacks an error.
     */
    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    @Override
    public String toString() {
        return "MRGSError{code=" + code + ", description='" + description + "'}";
    }
}
