/*
 * Edits a Preset's pedal settings in a dialog. User changes go straight into the preset's pedal
 * bytes, its amplifier byte or an effect's bytes, and are reported through the listener's
 * onUpdate. onCreateDialog inflates the layout, builds the OK and cancel dialog, and calls
 * setupControls. That binds each checkbox, seek bar or spinner to a pedal byte index kept as its
 * view tag. The change callbacks read the tag back, store the value and call updateUI, which turns
 * the positive button red once a pedal byte differs from the baseline taken in the constructor.
 */
package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Listens to its own controls: every bound checkbox, seek bar and spinner reports here, and they
 * are told apart by view tag or, for three spinners, by view id.
 */
public class DialogEditPedal
    extends DialogFragment
	implements SeekBar.OnSeekBarChangeListener,
               AdapterView.OnItemSelectedListener,
               CompoundButton.OnCheckedChangeListener {

	static final String TAG="DEP";

	/**
	 * Each call gets the preset together with mFlags, which may have gained amplifier or effect
	 * flags during editing.
	 */
	public interface DialogEditPedalListener {
		public void onUpdate(Preset preset, int flags);
		public void  onOK(Preset preset, int flags);
		public void onCancel(Preset preset, int flags);
	}

	private String mPrompt;
	private String mPosLabel;
	private String mNegLabel;
	private Preset mPreset;
	/**
	 * Baseline for updateUI: a pedal byte that differs from this one marks the preset as changed.
	 */
	private Exp1 mPedalBase = null;
	/**
	 * Handed to onCancel in place of mPreset, so the listener receives the state from when the
	 * dialog was built.
	 */
	private Preset mOriginal = null;
	private DialogEditPedalListener mListener;
	/**
	 * Gates onProgressChanged; set true when a drag starts and when it ends.
	 */
	private boolean doTrack=true;
	private AlertDialog mDialog;
	private int mFamily,mEffectIndex;
	public View mLayout;
	/**
	 * Starts as the caller's flags and gains Preset.GSP_AMP or a GSP_FX entry when the amplifier's
	 * pedal index or an effect's pedal parameter changes.
	 */
	public int mFlags;


	/**
	 * The framework needs a public no-argument constructor to recreate the fragment; this one
	 * leaves mPreset and mListener null.
	 */
	public DialogEditPedal() {}

	/**
	 * Keeps the caller's preset object itself, so edits reach it directly, and takes the baseline
	 * and the cancel copy before any edit.
	 */
	public DialogEditPedal(String title, Preset preset, int flags, String pos, String neg, DialogEditPedalListener listener) {
		Log.i("DEE","In constructor");		
		mPrompt = title;
		mPreset = preset;
		mPosLabel = pos;
		mNegLabel = neg;
		mListener = listener;
		mFlags=flags;
		mPedalBase = new Exp1(mPreset.mPedal);	
		mOriginal = new Preset(mPreset);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        mLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_pedal,  null);
        // Only the buttons end the dialog, as they alone call the listener.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(mLayout)
                .setTitle(mPrompt)
                .setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,  int id) {
                        mListener.onOK(mPreset, mFlags);
                    }
                })
                .setNegativeButton(mNegLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onCancel(mOriginal,mFlags);
                    }
                });

        setupControls(mLayout);

        // mDialog is kept so updateUI and onItemSelected can recolor its positive button.
        return mDialog = builder.create();
    }

    /**
     * Binds one view to a pedal byte by storing the field index as its tag, showing the current
     * value and registering this fragment as its listener. Bytes are read through &0xff so the
     * signed range maps to 0..255, matching the seek bar maximum: a stored byte of -56 shows as
     * 200.
     */
    private void setupControl(View layout,int id, int field) {
        View view = layout.findViewById(id);
        if (view instanceof  CheckBox) {
            CheckBox cb = (CheckBox) view;
            cb.setTag(field);
            cb.setChecked((mPreset.mPedal.mData[field]&0xff)!=0);
            cb.setOnCheckedChangeListener(this);
        }
        else if (view instanceof  SeekBar) {
            SeekBar sb = (SeekBar) view;
            sb.setTag(field);
            sb.setMax(255);
            sb.setProgress(mPreset.mPedal.mData[field]&0xff);
            sb.setOnSeekBarChangeListener(this);
         }
         else if (view instanceof  Spinner) {
            Spinner spinner = (Spinner) view;
            spinner.setTag(field);
             // The initial-mode spinner shows a position derived from two bytes, not a single
             // byte.
             if (id==R.id.pedal_initial_mode)
                 spinner.setSelection( getInitialMode());
             else if (id==R.id.pedal_expression_parameters) {
                 // Relies on the expression control spinner being bound first, as setupControls
                 // does; its position decides where the parameter list comes from.
                 Spinner ctrlSpinner = (Spinner) mLayout.findViewById(R.id.pedal_expression_control);
                 int control = ctrlSpinner.getSelectedItemPosition();
                 if (control==1) {
                     Cursor item;
                     // Position 1 means an amplifier parameter: the stored amp byte plus
                     // PARAM_BASE_I is the _id of the row to select, so a stored byte of 3 selects
                     // the row whose _id is PARAM_BASE_I+3.
                     int ampId = ((mPreset.mAmplifier.mData[Amplifier.PEDAL_INDEX_I]&0xff)) + Amplifier.PARAM_BASE_I;

                     for (int index = 0; index < spinner.getCount(); index++) {
                         item = (Cursor) spinner.getItemAtPosition(index);
                         int pid = item.getInt(item.getColumnIndexOrThrow("_id"));
                         if (ampId == pid) {
                             spinner.setSelection(index);
                             break;
                         }
                     }
                 }
                 else if (2<=control && control<=5) {
                     // Positions 2 to 5 name effects 0 to 3; position 4, for example, lists
                     // mEffects[2]'s parameter names and selects its PEDAL_PARAMETER byte.
                     int index = control-2;
                     Effect effect = mPreset.mEffects[index];
                     ArrayList<String> paramNames = effect.getParameterNames();
                     SpinnerAdapter adaptor = new ArrayAdapter<String>(getActivity(),
                             android.R.layout.simple_list_item_1, paramNames);
                     spinner.setAdapter(adaptor);
                     spinner.setSelection(effect.mData[Effect.PEDAL_PARAMETER]&0xff);
                 }
             }
            else  {
                 // Any other spinner shows the pedal byte itself as its position.
                 spinner.setSelection(mPreset.mPedal.mData[field] & 0xff);
             }
            // The listener is attached only after the initial selection has been set.
            spinner.setOnItemSelectedListener(this);
        }
    }

    /**
     * Order matters: the expression control spinner must be bound before the parameter spinner,
     * which reads its selection.
     */
    private final void setupControls(View layout) {
        setupControl(layout,R.id.pedal_initial_mode,Exp1.PRESET_DEFAULT_MODE);

        setupControl(layout,R.id.pedal_volume_behavior,Exp1.VOLUME_MODE);
		setupControl(layout,R.id.pedal_volume_heel,Exp1.VOLUME_HEEL);
        setupControl(layout,R.id.pedal_volume_toe,Exp1.VOLUME_TOE);

        setupControl(layout,R.id.pedal_expression_control,Exp1.EXPRESSION_FAMILY);
        setupControl(layout,R.id.pedal_expression_parameters,Exp1.PARAMETER_CONTROLLED);
        // Heel controls
        setupControl(layout,R.id.pedal_expression_heel,Exp1.EXPRESSION_HEEL);
        // Toe controls
        setupControl(layout,R.id.pedal_expression_toe,Exp1.EXPRESSION_TOE);

        // Initial Preset Values
        setupControl(layout,R.id.pedal_initial_value_source,Exp1.PARAMETER_INITIAL_VALUE);

        // bypass behaviours
        setupControl(layout,R.id.pedal_effect_bypass,Exp1.VOLUME_BYPASS_EFFECT);
        setupControl(layout,R.id.pedal_parameter_bypass,Exp1.PARAMETER_VALUE_RESET);
	}

	/**
	 * Maps two stored bytes to a spinner position: when PRESET_INITIAL_MODE is 1 the position is
	 * 2, otherwise it is PRESET_DEFAULT_MODE, so bytes 0 and 1 give position 1.
	 */
	private int getInitialMode() {
        int mode = mPreset.mPedal.mData[Exp1.PRESET_INITIAL_MODE]&0xff;
        int initialMode = mPreset.mPedal.mData[Exp1.PRESET_DEFAULT_MODE]&0xff;
        if (mode==1)    initialMode=2;
        return initialMode;
    }

    /**
     * Inverse of getInitialMode: position 2 stores 1 and 0, and any other position p stores 0 and
     * p, so reading back gives p again.
     */
    private void setInitialMode(int mode) {
        mPreset.mPedal.mData[Exp1.PRESET_INITIAL_MODE] = (byte) (mode==2 ? 1 : 0); // Set or Reset overide init mode
        mPreset.mPedal.mData[Exp1.PRESET_DEFAULT_MODE] =  (byte) (mode==2 ? 0 : mode); // if overide then set real request.
    }

    /**
     * Finds the row tagged "row_"+id, its view tagged id and its TextView tagged "value". Only a
     * seek bar row gets new text, (value-offset)/scale: value 200, offset 100, scale 10 and "%.1f"
     * give "10.0". The color is applied whenever the row exists.
     */
    private void updateValue(int id, int value, int color, String format, double scale,double offset) {
        View row = mLayout.findViewWithTag("row_" + id);
        if (row!=null) {
            View v = row.findViewWithTag(id);
            TextView tv = (TextView) row.findViewWithTag("value");   // value
            if (v instanceof SeekBar) {
                tv.setText(String.format(format, ((double) value - offset) / scale));
            }
            tv.setTextColor(color);
        }
    }
    /**
     * Same lookup as the numeric form, but shows the given text as it is.
     */
    private void updateValue(int id, String value, int color) {
        View row = mLayout.findViewWithTag("row_" + id);
        if (row!=null) {
            View v = row.findViewWithTag(id);
            TextView tv = (TextView) row.findViewWithTag("value");   // value
            if (v instanceof SeekBar) {
                tv.setText(value);
            }
            tv.setTextColor(color);
        }
    }

	/**
	 * Compares raw bytes at index against the constructor's baseline; nothing in this class sets
	 * the button color back once it is red.
	 */
	private void updateUI(int index) {
		if (mPreset.mPedal.mData[index]!=mPedalBase.mData[index])
			mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
	}

	// CheckBox callback
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int index = (int) buttonView.getTag();
		// Stores 1 or 0 in the byte named by the checkbox tag.
		mPreset.mPedal.mData[index] = (byte) (buttonView.isChecked() ? 1 : 0);
		mListener.onUpdate(mPreset,mFlags);
		updateUI(index);
	}
	// SeekBar callbacks
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Programmatic changes such as setProgress in setupControl arrive with fromUser false and
		// are ignored.
		if (fromUser && doTrack) {
            int value = seekBar.getProgress();
			int index = (int) seekBar.getTag();
			// Progress 0..255 is cast to a byte, so 200 is stored as -56 and read back as 200
			// through &0xff.
			mPreset.mPedal.mData[index] =  (byte) value;
            mListener.onUpdate(mPreset,mFlags);
			updateUI(index);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		doTrack=true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		int index = (int) seekBar.getTag();
		doTrack=true;
		// onProgressChanged ignores its progress argument and reads the bar's own progress, so the
		// released position is stored again and reported.
		onProgressChanged(seekBar,0,true);
		updateUI(index);
	}

	// SpinnerCallbacks
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Three spinners are told apart by view id; all others fall through to their tag.
		if ( parent.getId()==R.id.pedal_initial_mode) {
            setInitialMode(pos);
            updateUI(Exp1.PRESET_DEFAULT_MODE);
            updateUI(Exp1.PRESET_INITIAL_MODE);
        }
		else if (parent.getId()==R.id.pedal_expression_control) {
            Spinner spinnerParameters = (Spinner) mLayout.findViewById(R.id.pedal_expression_parameters);
            switch (pos) {
                case 0:
                    spinnerParameters.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    // Rebuilds the parameter spinner from the current amplifier's pedal
                    // parameters, binding columns _id and name to the row layout. It then selects
                    // the row whose _id equals the stored amp byte plus PARAM_BASE_I.
                    Cursor amplifierParameterDetails = Exp1.getPedalAmpParamsCursor(mPreset.mAmplifier.getAmpId());
                    String[] from = new String[] {"_id","name"};
                    int[] to = new int[] {R.id.pedal_param_index, R.id.pedal_param_name};
                    SpinnerAdapter dataAdapter =
                        new SimpleCursorAdapter(getActivity(), R.layout.pedal_param_scrap,
                            amplifierParameterDetails, from, to, 0);
                    spinnerParameters.setVisibility(View.VISIBLE);
                    spinnerParameters.setAdapter(dataAdapter);
                    Cursor item;
                    int ampId = ((mPreset.mAmplifier.mData[Amplifier.PEDAL_INDEX_I]&0xff)) + Amplifier.PARAM_BASE_I;

                    for (int index = 0; index < spinnerParameters.getCount(); index++) {
                        item = (Cursor) spinnerParameters.getItemAtPosition(index);
                        int pid = item.getInt(item.getColumnIndexOrThrow("_id"));
                        if (ampId == pid) {
                            spinnerParameters.setSelection(index);
                            break;
                        }
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    // Positions 2 to 5 pick effects 0 to 3, and the spinner lists that effect's
                    // parameter names.
                    int index = pos-2;
                    Effect effect = mPreset.mEffects[index];
                    ArrayList<String> paramNames = effect.getParameterNames();
                    SpinnerAdapter adaptor = new ArrayAdapter<String>(getActivity(),
                        R.layout.spinner_col, paramNames);

                    spinnerParameters.setVisibility(View.VISIBLE);
                    spinnerParameters.setAdapter(adaptor);
                    spinnerParameters.setSelection(effect.mData[Effect.PEDAL_PARAMETER]&0xff);
                    break;
                case 6:
                    spinnerParameters.setVisibility(View.INVISIBLE);
                    break;
            }
            // Stored after the parameter list is rebuilt; cases 0 and 6 only hide the parameter
            // spinner.
            mPreset.mPedal.mData[Exp1.EXPRESSION_FAMILY] = (byte) pos;
            updateUI(Exp1.EXPRESSION_FAMILY);
        }
        else if (parent.getId()==R.id.pedal_expression_parameters) {
            Spinner spinnerAddress = (Spinner) mLayout.findViewById(R.id.pedal_expression_control);
            int address = spinnerAddress.getSelectedItemPosition();
            if (address==1) {
                Cursor item = (Cursor) parent.getItemAtPosition(pos);
                // Reverses the offset used in setupControl: _id minus PARAM_BASE_I is the byte
                // stored on the amplifier.
                int code =  item.getInt(item.getColumnIndexOrThrow("_id")) - Amplifier.PARAM_BASE_I;
                // Only a real change sets GSP_AMP and reddens the button, so reselecting the same
                // row leaves mFlags alone.
                if (mPreset.mAmplifier.mData[Amplifier.PEDAL_INDEX_I] != (byte)code) {
                    mPreset.mAmplifier.mData[Amplifier.PEDAL_INDEX_I] = (byte)code;
                    mFlags |= Preset.GSP_AMP;
					mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
                }
            }
            else if (2<=address && address<=5) {
                // The position is the effect's parameter index; address 3, for example, writes
                // mEffects[1] and sets GSP_FX[1].
                if (mPreset.mEffects[address-2].mData[Effect.PEDAL_PARAMETER] != (byte)pos) {
                    mPreset.mEffects[address-2].mData[Effect.PEDAL_PARAMETER] = (byte)pos;
                    mFlags |= Preset.GSP_FX[address-2];
					mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
                }
            }
        }
        else {
            // Other spinners store their position in the pedal byte named by their tag.
            int index = (int) parent.getTag();
            mPreset.mPedal.mData[index] = (byte) pos;
            updateUI(index);
        }
		// All spinner branches report through onUpdate, passing any flags gathered above.
		if (mListener!=null)
			mListener.onUpdate(mPreset, mFlags);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		return;
	}
}
