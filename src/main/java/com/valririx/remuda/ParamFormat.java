/*
 * Maps a raw parameter byte, read as unsigned 0..255, onto a display range mMin..mMax and formats
 * it with a printf-style pattern. It colors the text by how far the value is from the value the
 * format was created with, and converts tapped intervals into seek-bar positions. Option lists
 * come from strings of the form "key:v1,v2;key2:...", split by parse. Each constructor first
 * applies the defaults (1..10, "%.1f") and then overrides them.
 */
package com.valririx.remuda;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ParamFormat {

    protected double mMin;
    protected double mMax;
    protected double mPrecision;
    protected String mFormat;
    protected String mUnits;
    /* The original value when this parameter is instantiated.
     * Not necessarily valid as 'default'.
     * Used diffing against subsequent values.
     */
    protected byte mOriginalParamValue;

    ParamFormat(byte value) {
        mOriginalParamValue = value;
        mMin = 1;
        mMax = 10;
        mPrecision = 1;
        mFormat = "%.1f";
        mUnits = "";
    }

    ParamFormat(byte value, int min, int max, String format){
        this(value);
        mMin = min;
        mMax = max;
        mPrecision = 1;
        mFormat = format;
        mUnits = "";
        Log.d("PFMT", String.format("Min: %f, Max: %f, Prec: %f, Fmt: %s", mMin, mMax, mPrecision, mFormat));
    }

    /**
     * For key "range" the options are min, max, format and an optional precision, so
     * ["0","100","%.0f"] gives 0..100 with precision 1. For "format" they are format, precision
     * and max. Any other key keeps the defaults.
     */
    ParamFormat(byte value, ArrayList<String>options, String key)  {
        this(value);

        if (key.equals("format")) {
            mFormat = options.get(0);
            mMin = 10;
            mMax = Double.parseDouble(options.get(2));
            mPrecision = Double.parseDouble(options.get(1));
        }

        if (key.equals("range")) {
            mFormat = options.get(2);
            mMin = Double.parseDouble(options.get(0));
            mMax = Double.parseDouble(options.get(1));
            if (options.size()>3)
                mPrecision = Double.parseDouble(options.get(3));
            else
                mPrecision = 1;
        }
        mUnits = "";
        Log.d("PFMT", String.format("Min: %f, Max: %f, Prec: %f, Fmt: %s", mMin, mMax, mPrecision, mFormat));
    }

    /**
     * Collects the values of every section whose name matches key, ignoring case, in order.
     * parse("range", "range:0,10,%.1f;units:ms") returns ["0","10","%.1f"]. A matching section
     * with no ':' part makes nextToken throw NoSuchElementException.
     */
    public static ArrayList<String> parse(String key, String options){
        ArrayList<String> optionlist = new ArrayList<String>();
        StringTokenizer strSections = new StringTokenizer(options, ";");
        while (strSections.hasMoreTokens()) {
            String strSection = strSections.nextToken();
            StringTokenizer strSection_bits = new StringTokenizer(strSection, ":");
            if (strSection_bits.hasMoreTokens()) {
                String section = strSection_bits.nextToken();
	            Log.d("PFMT", "Section:" + section);
                if (section.equalsIgnoreCase(key)) {
                    String section_values_str = strSection_bits.nextToken();
                    StringTokenizer str_values = new StringTokenizer(section_values_str, ",");
	                Log.d("PFMT", "Values:" + section_values_str);
                    while(str_values.hasMoreTokens()){
                        String value = str_values.nextToken();
                        optionlist.add(value);
	                    Log.d("PFMT", "Value:" + value);
                    }
                }
            }
        }
        return optionlist;
    }

	public void setUnits(String u){
		mUnits = u;
	}

    public double getRange() {
        return (mMax - mMin);
    }

    /**
     * Scales linearly so that byte 0 shows mMin and 255 shows mMax. With min 0, max 10 and value
     * 128, the result is 128*10/255 + 0 ≈ 5.0196.
     */
    public String getParamString(byte value) {
        double fNormalized;
        // With precision 1, fp is 100, so values are rounded to hundredths below.
        double fp = Math.pow(10, mPrecision + 1);

        fNormalized = (double)(value & 0xff);
        fNormalized *= getRange();
        fNormalized  = (fNormalized / (double) 0xff) + mMin;

        // Format the string
        if(mFormat.contains("d")) {
            // The integer path truncates toward zero, so 5.0196 prints as 5.
            return String.format(mFormat, (int)fNormalized);
        }
        else if(mFormat.contains("f")) {
            if(fNormalized >= 0.0) {
                // With fp 100 the added fp/200 is 0.5, so 5.0196 becomes floor(502.46)/100 = 5.02.
                // Negative values mirror this with ceil.
                fNormalized = Math.floor(fNormalized * fp + fp/200.0) / fp;
            }
            else {
                fNormalized = Math.ceil(fNormalized * fp - fp/200.0) / fp;
            }

            return String.format(mFormat, fNormalized);
        }

        // A pattern with neither 'd' nor 'f' yields an empty string.
        return "";
    }

    // Text color for the value: shades from white towards red as it departs from the original value
    public int getParamColor(byte value){
        return Util.lerpRGB(Color.WHITE, Color.RED, Util.paramDiff(value, mOriginalParamValue));
    }

    public boolean getParamChanged(byte value){
        // Compares the unsigned raw values, so a difference of exactly 1 still counts as
        // unchanged.
        return Math.abs(ampToUi(value) - ampToUi(mOriginalParamValue)) > 1;
    }

    // convert time (milliseconds) to ui value (0-255)
    public int msToUi(int ms){
        double f = (double)ms;
        if (mUnits.equals("hz"))
            f = (double)1000/f;

        f = (f-mMin)*255 / getRange();
        return (int)(f);
    }

    public int ampToUi(byte value) {
        return value & 0xff;
    }
    public int getSeekbarMax(){
        return 255;
    }

    /**
     * Narrows to a byte, so progress 200 becomes -56; ampToUi's & 0xff turns it back into 200.
     */
    public byte uiToAmp(int seekProgress) {
        return (byte) seekProgress;
    }

}
