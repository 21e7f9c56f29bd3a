/*
 * Keeps the app's performance data and preset files. Sets and songs live in Prefs as strings: the
 * "sets" key holds set names joined with ';', each set key holds its song titles joined with '|',
 * and each song key holds the definition from SongData.buildSongDef. Presets are written to and
 * read from XML under Music/remuda, with each section of a Preset as a hex child element chosen by
 * a bit mask. The backup document bundles every amp slot, read synchronously, with the performance
 * prefs, and setStateDocument writes both back. Static members use the Activity remembered from
 * the latest constructor call that was given one.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Sets and songs in the default preferences, preset and pedal files and the backup document under
 * Music/remuda, and the documents of the public Downloads folder.
 */
public class Storage {

    static final String TAG = "STORAGE";

    /**
     * Element i of a preset file carries the section whose Preset.GSP_* bit is 1 << i.
     */
    private static final String[] SECTIONS = {"name", "amp", "fx0", "fx1", "fx2", "fx3", "pedal"};
    /**
     * Pattern given to enumPrefs: it covers the "sets" index, every key beginning "set_" and the
     * version key, which together make up what backups save and replace.
     */
    private static final String PERFORMANCE_KEYS = "sets|set_.*|performanceDataVersion";

    /**
     * Remembered for the static members; a later null argument keeps the earlier Activity.
     */
    private static Activity mActivity = null;

    public Storage(Activity activity) {
        if (activity != null) mActivity = activity;
    }

    /**
     * With no Activity given or remembered, the one the amp was made with is used.
     */
    private static Prefs prefs(Activity activity) {
        // Order of choice: the argument, then the remembered Activity, then the amp's Activity.
        if (activity == null) activity = (mActivity != null) ? mActivity : MainActivity.amp.mActivity;
        return new Prefs(activity);
    }

    private static File folder(String folder) {
        // Example: folder("presets") is <Music>/remuda/presets; the folder is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "remuda/" + folder);
    }

    public static void storeSet(Activity activity, String name, ArrayList<String> songs) {
        Prefs prefs = prefs(activity);
        // Songs are joined with '|', the same separator getStoredSetSongTitles splits on.
        prefs.setPref(Util.getSetKey(name), TextUtils.join("|", songs));
        ArrayList<String> sets = Util.stringsToArray(TextUtils.split(prefs.getPref("sets", ""), ";"));
        // A name goes into the "sets" index only once, so storing an existing set rewrites only
        // its songs.
        if (!sets.contains(name)) {
            sets.add(name);
            prefs.setPref("sets", TextUtils.join(";", sets));
        }
    }

    /**
     * The set's songs are kept.
     */
    public static void deleteStoredSet(String name) {
        Prefs prefs = prefs(null);
        ArrayList<String> sets = Util.stringsToArray(getStoredSetTitles());
        // Removing a name that is not listed leaves the list as it was, but it is still written
        // back.
        sets.remove(name);
        prefs.setPref("sets", TextUtils.join(";", sets));
        prefs.delPref(Util.getSetKey(name));
    }

    public static String[] getStoredSetTitles() {
        // TextUtils.split gives an empty array for an empty string, so no stored sets gives no
        // titles.
        return TextUtils.split(prefs(null).getPref("sets", ""), ";");
    }

    public static String[] getStoredSetSongTitles(String name) {
        // TextUtils.split takes a regular expression, so the bar is escaped.
        return TextUtils.split(prefs(null).getPref(Util.getSetKey(name), ""), "\\|");
    }

    public static String getStoredSongDef(String title) {
        // An unknown title gives "".
        return prefs(null).getPref(Util.getSongKey("", title), "");
    }

    /**
     * Always overwrites; keep changes nothing.
     */
    public static void storeSong(Activity activity, SongData song, boolean keep) {
        // The key comes from the title alone, so a song with a stored title replaces that
        // definition.
        prefs(activity).setPref(Util.getSongKey("", song.getTitle()), song.buildSongDef());
    }

    public static String[] getStoredSongNames() {
        return getStoredSongsElement("title", false);
    }

    /**
     * The value of element in every stored song definition, split as SongData.parseSongDef does.
     */
    public static String[] getStoredSongsElement(String element, boolean sort) {
        Prefs prefs = prefs(null);
        ArrayList<String> values = new ArrayList<String>();
        String key;
        // Keys are fetched by index until enumPrefs returns an empty one, which means one key per
        // stored song.
        for (int i = 0; (key = prefs.enumPrefs(Util.getSongKey("", ".*"), i)).length() > 0; i++) {
            StringTokenizer toks = new StringTokenizer(prefs.getPref(key, ""), ";");
            while (toks.hasMoreTokens()) {
                StringTokenizer subtoks = new StringTokenizer(toks.nextToken(), ":");
                // Example: with definition "title:Intro;key:E" and element "title", "Intro" is
                // added. A field "title" with no value adds "". Only the first match in a song
                // counts, and songs without the element add nothing.
                if (subtoks.hasMoreTokens() && subtoks.nextToken().equals(element)) {
                    values.add(subtoks.hasMoreTokens() ? subtoks.nextToken() : "");
                    break;
                }
            }
        }
        String[] result = Util.arrayToStrings(values);
        if (sort) Arrays.sort(result);
        return result;
    }

    public static void renameStoredSong(String newTitle, String oldTitle) {
        SongData song = new SongData(null);
        // A missing old title parses an empty definition.
        song.parseSongDef(getStoredSongDef(oldTitle));
        song.setTitle(newTitle);
        // Deleted first, so a new title with the same key keeps the song.
        prefs(null).delPref(Util.getSongKey("", oldTitle));
        storeSong(null, song, false);
        for (String set : getStoredSetTitles()) {
            ArrayList<String> songs = Util.stringsToArray(getStoredSetSongTitles(set));
            // replaceAll changes every occurrence, and only sets that held the old title are
            // written back.
            if (Collections.replaceAll(songs, oldTitle, newTitle))
                storeSet(null, set, songs);
        }
    }

    /**
     * Sets may keep the title; loadSet skips titles without a definition.
     */
    public static void deleteStoredSong(String title) {
        prefs(null).delPref(Util.getSongKey("", title));
    }

    public static ArrayList<String> getStateDocumentFilenames() {
        ArrayList<String> names = Util.stringsToArray(folder("backup").list());
        // Sorted by String order, so upper case comes before lower case.
        Collections.sort(names);
        return names;
    }

    /**
     * Names with the given extension that contain filter, both ignoring case.
     */
    private static String[] listFiles(File dir, String extension, String filter) {
        ArrayList<String> names = new ArrayList<String>();
        for (String name : Util.stringsToArray(dir.list())) {
            String lower = name.toLowerCase();
            // Only the file name is lowered, so extension must be given in lower case. Example:
            // "Clean.FUSE" passes for ".fuse" with filter "CLE".
            if (lower.endsWith(extension) && lower.contains(filter.toLowerCase()))
                names.add(name);
        }
        return Util.arrayToStrings(names);
    }

    public String[] getExternalPresetNames(String filter) {
        return listFiles(folder("presets"), ".fuse", filter);
    }

    public String[] getExternalPedalFiles() {
        return listFiles(folder("presets"), ".pedal", "");
    }

    public String[] getDocuments() {
        String[] docs = listFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".pdf", "");
        Arrays.sort(docs);
        return docs;
    }

    /**
     * Index i here matches SECTIONS[i] and the section bit 1 << i.
     */
    private static byte[][] sections(Preset p) {
        return new byte[][]{p.mData, p.mAmplifier.mData, p.mEffects[0].mData, p.mEffects[1].mData,
                p.mEffects[2].mData, p.mEffects[3].mData, p.mPedal.mData};
    }

    /**
     * A preset element holding, as hex, the sections whose bit is set in mask.
     */
    private static Element presetElement(Document doc, Preset preset, int mask) {
        Element element = doc.createElement("preset");
        byte[][] sections = sections(preset);
        for (int i = 0; i < SECTIONS.length; i++) {
            // Example: mask 5 sets bits 0 and 2, so the element gets a "name" child and an "fx0"
            // child.
            if ((mask & (1 << i)) != 0) {
                Element section = doc.createElement(SECTIONS[i]);
                section.setTextContent(Util.bytesToHex(sections[i], 0, sections[i].length));
                element.appendChild(section);
            }
        }
        return element;
    }

    /**
     * flags gets the bit of every section found.
     */
    private static ImportedPreset readPreset(Element element) {
        ImportedPreset preset = new ImportedPreset();
        byte[][] sections = sections(preset);
        for (int i = 0; i < SECTIONS.length; i++) {
            NodeList nodes = element.getElementsByTagName(SECTIONS[i]);
            if (nodes.getLength() > 0) {
                // Only the first element of each name is read; trim drops whitespace around the
                // hex.
                byte[] data = Util.hexToBytes(nodes.item(0).getTextContent().trim());
                // Only the section's own length is copied, so extra bytes are ignored. Shorter
                // data makes arraycopy throw an IndexOutOfBoundsException, which importPreset
                // turns into an empty ImportedPreset.
                System.arraycopy(data, 0, sections[i], 0, sections[i].length);
                // Example: a file with only "name" and "amp" gives flags 3.
                preset.flags |= 1 << i;
            }
        }
        return preset;
    }

    private static Document readDocument(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
    }

    private static void writeDocument(Document doc, File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // A Transformer with no stylesheet copies the tree as it is into the file.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        } finally {
            out.close();
        }
    }

    public void exportPreset(Preset preset, char mask, String folder, String filename) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(presetElement(doc, preset, mask));
            writeDocument(doc, new File(folder(folder), filename));
        } catch (Exception e) {
            Log.e(TAG, "Couldn't export " + filename + ": " + e);
        }
    }

    /**
     * Never null: a missing or unreadable file gives flags 0.
     */
    public ImportedPreset importPreset(String folder, String filename) {
        try {
            // Any failure, including a missing folder or a malformed document, ends in the catch
            // below.
            return readPreset(readDocument(new File(folder(folder), filename)).getDocumentElement());
        } catch (Exception e) {
            Log.e(TAG, "Couldn't import " + filename + ": " + e);
            return new ImportedPreset();
        }
    }

    /**
     * path is relative to the Music folder; an existing file is kept unless overwrite.
     */
    public void copyRAWtoStorage(int rawId, String path, boolean overwrite) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), path);
        // With overwrite false, an existing file is left alone and nothing is read.
        if (file.exists() && !overwrite) return;
        try {
            // Needs a Storage to have been built with an Activity first, since only the remembered
            // one is used here.
            InputStream in = mActivity.getResources().openRawResource(rawId);
            FileOutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            out.close();
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "Couldn't copy to " + path + ": " + e);
        }
    }

    /**
     * Blocks while every slot is read from the amp, so it runs off the UI thread.
     */
    public Document getStateDocument() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("remuda");
            doc.appendChild(root);
            Mustang amp = MainActivity.amp;
            // If the amp is not ready, the document holds only the prefs.
            if (amp.isReady()) {
                for (int slot = 0; slot < amp.mNumPresets; slot++)
                    root.appendChild(presetElement(doc, amp.loadPresetSync(slot, Preset.GSP_ALL), Preset.GSP_ALL));
            }
            Prefs prefs = prefs(null);
            String key;
            for (int i = 0; (key = prefs.enumPrefs(PERFORMANCE_KEYS, i)).length() > 0; i++) {
                Element pref = doc.createElement("pref");
                pref.setAttribute("key", key);
                pref.setAttribute("value", prefs.getPref(key, ""));
                root.appendChild(pref);
            }
            return doc;
        } catch (Exception e) {
            Log.e(TAG, "Couldn't build the state document: " + e);
            // Callers get null on any failure and must check for it.
            return null;
        }
    }

    public void saveStateDocument(Document doc, String name) {
        try {
            writeDocument(doc, new File(folder("backup"), name));
        } catch (Exception e) {
            Log.e(TAG, "Couldn't save backup " + name + ": " + e);
        }
    }

    public Document loadStateDocument(String name) {
        try {
            return readDocument(new File(folder("backup"), name));
        } catch (Exception e) {
            Log.e(TAG, "Couldn't load backup " + name + ": " + e);
            return null;
        }
    }

    /**
     * Presets go back to their slots only when the amp is ready; the performance data is replaced.
     */
    public void setStateDocument(Document doc) {
        Mustang amp = MainActivity.amp;
        NodeList presets = doc.getElementsByTagName("preset");
        // isReady is checked before each preset, so the restore stops if the amp drops partway
        // through.
        for (int i = 0; amp.isReady() && i < presets.getLength(); i++) {
            ImportedPreset preset = readPreset((Element) presets.item(i));
            Log.d(TAG, "Restoring:" + preset.getName() + ":" + preset.getSlot());
            // The slot comes from the preset's own data, and only the sections found in the
            // document are written.
            amp.savePresetSync(preset.getSlot(), preset, preset.flags);
            int j = amp.mPresets.find(preset.getSlot());
            // The app's list entry for that slot is swapped for the restored preset, if it has
            // one.
            if (j != -1) amp.mPresets.set(j, preset);
            try {
                // Adds 150 ms per preset, so restoring 24 presets takes at least 3.6 s.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Prefs prefs = prefs(null);
        String key;
        while ((key = prefs.enumPrefs(PERFORMANCE_KEYS, 0)).length() > 0) prefs.delPref(key);
        NodeList prefList = doc.getElementsByTagName("pref");
        for (int i = 0; i < prefList.getLength(); i++) {
            Element pref = (Element) prefList.item(i);
            // The prefs are restored even when no preset could be.
            prefs.setPref(pref.getAttribute("key"), pref.getAttribute("value"));
        }
    }
}
