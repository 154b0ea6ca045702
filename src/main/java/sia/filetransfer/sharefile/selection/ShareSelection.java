/*
 * Parcelable bundle of a label and a list of file paths, with count recorded as the list size.
 * writeToParcel writes label, paths and count in that order, and the private Parcel constructor
 * reads them back in the same order, so the two must change together. Android rebuilds instances
 * from a parcel through CREATOR.
 */
package sia.filetransfer.sharefile.selection;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ShareSelection implements Parcelable {

    // -- Parcelable: Creator ----------------------------------------------------------------------------------------

    public static final Parcelable.Creator<ShareSelection> CREATOR
            = new Parcelable.Creator<ShareSelection>() {
        @Override
        public ShareSelection createFromParcel(Parcel in) {
            return new ShareSelection(in);
        }

        @Override
        public ShareSelection[] newArray(int size) {
            // The new array holds only nulls; the framework fills it afterwards.
            return new ShareSelection[size];
        }
    };

    private String label = "";

    private List<String> paths = new ArrayList<>();

    /**
     * The public constructor sets this once and keeps the caller's list object itself, so later
     * changes to that list do not update the count.
     */
    private int count = 0;

    // -- ctor (Internal) ---------------------------------------------------------------------------------------------

    private ShareSelection(Parcel in) {
        label = in.readString();
        paths = in.createStringArrayList();
        count = in.readInt();
    }

    // -- ctor --------------------------------------------------------------------------------------------------------

    public ShareSelection(String label, List<String> paths) {
        this.label = label;
        this.paths = paths;
        // The paths argument must not be null, since its size is read here.
        this.count = paths.size();
    }

    // -- Parcelable: override ----------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(label);
        parcel.writeStringList(paths);
        parcel.writeInt(count);
    }
}
