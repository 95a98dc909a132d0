/*
 * Keeps a date as a "yyyy-MM-dd" string under this preference's key and edits it through a
 * DatePicker dialog. onCreateDialogView fills the picker from getDateFor, which gives the current
 * date when nothing is stored or the value cannot be parsed, and onDialogClosed writes the picked
 * date back only when the positive button closed the dialog. getDateFor is static, so other code
 * can read the stored value with the same format.
 */
package uk.co.jallaren.harrypotterclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePreference extends DialogPreference {

    /**
     * Writing and parsing both go through this one pattern, so any string that onDialogClosed
     * stores can be parsed again by getDateFor.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Set when the dialog view is built and read when the dialog closes, so the view must have
     * been created before onDialogClosed runs.
     */
    private DatePicker datePicker;

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        Calendar date = getDateFor(getSharedPreferences(), getKey());
        datePicker = new DatePicker(getContext());
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        return datePicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            Calendar date = Calendar.getInstance();
            // Calendar months count from zero, as the picker's do, so picking 7 March 2027 sets
            // month 2 and the formatter writes "2027-03-07"; the time of day is left over from
            // getInstance but the format drops it.
            date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            persistString(formatter.format(date.getTime()));
        }
    }

    public static Calendar getDateFor(SharedPreferences preferences, String key) {
        Calendar date = Calendar.getInstance();
        String stored = preferences.getString(key, null);
        if (stored != null) {
            try {
                // If parsing fails, date still holds the moment getInstance read.
                date.setTime(formatter.parse(stored));
            } catch (ParseException e) {
                // unreadable, so today it is
            }
        }
        return date;
    }
}
