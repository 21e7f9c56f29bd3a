/*
 * Builds and drives the editor panel for the current preset's expression-pedal setup. create()
 * inflates the layout and fills a spinner with stored pedal setups from updatePedalNamesCursor. It
 * also wires a save button and a show/hide toggle, then has setupControls build one control per
 * pedal parameter, each bound to the preset's pedal object. Choosing a named setup calls
 * applySetup, which merges that setup into the current preset and saves it to the amp slot. The
 * expression family, kept in mControlledIndex, decides whether the controlled-value spinner lists
 * amp or effect parameters and which object receives its value. create() must run before
 * showParams or updateControls, because both use views it builds.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.database.MatrixCursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;

import java.util.ArrayList;

/**
 * Holds one pedal editor panel; the constructor only stores its arguments, and every view and
 * control field stays null until create() runs.
 */
public class EditPedal {

    private final String TAG = "EXP";
    Activity mActivity = null;

    Mustang mAmp;
    /**
     * Row of mPedalNamesCursor whose stored pedal equals the current one, or 0 for the unnamed
     * row; updatePedalNamesCursor sets it and it becomes the spinner selection.
     */
    int mCurrentSetupIdx = 0;
    String mCurrentSetupName = "";
    /**
     * Whether the parameter table is open; it is persisted under mShowParamsKey each time
     * showParams runs.
     */
    boolean mShowParams = false;
    String mShowParamsKey;
    ViewGroup mLayout;
    Exp1 mPedal;
    /**
     * Pairs display names with file names; row 0 is always the unnamed entry with an empty file
     * name.
     */
    MatrixCursor mPedalNamesCursor;
    ParamSpinner mTypeSelector;
    TableLayout mTable;
    /**
     * Last expression family reported by the family listener: 0 and 6 hide the controlled-value
     * rows, 1 targets the amplifier, and 2 to 5 target effect slots 0 to 3.
     */
    private int mControlledIndex;

    /**
     * Label of row 0; the save dialog treats it as having no default name.
     */
    private final String UNNAMED_SETUP = "<unnamed pedal setup>";

    /**
     * Filled by setupControls; updateControls skips any of these that is still null.
     */
    ParamSpinner initialMode;
    ParamRadio volumeMode;
    ParamSeekBar volumeHeel;
    ParamSeekBar volumeToe;
    ParamSpinner expressionFamily;
    ParamSpinner parameterControlled;
    ParamSeekBar paramHeel;
    ParamSeekBar paramToe;
    ParamRadio initialValue;
    ParamRadio bypassEfect;
    ParamRadio valueReset;

    public EditPedal (Activity activity, Exp1 pedal, Mustang amp) {
        mActivity = activity;
        mPedal = pedal;
        mAmp = amp;
    }

    /**
     * Lists stored pedal files and keeps only those whose flags include GSP_PEDAL. It then builds
     * the name/file cursor and records which file matches the given pedal, storing that file name
     * in curNamedSetup.
     */
    private void updatePedalNamesCursor (Exp1 pedal) {
        Storage storage = new Storage (mActivity);
        ArrayList<String> filenames = Util.stringsToArray(storage.getExternalPedalFiles());
        ArrayList<String> names = new ArrayList<String>();
        // The placeholder goes into both lists at index 0, so index i in filenames always matches
        // index i in names.
        filenames.add(0, "");
        names.add(0, UNNAMED_SETUP);
        // -1 means no match yet, so only the first equal setup is taken.
        mCurrentSetupIdx = -1;
        // Starts at 1 to skip the placeholder; the size is read again on each pass because entries
        // are removed inside the loop.
        for (int i=1; i < filenames.size(); i++) {
            Log.d(TAG, filenames.get(i));
            ImportedPreset internal = storage.importPreset("presets", filenames.get(i));
            if ((internal.flags & Preset.GSP_PEDAL) > 0) {
                names.add(internal.getName());
                // Because the two lists stay aligned, i is also the cursor row. Example: files a,
                // b, c where b is not a pedal file give filenames "", a, c; if c matches, the
                // index is 2.
                if ((mCurrentSetupIdx == -1) && (pedal != null) && (internal.mPedal.equals(pedal))) {
                    Log.d(TAG, "Pedal setup is equal to: " + internal.getName());
                    mCurrentSetupIdx = i;
                    MainActivity.amp.curNamedSetup = filenames.get(i);
                }
            }
            else filenames.remove(i--);
        } // for
        // With no match, the spinner falls back to the unnamed row.
        if (mCurrentSetupIdx == -1) mCurrentSetupIdx = 0;
        mPedalNamesCursor = Util.getNameValueMatrixCursor(names, filenames);
    }

    /**
     * Loads the named setup and marks it as curNamedSetup. Only when bit 0 of its flags is set
     * does it copy the pedal, plus each amp or effect part whose flag bit is set, into the current
     * preset. It then saves the slot, notifies listeners and shows a toast.
     */
    private void applySetup (String pedalName) {
        int slot = MainActivity.amp.mPreset.getSlot();
        Storage storage = new Storage (mActivity);
        Log.d(TAG, "Applying pedal setup:"+pedalName);
        MainActivity.amp.curNamedSetup = new String (pedalName);
        Log.d(TAG, MainActivity.amp.curNamedSetup+":"+pedalName);
        ImportedPreset pedalSetup = storage.importPreset("presets", pedalName);

        // Runs before any copyData, so the pedal copied into the current preset already carries
        // what mergeGlobalData takes from the current pedal.
        pedalSetup.mPedal.mergeGlobalData(MainActivity.amp.mPreset.mPedal);

        // Read from the loaded setup before the amp data is overwritten, so the amp's pedal index
        // can be set from it after the copy. Example: a stored byte of PARAM_BASE_I + 5 gives
        // index 5.
        int controlledParam = pedalSetup.mPedal.mData[Exp1.PARAMETER_CONTROLLED];

        // each flag bit selects a part of the stored setup to apply
        if ((pedalSetup.flags & 1) > 0) {
            MainActivity.amp.mPreset.mPedal.copyData(pedalSetup.mPedal);

            // The amp copy is followed at once by writing the pedal index, so the controlled
            // parameter follows the pedal setup rather than the copied amp data.
            if ((pedalSetup.flags & Preset.GSP_AMP) > 0) {
                MainActivity.amp.mPreset.mAmplifier.copyData(pedalSetup.mAmplifier);
                // restore the amp parameter controlled by the pedal
                MainActivity.amp.mPreset.mAmplifier.setParamByIndex(Amplifier.PEDAL_INDEX_I, (byte)((controlledParam&0xFF)-Amplifier.PARAM_BASE_I), false);
            }
            if ((pedalSetup.flags & Preset.GSP_FX0) > 0)
                MainActivity.amp.mPreset.mEffects[0].copyData(pedalSetup.mEffects[0]);
            if ((pedalSetup.flags & Preset.GSP_FX1) > 0)
                MainActivity.amp.mPreset.mEffects[1].copyData(pedalSetup.mEffects[1]);
            if ((pedalSetup.flags & Preset.GSP_FX2) > 0)
                MainActivity.amp.mPreset.mEffects[2].copyData(pedalSetup.mEffects[2]);
            if ((pedalSetup.flags & Preset.GSP_FX3) > 0)
                MainActivity.amp.mPreset.mEffects[3].copyData(pedalSetup.mEffects[3]);


            // The setup's flags are passed on with bit 0 cleared.
            MainActivity.amp.savePresetSync(MainActivity.amp.mPreset.getSlot(),
                    MainActivity.amp.mPreset,
                    pedalSetup.flags & ~1);

            // Listeners are told of the change only after the save call returns.
            MainActivity.amp.notifyMustangListeners("change", MainActivity.amp.mPreset);
            Util.Toaster(mActivity,"Applied \"" + pedalSetup.getName() + "\" pedal setup to current preset.");
        }
    }

    /**
     * Builds the whole panel and returns it. The key tags the layout and names the show/hide
     * preference; the title labels the setup spinner.
     */
    public View create (String title, String key) {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        mLayout = (ViewGroup)inflater.inflate(R.layout.edit_dsp_scrap_pedal,
                null);
        mLayout.setTag(key);

        mTable = (TableLayout)mLayout.findViewById (R.id.dsp_params);

        // The cursor and mCurrentSetupIdx must exist before the spinner is created and selected.
        updatePedalNamesCursor(MainActivity.amp.mPreset.mPedal);

        mTypeSelector = new ParamSpinner (mActivity, mLayout, new ParamListener (mAmp, this, 0) {
            @Override
            public byte setParamValue(byte value) {
                // Row 0, the unnamed entry, applies nothing, and choosing the file already held in
                // curNamedSetup is skipped, so a reselection does not apply the same setup again.
                if (mTypeSelector.getSelectedItemId() > 0) {
                    String pedalName = mTypeSelector.getValueValue();
                    if (!pedalName.equals(MainActivity.amp.curNamedSetup)) {
                        Log.d("ParamListener", "Applying pedal setup on selection: "+pedalName);
                        applySetup(pedalName);
                    }
                }
                return value;
            }
        });
        mTypeSelector.create((ViewGroup)mLayout.findViewById(R.id.edit_dsp_selector),
                title, mPedalNamesCursor);
        ((ImageButton)mTypeSelector.getLayout().findViewWithTag ("action")).setColorFilter(0xffff00ff);
        mTypeSelector.getLayout().findViewWithTag ("action").setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the open state; showParams both stores it and applies it.
                mShowParams = (mShowParams == true) ? false : true;
                showParams(mShowParams);
            }
        });

        // Selects the matched setup once the spinner has its cursor.
        mTypeSelector.setSelection(mCurrentSetupIdx);
        mLayout.findViewById (R.id.pedal_save).setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String defaultName = mTypeSelector.getName();
                // The unnamed label is never offered as a file name.
                if (UNNAMED_SETUP.equals(defaultName)) defaultName = "";
                DialogSavePedal dialog = new DialogSavePedal(defaultName, new DialogSavePedal.DialogSavePedalListener() {
                    @Override
                    public void onOK(String name, String oldName) {
                        // The new name is set on p, which is exported; mAmp.mPreset itself is not
                        // renamed here.
                        Preset p = new Preset (mAmp.mPreset);
                        Log.d(TAG, "Expression Heel:"+p.mPedal.mData[Exp1.EXPRESSION_HEEL]);
                        // getControlledEffect's result picks one character for exportPreset: -1,
                        // 0, 1, 2 and 3 each have their own, and any other value gives 'A'.
                        int controlledFlag = p.mPedal.getControlledEffect();
                        p.setName (name);
                        // The setup is written as name + ".pedal" in the "presets" area, the same
                        // area updatePedalNamesCursor reads from.
                        new Storage(mActivity).exportPreset(p,
                                        controlledFlag == -1 ? 'C':
                                        controlledFlag == 0 ? 'E':
                                        controlledFlag == 1 ? 'I':
                                        controlledFlag == 2 ? 'Q':
                                        controlledFlag == 3 ? 'a':
                                        'A',
                                "presets", name + ".pedal");
                        // Rebuilding with p's pedal lists the new file and moves the selection to
                        // the first stored setup equal to it.
                        updatePedalNamesCursor(p.mPedal);
                        mTypeSelector.setSelections (mPedalNamesCursor, mCurrentSetupIdx);
                    }
                });
                dialog.show(mActivity.getFragmentManager(), "SAVEPEDAL");
            }
        });

        // One preference per panel key, so panels with different keys keep their own open state.
        mShowParamsKey = "showParams_"+key;
        // Defaults to true, so the table starts open when no preference has been saved.
        mShowParams = new Prefs (mActivity).getPref(mShowParamsKey, true);

        showParams (mShowParams);

        setupControls (mTable);

        return mLayout;
    }

    /**
     * Saves the choice, turns the toggle button to -180 degrees when open or 0 when closed, and
     * shows or hides dsp_params. The table is found two parents above the button, so this depends
     * on that nesting in the layout. Needs mTypeSelector and mShowParamsKey from create().
     */
    protected void showParams (boolean show) {
        View button = mTypeSelector.getLayout().findViewWithTag ("action");
        new Prefs (mActivity).setPref(mShowParamsKey, show);
        if (show) {
            button.setRotation(-180);
            ((ViewGroup)((ViewGroup)button.getParent()).getParent()).findViewById(R.id.dsp_params).setVisibility(View.VISIBLE);
        }
        else {
            button.setRotation(0);
            ((ViewGroup)((ViewGroup)button.getParent()).getParent()).findViewById(R.id.dsp_params).setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the controlled-value, heel and toe rows together; this needs setupControls to
     * have run.
     */
    private void showPedalParams (boolean show) {
        parameterControlled.getLayout().setVisibility(show ? View.VISIBLE : View.GONE);
        paramHeel.getLayout().setVisibility(show ? View.VISIBLE : View.GONE);
        paramToe.getLayout().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The parameter's option count picks the control: none gives a seek bar, one or two give a
     * radio, more give a spinner. Each control is bound to the pedal index and registered for
     * updates. Callers cast the result, so a parameter must have the option count matching the
     * cast.
     */
    private ParamControl setupStandardControl (TableLayout table, Exp1.PedalParam param) {
        ArrayList<String> options = param.getOptions("options");
        ParamControl control = null;
        if (options.size() == 0) {
            ParamSeekBar slider = new ParamSeekBar (mActivity, table, new ParamListener (mAmp, this.mAmp.mPreset.mPedal, param.index));
            slider.create (R.layout.param_seekbar, param.label);
            this.mAmp.mPreset.mPedal.addUpdateListener(slider, param.index);
            control = slider;
        }
        else if (options.size() <= 2) {
            ParamRadio radio = new ParamRadio (mActivity, table, new ParamListener (mAmp, this.mAmp.mPreset.mPedal, param.index));
            radio.create (R.layout.param_radio, param.label, options);
            this.mAmp.mPreset.mPedal.addUpdateListener(radio, param.index);
            control = radio;
        } else if (options.size() > 2) {
            ParamSpinner spinner = new ParamSpinner (mActivity, table, new ParamListener (mAmp, this.mAmp.mPreset.mPedal, param.index));
            spinner.create (R.layout.param_spinner, param.label,
                    Util.getSimpleMatrixCursor(options, this.mAmp.mPreset.mPedal.getParamByIndex(param.index)));
            this.mAmp.mPreset.mPedal.addUpdateListener(spinner, param.index);
            control = spinner;
        }
        return control;
    }

    /**
     * Clears the table and builds the rows in display order, each bound to the preset's pedal.
     * Custom listeners handle initial mode, volume mode and the controlled value, and a change
     * listener on the expression family fills and shows the controlled-value rows.
     */
    private void setupControls (TableLayout table) {
        table.removeAllViews();

        // set up Initial Mode Parameter
        initialMode = new ParamSpinner (mActivity, table, new ParamListener (mAmp, mAmp.mPreset.mPedal, Exp1.PRESET_INITIAL_MODE) {
            @Override
            public byte getParamValue() {
                Exp1 pedal = (Exp1)mObj;
                int init_mode = pedal.mData[Exp1.PRESET_INITIAL_MODE] & 0xFF;
                int expressionPedalParameter = pedal.mData[Exp1.PRESET_DEFAULT_MODE] & 0xFF;
                return (byte) (init_mode == 1 ? 2 : expressionPedalParameter );
            }

            @Override
            public byte setParamValue(byte value) {
                Exp1 pedal = (Exp1)mObj;
                // Choosing 2 also resets the default mode to 0.
                if (value == 2) {
                    pedal.setParamByIndex(Exp1.PRESET_INITIAL_MODE, (byte) 1, false);
                    pedal.setParamByIndex(Exp1.PRESET_DEFAULT_MODE, (byte) 0, false);
                } else {
                    pedal.setParamByIndex(Exp1.PRESET_INITIAL_MODE, (byte) 0, false);
                    pedal.setParamByIndex(Exp1.PRESET_DEFAULT_MODE, value, false);
                }
                return value;
            }

            @Override
            public void onControlChanged(boolean isFinished) {
                setParamValue(mCtrl.getValue());
                // Writes the pedal on every change but saves to the slot only when the gesture is
                // finished.
                if (isFinished) {
                    mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, Preset.GSP_PEDAL);
                }
            }
        });
        String[] initialModes = mActivity.getResources().getStringArray (R.array.pedal_initial_modes);
        initialMode.create(R.layout.param_spinner, "Initial\nMode", Util.getSimpleMatrixCursor(initialModes));

        // set up Volume Mode Parameter
        volumeMode = new ParamRadio (mActivity, table, new ParamListener (mAmp, this.mAmp.mPreset.mPedal, Exp1.VOLUME_MODE) {
            @Override
            public byte setParamValue(byte value) {
                Log.d ("ParamListener", "PARAM:"+value);
                // Mode 0 hides the heel and toe rows; any other mode shows both.
                volumeHeel.getLayout().setVisibility(value == 0 ? View.GONE : View.VISIBLE);
                volumeToe.getLayout().setVisibility(value != 0 ? View.VISIBLE : View.GONE);
                return super.setParamValue(value);
            }
        });
        volumeMode.create (R.layout.param_radio, "Volume\nMode",
                Exp1.PedalParam.PP_VOLUME_MODE.getOptions("options"));

        // set up other parameters
        volumeHeel = (ParamSeekBar)setupStandardControl(table, Exp1.PedalParam.PP_VOLUME_HEEL);
        volumeToe = (ParamSeekBar)setupStandardControl(table, Exp1.PedalParam.PP_VOLUME_TOE);


        expressionFamily = new ParamSpinner (mActivity, table, new ParamListener (mAmp, this.mAmp.mPreset.mPedal, Exp1.EXPRESSION_FAMILY));
        expressionFamily.create(R.layout.param_spinner, "Pedal\nControls",
                Util.getSimpleMatrixCursor(Exp1.PedalParam.PP_EXPRESSION_FAMILY.getOptions("options"), 0));


        parameterControlled = new ParamSpinner (mActivity, table, new ParamListener (mAmp, this.mAmp.mPreset.mPedal, Exp1.PARAMETER_CONTROLLED) {
            @Override
            public byte setParamValue(byte value) {
                Log.d ("ParamListener", "Pedal controlled:"+mControlledIndex+"/"+value);
                // mControlledIndex, set by the family change listener, picks where the value goes;
                // families 0 and 6 write nothing.
                switch (mControlledIndex) {
                    case 1:
                        // the amp parameter is stored offset by 32
                        int iCurValue = value - Amplifier.PARAM_BASE_I;
                        // Only writes and saves when the offset value differs from the amp's
                        // current one.
                        if (iCurValue != mAmp.mPreset.mAmplifier.getParamByIndex(Amplifier.PEDAL_INDEX_I)) {
                            mAmp.mPreset.mAmplifier.setParamByIndex(Amplifier.PEDAL_INDEX_I, (byte)(iCurValue), false);
                            mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, 65534);
                        }
                        break;
                    case 2:case 3: case 4: case 5:
                        // Family 2 to 5 map to effect slots 0 to 3; for example, family 3 writes
                        // into mEffects[1].
                        mAmp.mPreset.mEffects[mControlledIndex-2].setParamByIndex(Effect.PEDAL_PARAMETER, value, false);
                        mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, 65534);
                        break;
                }
                return value;
            }
        });

        // Created with no items; the family change listener fills it through setSelections.
        parameterControlled.create(R.layout.param_spinner, "Controlled\nValue",null);
        expressionFamily.getParamListener().setParamChangeListener(new ParamListener.ParamChangeListener() {
            @Override
            public void onParamValueSet(ParamControl control, Object obj, int index, byte value) {
                Log.d(TAG, "Expression family changed");
                // Stored so the controlled-value listener knows its target.
                mControlledIndex = value;
                switch (mControlledIndex) {
                    case 0: case 6:
                        showPedalParams (false);
                        break;
                    case 1:
                        // The amp stores the index without the offset, so PARAM_BASE_I is added
                        // back to match the spinner's values; stored 5 selects PARAM_BASE_I + 5.
                        int curParam = mAmp.mPreset.mAmplifier.mData[Amplifier.PEDAL_INDEX_I] & 0xFF;
                        curParam += Amplifier.PARAM_BASE_I;
                        MatrixCursor pedalparamFamilyCursor = Exp1.getPedalAmpParamsCursor(mAmp.mPreset.mAmplifier.getAmpType().code);
                        parameterControlled.setSelections (pedalparamFamilyCursor, curParam);
                        showPedalParams (true);
                        break;
                    case 2: case 3: case 4: case 5:
                        showPedalParams (true);
                        // Family 2 to 5 select effect slots 0 to 3; the spinner lists that
                        // effect's parameter names and selects its current pedal parameter.
                        Effect fx = mAmp.mPreset.mEffects[value - 2];
                        curParam = fx.mData[Effect.PEDAL_PARAMETER] & 0xFF;
                        pedalparamFamilyCursor = fx.getParameterNamesCursor();
                        parameterControlled.setSelections (pedalparamFamilyCursor, curParam);
                        break;
                }
            }
        });

        paramHeel = (ParamSeekBar)setupStandardControl(table, Exp1.PedalParam.PP_EXPRESSION_HEEL);
        // paramHeel gets a second update registration under its listener's parameter id, in
        // addition to the one made in setupStandardControl.
        mAmp.mPreset.mPedal.addUpdateListener(paramHeel, paramHeel.getParamListener().getParamId());
        paramToe = (ParamSeekBar)setupStandardControl(table, Exp1.PedalParam.PP_EXPRESSION_TOE);
        initialValue = (ParamRadio)setupStandardControl(table, Exp1.PedalParam.PP_PARAMETER_INITIAL_VALUE);
        bypassEfect = (ParamRadio)setupStandardControl(table, Exp1.PedalParam.PP_VOLUME_BYPASS_EFFECT);
        valueReset = (ParamRadio)setupStandardControl (table, Exp1.PedalParam.PP_PARAMETER_VALUE_RESET);

        // Triggers the family listener once all rows exist, because its change listener uses
        // parameterControlled, paramHeel and paramToe.
        expressionFamily.getParamListener().onControlChanged (true);

    }

    /**
     * Pushes a preset's pedal bytes into each control that exists. For the family and
     * controlled-value rows it also writes the pedal parameter into the amp or an effect and saves
     * it.
     */
    private void updateControls (Preset preset) {
        Exp1 pe = preset.mPedal;
        if (initialMode != null) {
            int init_mode = pe.mData[Exp1.PRESET_INITIAL_MODE] & 0xFF;
            int expressionPedalParameter = pe.mData[Exp1.PRESET_DEFAULT_MODE] & 0xFF;
            // Same mapping as the initial-mode listener: initial mode 1 shows choice 2.
            int mode = init_mode == 1 ? 2 : expressionPedalParameter ;
            initialMode.setValue((byte) mode);
        }
        if (volumeMode != null) {
            byte mode = pe.mData[Exp1.VOLUME_MODE];
            volumeMode.setValue(mode);
            // Same visibility rule as the volume-mode listener.
            volumeHeel.getLayout().setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
            volumeToe.getLayout().setVisibility(mode != 0 ? View.VISIBLE : View.GONE);
        }
        if (expressionFamily != null) {
            byte mode = pe.mData[Exp1.EXPRESSION_FAMILY];
            int ampParam = preset.mAmplifier.getPedalParamValue();
            // Masking with 0xff makes a negative byte compare as 128 to 255, so it matches no
            // case.
            switch (mode & 0xff) {
                case 0: case 6:
                    showPedalParams(false);
                    break;
                case 1:
                    mAmp.mPreset.mAmplifier.setParamByIndex(Amplifier.PEDAL_INDEX_I, (byte) (mode - Amplifier.PARAM_BASE_I), false);
                    mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, Preset.GSP_AMP);
                    break;
                case 2: case 3: case 4: case 5:
                    Effect fx = mAmp.mPreset.mEffects[ampParam - 2];
                    fx.setParamByIndex(Effect.PEDAL_PARAMETER, mode, false);
                    mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, fx.getFlag());
                    break;
            }
            expressionFamily.setValue(mode);
        }
        if (parameterControlled != null) {
            byte selected = pe.mData[Exp1.PARAMETER_CONTROLLED];
            Log.d (TAG, "Parameter:"+selected);
            // Switches on mControlledIndex, the family last reported by the family change
            // listener, not on the byte read just above.
            switch (mControlledIndex) {
                case 0: case 6:
                    showPedalParams(false);
                    break;
                case 1:
                    mAmp.mPreset.mAmplifier.setParamByIndex(Amplifier.PEDAL_INDEX_I, (byte)(selected-Amplifier.PARAM_BASE_I), false);
                    mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, Preset.GSP_AMP);
                    Log.d (TAG, "Parameter belongs to amp:"+selected);
                    break;
                case 2: case 3: case 4: case 5:
                    Effect fx = mAmp.mPreset.mEffects[mControlledIndex - 2];
                    fx.setParamByIndex(Effect.PEDAL_PARAMETER, selected, false);
                    mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, fx.getFlag());
                    Log.d (TAG, "Parameter belongs to effect:"+selected);
                    break;
            }
            // The spinner shows the stored byte after its target has been written.
            parameterControlled.setValue(selected);
        }
        // The remaining rows take their stored byte directly, with no extra writes.
        if (paramHeel != null) {
            byte value = pe.mData[Exp1.EXPRESSION_HEEL];
            paramHeel.setValue(value);
        }
        if (paramToe != null) {
            byte value = pe.mData[Exp1.EXPRESSION_TOE];
            paramToe.setValue(value);
        }
        if (initialValue != null) {
            byte value = pe.mData[Exp1.PARAMETER_INITIAL_VALUE];
            initialValue.setValue(value);
        }
        if (bypassEfect != null) {
            byte value = pe.mData[Exp1.VOLUME_BYPASS_EFFECT];
            bypassEfect.setValue(value);
        }
        if (valueReset != null) {
            byte value = pe.mData[Exp1.PARAMETER_VALUE_RESET];
            valueReset.setValue(value);
        }
    }
}
