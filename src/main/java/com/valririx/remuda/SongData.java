/*
 * Per-song record attached to its view through setTag, so the view can look up its data. Fields
 * hold a title, media id and name, document name, a document-visible flag and an ordered preset
 * list. buildSongDef writes them as "label:value;" pairs and parseSongDef reads such a string back
 * field by field.
 */
package com.valririx.remuda;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.StringTokenizer;

// Metadata for each song on a page

public class SongData {
    final static String TAG="SONGDATA";
    // Data associated with each song.
    private View mVg;        // Song view reference
    private String mTitle;  // Title of song
    private int mMediaId;   // Resid associated with song
    private String mMediaName; // uri associated with song
    private String mDocName; // Name of document associated with song
    private boolean mDocVisible; // True when document page is onscreen
    private ArrayList<String> mPresets; // preset names for each song
    public RenderPdf mPDFRender;

    /**
     * The no-data constructor starts with empty strings and a media id of -1, the same value
     * parseSongDef uses for an unreadable media id.
     */
    public SongData(View vg) {
        mTitle = "";
        mMediaId = -1;
        mMediaName = "";
        mDocName = "";
        mDocVisible = false;
        mPDFRender = null;

        mVg = vg;
        if(mVg != null) {
            mVg.setTag(this);
        }

        mPresets = new ArrayList<String>();
    }

    public SongData(View vg, String title, int id, String name, String doc, boolean docVisible) {
        mVg = vg;
        if(mVg != null) {
            mVg.setTag(this);
        }
        mTitle = title;
        mMediaId = id;
        mMediaName = name;
        mDocName = doc;
        mDocVisible = docVisible;
        mPDFRender = null;

        mPresets = new ArrayList<String>();
    }

    /**
     * Copies the scalar fields of src onto a new view; presets and mPDFRender are not copied, so
     * the copy starts with an empty preset list.
     */
    public SongData(ViewGroup vg, SongData src) {
        this(vg, src.getTitle(), src.getMediaId(), src.getMediaName(), src.getDocName(), src.getDocVisible());
    }

    /**
     * Example: title Blue, media 3, mediaName a, doc empty and one preset P give
     * "title:Blue;media:3;mediaName:a;doc:;preset:P;"; mDocVisible is not written.
     */
    public String buildSongDef() {
        String result = String.format("title:%s;media:%s;mediaName:%s;doc:%s;", getTitle(), getMediaId(), getMediaName(), getDocName());
        for (int i = 0; i < getNumPresets(); i++) {
            result = result.concat(String.format("preset:%s;", getPreset(i)));
        }
        return result;
    }

    /**
     * Values round-trip only if they contain neither ";" nor ":", since each pair is split on both
     * and only the first value piece is kept. Presets are appended, so earlier ones stay unless
     * cleared first.
     */
    public void parseSongDef(String songdef) {
        StringTokenizer toks = new StringTokenizer(songdef, ";");
        while(toks.hasMoreTokens()) {
            StringTokenizer subtoks;
            subtoks = new StringTokenizer(toks.nextToken(), ":");
            // StringTokenizer skips empty pieces, so "doc:" leaves value empty and a stray ";;"
            // yields nothing.
            String label = "", value = "";
            if(subtoks.hasMoreTokens())
                label = subtoks.nextToken();
            if(subtoks.hasMoreTokens())
                value = subtoks.nextToken();
            // Unknown labels fall through the switch and are ignored.
            switch(label){
                case "title":
                    setTitle(value);
                    break;
                case "media":
                    try {
                        // A media value that is not an integer, including an empty one, stores -1.
                        setMediaId(Integer.parseInt(value.replace("content|", "content:")));
                    } catch (NumberFormatException e) {
                        setMediaId(-1);
                    }
                    break;
                case "mediaName":
                    setMediaName(value);
                    break;
                case "doc":
                    setDocName(value);
                    break;
                case "preset":
                    addPreset(value);
                    break;
            }
        }
    }

    String getTitle() {
        return mTitle;
    }

    void setTitle(String title) {
        mTitle = title;
    }

    int getMediaId() {
        return mMediaId;
    }

    void setMediaId(int id) {
        mMediaId = id;
    }

    String getMediaName() {
        return mMediaName;
    }

    void setMediaName(String name) {
        mMediaName = name;
    }

    String getDocName() {
        return mDocName;
    }

    void setDocName(String doc) {
        mDocName = doc;
    }

    void addPreset(String preset) {
        Log.d(TAG, "Adding preset:" + preset + "@" + mPresets.size());
        mPresets.add(preset);
    }

    void setPreset(int index, String preset) {
        mPresets.set(index, preset);
    }
    String getPreset(int idx) {
        return mPresets.get(idx);
    }

    int getNumPresets() {
        return mPresets.size();
    }

    void delPreset(int idx) {
        Log.d(TAG, "Removing preset:" + mPresets.get(idx) + "@" + idx);
        mPresets.remove(idx);
    }

    void clearPresets() {
        mPresets.clear();
    }

    boolean getDocVisible() {
        return mDocVisible;
    }

    void setDocVisible(boolean state) {
        mDocVisible = state;
    }

}
