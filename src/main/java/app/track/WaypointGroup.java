/*
 * Describes a waypoint group row of the waygrps table, reached through a content URI; a new group
 * starts with id -1, a pointer icon in the icon directory, sort order 1 and size 50.
 */
package app.track;

import android.net.Uri;

import app.files.StoragePaths;

public class WaypointGroup {
    public static final Uri contentUri = Uri.parse("content://de.example.synovia.sailtimer/waygrps");
    public static final Uri CONTENT_URI = contentUri;
    public static final String TABLE = "waygrps";
    public long id;
    public double     size;
    public int        sortOrder;
    public String     name;
    public String     iconPath;

    public WaypointGroup() {
        this.id = -1L;
        this.name = "Wpt Group";
        this.iconPath = StoragePaths.iconDir + "pointer1.png";
        this.sortOrder = 1;
        this.size = 50.0d;
    }
}
