/*
 * Builds an alert dialog where the user edits a song's name and picks a backing track from the
 * device's music library and a document from app storage. All three are reported through
 * DialogEditSongListener.onOK when the positive button is pressed. Each picker is a Spinner fed by
 * a MergeCursor whose first row is a "none" entry with id -1, followed by the real rows. The
 * spinners' selection listeners write mMediaId and mDocumentName, and the positive button reads
 * those fields, so the listener receives the last selections made. Both merged cursors are kept in
 * fields so that onDestroy can close them.
 */
package com.valririx.remuda;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

////////////////////////////////////////////////////////////////////////////////
//
//  Class:      DialogEditSong
//
//  Description: Dialog for editing a song's name, backing track and document
//
////////////////////////////////////////////////////////////////////////////////

public class DialogEditSong extends DialogFragment {
    /**
     * onOK receives the edited name and the name the dialog opened with (mCurrent), so the
     * receiver can tell a rename from a new entry. It also receives the chosen media id, or -1 for
     * no track, and the document name, which is empty when "none" was picked.
     */
    public static interface  DialogEditSongListener {
        public void onOK(String songName, String oldSongName, long mediaID, String documentName );
    }
    private   String      mPrompt,mCurrent,mPosLabel,mNegLabel,mTitle,mHint,mDocumentName;
    /**
     * -1 matches the id of the "none" row added to the track list, so the default selects that
     * row.
     */
    private   long        mMediaId = -1;
    private   Cursor      mTracksCursor = null;
    private   Cursor      mDocumentsCursor = null;
    private   SimpleCursorAdapter mTrackCursorAdapter = null;
    private   SimpleCursorAdapter mDocumentsCursorAdapter = null;
    private DialogEditSongListener  mListener;
    public  Activity      mActivity;
    /**
     * Request code passed to startActivityForResult by openFile, used to recognise the PDF
     * picker's result.
     */
    private final static int PICK_PDF_FILE = 2;

    static final String  TAG = "DES";

    public DialogEditSong(Activity activity,String title, String prompt, String hint, String pos, String neg, String currentValue, long mediaId, String documentName, DialogEditSongListener listen) {
        mActivity = activity;
        mTitle    = title;
        mPrompt   = prompt;
        mHint     = hint;
        mPosLabel = pos;
        mNegLabel = neg;
        mCurrent  = currentValue;
        mListener = listen;
        mMediaId = mediaId;
        mDocumentName = documentName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater  = getActivity().getLayoutInflater();
        View           layout    = inflater.inflate(R.layout.dialog_edit_song, null);
        EditText       nameEdit  = (EditText) layout.findViewById(R.id.song_name);

        nameEdit.setHint(mHint);
        nameEdit.setText(mCurrent);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout)
               .setTitle(mTitle)
               .setMessage(mPrompt)
               .setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
                       // mMediaId and mDocumentName hold whatever the spinners last selected, or
                       // the constructor values if the user changed nothing.
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                           EditText   nameEdit  = (EditText) layout.findViewById(R.id.song_name);


                           if (nameEdit != null)
                               mListener.onOK(nameEdit.getText().toString(), mCurrent, mMediaId, mDocumentName);
                       }
               })
               .setNegativeButton(mNegLabel, new DialogInterface.OnClickListener() {
                       // AlertDialog closes itself after any button click, so cancelling only
                       // dismisses and never calls the listener.
                       public void onClick(DialogInterface dialog, int id) {
                       }
               });

        AlertDialog dialog = builder.create();
        Spinner tracks = (Spinner) layout.findViewById(R.id.song_tracks);

        // The layout may lack the tracks spinner, in which case the track id passed to onOK stays
        // at its initial value.
        if (tracks != null) {
            int permission = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            // Without the storage permission, the spinner is hidden and mTracksCursor stays null,
            // so onDestroy skips it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && permission != PackageManager.PERMISSION_GRANTED) {
                tracks.setVisibility(View.GONE);
                Util.Toaster(getActivity(),
                             "Backing tracks unavailable until READ_EXTERNAL_STORAGE is granted!");
            } else {
                Cursor mediaCursor = getTrackList();

                // The "none" row uses the same _id and title columns as the MediaStore query, so
                // one adapter binds both parts of the merged cursor. Its id is -1, so it lands at
                // position 0 with that id.
                MatrixCursor  extras = new MatrixCursor(new String[] {BaseColumns._ID,  "title"} );
                extras.addRow(new String[]{"-1",getString(R.string.song_backing_none)});
                mTracksCursor = new MergeCursor(new Cursor[] { extras, mediaCursor});

                String [] cols = new String [] {BaseColumns._ID, "title"};
                int [] bindViews = new int [] { R.id.song_track_id,R.id.song_track_title};

                mTrackCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.song_track_scrap, mTracksCursor, cols, bindViews, 0);
                tracks.setAdapter(mTrackCursorAdapter);

                // Selects the row whose _id equals the incoming media id. For example, mMediaId -1
                // selects position 0, "none". If no id matches, the spinner keeps its default
                // first row.
                for(int i=0;i<tracks.getCount();i++) {
                    long idAtPos = tracks.getItemIdAtPosition(i);

                    if(mMediaId == idAtPos) {
                        tracks.setSelection(i,true);
                        break;
                    }
                }

                tracks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // The row's _id becomes the media id, so picking "none" sets it back to
                        // -1.
                        mMediaId = (int)id;
                        EditText   nameEdit  = (EditText) layout.findViewById(R.id.song_name);


                        // Only fills an empty name, so a typed name is never overwritten. With an
                        // empty name, picking "none" copies that row's label into the name field.
                        if(nameEdit.getText().toString().isEmpty()) {
                            TextView title = ((TextView)(view.findViewById(R.id.song_track_title)));
                            nameEdit.setText(title.getText().toString());
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Nothing to do
                    }
                });
            }
        }
        // The document picker is set up only on API levels above LOLLIPOP. Otherwise
        // mDocumentsCursor stays null and mDocumentName keeps its constructor value.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP) {
            Storage storage = new Storage(getActivity());
            Spinner documents = (Spinner) layout.findViewById(R.id.song_documents);

            if (documents != null) {
                int permission = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && permission != PackageManager.PERMISSION_GRANTED) {
                    documents.setVisibility(View.GONE);
                    Util.Toaster(getActivity(),
                            "Documents are unavailable until READ_EXTERNAL_STORAGE is granted!");
                } else {
                    MatrixCursor documentsCursor = Util.getSimpleMatrixCursor(storage.getDocuments());

                    // Column 1 of this row is "name", the column that the matching loop and the
                    // selection listener read with getString(1).
                    MatrixCursor extras = new MatrixCursor(new String[]{BaseColumns._ID, "name"});
                    extras.addRow(new String[]{"-1", getString(R.string.song_document_none)});
                    mDocumentsCursor = new MergeCursor(new Cursor[]{extras, documentsCursor});

                    String[] cols = new String[]{BaseColumns._ID, "name"};
                    int[] bindViews = new int[]{R.id.song_track_id, R.id.song_track_title};

                    mDocumentsCursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.song_track_scrap, mDocumentsCursor, cols, bindViews, 0);
                    documents.setAdapter(mDocumentsCursorAdapter);

                    // SimpleCursorAdapter hands back its cursor moved to the row, so getString(1)
                    // reads that row's name. The match ignores case.
                    for (int i = 0; i < documents.getCount(); i++) {
                        MergeCursor cursor = (MergeCursor) documents.getItemAtPosition(i);
                        if (mDocumentName.equalsIgnoreCase(cursor.getString(1))) {
                            documents.setSelection(i, true);
                            break;
                        }
                    }

                    documents.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            MergeCursor cursor = (MergeCursor) documents.getItemAtPosition(pos);
                            // The "none" label is turned into an empty string, so the listener
                            // gets "" rather than the display text when no document is chosen.
                            mDocumentName = cursor.getString(1);
                            if (mDocumentName.equalsIgnoreCase(getString(R.string.song_document_none)))
                                mDocumentName = "";
                            Log.d(TAG, mDocumentName);
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                            // Nothing to do
                        }
                    });
                }
            }
        }

        return(dialog);
    }
    // returns a cursor for the list of tracks in MEDIA STORE
    private Cursor getTrackList() {
        String[] colsEx   = new String[] {BaseColumns._ID, "title"};
        String   selEx    = "is_music= 1";
        return getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, colsEx, selEx, null, "title");
    }

    /**
     * Launches the system document picker limited to PDFs, optionally starting at
     * pickerInitialUri. The result returns to this fragment tagged with PICK_PDF_FILE.
     */
    private void openFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");

        // Optionally, specify a URI for the file that should appear in the
        // system file picker when it loads.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);

        startActivityForResult(intent, PICK_PDF_FILE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each cursor is null when its spinner is missing, the permission was refused, or the API
        // level skipped its setup. Closing a MergeCursor closes the cursors inside it.
        if(mTracksCursor!=null)
            mTracksCursor.close();
        if(mDocumentsCursor!=null)
            mDocumentsCursor.close();
    }
}
