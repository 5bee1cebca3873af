/*
 * Holder for a version code plus two millisecond timestamps: the version's date and its last save
 * time.
 */
package core.lib;

public class VersionInfo {
    public int Code = 0;
    public long Date = 0;
    public long LastSaved = 0;

    @Override
    public String toString() {
        return "Code:" + Code
                + " Date: " + DateTime.toString(Date, "MM-dd-yyyy")
                + " Last Save: " + DateTime.toString(LastSaved, "MM-dd-yyyy");
    }
}
