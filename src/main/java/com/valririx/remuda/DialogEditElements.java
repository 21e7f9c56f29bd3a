/*
 * Shows an AlertDialog that edits one part of a Preset in place and reports the outcome to a
 * DialogEditElementsListener. The element value picks the content: a text field for the name, an
 * amplifier editor, or an effect editor for one of four effect slots, each wrapped in a
 * ScrollView. The editors call onParamValueSet on each change, and this dialog passes it on as
 * onUpdate with the same live Preset. OK stores the typed name, for the name element only, and
 * calls onOK. Cancel calls onCancel with the copy made in the constructor. The fields are set only
 * by the full constructor, so the dialog must be built with it.
 */
package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

/**
 * Dialog that edits one element of a Preset: 1 the name, 2 the amplifier, or 4, 8, 16 or 32 for
 * effects 0 to 3. Amplifier and effect changes go to the amp through their editors.
 */
public class DialogEditElements extends DialogFragment implements ParamListener.ParamChangeListener {

    /**
     * Also prefixes the editor tags with the element number, so the amplifier editor is tagged
     * "DEE2".
     */
    static final String TAG = "DEE";

    /**
     * onUpdate can fire many times while the dialog is open, before the single onOK or onCancel.
     */
    public interface DialogEditElementsListener {
        public void onOK(Preset preset, int element);

        public void onUpdate(Preset preset, int element);

        public void onCancel(Preset preset, int element);
    }

    private String mPrompt;
    /**
     * Changed in place by the editors and by OK, so the caller sees every edit in this same
     * object.
     */
    private Preset mPreset;
    private Preset mOriginal;
    private int mElement;
    private String mPosLabel;
    private String mNegLabel;
    private DialogEditElementsListener mListener;

    public DialogEditElements() {
    }

    public DialogEditElements(String title, Preset preset, int element, String posLabel, String negLabel, DialogEditElementsListener listener) {
        mPrompt = title;
        mPreset = preset;
        mElement = element;
        mPosLabel = posLabel;
        mNegLabel = negLabel;
        mListener = listener;
        // Taken before any editor exists, so it holds the preset as it was when the dialog opened.
        mOriginal = new Preset(mPreset);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built for every element but shown only for the name; the OK handler reads it only in
        // that case too.
        final EditText name = new EditText(getActivity());
        View view = name;
        if (mElement == Preset.GSP_NAME) {
            name.setText(mPreset.getName());
        } else if (mElement == Preset.GSP_AMP) {
            // The editor gets the shared amp to send changes to and this dialog as its listener,
            // which routes each change to onParamValueSet.
            view = new EditAmplifier(getActivity(), mPreset.mAmplifier, MainActivity.amp, this)
                    .create("Amp", TAG + mElement, mPreset.mAmplifier.getAmpType().id);
        } else {
            // 4, 8, 16 and 32 are effects 0 to 3
            int fx = Integer.numberOfTrailingZeros(mElement) - 2;
            // Example: element 16 has 4 trailing zeros, so fx is 2 and the editor shows
            // mEffects[2] under familyNames[2].
            view = new EditEffect(getActivity(), mPreset.mEffects[fx], MainActivity.amp, this)
                    .create(DialogEditPreset.familyNames[fx], TAG + mElement, mPreset.mEffects[fx].getFXType().ordinal());
        }
        // A parameter table can be taller than the dialog, so the content is wrapped in a
        // scroller.
        ScrollView scroller = new ScrollView(getActivity());
        scroller.addView(view);

        // Only the buttons end the dialog, as they alone call the listener.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(scroller)
                .setTitle(mPrompt)
                .setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "DialogEditElements OK: " + mElement);
                        if (mElement == Preset.GSP_NAME) {
                            // The name goes into mPreset only here, so typing in the field changes
                            // nothing until OK.
                            mPreset.setName(name.getText().toString());
                        }
                        mListener.onOK(mPreset, mElement);
                    }
                })
                .setNegativeButton(mNegLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Hands back the copy taken when the dialog was made
                        mListener.onCancel(mOriginal, mElement);
                    }
                });
        return builder.create();
    }

    @Override
    public void onParamValueSet(ParamControl ctrl, Object obj, int paramNum, byte value) {
        // The control, parameter and value are ignored; the listener always gets the whole preset
        // and the element.
        mListener.onUpdate(mPreset, mElement);
    }
}
