/*
 * Holds one pedal's settings in the byte array mData, which comes from AmpDSP and is indexed by
 * the constants below, and edits them through a form of spinners, seek bars and check boxes.
 * decode fills the whole array from a packet, decodeUpdate changes one slot, and savedata hands
 * the same array back. EditFragment edits the Preset it is given in place: each control's tag is
 * the array index it writes. Each change is reported to an EditFragmentListener, together with
 * flags that mark which parts of the preset changed. Static lookups map amplifier types to the
 * parameters a pedal may control, which feed the parameter spinner.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Exp1  extends AmpDSP {
	/**
	 * Indices into mData for each pedal setting; they also serve as the tags of the edit controls,
	 * and PedalParam maps them to labels.
	 */
	static final int VOLUME_MODE    = 16;
	static final int VOLUME_HEEL    = 17;
	static final int VOLUME_TOE     = 18;
	static final int VOLUME_BYPASS_EFFECT = 19;
	static final int EXPRESSION_FAMILY    = 20;
	static final int EXPRESSION_HEEL      = 22;
	static final int EXPRESSION_TOE       = 23;
	static final int PARAMETER_INITIAL_VALUE = 24;
	static final int PARAMETER_CONTROLLED    = 25;
	static final int PARAMETER_VALUE_RESET   = 26;
	static final int PRESET_DEFAULT_MODE     = 27;
	static final int PRESET_INITIAL_MODE     = 28;

	/**
	 * Parameter indices that every amplifier entry offers to the pedal; entries built with a third
	 * argument add MASTER after these.
	 */
	static final int[] STANDARD_AMP_PARAMS = {Amplifier.AmpParam.VOLUME.index, Amplifier.AmpParam.GAIN.index
			                                ,Amplifier.AmpParam.TREBLE.index, Amplifier.AmpParam.MIDDLE.index
			                                ,Amplifier.AmpParam.BASS.index, Amplifier.AmpParam.BIAS.index};

	/**
	 * Same value that the default constructor writes into mData[2].
	 */
	static final int PresetDataID = 10;
	/**
	 * Number of bytes that decode and decodeUpdate take from the buffer for each packet.
	 */
	private static final int PEDAL_DATA_PACKET_SIZE = 64;
	private static final String TAG = "EXP";
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Links each amplifier type code to the parameter indices a pedal may drive on it; extra1 is
	 * one more index, or -1 for none.
	 */
	public enum PedalAmpParams {
		PAP_STUDIO_PREAMP(Amplifier.AmpType.AMP_STUDIO_PREAMP.code,    STANDARD_AMP_PARAMS),
		PAP_57_CHAMP(Amplifier.AmpType.AMP_57_CHAMP.code,              STANDARD_AMP_PARAMS),
		PAP_57_DELUXE(Amplifier.AmpType.AMP_57_DELUXE.code,            STANDARD_AMP_PARAMS),
		PAP_57_TWIN(Amplifier.AmpType.AMP_57_TWIN.code,                STANDARD_AMP_PARAMS),
		PAP_59_BASSMAN(Amplifier.AmpType.AMP_59_BASSMAN.code,          STANDARD_AMP_PARAMS),
		PAP_65_PRINCETON(Amplifier.AmpType.AMP_65_PRINCETON.code,      STANDARD_AMP_PARAMS),
		PAP_65_DELUXE_REVERB(Amplifier.AmpType.AMP_65_DELUXE_REVERB.code, STANDARD_AMP_PARAMS),
		PAP_65_TWIN_REVERB(Amplifier.AmpType.AMP_65_TWIN_REVERB.code,     STANDARD_AMP_PARAMS),
		PAP_60S_THRIFT(Amplifier.AmpType.AMP_60S_THRIFT.code,             STANDARD_AMP_PARAMS),
		PAP_BRITISH_WATTS(Amplifier.AmpType.AMP_BRITISH_WATTS.code,       STANDARD_AMP_PARAMS),
		PAP_BRITISH_60S(Amplifier.AmpType.AMP_BRITISH_60S.code,           STANDARD_AMP_PARAMS, Amplifier.AmpParam.MASTER.index),
		PAP_BRITISH_70S(Amplifier.AmpType.AMP_BRITISH_70S.code,           STANDARD_AMP_PARAMS),
		PAP_BRITISH_80S(Amplifier.AmpType.AMP_BRITISH_80S.code,           STANDARD_AMP_PARAMS, Amplifier.AmpParam.MASTER.index),
		PAP_BRITISH_COLOUR(Amplifier.AmpType.AMP_BRITISH_COLOUR.code,     STANDARD_AMP_PARAMS),
		PAP_SUPER_SONIC(Amplifier.AmpType.AMP_SUPER_SONIC.code,           STANDARD_AMP_PARAMS, Amplifier.AmpParam.MASTER.index),
		PAP_AMERICAN_90S(Amplifier.AmpType.AMP_AMERICAN_90S.code,         STANDARD_AMP_PARAMS, Amplifier.AmpParam.MASTER.index),
		PAP_METAL_2000(Amplifier.AmpType.AMP_METAL_2000.code,             STANDARD_AMP_PARAMS, Amplifier.AmpParam.MASTER.index);

		public final int ampId;
		/**
		 * Every constant shares the one STANDARD_AMP_PARAMS array, so writing into one entry's
		 * array changes all of them.
		 */
		public int[] stdParams;
		public final int extra1;

		PedalAmpParams(int ampId, int[] stdParams) {
			this(ampId,stdParams, -1);
		}
		PedalAmpParams(int ampId, int[] stdParams, int extra1) {
			this.ampId = ampId;
			this.stdParams = stdParams;
			this.extra1 = extra1;
		}
	}

	/**
	 * Pedal setting metadata: the mData index, a display label containing a line break, and an
	 * options spec that getOptions parses.
	 */
	public enum PedalParam {
		PP_VOLUME_MODE(VOLUME_MODE, "Volume\nMode", "options:Off,On"),
		PP_VOLUME_HEEL(VOLUME_HEEL, "Heel"),
		PP_VOLUME_TOE(VOLUME_TOE, "Toe"),
		PP_VOLUME_BYPASS_EFFECT(VOLUME_BYPASS_EFFECT, "Effect\nBypass", "options:Off,On"),
		PP_EXPRESSION_FAMILY(EXPRESSION_FAMILY,"Pedal\nControls", "options:Off,Amplifier,Stomp,Modulation,Delay,Reverb,Volume"),
		PP_PARAMETER_CONTROLLED(PARAMETER_CONTROLLED, "Value","options:a,b,c,d,e,f"),
		PP_EXPRESSION_HEEL(EXPRESSION_HEEL, "Heel"),
		PP_EXPRESSION_TOE(EXPRESSION_TOE, "Toe"),
		PP_PARAMETER_INITIAL_VALUE(PARAMETER_INITIAL_VALUE, "Initial\nValue", "options:Preset,Pedal"),
		PP_PARAMETER_VALUE_RESET(PARAMETER_VALUE_RESET, "Reset\nParameter", "options: No, Yes"),
		PP_PRESET_INITIAL_MODE(PRESET_INITIAL_MODE, "Initial\nFX Mode", "options:Pedal,Preset"),
		PP_PRESET_DEFAULT_MODE(PRESET_DEFAULT_MODE, "Initial\nMode", "options:Volume, Expression");

		public final int index;
		public final String label;
		public final String options;

		/**
		 * Settings built with two arguments get a 0–100 range spec, shown as a percent, with step
		 * 1.
		 */
		PedalParam(int index, String label) {
			this(index, label, "range:0,100,%d%%, 1");
		}

		PedalParam(int index, String label, String options) {
			this.index = index;
			this.label = label;
			this.options = options;
		}

		// options can be a comma separated list of options or
		// range: min,max,format,step
		//        e.g. range:0,100,%d%%,1 sets a range 0-100 with format "%d%%" and step 1

		public ArrayList<String> getOptions(String optionType) {
			ArrayList<String> options = new ArrayList<String>(0);
			// Splitting on both ':' and ';' reads the spec as alternating key and value tokens.
			// For "options:Off,On" the key is "options" and the value "Off,On", which becomes
			// [Off, On]; asking for "range" on that setting returns an empty list.
			StringTokenizer st = new StringTokenizer(this.options,":;");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				String opt = st.nextToken();
				if (token.equals(optionType)) {
					StringTokenizer opts = new StringTokenizer(opt,",");
					while (opts.hasMoreTokens()) {
						String option = opts.nextToken();
						options.add(option);
					}
				}
			}
			return options;
		}

	}

	/**
	 * Matches on the position in the enum declaration, not on the mData index; 4 gives
	 * PP_EXPRESSION_FAMILY. Returns null when nothing matches.
	 */
	public static PedalParam getPedalParamById(int index) {
		PedalParam r = null;
		for (PedalParam pcp : PedalParam.values()) {
			if (pcp.ordinal() == index) {
				r = pcp;
				break;
			}
		}
		return(r);
	}

	/**
	 * Matches on the mData index, so 20 gives PP_EXPRESSION_FAMILY; returns null for an index no
	 * setting uses, such as 21.
	 */
	public static PedalParam getPedalParamByIndex(int index) {
		PedalParam r = null;
		for (PedalParam pcp : PedalParam.values()) {
			if (pcp.index == index) {
				r = pcp;
				break;
			}
		}
		return(r);
	}

	/**
	 * Fills only the first seven header bytes; byte 7 onward, including every setting, keeps
	 * whatever AmpDSP put there.
	 */
	public Exp1() {
		mData[0] = 28;
		// Same value that savedata writes back before it returns the array.
		mData[1] = 0x03;
		mData[2] = 10;

		mData[3] = 0;
		// Slot byte, which setSlot overwrites.
		mData[4] = 93;
		mData[5] = 0;
		mData[6] = 1;
	}

	/**
	 * Copies up to the source array's length, so this object's mData must be at least that long.
	 */
	public Exp1(Exp1 toCopy) {
		for (int i = 0; i < toCopy.mData.length; i++) {
			mData[i] = toCopy.mData[i];
		}
	}


	/**
	 * Writes with no bounds or range check; when propagate is set, the update listeners get the
	 * same index and value.
	 */
	@Override
	public void setParamByIndex(int index, byte value, boolean propagate) {
		mData[index] = value;
		Log.d(TAG,"Setting pedal parameter:"+index+"/"+value);
		if (propagate) {notifyUpdateListeners(index, value);}
	}

	@Override
	public byte getParamByIndex(int index) {
		return(mData[index]);
	}

	/**
	 * Copies only the volume heel, volume toe and preset-initial-mode bytes from exp; every other
	 * byte stays as it was.
	 */
	public void mergeGlobalData(Exp1 exp) {
		mData[VOLUME_HEEL] = exp.mData[VOLUME_HEEL];
		mData[VOLUME_TOE] = exp.mData[VOLUME_TOE];
		mData[PRESET_INITIAL_MODE] = exp.mData[PRESET_INITIAL_MODE];
	}

	/**
	 * Overloads Object.equals rather than overriding it, so collections and equals(Object) calls
	 * don't reach it. It skips the three bytes that mergeGlobalData copies, so two pedals that
	 * differ only there count as equal.
	 */
	public boolean equals(Exp1 compare) {
		return((mData[VOLUME_MODE] == compare.mData[VOLUME_MODE])
		     &&(mData[VOLUME_BYPASS_EFFECT] == compare.mData[VOLUME_BYPASS_EFFECT])
		     &&(mData[EXPRESSION_FAMILY] == compare.mData[EXPRESSION_FAMILY])

		     &&(mData[EXPRESSION_HEEL] == compare.mData[EXPRESSION_HEEL])
			 &&(mData[EXPRESSION_TOE] == compare.mData[EXPRESSION_TOE])
			 &&(mData[PARAMETER_INITIAL_VALUE] == compare.mData[PARAMETER_INITIAL_VALUE])
			 &&(mData[PARAMETER_CONTROLLED] == compare.mData[PARAMETER_CONTROLLED])
			 &&(mData[PARAMETER_VALUE_RESET] == compare.mData[PARAMETER_VALUE_RESET])

				 &&(mData[PRESET_DEFAULT_MODE] == compare.mData[PRESET_DEFAULT_MODE])

		);
	}

	/**
	 * Reads exactly 64 bytes straight into mData, replacing header and settings alike; the buffer
	 * position moves by 64 whatever packetSize is.
	 */
	public boolean decode(ByteBuffer byteBuff, int packetSize) {
		byteBuff.get(mData,0,PEDAL_DATA_PACKET_SIZE);
		return(true);
	}

	/**
	 * Applies a single change from a 64-byte packet: byte 5, read unsigned, is the index and byte
	 * 10 is the new value. The change goes through setParamByIndex with propagation on, and the
	 * index is returned so the caller knows which slot changed.
	 */
	public int decodeUpdate(ByteBuffer buff) {
		byte[] buffer = new byte[PEDAL_DATA_PACKET_SIZE];
		buff.get(buffer,0,PEDAL_DATA_PACKET_SIZE);
		int index = (0x00ff & buffer[5]) ;
		setParamByIndex(index, buffer[10],true);
		return (index);
	}

	public byte[] updateData(int index) {
		int data = mData[index] & 0xff;
		int magic = Preset.magic_values[data/2];

		return new byte[]{0x5,(byte)0xc3,(byte)0xff,(byte)0xff,(byte)0,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0x00,0,0};
	}


	/**
	 * Sets byte 1 to 3 and returns the live array, not a copy, so whatever the caller writes into
	 * it changes this object.
	 */
	public byte[] savedata(){
		mData[1] = 3;
		return mData;
	}



	/**
	 * Attached only when byte 7 is exactly 1.
	 */
	public boolean pedalAttached() {return(mData[7] == 1);}
	/**
	 * Turns the family spinner position into an effect slot. Positions 2 to 5 give 0 to 3,
	 * matching mEffects[position-2] in the editor; 0 gives -2, 1 gives -1 and 6 gives 4.
	 */
	public int getControlledEffect() {return((mData[EXPRESSION_FAMILY]&0x00ff)-2);}

	/**
	 * Only the low 8 bits of slot are stored.
	 */
	public void setSlot(int slot) {
		mData[4] = (byte)slot;
	}

	/**
	 * Each row's _id is the absolute parameter index, so the editor can read the index back from a
	 * selected row. An amp code with no matching entry gives an empty cursor; for types with
	 * MASTER, the six standard rows come first and MASTER last.
	 */
	public static MatrixCursor getPedalAmpParamsCursor(int ampIndex) {
		String[] columns = new String[] { BaseColumns._ID, "name" };
		MatrixCursor paramCursor = new MatrixCursor(columns);

		for (PedalAmpParams ampParam : PedalAmpParams.values()) {
			if (ampParam.ampId == ampIndex) {
				for (int i = 0; i < ampParam.stdParams.length; i++) {
					paramCursor.addRow(new Object[]{ampParam.stdParams[i],Amplifier.getAmpParamName(ampParam.stdParams[i])});
				}
				if (ampParam.extra1 != -1) {
					paramCursor.addRow(new Object[]{ampParam.extra1,Amplifier.getAmpParamName(ampParam.extra1)});
				}
			}
		}
		return(paramCursor);
	}

	/**
	 * Same lookup as getPedalAmpParamsCursor, but it returns only the names, in the same order.
	 */
	public static ArrayList<String> getPedalAmpParams(int ampIndex) {
		ArrayList<String> ampParams = new ArrayList<String>();

		for (PedalAmpParams ampParam : PedalAmpParams.values()) {
			if (ampParam.ampId == ampIndex) {
				for (int i = 0; i < ampParam.stdParams.length; i++) {
					ampParams.add(Amplifier.getAmpParamName(ampParam.stdParams[i]));
				}
				if (ampParam.extra1 != -1) {
					ampParams.add(Amplifier.getAmpParamName(ampParam.extra1));
				}
			}
		}
		return(ampParams);
	}

	public void setControlledEffectAndParameter(int effect, int param) {
	}



	/**
	 * Binds a layout's pedal controls to mPreset.mPedal. A user change is written straight into
	 * mPreset and reported through mListener.onUpdate together with mFlags.
	 */
	@SuppressWarnings("static-access")
	public static class EditFragment implements SeekBar.OnSeekBarChangeListener,Spinner.OnItemSelectedListener,CheckBox.OnCheckedChangeListener  {
	    /**
	     * Snapshot of the pedal bytes taken before any edit.
	     */
	    private Exp1 mPedalBase = null;
	    private Preset mOriginal = null;
	    private Preset mPreset;
	    private EditFragmentListener mListener;
	    static final String TAG = "EFP";
		private Activity mActivity;
		private int mFamily;
		private int mEffectIndex;
		private View mLayout;
		/**
		 * Collects Preset GSP_* bits as amplifier or effect pedal targets change; it is sent with
		 * each onUpdate and never cleared here.
		 */
		private int mFlags;

		/**
		 * Leaves mPreset and mListener null, so only the four-argument form can drive
		 * setupControls.
		 */
		public EditFragment() {
		}

		public EditFragment(Activity activity, Preset preset, int flags, EditFragmentListener listener) {
				mActivity = activity;
				mPreset = preset;
				mListener = listener;
				mFlags = flags;

			// Both snapshots are taken before any control can write into mPreset.
			mPedalBase = new Exp1(mPreset.mPedal);
				mOriginal = new Preset(mPreset);
			}

		/**
		 * The view's runtime type decides the wiring. Check boxes read any nonzero byte as on, and
		 * seek bars span 0..255 so one step is one unsigned byte. Spinners use the byte as a
		 * position, except the initial-mode spinner, which combines two bytes, and the parameter
		 * spinner, whose choices depend on the family spinner.
		 */
		private void setupControl(View v, int controlViewId, int tag) {
			View view = v.findViewById(controlViewId);
			if (view instanceof CheckBox) {
				final CheckBox cb = (CheckBox) view;
				cb.setTag(tag);
				cb.setChecked((mPreset.mPedal.mData[tag] & 0xff) != 0);
				cb.setOnCheckedChangeListener(this);
			}
			else if (view instanceof SeekBar) {
				final SeekBar sb = (SeekBar) view;
				sb.setTag(tag);
				sb.setMax(255);
				sb.setProgress(mPreset.mPedal.mData[tag]&0xff);
				sb.setOnSeekBarChangeListener(this);
			}
			else if (view instanceof Spinner) {
				final Spinner sp = (Spinner) view;
				sp.setTag(tag);
				if (controlViewId == R.id.pedal_initial_mode) {
					sp.setSelection(getInitialMode());
				}
				else if (controlViewId == R.id.pedal_expression_parameters) {
					Spinner controls = (Spinner)v.findViewById(R.id.pedal_expression_control);
					int selectedControl = controls.getSelectedItemPosition();
					if (selectedControl == 1) { //amplifier
						// The amp stores its pedal target relative to PARAM_BASE_I while the
						// cursor rows hold absolute indices, hence the add before matching; if no
						// row matches, the selection is left as it was.
						int pid = (mPreset.mAmplifier.mData[Amplifier.PEDAL_INDEX_I]&0xff)+Amplifier.PARAM_BASE_I;

						Cursor cursor;
						for (int i=0;i < sp.getCount();i++) {
							cursor = (Cursor)sp.getItemAtPosition(i);
							int pt = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
							if (pid == pt) {
								sp.setSelection(i);
								break;
							}
						}
					}
					else if (selectedControl == 2 || selectedControl == 3 || selectedControl == 4 || selectedControl == 5) { //fx
						// Family positions 2..5 map to effect slots 0..3; each effect stores the
						// pedal's target as a position in its parameter list.
						Effect effect = mPreset.mEffects[selectedControl - 2];
						ArrayList<String> list = effect.getParameterNames();
						sp.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, list));
						sp.setSelection(effect.mData[Effect.PEDAL_PARAMETER] & 0xff);
					}
				}
				else {
					sp.setSelection(mPreset.mPedal.mData[tag]&0xff);
				}
				sp.setOnItemSelectedListener(this);
			}
		}

		/**
		 * Order matters: the family spinner is set up before the parameter spinner, which reads
		 * the family spinner's selected position. mLayout is stored first because later handlers
		 * look up views through it.
		 */
		public final void setupControls(View layout) {
			mLayout = layout;
			setupControl(layout,R.id.pedal_initial_mode, PRESET_DEFAULT_MODE);

			setupControl(layout,R.id.pedal_volume_behavior, VOLUME_MODE);
			setupControl(layout,R.id.pedal_volume_heel, VOLUME_HEEL);
			setupControl(layout,R.id.pedal_volume_toe, VOLUME_TOE);

			setupControl(layout,R.id.pedal_expression_control, EXPRESSION_FAMILY);
			setupControl(layout,R.id.pedal_expression_parameters, PARAMETER_CONTROLLED);

			setupControl(layout,R.id.pedal_expression_heel, EXPRESSION_HEEL);
			setupControl(layout,R.id.pedal_expression_toe, EXPRESSION_TOE);

			setupControl(layout,R.id.pedal_initial_value_source, PARAMETER_INITIAL_VALUE);

			setupControl(layout,R.id.pedal_effect_bypass, VOLUME_BYPASS_EFFECT);
			setupControl(layout,R.id.pedal_parameter_bypass, PARAMETER_VALUE_RESET);
		}

		/**
		 * Folds two bytes into one spinner position: 2 when PRESET_INITIAL_MODE is 1, otherwise
		 * PRESET_DEFAULT_MODE itself. For example, initial 0 and default 1 give 1.
		 */
		private int getInitialMode() {
			int preset = mPreset.mPedal.mData[PRESET_INITIAL_MODE]&0xff;
			int pedal = mPreset.mPedal.mData[PRESET_DEFAULT_MODE]&0xff;
			return(preset==1?2:pedal); //force 2 if preset used
		}

		/**
		 * Inverse of getInitialMode: position 2 writes initial 1 and default 0; positions 0 and 1
		 * write initial 0 and default equal to the position.
		 */
		private void setInitialMode(int position) {

			mPreset.mPedal.mData[PRESET_INITIAL_MODE] = (byte)(position==2?1:0);
			mPreset.mPedal.mData[PRESET_DEFAULT_MODE] = (byte)(position==2?0:position);

		}

		/**
		 * Shows a seek bar's value as (item - ofs) / div through format; item 128, ofs 0, div 2.55
		 * and "%.0f%%" give "50%". The row is found by the tag "row_" plus the index, and a
		 * missing row is skipped.
		 */
		private void updateValue(int tag, int item, int fragColor, String format, double div, double ofs) {
			View v = mLayout.findViewWithTag("row_" + tag);
			if (v != null) {
				View kid = v.findViewWithTag(tag);
				TextView label = (TextView) v.findViewWithTag("value");
				if (kid instanceof SeekBar) {
					label.setText(String.format(format, (0.0 + item - ofs) / div));
				}
				label.setTextColor(fragColor);
			}
		}

		/**
		 * Same row lookup, but it sets ready-made text.
		 */
		private void updateValue(int tag, String item, int fragColor) {
			View v = mLayout.findViewWithTag("row_" + tag);
			if (v != null) {
				View kid = v.findViewWithTag(tag);
				TextView label = (TextView) v.findViewWithTag("value");
				if (kid instanceof SeekBar) {
					label.setText(item);
				}
				label.setTextColor(fragColor);
			}
		}

		private void updateUI(int code){
			int value = mPreset.mPedal.mData[code];
			int base = mPedalBase.mData[code];
		}

		/**
		 * Stores 1 or 0 in the tagged byte; mListener is called with no null check, so a listener
		 * must be set before any box is toggled.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int tag = (Integer) buttonView.getTag();
			mPreset.mPedal.mData[tag] = (byte) (buttonView.isChecked()?1:0);
			mListener.onUpdate(mPreset,mFlags);
		}

		/**
		 * Checked together with fromUser before a seek bar change is written.
		 */
		private boolean doTrack = true;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && doTrack) {
				// Reads the bar's own progress instead of the argument, so onStopTrackingTouch can
				// pass 0 and still store the real value. Values 128..255 become negative bytes and
				// are read back with & 0xff.
				int value = seekBar.getProgress();
				int tag = (Integer) seekBar.getTag();
				mPreset.mPedal.mData[tag] = (byte) value;
				mListener.onUpdate(mPreset,mFlags);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			doTrack = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int tag = (Integer) seekBar.getTag();
			doTrack = true;
			onProgressChanged(seekBar,0,true); //update in case onProgressChanged never called
			updateUI(tag);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The parent's id picks the branch; any other spinner falls through to the generic
			// case, which stores its position at its tag's index.
			if (parent.getId() == R.id.pedal_initial_mode) {
				setInitialMode(position);
				updateUI(PRESET_DEFAULT_MODE);
				updateUI(PRESET_INITIAL_MODE);
			}
			else if (parent.getId() == R.id.pedal_expression_control) {
				Spinner sp = (Spinner)mLayout.findViewById(R.id.pedal_expression_parameters);
				// Positions 0 and 6 hide the parameter spinner, 1 fills it with the amp's
				// parameters from a cursor, and 2 to 5 fill it with the parameter names of effect
				// slots 0 to 3.
				switch (position) {
					case 0:
					case 6:
						sp.setVisibility(View.INVISIBLE);
						break;
					case 1: //amp
						{
							MatrixCursor mc = getPedalAmpParamsCursor(mPreset.mAmplifier.getAmpId());

							String[] from = new String[]{"_id", "name"};
							int[] to = new int[]{R.id.pedal_param_index, R.id.pedal_param_name};

							// The cursor's _id column carries the absolute parameter index, which
							// the matching loop below and the parameter branch read back.
							SimpleCursorAdapter adapter = new SimpleCursorAdapter(mActivity,R.layout.pedal_param_scrap, mc, from, to, 0);

							sp.setVisibility(View.VISIBLE);
							sp.setAdapter(adapter);

							int pid = (mPreset.mAmplifier.mData[Amplifier.PEDAL_INDEX_I] & 0xff) + Amplifier.PARAM_BASE_I;

							Cursor cursor;
							for (int i=0;i < sp.getCount();i++) {
								cursor = (Cursor) sp.getItemAtPosition(i);
								int pt = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
								if (pid == pt) {
									sp.setSelection(i);
									break;
								}
							}

						}
						break;

					case 2: //fx
					case 3: //fx
					case 4: //fx
					case 5: //fx
						Effect effect = mPreset.mEffects[position-2];
						ArrayList<String> list = effect.getParameterNames();
						ArrayAdapter<String> adapter =
						new ArrayAdapter<String>(mActivity, R.layout.spinner_col , list);
						sp.setVisibility(View.VISIBLE);
						sp.setAdapter(adapter);
						sp.setSelection((effect.mData[Effect.PEDAL_PARAMETER] & 0xff));
						break;
				}
				// The family byte is written for every position, including the ones that hide the
				// parameter spinner.
				mPreset.mPedal.mData[EXPRESSION_FAMILY] = (byte) position;
				updateUI(EXPRESSION_FAMILY);
			}
			else if (parent.getId() == R.id.pedal_expression_parameters) {
				Spinner controls = (Spinner)mLayout.findViewById(R.id.pedal_expression_control);
				int selectedControl = controls.getSelectedItemPosition();
				if (selectedControl == 1) {
					Cursor cursor = (Cursor)parent.getItemAtPosition(position);
					// Converts the row's absolute index back to the amp's relative one. The amp
					// flag is raised only when the stored byte actually changes, so picking the
					// same row again adds no amp change.
					int param = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID))-Amplifier.PARAM_BASE_I;
					if(mPreset.mAmplifier.mData[Amplifier.PEDAL_INDEX_I] != (byte)param) {
						mPreset.mAmplifier.mData[Amplifier.PEDAL_INDEX_I] = (byte)param;
						mFlags = mFlags | Preset.GSP_AMP; // amplifier changed
					}
				}
				else { //fx
					// Only effect positions write here; positions 0 and 6 leave every byte
					// untouched.
					if ((selectedControl == 2) || (selectedControl == 3) || (selectedControl == 4) || (selectedControl == 5)) {
						byte[] fxData = mPreset.mEffects[selectedControl-2].mData;
						if (fxData[Effect.PEDAL_PARAMETER] != (byte) position) {
							fxData[Effect.PEDAL_PARAMETER] = (byte) position;
							// Flag for the effect slot that changed, taken from Preset.GSP_FX
							// indexed 0..3.
							mFlags = mFlags | Preset.GSP_FX[selectedControl-2];
						}
					}
				}
			}
			else {
				int tag = (Integer) parent.getTag();
				// Generic spinners store their list position as the byte, so the list order is the
				// stored value.
				mPreset.mPedal.mData[tag] = (byte) position;
				updateUI(tag);
			}
			// Reports after every selection, including those that changed nothing, with the flags
			// gathered so far.
			if (mListener != null)
				mListener.onUpdate(mPreset,mFlags);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

        /**
         * Callbacks for the edit form; this class calls only onUpdate.
         */
        public static interface EditFragmentListener {
	        public void onUpdate(Preset p, int flags);
            public void onOK(Preset p, int flags);
            public void onCancel(Preset p, int flags);
        }
	}

}
