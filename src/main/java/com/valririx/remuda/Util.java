package com.valririx.remuda;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Static helpers for byte and UI value mapping, hex conversion, list cursors and preference keys.
 */
@SuppressWarnings("SameParameterValue")
public class Util
{
    /**
     * A regex alternation that removes "(", "[", ",", "song", "set" and "_" from names,
     * case-sensitively. These pieces are what the key builders below add themselves.
     */
    private static final String badKeyChars = "\\(|\\[|,|song|set|_";


    /**
     * Squared difference of the low bytes, so sign-extended bytes count as 0-255. For example,
     * 0x10 against 0x13 gives 9, and the maximum is 65025.
     */
    public static int paramDiff(int packetTest, int currValue)
    {
        int unsignedInt = Math.abs((packetTest & 0xff) - (currValue & 0xff));
        return unsignedInt * unsignedInt;
    }

    /**
     *  Method for interpolating between two colors.
     *
     * @param from      Color to lerp from
     * @param to        Color to lerp to
     * @param percent   Amount to lerp by (0-255)
     * @return          Interpolated color between to and from
     */
    public static int lerpRGB(int from, int to, int percent)
    {
        // Only the upper end is clamped, so a negative percent extrapolates past from.
        if (percent >= 255) percent = 255;
        int[] fromRGB = {Color.red(from), Color.green(from), Color.blue(from)};
        int[] toRGB   = {Color.red(to),   Color.green(to),   Color.blue(to)};
        int[] result  = new int[3];
        result[0] = lerpByte(fromRGB[0], toRGB[0], percent);
        result[1] = lerpByte(fromRGB[1], toRGB[1], percent);
        result[2] = lerpByte(fromRGB[2], toRGB[2], percent);
        // The alpha channels of from and to are dropped, and the result is opaque.
        return Color.rgb(result[0], result[1], result[2]);
    }

    /**
     * Method to return the interpolation of an amount between to and from
     *
     * @param from      Value to interpolate from
     * @param to        Value to interpolate to
     * @param percent   Amount (0-255) to interpolate by
     * @return          The truncated value at the interpolated amount
     */
    public static int lerpByte(int from, int to, int percent)
    {
        // The result is truncated. For example, from 100 to 200 at 64 gives 74.90 + 50.20 = 125.
        return (int) ( ((255.0 - (float) percent) / 255.0) * (float) from + ((percent / 255.0f) * to) );
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes, int start, int length)
    {
        // Print only within our range bytes
        char[] hexChars = new char[length * 2];
        int i = 0;
        for (int j = start; j < bytes.length && j < (start + length); j++)
        {
            int v = bytes[j] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
            i++;
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String sourceString)
    {
        // An odd trailing character is ignored, and non-hex pairs throw NumberFormatException. For
        // example, "0AFF" gives {0x0A, -1}.
        int len = sourceString.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte)( Integer.parseInt(sourceString.substring(i * 2, (i * 2) + 2), 16) );
        }
        return data;
    }

    public static String[] arrayToStrings(ArrayList<String> list)
    {
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = list.get(i);
        }
        return result;
    }

    public static ArrayList<String> stringsToArray(String[] strings)
    {
        ArrayList<String> result = new ArrayList<>();
        if (strings != null) { for (int i = 0; i < strings.length; i++) { result.add(strings[i]); } }
        return result;
    }

    public static ArrayList<String> getDefaultSeekbarParamFormat()
    {
        ArrayList<String> result = new ArrayList<>();
        result.add("%.1f");
        result.add("10");
        result.add("0");
        return result;
    }

    public static MatrixCursor getSimpleMatrixCursor(String[] strings)
    {
        // CursorAdapter requires the "_id" column.
        String[] columnNames = {"_id", "name"};
        MatrixCursor mc = new MatrixCursor(columnNames);

        for (int i = 0; i < strings.length; i++)
        {
            mc.addRow(new Object[]{i, strings[i]});
        }

        return mc;
    }

    public static MatrixCursor getSimpleMatrixCursor(ArrayList<String> strings, int selected)
    {
        String[] columnNames = {"_id", "name"};
        MatrixCursor mc = new MatrixCursor(columnNames);
        String value;

        for (int i = 0; i < strings.size(); i++)
        {
            value = strings.get(i);
            // A selected value outside the list marks no row.
            if (i == selected) { value = value.concat(" <"); }
            mc.addRow(new Object[]{i, value});
        }

        return mc;
    }

    public static MatrixCursor getNameValueMatrixCursor(ArrayList<String> strings, ArrayList<String> values)
    {
        String[] columnNames = {"_id", "name", "value"};
        MatrixCursor mc = new MatrixCursor(columnNames);
        String text;
        String value;

        for (int i = 0; i < strings.size(); i++)
        {
            text = strings.get(i);
            // values must have at least as many entries as strings.
            value = values.get(i);
            mc.addRow(new Object[]{i, text, value});
        }

        return mc;
    }

    /**
     * This method will decompose the passed in string and extract the desired range min/max, and format
     * and do a little bit of math to calculate the return float value given the 0-255 range.
     *
     * @param currentValue   Value to compute the mapping on
     * @param minMaxFormat   Formatted string with the min and max values
     * @return               String of the value mapped to desired float range.
     */
    public static String getUiValueString(byte currentValue, String minMaxFormat)
    {
        // minMaxFormat is "min,max,format"; a missing token throws NoSuchElementException. For
        // example, "0,10,%.1f" with 0x80 gives 10/255 × 128 = 5.02, formatted as "5.0".
        StringTokenizer st       = new StringTokenizer(minMaxFormat, ",");
        float           min      = Float.parseFloat(st.nextToken());
        float           max      = Float.parseFloat(st.nextToken());
        String          format   = st.nextToken();
        float           result =  (max-min)/255 * (currentValue & 0xff) + min;
        return          String.format(format, result);
    }

    public static int ampToUi(byte value)
    {
        // Maps 0-255 onto 0-90, rounding half up. For example, 128 gives 45.18 + 0.5, which is 45.
        return (int) Math.floor((0.5+((double)(value & 0xFF) * 90/255)));
    }

    public static byte uiToAmp(int value)
    {
        // Maps 0-90 back onto 0-255. For example, 45 gives 127.5 + 0.5 = 128, stored as byte -128.
        // Inputs above 90 exceed 255 and wrap in the cast. A round trip through ampToUi does not
        // always return the starting value.
        return (byte) Math.floor((0.5+((double)(value) * 255/90)));
    }

    public static String getSetKey(String setName)
    {
        setName = setName.replaceAll(badKeyChars,"");
        return new String(String.format("set_%s_", setName));
    }

    public static String getSongKey(String setName, String songName)
    {
        String songKey = getSetKey(setName);
        songName = songName.replaceAll(badKeyChars,"");
        // For example, set "My_set" and song "Intro (live)" give "set_My_song_Intro live)"; ")" is
        // not removed.
        return new String(String.format("%ssong_%s", songKey, songName));
    }


    public static void Toaster(Activity activity, String message)
    {
        Toast toasty = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
        toasty.setGravity(Gravity.CENTER, 0, 0);
        toasty.show();
    }

    public static boolean isFavoritePreset(Activity act, int whichOne)
    {
        String key = String.format("favorite_%d", whichOne);
        return (new Prefs(act).getPref(key, false));
    }

    public static void setFavoritePreset(Activity act, int whichOne, boolean isFavorite)
    {
        String key = String.format("favorite_%d", whichOne);
        (new Prefs(act)).setPref(key, isFavorite);
    }
}
