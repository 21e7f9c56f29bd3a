/*
 * Edits one amplifier preset in a dialog showing a favorite checkbox, a name button, an amplifier
 * button and one row per effect family, with the effect rows kept in signal-chain order around the
 * amplifier row. Clicks open sub-dialogs whose callbacks write to MainActivity.amp, mutate or
 * replace mPreset, rebuild the rows through setupControls and forward results to the
 * DialogEditPresetListener. Long-pressing a button and dropping its row elsewhere rewrites the
 * effects' chain positions. onCreateDialog must run first: it inflates mLayout, takes the
 * mOriginal snapshot, builds mDialog and registers the fragment as a Mustang listener, which
 * either dialog button removes again. Change checks compare a preset with that snapshot and
 * restyle the dialog buttons; OK reports mPreset and Cancel reports the snapshot.
 */
package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class DialogEditPreset extends DialogFragment implements View.OnClickListener, View.OnDragListener, View.OnLongClickListener, Mustang.MustangListener {

    private static final String TAG = "DEP";

    /**
     * Row labels indexed by effect number 0 to 3, the same index used for mPreset.mEffects.
     */
    static final String familyNames[] = {"Stomp", "Mod", "Delay", "Reverb"};

    /**
     * One bit value per effect index, stored as the tag of that effect's button. addEffect looks
     * an old row up by it, onClick passes it to DialogEditElements as the element selector, and
     * onDrag decodes it back to an index: 4 gives 0, 8 gives 1, 16 gives 2, anything else 3.
     */
    static final int effectTags[] = {4, 8, 16, 32};

    /**
     * The inflated dialog body; most view lookups in this class go through it, so it is null until
     * onCreateDialog runs.
     */
    public View mLayout;
    private String mPrompt;
    /**
     * The preset being edited; the caller's object is held as given and edited in place until a
     * sub-dialog callback replaces it with a new copy.
     */
    private Preset mPreset;
    /**
     * Copy of mPreset taken in onCreateDialog; it is the baseline for checkPresetChanged, what
     * Cancel hands back and what revert restores.
     */
    private Preset mOriginal;
    private String mPosLabel;
    private String mNegLabel;
    private AlertDialog mDialog;
    private Button mOkButton;
    private Button mCancelButton;
    private DialogEditPresetListener mListener;
    private boolean mAltered;

    private MainActivity mActivity;

    /**
     * Mustang listener callback for a changed preset. It rebuilds every control from mPreset, not
     * from the argument, so the display follows whatever mPreset holds at that moment.
     */
    public void onPresetChange(Preset preset) {

        // Data potentially changed, update UI
        int uiSlot = preset.getSlot();
        int original = mOriginal.getSlot();
        setupControls(mLayout);
    }

    /**
     * Required by MustangListener; per-element updates need no action here.
     */
    public void onPresetUpdate(Preset preset, int category, int index) {
    }

    /**
     * Required by MustangListener; nothing is done when the amp reports ready.
     */
    public void onReady(Preset preset) {
    }

    /**
     * The fragment framework re-creates fragments through a public no-argument constructor; this
     * one leaves every field unset.
     */
    public DialogEditPreset() {
        super();
    }

    /**
     * Only stores the arguments; the snapshot, layout and dialog are created later in
     * onCreateDialog.
     */
    public DialogEditPreset(String prompt, Preset preset, String posLabel, String negLabel, DialogEditPresetListener listener) {
        mPrompt = prompt;
        mPreset = preset;
        mPosLabel = posLabel;
        mNegLabel = negLabel;
        mListener = listener;
        mAltered = false;
        Log.d(TAG, mPreset.toString());
        Log.d(TAG, mPreset.toString());
    }

    /**
     * Builds the dialog in a fixed order: inflate mLayout, snapshot mPreset into mOriginal, wire
     * the two buttons, fill the controls, create mDialog, then register for amp notifications.
     * mOriginal must exist before any change check, and mDialog must exist before presetChanged
     * reads its buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater li = getActivity().getLayoutInflater();
        mLayout = li.inflate(R.layout.dialog_edit_preset_new, null);

        // The cast requires the host activity to be MainActivity; mActivity then serves the menus,
        // toasts and fragment managers.
        mActivity = (MainActivity)getActivity();
        // Only the buttons end the dialog, as they alone call the listener.
        setCancelable(false);
        // Keep the soft keyboard hidden
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Clone the initial state of the amp
        mOriginal = new Preset(mPreset);

        int originalSlot = mPreset.getSlot();
        // Captured before any editing, so the OK handler can tell whether the name shown on the
        // button differs from the name at open time.
        final String oldName = mPreset.getName();

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inside the anonymous listeners, this names the listener, so the fragment is kept here
        // for removeMustangListener.
        final DialogEditPreset self = this;
        builder.setView(mLayout)
                .setTitle(mPrompt)
                .setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
                    // The name lives as button text, so it is copied into mPreset only when it
                    // differs from oldName. The whole preset then goes to the caller with GSP_ALL
                    // and amp notifications stop.
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "DialogEditPreset OK");
                        String newName = getUiPresetName();

                        if (!oldName.equals(newName)) {
                            mPreset.setName(newName);
                        }

                        mListener.onOK(mPreset, Preset.GSP_ALL);
                        // Clear listeners
                        MainActivity.amp.removeMustangListener(self);
                    }
                })
                .setNegativeButton(mNegLabel, new DialogInterface.OnClickListener() {
                    // Reports the snapshot rather than mPreset, so the caller can restore the
                    // state from before the dialog opened.
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "DialogEditPreset Canceled");
                        mListener.onCancel(mOriginal, Preset.GSP_ALL);
                        // Clear listeners
                        MainActivity.amp.removeMustangListener(self);
                    }

                });
        // Create the AlertDialog object and return it
        setupControls(mLayout);
        // Until the first change check, the buttons show mPosLabel and mNegLabel with no tint.
        mDialog = builder.create();

        // Give the favorite checkbox the initial focus
        CheckBox cb = (CheckBox)mLayout.findViewById(R.id.preset_favorite);
        // Each button that setupControl fills requests focus, so the checkbox has to take focus
        // after setupControls to end up holding it.
        cb.setFocusable(true);
        cb.setFocusableInTouchMode(true);
        cb.requestFocus();

        // Be notified on preset changes
        MainActivity.amp.addMustangListener(this);

        return mDialog;
    }

    /**
     * Fills one control according to its widget type. CheckBox is tested before Button because
     * CheckBox is itself a Button subclass and would otherwise take the button branch. For a
     * checkbox, data gives the checked state and slot the preset whose favorite flag it writes;
     * for a button, slot becomes its tag, which onClick reads back.
     */
    private void setupControl(View layout, int id, String data, final int slot) {
        View v = layout.findViewById(id);
        if (v instanceof CheckBox) {
            CheckBox cb = (CheckBox)v;
            cb.setChecked(data == "true");
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    // Each check change writes the favorite flag at once for the captured slot,
                    // whether the dialog later ends with OK or Cancel.
                    Util.setFavoritePreset(getActivity(), slot, isChecked);
                }
            });
        } else if (v instanceof EditText) {
            EditText et = (EditText)v;
            et.setText(data);
        } else if (v instanceof Button) {
            Button b = (Button) v;
            // The tag is 0 for the name button, 2 for the amplifier button and an effectTags value
            // for effect buttons; onClick's last branch reads it as the element selector.
            b.setTag(new Integer(slot));
            b.setText(data);
            b.setOnClickListener(this);
            // Every button except the name one, the amplifier button included, can be long-pressed
            // to drag its row and can receive drops.
            if (id != R.id.edit_preset_name) {
                b.setOnLongClickListener(this);
                b.setOnDragListener(this);
            }
            b.requestFocus();
        }
    }

    /**
     * Restyles the dialog buttons. true gives a red Save button and Revert; false clears the tint
     * and shows OK and Close. The buttons are fetched from mDialog on each call, so this needs the
     * created dialog.
     */
    private void presetChanged(boolean flag) {
        mOkButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mCancelButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        if (flag) {
            // mutate() gives this button its own drawable state, so the red filter does not spread
            // to other views sharing the same background drawable.
            mOkButton.getBackground().mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            mOkButton.setText(R.string.btn_save_text);
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setText(R.string.btn_revert_text);
        } else {
            mOkButton.getBackground().clearColorFilter();
            mOkButton.setText(R.string.btn_ok_text);
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setText(R.string.btn_close_text);
        }
    }

    /**
     * Changed means Preset.equals finds newData different from the snapshot taken when the dialog
     * opened.
     */
    private void checkPresetChanged(Preset newData) {
        presetChanged(!mOriginal.equals(newData));
    }

    /**
     * Returns the table index for effect id's row. It scans upward from the row just above the end
     * marker and stops at the first of three rows: the amplifier row when the effect's chain
     * position is 4 or more, the start marker, or an effect row with a lower position. The row
     * goes right after that stop, and ties keep scanning, so an equal position lands before the
     * existing row. Example: with rows start, Stomp 0, amp, Delay 5, end, position 1 passes Delay
     * and amp and stops at Stomp, going one past it.
     */
    private int getEffectDestinationIndex(TableLayout table, int id) {
        // Work out where in the table this effect will be put based upon its order
        // Scan through the rows from last to first and find the first effect
        // with an order <
        Effect effect = mPreset.mEffects[id];
        int desiredOrder = effect.mData[Effect.SIGNAL_CHAIN_POS];
        Log.d(TAG, "Placing FX: " + id + " Order: " + desiredOrder);
        TableRow row;
        int effectId;

        Log.d(TAG, "Amp at: " + table.indexOfChild(table.findViewById(R.id.preset_amplifier_row)));

        // Find the end from which our start index frame of reference must be measured
        int endIndex = table.indexOfChild(table.findViewById(R.id.preset_signal_chain_end_row)) - 1;
        // Used as is when no row gets scanned
        int viewIndex = endIndex;

        // Only TableRows are expected between the markers, given the cast below. If the loop ends
        // without a break, viewIndex keeps the slot just above the end marker.
        for (int i = endIndex; i >= table.indexOfChild(table.findViewById(R.id.preset_signal_chain_start_row)); --i) {
            // Examine the table row
            row = (TableRow) table.getChildAt(i);
            Effect fx = null;
            // Non-effect rows will have null tags
            if (row.getTag() != null) {
                effectId = (int) row.getTag();
                // Only tags 0 to 3 name an effect; other tags and rows with no tag leave fx null.
                if (effectId >= 0 && effectId < 4) {
                    fx = mPreset.mEffects[effectId];
                }
            }
            // Effects at positions 0 to 3 belong before the amplifier, so the amp row only stops
            // the scan for post-amp positions.
            if (R.id.preset_amplifier_row == row.getId() && desiredOrder >= 4) {
                // Effects in a post amp position go after the amp row
                viewIndex = i + 1;
                Log.d(TAG, "A Placed FX: " + id + " at Index: " + viewIndex);
                break;
            } else if (R.id.preset_signal_chain_start_row == row.getId()) {
                // Reached the start of the chain so place it first
                viewIndex = i + 1;
                Log.d(TAG, "B Placed: " + id + " at Index: " + viewIndex);
                break;
            } else if (fx != null) {
                int order = fx.mData[Effect.SIGNAL_CHAIN_POS];
                if (desiredOrder > order) {
                    viewIndex = i + 1;
                    Log.d(TAG, "C Placed: " + id + " at Index: " + viewIndex);
                    break;
                }
            }
        }
        return viewIndex;
    }

    /**
     * Replaces effect id's row. Any old row is found through its button's tag and removed before
     * the position scan, so it cannot affect where the new row goes. The fresh row is labelled,
     * its checkbox is tagged with the index, and it is inserted in order. Only then is its button
     * filled, because setupControl finds the button through the table by the id set here.
     */
    private void addEffect(TableLayout table, int id) {
        // Add an effect row to the table, assumes sorted order so just has to calculate
        // where to put it i.e. before or after the amp row depending upon its position in
        // the order
        LayoutInflater inflater = getActivity().getLayoutInflater();
        Effect effect = mPreset.mEffects[id];

        // Remove the existing one, if there is one
        View effectView = table.findViewWithTag(effectTags[id]);
        // The tag belongs to the button, so its parent is the whole row.
        if (effectView != null) {
            table.removeView((View)effectView.getParent());
        }

        TableRow row = (TableRow) inflater.inflate(R.layout.dialog_edit_preset_scrap, null);

        // Now set up the various components
        // The label
        TextView tv = (TextView)row.findViewWithTag("label");
        tv.setText(familyNames[id]);

        // The button
        TextView button = (TextView)row.findViewWithTag("button");
        // Effect buttons take their index 0 to 3 as view id, which is how setupControl below finds
        // them.
        button.setId(id);

        // The enabler
        CheckBox cb = (CheckBox)row.findViewById(R.id.effect_toggle);
        cb.setTag(new Integer(id));
        // Ticked only when the effect is active (INACTIVE is 0) and the slot actually holds an
        // effect (EFFECT is nonzero).
        cb.setChecked(effect.mData[Effect.INACTIVE] == 0x00 && effect.mData[Effect.EFFECT] != 0x00);
        cb.setOnClickListener(this);

        // Tag the row with its effect index so we know what we have
        row.setTag(new Integer(id));

        // Work out where it should go
        View view = table.findViewById(R.id.preset_signal_chain_start_row);
        View ampView = table.findViewById(R.id.preset_amplifier_row);
        table.addView(row, getEffectDestinationIndex(table, id));

        // Gives the button its effectTags bit as tag and the effect's name as text; the next
        // rebuild finds and removes this row through that tag.
        setupControl(table, id, mPreset.mEffects[id].getFXName(), effectTags[id]);
    }

    /**
     * Rebuilds all controls from mPreset and re-attaches the action button's popup menu. It runs
     * at creation, on amp notifications and after sub-dialog edits. Effects are added in index
     * order 0 to 3, each replacing its old row and landing in order among the rows already
     * present.
     */
    private void setupControls(View layout) {
        // A NullPointerException anywhere inside, such as from getActivity() once the fragment is
        // detached, stops the rebuild at that step and is swallowed.
        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Repopulate all controls
            int slot = mPreset.getSlot();
            TableLayout table = (TableLayout) layout.findViewById(R.id.preset_params);
            setupControl(layout, R.id.preset_favorite, Util.isFavoritePreset(getActivity(), slot) ? "true" : "false", slot);
            String name = mPreset.getName();
            setupControl(layout, R.id.edit_preset_name, name, 0);
            // The amplifier name shown depends on the connected amp's device series.
            setupControl(layout, R.id.editAmplifier, mPreset.mAmplifier.getAmpName(MainActivity.amp.mDeviceSeries), 2);

            for (int i = 0; i < 4; ++i) {
                addEffect(table, i);
            }

            // Hook up the option menu button
            TableRow tr = (TableRow) mLayout.findViewById(R.id.preset_favorite_row);
            // The action button is found by tag within the favorite row; its listener is replaced
            // on every rebuild.
            View view = tr.findViewWithTag("action");
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final Mustang amp = MainActivity.amp;
                    PopupMenu popup = new PopupMenu(mActivity, v);
                    MenuInflater mi = popup.getMenuInflater();
                    mi.inflate(R.menu.preset_edit_actions, popup.getMenu());
                    // The pedal entry appears only when the amp reports a pedal.
                    if (!MainActivity.amp.hasPedal()) {
                        popup.getMenu().removeItem(R.id.preset_action_edit_pedal);
                    }
                    // The signal chain entry is always removed, so chain order is changed in this
                    // dialog by dragging rows.
                    popup.getMenu().removeItem(R.id.preset_action_edit_signal_chain);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.preset_action_import:
                                    // Import lists the external preset names matching the saved
                                    // filter. The slot and a copy of mPreset are captured now so
                                    // the callbacks can use and restore them.
                                    Storage storage = new Storage(getActivity());
                                    Prefs prefs = new Prefs(mActivity);
                                    final String defaultFilter = prefs.getPref("pref_preset_import_filter", "");
                                    final int curSlot = mPreset.getSlot();
                                    final Preset currentPreset = new Preset(mPreset);
                                    String[] nameList = storage.getExternalPresetNames(defaultFilter);
                                    Arrays.sort(nameList);
                                    final DialogGetChoice dialog = new DialogGetChoice(getString(R.string.preset_import_label), getString(R.string.preset_import_direct),
                                            getString(R.string.btn_ok_text), getString(R.string.btn_cancel_text), Util.stringsToArray(nameList), new ArrayList<String>(), defaultFilter,
                                            new DialogGetChoice.DialogGetChoiceListener() {

                                                // A selection previews the file on the amp at the
                                                // current slot with mask 0xFFFE, every bit but bit
                                                // 0, and leaves mPreset untouched.
                                                @Override
                                                public void onSelected(String choice) {
                                                    Log.d(TAG, choice);
                                                    ImportedPreset preset = storage.importPreset("presets", choice);
                                                    // A flags value of 0 marks a file that did not
                                                    // import, and such a choice is ignored.
                                                    if (preset.flags != 0x0000) {
                                                        // File valid
                                                        preset.setSlot(curSlot);
                                                        amp.savePresetSync(preset.getSlot(), preset, 0xFFFE);
                                                        Util.Toaster(mActivity, "Preset data preview imported");
                                                    }
                                                }

                                                // On OK the imported data is written with GSP_ALL, a
                                                // copy becomes the new mPreset, and the rows are
                                                // rebuilt.
                                                @Override
                                                public void onOK(String choice) {
                                                    ImportedPreset preset = storage.importPreset("presets", choice);
                                                    if (preset.flags != 0x0000) {
                                                        // Valid file
                                                        Log.d(TAG, choice);
                                                        preset.setSlot(curSlot);
                                                        amp.savePresetSync(curSlot, preset, Preset.GSP_ALL);
                                                        mPreset = new Preset(preset);
                                                        checkPresetChanged(mPreset);
                                                        setupControls(mLayout);
                                                        Util.Toaster(mActivity, "Preset data imported");
                                                    }
                                                }

                                                // Cancel restores mPreset from the copy taken when
                                                // the menu item was chosen, and writes the amp's own
                                                // current preset back with the preview mask.
                                                @Override
                                                public void onCancel() {
                                                    mPreset = new Preset(currentPreset);
                                                    amp.savePresetSync(amp.mPreset.getSlot(), amp.mPreset, 0xFFFE);
                                                    checkPresetChanged(mPreset);
                                                    Util.Toaster(mActivity, "Imported data discarded");
                                                }

                                                // Stores the filter for next time and returns the
                                                // names that match it.
                                                @Override
                                                public ArrayList<String> onFilterChanged(String filter, ArrayList<String> currentSelections) {
                                                    prefs.setPref("pref_preset_import_filter", filter);
                                                    return Util.stringsToArray(storage.getExternalPresetNames(filter));
                                                }
                                            });
                                    dialog.show(mActivity.getFragmentManager(), "ImportPreset");
                                    break;
                                case R.id.preset_action_export:
                                    // The default export name is the one currently shown on the
                                    // name button, which may differ from mPreset's stored name.
                                    final String curName = getUiPresetName();
                                    String savedName = mPreset.getName();

                                    DialogGetString gs = new DialogGetString("Export Preset...", "Export this preset as", curName,
                                            getString(android.R.string.ok), getString(android.R.string.cancel), "",
                                            new DialogGetString.DialogGetStringListener() {

                                                @Override
                                                public void onOK(String data, String comment) {
                                                    // The rename applies to a copy, so mPreset keeps its
                                                    // name. Empty input falls back to curName, and the
                                                    // file is the name plus ".fuse", so "Clean" becomes
                                                    // "Clean.fuse".
                                                    Preset exportPreset = new Preset(mPreset);
                                                    if (data.isEmpty()) {
                                                        data = curName;
                                                    }
                                                    exportPreset.setName(data);
                                                    Storage presets = new Storage(getActivity());
                                                    String filename = exportPreset.getName() + ".fuse";
                                                    presets.exportPreset(exportPreset, Preset.GSP_ALL, "presets", filename);
                                                    Util.Toaster(mActivity, "Preset data exported to " + filename);
                                                }
                                            });
                                    gs.show(getActivity().getFragmentManager(), "GetString");
                                    break;
                                case R.id.preset_action_edit_signal_chain:
                                    editSignalChain();
                                    break;
                                case R.id.preset_action_edit_pedal:
                                    // Pedal edits follow the same pattern as editSignalChain. OK
                                    // writes with bit 0 set, while live updates and cancel write
                                    // with bit 0 cleared. Cancel also replaces mPreset with a copy
                                    // of the returned preset.
                                    DialogEditPedal de = new DialogEditPedal("Expression Pedal Settings...", mPreset, Preset.GSP_PEDAL, getString(R.string.btn_ok_text), getString(R.string.btn_cancel_text),
                                            new DialogEditPedal.DialogEditPedalListener() {
                                                @Override
                                                public void onOK(Preset preset, int items) {
                                                    amp.savePresetSync(preset.getSlot(), preset, items | 1);
                                                    checkPresetChanged(preset);
                                                }

                                                @Override
                                                public void onUpdate(Preset preset, int items) {
                                                    amp.savePresetSync(preset.getSlot(), preset, items & ~1);
                                                }

                                                @Override
                                                public void onCancel(Preset preset, int items) {
                                                    mPreset = new Preset(preset);
                                                    amp.savePresetSync(preset.getSlot(), preset, items & ~1);
                                                    checkPresetChanged(preset);
                                                }
                                            });
                                    de.show(getActivity().getFragmentManager(), "EditPedal");
                                    break;
                                // Revert asks first. On confirmation, mPreset becomes a copy of
                                // the snapshot, is written in full and selected on the amp, and
                                // the rows are rebuilt, so the change check then compares the
                                // snapshot with a copy of itself.
                                case R.id.preset_action_revert:
                                    final String label = "Do you want to revert this preset to its original settings?";
                                    DialogGetConfirmation gc = new DialogGetConfirmation("Revert preset...", label, "Revert", "Cancel",
                                            new DialogGetConfirmation.DialogGetConfirmationListener() {
                                                @Override
                                                public void onOK() {
                                                    mPreset = new Preset(mOriginal);
                                                    amp.savePresetSync(mPreset.getSlot(), mPreset, Preset.GSP_ALL);
                                                    setupControls(mLayout);
                                                    amp.selectPreset(mPreset.getSlot());
                                                    checkPresetChanged(mPreset);
                                                }

                                                @Override
                                                public void onCancel() {
                                                }
                                            });
                                    gc.show(mActivity.getFragmentManager(), "REVERT");
                                    break;
                            }
                            // Returning false tells PopupMenu the item click was not consumed.
                            return false;
                        }
                    });
                    popup.show();
                }
            });

        } catch (NullPointerException e) {
        }
    }


    /**
     * The current name is the text of the name button; the OK handler, export and onClick all read
     * it from here.
     */
    private String getUiPresetName() {
        Button txt = (Button) mLayout.findViewById(R.id.edit_preset_name);
        return txt.getText().toString();
    }

    private void setUiPresetName(String name) {
        Button txt = (Button) mLayout.findViewById(R.id.edit_preset_name);
        txt.setText(name);
    }


    /**
     * Opens the signal chain editor on mPreset. items | 1 sets bit 0 for the confirming write, and
     * items & ~1 clears it for live updates and the cancel write. On cancel, mPreset becomes a
     * copy of the returned preset before the change check.
     */
    private void editSignalChain() {
        final Mustang amp = MainActivity.amp;
        DialogEditSignalChain de = new DialogEditSignalChain("Signal Chain", mPreset, "Ok", "Cancel", new DialogEditSignalChain.DialogEditSignalChainListener() {
            @Override
            public void onOK(Preset preset, int items) {
                amp.savePresetSync(preset.getSlot(), preset, items | 1);
                checkPresetChanged(preset);
            }

            @Override
            public void onUpdate(Preset preset, int items) {
                amp.savePresetSync(preset.getSlot(), preset, items & ~1);
            }

            @Override
            public void onCancel(Preset preset, int items) {
                mPreset = new Preset(preset);
                amp.savePresetSync(preset.getSlot(), preset, items & ~1);
                checkPresetChanged(preset);
            }
        });
        de.show(getFragmentManager(), "DESC");
    }

    /**
     * Handles taps on the name, amplifier and effect buttons and on the effect checkboxes. The
     * shown name is copied into mPreset first, so any sub-dialog working on mPreset sees it.
     */
    public void onClick(View v) {
        // Update the name with the current value in case its being edited
        mPreset.setName(getUiPresetName());

        // FX label table
        final String friendlyNames[] = {"Stomp", "Mod", "Delay", "Reverb"};
        final String familyNames[] = {"STP", "MOD", "DLY", "REV"};


        // For name edits, OK rebuilds the rows, updates and cancel are forwarded to the caller,
        // and every path reruns the change check.
        if (v.getId() == R.id.edit_preset_name) {
            DialogEditElements de = new DialogEditElements("Edit Preset Name...",
                    mPreset,
                    Preset.GSP_NAME,
                    getString(R.string.btn_ok_text),
                    getString(R.string.btn_close_text),
                    new DialogEditElements.DialogEditElementsListener() {
                        @Override
                        public void onOK(Preset data, int id) {
                            setupControls(mLayout);
                            Log.d(TAG, data.mAmplifier.getAmpName(Mustang.MVX));
                            checkPresetChanged(data);
                        }

                        @Override
                        public void onUpdate(Preset data, int id) {
                            mListener.onUpdate(data, id);
                            checkPresetChanged(data);
                        }

                        @Override
                        public void onCancel(Preset preset, int id) {
                            checkPresetChanged(preset);
                            mListener.onCancel(preset, id);
                        }
                    });
            de.show(getActivity().getFragmentManager(), "DEA");
        } else if (v.getId() == R.id.editAmplifier) {
            // Same as the name case but with GSP_AMP; cancel also replaces mPreset with a copy of
            // the preset handed back.
            DialogEditElements de = new DialogEditElements("Edit Preset Amplifier...",
                    mPreset,
                    Preset.GSP_AMP,
                    getString(R.string.btn_ok_text),
                    getString(R.string.btn_close_text),
                    new DialogEditElements.DialogEditElementsListener() {
                        @Override
                        public void onOK(Preset data, int id) {
                            setupControls(mLayout);
                            Log.d(TAG, data.mAmplifier.getAmpName(Mustang.MVX));
                            checkPresetChanged(data);
                        }

                        @Override
                        public void onUpdate(Preset data, int id) {
                            mListener.onUpdate(data, id);
                            checkPresetChanged(data);
                        }

                        @Override
                        public void onCancel(Preset preset, int id) {
                            checkPresetChanged(preset);
                            mPreset = new Preset(preset);
                            mListener.onCancel(preset, id);
                        }
                    });
            de.show(getActivity().getFragmentManager(), "DEA");
        } else if (v.getId() == R.id.effect_toggle) {
            // The checkbox tag is the plain effect index 0 to 3 set in addEffect.
            int effectIndex = (int)v.getTag();
            CheckBox cb = (CheckBox)v;

            // Only toggle if an effect is present
            if (mPreset.mEffects[effectIndex].mData[Effect.EFFECT] != 0x00) {
                if (cb.isChecked()) {
                    // Put it in the first slot
                    mPreset.mEffects[effectIndex].mData[Effect.INACTIVE] = 0x00;
                } else {
                    // Put it in the off slot
                    mPreset.mEffects[effectIndex].mData[Effect.INACTIVE] = 0x01;
                }
                // The mask is the effect's bit value.
                mListener.onUpdate(mPreset, Preset.GSP_FX[effectIndex]);
                checkPresetChanged(mPreset);
            } else {
                // An empty effect slot cannot be switched on, so the tick is undone and nothing is
                // sent.
                cb.setChecked(false);
            }
        } else {
            // Any other clicked view is an effect button, whose tag is its effectTags bit; that
            // value tells DialogEditElements which effect to edit.
            int tag = (int) v.getTag();

            DialogEditElements de = new DialogEditElements("Edit Preset Effect", mPreset, tag,
                    getString(R.string.btn_ok_text),
                    getString(R.string.btn_close_text),
                    new DialogEditElements.DialogEditElementsListener() {

                        // Rebuilds before forwarding, so the rows already show the edited effect
                        // when the caller receives it.
                        @Override
                        public void onOK(Preset data, int id) {
                            checkPresetChanged(data);
                            setupControls(mLayout);
                            // Ensure the main UI gets the data as well
                            mListener.onOK(data, id);

                        }

                        @Override
                        public void onUpdate(Preset data, int id) {
                            // Ensure the main UI gets the data as well
                            mListener.onUpdate(data, id);
                        }

                        // Cancel replaces mPreset with a copy of the returned preset and forwards
                        // it before the change check.
                        @Override
                        public void onCancel(Preset preset, int id) {
                            mPreset = new Preset(preset);
                            mListener.onCancel(preset, id);
                            checkPresetChanged(preset);
                        }
                    });
            de.show(getActivity().getFragmentManager(), "DEE");
        }
    }

    /**
     * Drags the whole row that holds the pressed button, passing the row itself as local state so
     * onDrag can move it. The clip data carries nothing; only the local state is used.
     */
    public boolean onLongClick(View v) {
        // Row has been long pressed, put it in drag mode, return
        // TRUE so that the onClick listener doesn't also fire
        ViewGroup row = (ViewGroup) v.getParent();
        ClipData data = ClipData.newPlainText("", "");
        row.setAlpha((float) 0.5);
        row.startDrag(data, new View.DragShadowBuilder(row), row, 0);
        return true;
    }

    /**
     * Each effect or amplifier button receives drag events for its row. Returning true keeps the
     * view receiving the later events of the same drag.
     */
    public boolean onDrag(View target, DragEvent event) {
        int action = event.getAction();
        View draggedView = (View) event.getLocalState();

        switch (action) {
            case DragEvent.ACTION_DRAG_ENTERED:
                // Dragged view has entered this view
                ((View) target.getParent()).setAlpha((float) 0.5);
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                // Lift off the view as it has been dragged out
                ((View) target.getParent()).setAlpha((float) 1.0);
                break;

            case DragEvent.ACTION_DROP:
                // A dragged view has been dropped on the listener so ensure the
                // two switch
                ViewGroup targetView = (ViewGroup) target.getParent();
                ViewGroup directViewParent = (ViewGroup) draggedView.getParent();
                int destinationIndex = directViewParent.indexOfChild(targetView);

                // Don't do it if an attempt to put it in the same position occurs
                if (destinationIndex != directViewParent.indexOfChild(draggedView)) {
                    // Insert the view at the dropped location and restore the alpha
                    directViewParent.removeView(draggedView);
                    directViewParent.addView(draggedView, destinationIndex);
                    draggedView.setAlpha(1.0f);
                    ((View) target.getParent()).setAlpha(1.0f);

                    // A difference has been caused by the drop so find the signal chain
                    // and propagate any order changes in the UI to the preset data
                    int index = 0;
                    // Step through the child rows updating the orders of the affected fx
                    for (int i = 0; i < directViewParent.getChildCount(); ++i) {
                        // Renumbers chain positions from the new row order. Rows above the amp row
                        // count 0, 1, 2, the amp row restarts the count at 4, and rows below count
                        // 4, 5 and on. Example: start, Delay, Stomp, amp, Mod, Reverb, end gives
                        // Delay 0, Stomp 1, Mod 4, Reverb 5. Afterwards the caller gets an update
                        // with 0xfffe, and the dialog is marked changed without comparing against
                        // the snapshot.
                        TableRow row = (TableRow) directViewParent.getChildAt(i);
                        // Ignore all non-effect rows
                        int id = row.getId();
                        if (id != R.id.preset_name_row &&
                                id != R.id.preset_signal_chain_start_row &&
                                id != R.id.preset_signal_chain_end_row &&
                                id != R.id.preset_favorite_row) {
                            // The amp row sets the order counter to 4
                            if (row.getId() == R.id.preset_amplifier_row) {
                                index = 4;
                            } else {
                                // Child 1 of an effect row is expected to be its button, whose
                                // effectTags bit identifies the effect.
                                View ev = row.getChildAt(1);
                                if (ev != null) {
                                    int tag = (int) ev.getTag();
                                    // Get the FX tag to find the effect
                                    int effectIndex = ((tag & 4) != 0) ? 0 : (((tag & 8) != 0) ? 1 : (((tag & 0x10) != 0) ? 2 : 3));
                                    mPreset.mEffects[effectIndex].mData[Effect.SIGNAL_CHAIN_POS] = (byte) index;
                                    index++;
                                }
                            }
                        }
                    }
                    // Something has changed, propagate this but do not write yet as other
                    // changes may be still to do
                    mListener.onUpdate(mPreset, 0xfffe);
                    // Ensure the "changed" state is set
                    presetChanged(true);
                }

                break;

            // Every listening view receives the end event, so all rows return to full opacity
            // whether or not a drop happened.
            case DragEvent.ACTION_DRAG_ENDED:
                // Restore the alpha of the dragged and target rows
                if (draggedView != null) {
                    ((View) event.getLocalState()).setAlpha((float) 1.0);
                    ((View) target.getParent()).setAlpha((float) 1.0);
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Callbacks to whoever opened the dialog. Each passes a preset and the mask of the elements
     * involved, such as GSP_ALL, a GSP_FX entry or 0xfffe. onOK and onCancel come from this
     * dialog's buttons and also from some sub-dialog results while the dialog stays open.
     */
    public interface DialogEditPresetListener {
        public void onOK(Preset data, int id);

        public void onUpdate(Preset data, int id);

        public void onCancel(Preset preset, int id);
    }

}
