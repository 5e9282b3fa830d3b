/*
 * Holds a saved entry: an id, a creation time, flags and a CatalogList. It writes itself to a data
 * stream, or reads itself from one, in the fixed order id, time in milliseconds, flags, content.
 * getLabel turns the time into text of the form H.MM, two spaces, then YYYY/MM/DD.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

public final class Bookmark
{
public int id;

public CatalogList content;

public Date timestamp;

public Image thumbnail = null;

public int flags = 0;

public boolean locked;

private Bookmark()
{
    // Every constructor passes through here, so the stream constructor's read overwrites this Date
    // object in place.
    timestamp = Calendar.getInstance().getTime();
    locked = false;
}

private Bookmark(int id)
{
    this();
    this.id = id;
}

public Bookmark(int id, CatalogList content)
{
    this(id);
    this.content = content;
}

private static String dateTimeSeparator = "  ";
private static String dateSeparator = "/";
private static String timeSeparator = ".";

public Bookmark(DataInputStream in, boolean full) throws IOException
{
    this();
    read(in, full);
}

private static void appendPadded(StringBuffer sb, int v)
{
    // Single digits get a leading zero, so 7 becomes "07".
    if (v < 10)
        sb.append("0");
    sb.append(v);
}

private String formatDate()
{

    Calendar c;
    (c = Calendar.getInstance()).setTime(timestamp);

    StringBuffer sb;
    (sb = new StringBuffer()).append(c.get(Calendar.YEAR));
    sb.append(dateSeparator);
    // Calendar months count from zero, hence the +1.
    appendPadded(sb, c.get(Calendar.MONTH) + 1);
    sb.append(dateSeparator);
    appendPadded(sb, c.get(Calendar.DATE));

    return sb.toString().trim();
}

private String formatTime()
{
    Calendar c;
    (c = Calendar.getInstance()).setTime(timestamp);

    // Adding 12 to the 0 to 11 HOUR gives a 24-hour value; the hour is not padded, so 9:05 PM
    // shows "21.05" and 9:05 AM shows "9.05".
    int hourOffset = c.get(Calendar.AM_PM) == Calendar.AM ? 0 : 12;

    StringBuffer sb;
    (sb = new StringBuffer()).append(hourOffset + c.get(Calendar.HOUR));
    sb.append(timeSeparator);
   appendPadded(sb, c.get(Calendar.MINUTE));
    return sb.toString().trim();
}

public final String getLabel()
{
    StringBuffer sb;
    (sb = new StringBuffer(formatTime())).append(dateTimeSeparator);
    sb.append(formatDate());

    return sb.toString();
}

public final void write(DataOutputStream out) throws IOException
{
    // thumbnail and locked are not written.
    out.writeInt(id);
    out.writeLong(timestamp.getTime());
    out.writeInt(flags);
    content.write(out);
}

private void read(DataInputStream in, boolean full) throws IOException
{
    id = in.readInt();

    timestamp.setTime(in.readLong());

    flags = in.readInt();

    // Without full, content stays null and its bytes are left unread in the stream.
    if (full)
    {
        content = new CatalogList();
        content.read(in);
    }
}
}
