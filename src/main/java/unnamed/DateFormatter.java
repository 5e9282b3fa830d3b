package unnamed;

import java.util.Calendar;
import java.util.Date;

import trireme.Trireme;

public final class DateFormatter {
/**
 * Index 0 is unused, because DAY_OF_WEEK runs from 1 to 7.
 */
private static final short[] dayKeys = {
// java.util.Calendar.DAY_OF_WEEK starts with 1 = sunday
0,
16408,
16409,
16410,
16411,
16412,
16413,
16414
};
private static final short[] monthKeys = {
// java.util.Calendar.MONTH starts with 0 = january
16415,
16416,
16417,
16418,
16419,
16420,
16421,
16422,
16423,
16424,
16425,
16426
};
private static long daysToMillis(int days) {
// The product is built as a long: 30 days is 2,592,000,000 ms, beyond the int range.
long f = (long)days;
f = f * 1000L;
f = f * 60L;
f = f * 60L;
f = f * 24L;
return f;
}
public static boolean isExpired(long recorded, int days) {
Calendar calendar = Calendar.getInstance();
long now = calendar.getTime().getTime();
long expTime = recorded + daysToMillis(days);
// Strict comparison: at exactly the expiry time the entry still counts as valid.
if (expTime < now) return true;
return false;
}
public static String formatDate(Date date, Trireme app) {
if (date == null) return "(null)";
StringBuffer result = new StringBuffer();
Calendar calendar = Calendar.getInstance();
calendar.setTime(date);
// Output is the day name, day of month, month name and year, separated by spaces.
result.append(app.getString(dayKeys[calendar.get(java.util.Calendar.DAY_OF_WEEK)]));
result.append(" ");
result.append(calendar.get(java.util.Calendar.DAY_OF_MONTH));
result.append(" ");
result.append(app.getString(monthKeys[calendar.get(java.util.Calendar.MONTH)]));
result.append(" ");
result.append(calendar.get(java.util.Calendar.YEAR));
return result.toString();
}
}
