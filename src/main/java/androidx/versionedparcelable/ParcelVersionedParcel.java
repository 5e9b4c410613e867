/*
 * Adapts VersionedParcel onto an Android Parcel, passing most reads and writes straight through to
 * the Parcel. Fields are framed: setOutputField writes a size placeholder and the field id, and
 * closeField goes back to fill in that placeholder with the field's byte length. setOutputField
 * calls closeField before opening the next field. On reading, readField walks these frames,
 * jumping ahead by each stored size until it reaches the requested id. createSubParcel returns
 * parcels that share the same Parcel and the three reflection caches, with a deeper prefix.
 */
package androidx.versionedparcelable;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

class ParcelVersionedParcel extends VersionedParcel {
    /**
     * Id of the field now being written; -1 means no field is open, so closeField has nothing to
     * patch.
     */
    private int currentFieldId = -1;
    private final String prefix;
    /**
     * Maps each field id to the Parcel position of its size placeholder; reopening an id replaces
     * its earlier position.
     */
    private final SparseIntArray offsets = new SparseIntArray();
    private final Parcel parcel;
    /**
     * Scanning in readField stops once readPosition reaches this position.
     */
    private final int readEnd;
    /**
     * Id from the last field header read by readField; -1 before any header has been read.
     */
    private int readFieldId = -1;
    /**
     * Position of the next field header to read, advanced by each field's stored size.
     */
    private int readPosition = 0;
    private final int startOffset;

    ParcelVersionedParcel(Parcel parcel) {
        // Reading starts at the Parcel's current position and may run to the end of its data, with
        // an empty prefix and fresh caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    private ParcelVersionedParcel(Parcel parcel, int startOffset, int endOffset, String prefix, ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> parcelCache) {
        super(readCache, writeCache, parcelCache);
        this.parcel = parcel;
        this.startOffset = startOffset;
        this.readEnd = endOffset;
        this.readPosition = startOffset;
        this.prefix = prefix;
    }

    @Override
    public void writeByteArray(byte[] array) {
        // The length prefix lets readByteArray allocate an array of the right size; -1 marks null.
        if (array != null) {
            this.parcel.writeInt(array.length);
            this.parcel.writeByteArray(array);
            return;
        }
        this.parcel.writeInt(-1);
    }

    @Override
    public void writeByteArray(byte[] array, int offset, int length) {
        if (array != null) {
            // The prefix records length, not array.length, so reading back gives an array of just
            // the written slice.
            this.parcel.writeInt(length);
            this.parcel.writeByteArray(array, offset, length);
            return;
        }
        this.parcel.writeInt(-1);
    }

    @Override
    public void writeLong(long n) {
        this.parcel.writeLong(n);
    }

    @Override
    public void writeFloat(float f) {
        this.parcel.writeFloat(f);
    }

    @Override
    public void writeDouble(double d) {
        this.parcel.writeDouble(d);
    }

    @Override
    public void writeStrongBinder(IBinder binder) {
        this.parcel.writeStrongBinder(binder);
    }

    @Override
    public void writeStrongInterface(IInterface iInterface) {
        this.parcel.writeStrongInterface(iInterface);
    }

    @Override
    public void writeBundle(Bundle bundle) {
        this.parcel.writeBundle(bundle);
    }

    @Override
    public long readLong() {
        return this.parcel.readLong();
    }

    @Override
    public float readFloat() {
        return this.parcel.readFloat();
    }

    @Override
    public double readDouble() {
        return this.parcel.readDouble();
    }

    @Override
    public IBinder readStrongBinder() {
        return this.parcel.readStrongBinder();
    }

    @Override
    public Bundle readBundle() {
        return this.parcel.readBundle(ParcelVersionedParcel.class.getClassLoader());
    }

    @Override
    protected void writeCharSequence(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, this.parcel, 0);
    }

    @Override
    public void writeInt(int n) {
        this.parcel.writeInt(n);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        this.parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public void writeString(String string) {
        this.parcel.writeString(string);
    }

    @Override
    public void closeField() {
        // Patch the size placeholder written at the start of the current field
        if (this.currentFieldId >= 0) {
            // Example: if the header began at 100 and the Parcel is now at 140, 40 is written at
            // 100 (4-byte size, 4-byte id, 32 payload bytes), and the position returns to 140 so
            // later writes append. Counting from the header start lets readField add the size
            // directly to readPosition.
            int start = this.offsets.get(this.currentFieldId);
            int end = this.parcel.dataPosition();
            this.parcel.setDataPosition(start);
            this.parcel.writeInt(end - start);
            this.parcel.setDataPosition(end);
        }
    }

    @Override
    protected VersionedParcel createSubParcel() {
        Parcel parcel = this.parcel;
        int n = parcel.dataPosition();
        int n2 = this.readPosition;
        // The read end is readEnd while no header has been scanned (readPosition still equals
        // startOffset); otherwise it is readPosition, the start of the next field's header. Each
        // nesting level adds two spaces to the prefix.
        ParcelVersionedParcel parcelVersionedParcel = new ParcelVersionedParcel(parcel, n, n2 == this.startOffset ? this.readEnd : n2, this.prefix + "  ", this.mReadCache, this.mWriteCache, this.mParcelizerCache);
        return parcelVersionedParcel;
    }

    @Override
    public boolean readBoolean() {
        // Any nonzero int reads as true, matching writeBoolean's 1 or 0.
        return this.parcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        // A -1 length, written for a null array, gives null; a length of 0 gives an empty array.
        int length = this.parcel.readInt();
        if (length >= 0) {
            byte[] array = new byte[length];
            this.parcel.readByteArray(array);
            return array;
        }
        return null;
    }

    @Override
    protected CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
    }

    @Override
    public boolean readField(int n) {
        // Skip forward field by field until the requested id is found or passed
        while (true) {
            if (this.readPosition < this.readEnd) {
                int n2 = this.readFieldId;
                if (n2 == n) {
                    return true;
                }
                // Scanning stops once the current id sorts after the requested one, comparing
                // their decimal strings; e.g. current 7 and requested 5 give "7" > "5", so false.
                if (String.valueOf(n2).compareTo(String.valueOf(n)) > 0) {
                    return false;
                }
                // Read the next header's size and id, then advance readPosition by the size, which
                // includes the 8-byte header. The Parcel is left at the start of that field's
                // payload, ready for the caller after a true return.
                this.parcel.setDataPosition(this.readPosition);
                n2 = this.parcel.readInt();
                this.readFieldId = this.parcel.readInt();
                this.readPosition += n2;
                continue;
            }
            // Past readEnd, only the last header read can still match.
            return this.readFieldId == n;
        }
    }

    @Override
    public int readInt() {
        return this.parcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return this.parcel.readParcelable(ParcelVersionedParcel.class.getClassLoader());
    }

    @Override
    public String readString() {
        return this.parcel.readString();
    }

    @Override
    public void setOutputField(int n) {
        this.closeField();
        this.currentFieldId = n;
        this.offsets.put(n, this.parcel.dataPosition());
        // Writes 0 as the size placeholder, then the id; closeField later overwrites the 0.
        this.writeInt(0);
        this.writeInt(n);
    }

    @Override
    public void writeBoolean(boolean value) {
        this.parcel.writeInt(value ? 1 : 0);
    }
}
