package net.evvivo.lib.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.Normalizer;
import java.util.Arrays;

/**
 * Static helpers for arrays, SQL scripts and attached databases, bitmaps, views and thread
 * priorities.
 */
public final class AppUtils {

    private AppUtils() {
    }

    @SafeVarargs
    public static <T> T[] arrayOf(T... items) {
        // Gives the varargs array itself, not a copy, so a caller's passed array is shared.
        return items;
    }

    public static <T> T[] concatArrays(T[] first, T[] second) {
        // copyOf keeps the runtime type of first; an element of second that does not fit it makes
        // arraycopy throw ArrayStoreException. Example: {a, b} and {c} give {a, b, c}.
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static boolean isApiLevelAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    /**
     * Converts dp to pixels with the system display density, rounding to the nearest pixel.
     */
    public static int dpToPx(int dp) {
        // Example: at density 1.5, 15 dp gives 22.5, rounded to 23 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Converts dp to pixels with the context's display density, rounding to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Converts dip to pixels with the context's display metrics; the fraction is dropped.
     */
    public static int dipToPx(Context context, float dip) {
        // applyDimension multiplies by density and the cast truncates, so 15 dip at 1.5 gives 22
        // where dpToPx gives 23.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Copies the content of source over target.
     */
    public static void copyFile(File source, File target) throws IOException {
        // Both channels close with their streams even if the transfer throws; opening the target
        // truncates it first.
        try (final FileChannel reader = new FileInputStream(source).getChannel()) {
            try (final FileChannel writer = new FileOutputStream(target).getChannel()) {
                reader.transferTo(0, reader.size(), writer);
            }
        }
    }

    /**
     * Decomposes the text (NFD) and drops the combining marks, so "Émile" gives "Emile" and a
     * Hangul syllable gives its jamo, the initial consonant first.
     */
    public static String stripAccents(String text) {
        // \p{Mn} matches only nonspacing marks, so letters with no decomposition, such as ø, stay
        // unchanged.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{Mn}+", "");
    }

    /**
     * Gives count SQL parameter marks separated by commas, for example "?,?,?" for 3.
     */
    public static String placeholders(int count) {
        // A count of zero or less gives an empty string.
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < count; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return marks.toString();
    }

    /**
     * Runs each statement of a script separated by ';'. An escaped "\;" does not separate: it
     * stays in the statement as ';', as inside a trigger body. Blank statements are skipped.
     */
    public static void executeSqlScript(SQLiteDatabase db, String script) {
        // No transaction is opened here, so statements already run stay applied if a later one
        // throws.
        StringBuilder statement = new StringBuilder();
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            // Only a backslash right before ';' escapes; any other backslash is kept, and an
            // unescaped ';' splits even inside a quoted string.
            if (c == '\\' && i + 1 < script.length() && script.charAt(i + 1) == ';') {
                statement.append(';');
                i++;
            } else if (c == ';') {
                // Each separator runs the text gathered so far; execute empties the builder for
                // the next statement.
                execute(db, statement);
            } else {
                statement.append(c);
            }
        }
        // Runs the text after the last ';', so a script need not end with one.
        execute(db, statement);
    }

    private static void execute(SQLiteDatabase db, StringBuilder statement) {
        String sql = statement.toString().trim();
        statement.setLength(0);
        if (sql.length() > 0) {
            db.execSQL(sql);
        }
    }

    /**
     * Attaches the database file at path under the schema name alias. Not allowed inside a
     * transaction.
     */
    public static void attachDatabase(SQLiteDatabase db, String path, String alias) {
        // Path and alias are bound as parameters, so neither needs quoting.
        db.execSQL("ATTACH DATABASE ? AS ?", new Object[]{path, alias});
    }

    /**
     * Attaches the context's database called name under that same name.
     */
    public static void attachDatabaseFromContext(SQLiteDatabase db, Context context, String name) {
        // The name doubles as the alias, so it must not be main or temp.
        attachDatabase(db, context.getDatabasePath(name).getAbsolutePath(), name);
    }

    public static void detachDatabase(SQLiteDatabase db, String alias) {
        db.execSQL("DETACH DATABASE ?", new Object[]{alias});
    }

    public static boolean databaseExists(ContextWrapper context, String name) {
        // Checks only that the file is there, not that it holds a database.
        return context.getDatabasePath(name).exists();
    }

    /**
     * Decodes the image file scaled down by the largest power of two that keeps it at least
     * width pixels wide; null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size; when the file cannot be decoded outWidth is -1 and
        // the loop does not run.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: an image 3000 px wide and width 700: 1500 and 750 both stay at least 700, 375
        // does not, so sampleSize is 4. A width of zero or less keeps full size.
        while (width > 0 && options.outWidth / (sampleSize * 2) >= width) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Gives a copy of the drawable's bitmap scaled to width x height; filter smooths the scaling.
     */
    public static BitmapDrawable scaleDrawable(Activity activity, BitmapDrawable drawable, int width, int height,
            boolean filter) {
        Bitmap scaled = Bitmap.createScaledBitmap(drawable.getBitmap(), width, height, filter);
        return new BitmapDrawable(activity.getResources(), scaled);
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * Raises the calling thread to the priority Android gives audio work.
     */
    public static void setAudioPriority() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
    }

    /**
     * Lowers the calling thread to background priority.
     */
    public static void setBackgroundPriority() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Sends the view a cancel for the touch in progress, so its press and long click end. The
     * view's touch listener is not called again.
     */
    public static void cancelTouch(View view, MotionEvent event) {
        // The copy gets the cancel action, so the caller's event keeps its own.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        view.onTouchEvent(cancel);
        // The view must not keep the event, since it goes back to the pool here.
        cancel.recycle();
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The default display's metrics give the width the app may use, which can leave out system
        // bars.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static String getText(EditText input) {
        return input.getText().toString();
    }

    /**
     * The selected item's text, or null when nothing is selected.
     */
    public static String getSelectedText(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        // Any item type is turned into text through its toString.
        return item != null ? item.toString() : null;
    }

    /**
     * The child view showing the flat list position, or null when that row is scrolled out of
     * sight.
     */
    public static View getVisibleChild(ExpandableListView listView, int flatPosition) {
        // Only visible rows have child views, so the index counts from the first visible position:
        // first visible 10 and position 12 give child 2.
        int index = flatPosition - listView.getFirstVisiblePosition();
        return index >= 0 && index < listView.getChildCount() ? listView.getChildAt(index) : null;
    }
}
