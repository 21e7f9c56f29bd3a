package com.valririx.remuda;

import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Effect extends AmpDSP
{
	private static final String TAG = "FXV2";
	/**
	 * Family numbers 6..9 start at this base.
	 */
	public final static int FAMILY_BASE_INDEX=6;
	public int effectFamily; // Stomp/mod/delay/reverb
	public final static int FAMILY_STOMP = 6;
	public final static int FAMILY_MOD = 7;
	public final static int FAMILY_DELAY = 8;
	public final static int FAMILY_REVERB = 9;
	
	static public final int EFFECT = 16;
	static public final int EFFECT_SUBTYPE = 17;
	static public final int SIGNAL_CHAIN_POS = 18;
	static public final int SUBTYPE = 19;
	/**
	 * Several names alias one offset: 18 is SIGNAL_CHAIN_POS, PRE_POST and SLOT; 19 is SUBTYPE,
	 * PEDAL_PARAMETER and PEDAL_ATTACHED. Writing one changes them all.
	 */
	static public final int PEDAL_PARAMETER = 19;
	static public final int PRE_POST = 18;
	static public final int SLOT = 18; // Same as Pre/Post for sanity
	static public final int PEDAL_ATTACHED = 19;
	static public final int INACTIVE = 22;
	/**
	 * Parameter n, counted from 0, lives at mData[32 + n].
	 */
	public static final int PARAM_BASE_I = 32;
	public static final int PARAM1 = 32;
	public static final int PARAM2 = 33;
	public static final int PARAM3 = 34;
	public static final int PARAM4 = 35;
	public static final int PARAM5 = 36;
	public static final int PARAM6 = 37;
	public static final int PARAM7 = 38;
	public static final int PARAM8 = 39;
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	
	/**
	 * Header bytes for a new effect; byte 2 carries the family group.
	 */
	public Effect(int group) {
		effectFamily = group;
		mData[0] = 0x1c;
		mData[1] = 0x01;
		mData[2] = (byte) group;
		mData[3] = 0;
		mData[5] = 0;
		mData[4] = 0x5d;
		mData[6] = 1;
	}
	
	/**
	 * Copies element by element, so the new effect does not share the source's array.
	 */
	public Effect(Effect toCopy) {
		effectFamily = toCopy.effectFamily;
		for(int i=0;i<toCopy.mData.length;i++ ) {
			mData[i] = toCopy.mData[i];
		}
	}
	
	/**
	 * One bit per family; reverb and any unknown family both give 32.
	 */
	public int getFlag() {
		switch (effectFamily) {
			case FAMILY_STOMP: return Preset.GSP_FX0;
			case FAMILY_MOD: return Preset.GSP_FX1;
			case FAMILY_DELAY: return Preset.GSP_FX2;
			default: return Preset.GSP_FX3;			
		}
	}
	
	/**
	 * Each byte becomes two uppercase hex digits; masking keeps negative bytes in range, so
	 * (byte)0xC3 gives "C3". An empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

	/**
	 * Reads exactly 64 bytes from the buffer's current position and advances it. ByteBuffer throws
	 * if fewer than 64 remain.
	 */
	public boolean decode(ByteBuffer buffer, int offset) {
		// We just get the raw bytes out
		buffer.get(mData,0,64);
		return true;
	}
	
	/**
	 * Consumes 64 bytes. Byte 5 is the unsigned parameter number and byte 10 its value, so
	 * parameter 2 lands in mData[34]. Listeners are notified, and the mData index is returned.
	 */
	public int decodeUpdate(ByteBuffer b) {
		byte[] buffer = new byte[64];
		b.get(buffer,0,64);
		
		int param = 0xff&buffer[5];
		int param_index = param+PARAM_BASE_I;
		byte param_value = buffer[10];
		
		setParamByIndex(param_index,param_value,true);
		
		return param_index;
	}
	
	/**
	 * Builds an 11-byte parameter-change packet for mData[index]. index must be PARAM1..PARAM6,
	 * the only slots getFxParamByIndex maps.
	 */
	public byte[] updateData(int index) {
		int value = 0xff&mData[index];
		FxType fx = getFXType();
		FxParam param = fx.getFxParamByIndex(index);
		
		// Parameters with updv below 0x80 send a value from Preset.magic_values; value 0..255
		// gives table positions 0..127. Option-style parameters (updv 0x81 and up) send the raw
		// byte.
		if (param.updv<0x80) {
			value = Preset.magic_values[value/2];
		}
		byte [] packet = {
				0x05,			// 0
				(byte)0xc3, 	// 1
				(byte)0xFF, 	// 2 family
				(byte)0xFF, 	// 3 effect
				0x00, 			// 4 subtype
				(byte)0xFF, // 5
				(byte)0xFF,		// 6 Parameter number
				(byte)0xFF, 	// 7 Updvalue
				0x00, 			// 8
				0x00, 			// 9 Low byte of value
				0x00 			// A High byte of value
		};

		// Now update the packet
		
		packet[2] = (byte)(effectFamily-3);
		packet[3] = mData[EFFECT];
		packet[4] = (byte)fx.subType;
		// Parameter number is relative to PARAM1, e.g. mData index 34 becomes 2.
		packet[5] = packet[6] = (byte)(index - PARAM_BASE_I);
		
		packet[7] = (byte)param.updv;
		packet[9] = (byte) (value&0xFF);
		// For a raw byte the high byte is always 0.
		packet[10] = (byte) (value>>8);
		
		return packet;
	}
	
	/**
	 * Returns the live array; writes by the caller change this effect.
	 */
	public byte[] savedata() {
		return mData;
	}
	
	public void setSlot(int n) {
		mData[4] = (byte)n;
	}

	public boolean getActive() {
		return mData[INACTIVE] == 0;
	}
	
	/**
	 * Effect code 0 (FXT_NONE) reads as disabled.
	 */
	public boolean getEnabled() {
		return mData[EFFECT] != 0x00;
	}
	
	public void setActive(boolean a) {
		mData[INACTIVE] = (byte)(a?0:1);
	}

	/**
	 * Empty parameters are skipped, so list positions line up with p1..p6 only while FXP_NONE
	 * entries come last, as in every type here.
	 */
	public ArrayList<String> getParameterNames() {
		ArrayList<String> names = new ArrayList<String>();
		FxType type = getFXType(mData[EFFECT], mData[EFFECT_SUBTYPE]);
		
		if (type.p1 != FxParam.FXP_NONE) {
			names.add(type.p1.label);
		}

		if (type.p2 != FxParam.FXP_NONE) {
			names.add(type.p2.label);
		}
		if (type.p3 != FxParam.FXP_NONE) {
			names.add(type.p3.label);
		}
		if (type.p4 != FxParam.FXP_NONE) {
			names.add(type.p4.label);
		}
		if (type.p5 != FxParam.FXP_NONE) {
			names.add(type.p5.label);
		}
		if (type.p6 != FxParam.FXP_NONE) {
			names.add(type.p6.label);
		}
		
		return names;
	}
	
	/**
	 * _id is the fixed slot 0..5 even when earlier slots are skipped, so PARAM_BASE_I + _id is the
	 * mData index.
	 */
	public MatrixCursor getParameterNamesCursor() {
		String[] columns = {"_id","name"};
		MatrixCursor c = new MatrixCursor(columns);
		FxType type = getFXType(mData[EFFECT], mData[EFFECT_SUBTYPE]);
		
		
		if (type.p1 != FxParam.FXP_NONE) {
			c.addRow(new Object[]{0,type.p1.label});
		}

		if (type.p2 != FxParam.FXP_NONE) {
			c.addRow(new Object[]{1,type.p2.label});
		}
		if (type.p3 != FxParam.FXP_NONE) {
			c.addRow(new Object[]{2,type.p3.label});
		}
		if (type.p4 != FxParam.FXP_NONE) {
			c.addRow(new Object[]{3,type.p4.label});
		}
		if (type.p5 != FxParam.FXP_NONE) {
			c.addRow(new Object[]{4,type.p5.label});
		}
		if (type.p6 != FxParam.FXP_NONE) {
			c.addRow(new Object[]{5,type.p6.label});
		}
		
		return c;
	}

	@Override
	public void setParamByIndex(int index, byte value, boolean broadcast) {
		// Stored before notifying so listeners reading back see the new value.
		mData[index] = value;
		if (broadcast) {
			Log.d(TAG,"Effect notifying update listeners:"+toString());
			notifyUpdateListeners(index,value);
		}
	}
	
	@Override
	public byte getParamByIndex(int index) {
		return mData[index];
	}
	
	/**
	 * options is a sequence of label:value pairs split on ':' and ';'. Commas stay inside the
	 * value, so "range:1,10,%.1f,1" with label "range" yields "1,10,%.1f,1". Returns null when the
	 * label is absent.
	 */
	public static String getFXParamOptionValue(FxParam param,String label) {
		StringTokenizer t = new StringTokenizer(param.options,":;");
		while (t.hasMoreTokens()) {
			String label2=t.nextToken();
			String value=t.nextToken();
			if (label2.equals(label)) return value;
		}
		return null;
	}
	/**
	 * Splits the matching value on commas and appends " <" to the entry at position val
	 * (unsigned). For "options:Off,On" with val 1 this gives ["Off","On <"]. If no entry matches,
	 * the caller's names list is returned instead.
	 */
	public static ArrayList<String> getFXParamOptions(FxParam param,String label,ArrayList<String> names,int val) {		
		ArrayList<String> list = new ArrayList<String>();
		StringTokenizer t = new StringTokenizer(param.options,":;");
		
		while (t.hasMoreTokens()) {
			String label2=t.nextToken();
			String s=t.nextToken();
			if (label2.equals(label)) {
				StringTokenizer c = new StringTokenizer(s,",");
				while (c.hasMoreTokens()) {
					String tok=c.nextToken();
					// Mark the currently selected option
					if (list.size()==(val & 0xff)) {
						tok = tok + " <";
					} 
					list.add(tok);
				}
			}
		}
		if (list.size() == 0) {
			return names;
		}
		return list;
	}
	/**
	 * Linear search by ordinal; an unknown id gives FXT_NONE.
	 */
	public static FxType getFXTypeById(int id) {
		for (FxType i: FxType.values()) {
			if (i.ordinal() == id) {
				return i;
			}
		}
		return FxType.FXT_NONE;
	}
	/**
	 * Row _id is the enum ordinal, not the filtered position, so getFXTypeById maps a selection
	 * back. The empty label excludes FXT_END. series must share a bit with family. subfamily 0
	 * accepts any family, and family-0 entries always pass.
	 */
	public static MatrixCursor getFXNamesCursor(int subfamily,int family,int type) {
		String[] columns = {"_id","name"};
		
		MatrixCursor c = new MatrixCursor(columns);
		
		for (FxType i: FxType.values()) {
			if (i.label.length()>0 && ((i.series & family) != 0) && 
					(subfamily == 0 || i.family==subfamily || i.family == 0)) {
				String name = i.label;
				if(i.ordinal() == type){
					name += " <";
				}			

				c.addRow(new Object[] {i.ordinal(),name});
			}
		}
		
		return c;		
	}
	
	public static ArrayList<String> getFXNames(int subfamily,int family) {
		ArrayList<String> names = new ArrayList<String>();
		int index=0;
		
		for (FxType i: FxType.values()) {
			if (i.label.length()>0 && ((i.series & family) != 0) && 
					(subfamily == 0 || i.family==subfamily || i.family == 0)) {
				// index is shared state on the enum constants. Each call renumbers every type, so
				// an index is a position in the most recent filtered list only, and -1 means the
				// type was filtered out.
				i.index = index++;
				names.add(i.label);
			}
			else {
				i.index = -1;
			}
		}
		
		return names;
	}
	
	/**
	 * Matches on the mutable index that getFXNames assigns, not on the effect code. Before
	 * getFXNames runs, every index is 0, so ft 0 returns FXT_NONE as the first constant. Passing
	 * byte arguments selects the instance overload instead.
	 */
	public static FxType getFXType(int ft,int st) {
		
		for (FxType f: FxType.values()) {
			if (f.index == ft) {
				Log.e("FX2", f.label + " ft:"+ft+" st:"+st);
				return f;
			}
		}
		Log.e("FX2", "Missing ft:"+ft+" st:"+st);
		return FxType.FXT_NONE;
	}
	
	/**
	 * Matches both the effect code and the subtype, each masked to 0..255 because codes such as
	 * 0xba and 0xf4 are negative as Java bytes. FXT_DIATONIC_PITCH and FXT_PITCH_SHIFT share code
	 * 0x1f and differ only by subtype (16 vs 0). Returns null, not FXT_NONE, when nothing matches.
	 */
	public FxType getFXType(byte ft,byte st) {
		for (FxType k: FxType.values()) {
			if (k.code == (0xff&ft) && k.subType == (0xff&st)){
				return k;
			}
		}
		return null;
	}
	
	public FxType getFXType() {
		return getFXType(mData[EFFECT],mData[EFFECT_SUBTYPE]);		
	}
	
	public String getFXName() {
		FxType fx = getFXType();
		
		if (fx != null) {
			return fx.label;
		}
		
		return new String("<missing>");
	}
	
	/**
	 * Keys are "<effect label>_<param label>", e.g. "Overdrive_Gain". Bytes are stored
	 * sign-extended (0x80 becomes -128), and loadFXDefaults casts them back, so the round trip
	 * keeps the byte. commit() writes synchronously.
	 */
	public void saveFXDefaults(SharedPreferences.Editor pm,FxType fx) {
		pm.putInt(fx.label+"_"+fx.p1.label,mData[PARAM1]);
		pm.putInt(fx.label+"_"+fx.p2.label,mData[PARAM2]);
		pm.putInt(fx.label+"_"+fx.p3.label,mData[PARAM3]);
		pm.putInt(fx.label+"_"+fx.p4.label,mData[PARAM4]);
		pm.putInt(fx.label+"_"+fx.p5.label,mData[PARAM5]);
		pm.putInt(fx.label+"_"+fx.p6.label,mData[PARAM6]);
		pm.commit();
	}
	/**
	 * Missing keys fall back to the parameter's defValue, e.g. 0x7f.
	 */
	public void loadFXDefaults(SharedPreferences pm,FxType fx) {
		mData[PARAM1] = (byte)pm.getInt(fx.label+"_"+fx.p1.label,fx.p1.defValue);
		mData[PARAM2] = (byte)pm.getInt(fx.label+"_"+fx.p2.label,fx.p2.defValue);
		mData[PARAM3] = (byte)pm.getInt(fx.label+"_"+fx.p3.label,fx.p3.defValue);
		mData[PARAM4] = (byte)pm.getInt(fx.label+"_"+fx.p4.label,fx.p4.defValue);
		mData[PARAM5] = (byte)pm.getInt(fx.label+"_"+fx.p5.label,fx.p5.defValue);
		mData[PARAM6] = (byte)pm.getInt(fx.label+"_"+fx.p6.label,fx.p6.defValue);
	}
	
	/**
	 * Order matters. Bytes 17..21 are cleared except SLOT so the chain position survives. Code,
	 * subtype, active flag and defaults are written next. extra is applied last so it can override
	 * any of them, e.g. "38:0" sets PARAM7 to 0 for Diatonic Pitch.
	 */
	public void setFXType(FxType t) {
		for (int i=EFFECT_SUBTYPE;i<INACTIVE;i++) {
			if (i != SLOT) {
				mData[i] = 0x00;
			}
		}
		mData[EFFECT] = (byte) t.code;
		mData[EFFECT_SUBTYPE] = (byte) t.subType;
		mData[INACTIVE] = 0x00; // active
		mData[PARAM1] = (byte)t.p1.defValue;
		mData[PARAM2] = (byte)t.p2.defValue;
		mData[PARAM3] = (byte)t.p3.defValue;
		mData[PARAM4] = (byte)t.p4.defValue;
		mData[PARAM5] = (byte)t.p5.defValue;
		mData[PARAM6] = (byte)t.p6.defValue;
		mData[PARAM7] = (byte)0x80;
		mData[PARAM8] = (byte)0x80;
		// Extra is a list of index:value pairs written straight into the data
		StringTokenizer s = new StringTokenizer(t.extra,":;");
		while (s.hasMoreTokens()) {
			int index = Integer.parseInt(s.nextToken());
			int value = Integer.parseInt(s.nextToken());
			mData[index] = (byte) value;
		}
	}
	
	/**
	 * Constructor order is code, family, subtype, series, extra, label, then p1..p6. Ordinals
	 * serve as cursor ids in getFXNamesCursor, so reordering constants changes the ids that
	 * getFXTypeById resolves.
	 */
	public enum FxType{
		// Stomps code,family,subtype,series
		FXT_NONE(0,0,0,Mustang.MVX,"32:0;33:0;34:0;35:0;36:0;37:0;","-Empty-",FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE),
		FXT_RANGERBOOST(0x03,FAMILY_STOMP,1,Mustang.MV2,"17:1;20;8;21:1;","Ranger Boost",FxParam.FXP_LEVEL,FxParam.FXP_GAIN,FxParam.FXP_LOCUT,FxParam.FXP_BRIGHT,FxParam.FXP_NONE,FxParam.FXP_NONE),
		FXT_GREENBOX(0xba,FAMILY_STOMP,0,Mustang.MV2,"20;8;21:1;","Greenbox",FxParam.FXP_LEVEL,FxParam.FXP_GAIN,FxParam.FXP_TONE,FxParam.FXP_BLEND,FxParam.FXP_NONE,FxParam.FXP_NONE),
		FXT_OVERDRIVE(0x3c,FAMILY_STOMP,0,Mustang.MVX,"20;8;21:1;","Overdrive",FxParam.FXP_LEVEL,FxParam.FXP_GAIN,FxParam.FXP_LOW,FxParam.FXP_MID,FxParam.FXP_HIGH,FxParam.FXP_NONE),
		FXT_FUZZ(0x1a,FAMILY_STOMP,0,Mustang.MVX,"20;8;21:1;","Fuzz",FxParam.FXP_LEVEL,FxParam.FXP_GAIN,FxParam.FXP_OCTAVE,FxParam.FXP_LOW,FxParam.FXP_HIGH,FxParam.FXP_NONE),
		FXT_ORANGEBOX(0x10,FAMILY_STOMP,1,Mustang.MV2,"17:1;20:8;21:1;","Orangebox",FxParam.FXP_LEVEL,FxParam.FXP_DIST,FxParam.FXP_TONE,FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE),
		FXT_BLACKBOX(0x11,FAMILY_STOMP,1,Mustang.MV2,"17:1;20;8;21:1;","Blackbox",FxParam.FXP_LEVEL,FxParam.FXP_DIST,FxParam.FXP_FILTER,FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE),
		FXT_BIGFUZZ(0x0f,FAMILY_STOMP,1,Mustang.MV2,"17:1;20;8;21:1;","Big Fuzz",FxParam.FXP_LEVEL,FxParam.FXP_TONE,FxParam.FXP_SUSTAIN,FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE),
		FXT_WAH(0x49,FAMILY_STOMP,0,Mustang.MVX,"19:1;20;8;21:1;","Wah",FxParam.FXP_MIX,FxParam.FXP_FREQ,FxParam.FXP_HEEL,FxParam.FXP_TOE,FxParam.FXP_HIGH_Q,FxParam.FXP_NONE),
		FXT_TOUCH_WAH(0x4a,FAMILY_STOMP,0,Mustang.MVX,"19:1;20;8;21:1;","Touch Wah",FxParam.FXP_MIX,FxParam.FXP_SENS,FxParam.FXP_MIN,FxParam.FXP_MAX,FxParam.FXP_HIGH_Q,FxParam.FXP_NONE),
		FXT_FTWAH(0x1c,FAMILY_STOMP,0,Mustang.MV1,"19:1;20;8;21:1;","Fuzz Touch Wah",FxParam.FXP_LEVEL,FxParam.FXP_GAIN,FxParam.FXP_SENS,FxParam.FXP_OCTAVE,FxParam.FXP_PEAK,FxParam.FXP_NONE),
		FXT_SIMPLE_COMP(0x88,FAMILY_STOMP,0,Mustang.MVX,"19:8;20;8;21:1;","Simple Compressor",FxParam.FXP_TYPE,FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE),
		FXT_COMPRESSOR(0x07,FAMILY_STOMP,0,Mustang.MVX,"20;8;21:1;","Compressor",FxParam.FXP_LEVEL,FxParam.FXP_THRESHOLD,FxParam.FXP_RATIO,FxParam.FXP_ATTACK,FxParam.FXP_RELEASE,FxParam.FXP_NONE),

		FXT_SINECHORUS(0x12,FAMILY_MOD,0,Mustang.MVX,"19:0;20:1;21:1;","Sine Chorus",FxParam.FXP_LEVEL,FxParam.FXP_RATE,FxParam.FXP_DEPTH,FxParam.FXP_DELAY,FxParam.FXP_PHASE,FxParam.FXP_NONE),
		FXT_TRIANGLECHORUS(0x13,FAMILY_MOD,0,Mustang.MVX,"19:0;20:1;21:1;","Triangle Chorus",FxParam.FXP_LEVEL,FxParam.FXP_RATE,FxParam.FXP_DEPTH,FxParam.FXP_DELAY,FxParam.FXP_PHASE,FxParam.FXP_NONE),
		FXT_SINEFLANGER(0x18,FAMILY_MOD,0,Mustang.MVX,"19:0;20:1;21:1;","Sine Flanger",FxParam.FXP_LEVEL,FxParam.FXP_RATE,FxParam.FXP_DEPTH,FxParam.FXP_FEEDBACK,FxParam.FXP_PHASE,FxParam.FXP_NONE),
		FXT_TRIANGLEFLANGER(0x19,FAMILY_MOD,0,Mustang.MVX,"19:0;20:1;21:1;","Triangle Flanger",FxParam.FXP_LEVEL,FxParam.FXP_RATE,FxParam.FXP_DEPTH,FxParam.FXP_FEEDBACK,FxParam.FXP_PHASE,FxParam.FXP_NONE),
		FXT_VIBRATONE(0x2d,FAMILY_MOD,0,Mustang.MVX,"19:1;20:1;21:1;","Vibratone",FxParam.FXP_LEVEL,FxParam.FXP_ROTOR,FxParam.FXP_DEPTH,FxParam.FXP_FEEDBACK,FxParam.FXP_PHASE,FxParam.FXP_NONE),
		FXT_VINTREMELO(0x40,FAMILY_MOD,0,Mustang.MVX,"19:1;20:1;21:1;","Vintage Tremolo",FxParam.FXP_LEVEL,FxParam.FXP_RATE_TREM,FxParam.FXP_DUTY,FxParam.FXP_ATTACK,FxParam.FXP_RELEASE,FxParam.FXP_NONE),
		FXT_SINETREMELO(0x41,FAMILY_MOD,0,Mustang.MVX,"19:1;20:1;21:1;","Sine Tremolo",FxParam.FXP_LEVEL,FxParam.FXP_RATE_TREM,FxParam.FXP_DUTY,FxParam.FXP_DIST,FxParam.FXP_SHAPE,FxParam.FXP_NONE),
		FXT_RINGMOD(0x22,FAMILY_MOD,0,Mustang.MVX,"19:1;20:8;21:1;","Ring Modulator",FxParam.FXP_LEVEL,FxParam.FXP_FREQ,FxParam.FXP_DEPTH,FxParam.FXP_SHAPE_ST,FxParam.FXP_PHASE,FxParam.FXP_NONE),
		FXT_STEPFILTER(0x29,FAMILY_MOD,0,Mustang.MVX,"19:1;20:1;21:1;","Step Filter",FxParam.FXP_LEVEL,FxParam.FXP_RATE,FxParam.FXP_RESONANCE,FxParam.FXP_LOW_FREQ,FxParam.FXP_HIGH_FREQ,FxParam.FXP_NONE),
		FXT_PHASER(0x4f,FAMILY_MOD,0,Mustang.MVX,"19:1;20:1;21:1;","Phaser",FxParam.FXP_LEVEL,FxParam.FXP_RATE,FxParam.FXP_DEPTH,FxParam.FXP_FEEDBACK,FxParam.FXP_SHAPE_ST,FxParam.FXP_NONE),
		FXT_WAH_MOD(0xf4,FAMILY_MOD,0,Mustang.MV2,"19:1;20:8;21:1;","Wah",FxParam.FXP_MIX,FxParam.FXP_FREQ,FxParam.FXP_HEEL,FxParam.FXP_TOE,FxParam.FXP_HIGH_Q,FxParam.FXP_NONE),
		FXT_TOUCH_WAH_MOD(0xf5,FAMILY_MOD,0,Mustang.MV2,"19:1;20:8;21:1;","Touch Wah",FxParam.FXP_MIX,FxParam.FXP_SENS,FxParam.FXP_MIN,FxParam.FXP_MAX,FxParam.FXP_HIGH_Q,FxParam.FXP_NONE),
		FXT_DIATONIC_PITCH(0x1f,FAMILY_MOD,16,Mustang.MV2,"17:16;19:0;20:8;21:1;38:0;","Diatonic Pitch",FxParam.FXP_MIX,FxParam.FXP_PITCH_DIA,FxParam.FXP_KEY,FxParam.FXP_SCALE,FxParam.FXP_TONE,FxParam.FXP_NONE),
		FXT_PITCH_SHIFT(0x1f,FAMILY_MOD,0,Mustang.MVX,"19:1;20:8;21:1;38:1;","Pitch Shifter",FxParam.FXP_MIX,FxParam.FXP_PITCH2,FxParam.FXP_PRDELAY,FxParam.FXP_FEEDBACK,FxParam.FXP_TONE,FxParam.FXP_NONE),
		
		FXT_MONO_DELAY(0x16,FAMILY_DELAY,0,Mustang.MVX,"19:2;20:1;21:1;","Mono Delay",FxParam.FXP_LEVEL,FxParam.FXP_TIME_1110,FxParam.FXP_FEEDBACK,FxParam.FXP_BRIGHT,FxParam.FXP_ATTENUATION,FxParam.FXP_NONE),		
		FXT_MONO_ECHO(0x43,FAMILY_DELAY,0,Mustang.MVX,"19:2;20:1;21:1;","Mono Echo Filter",FxParam.FXP_LEVEL,FxParam.FXP_TIME_1110,FxParam.FXP_FEEDBACK,FxParam.FXP_FREQ,FxParam.FXP_RESONANCE,FxParam.FXP_NONE),
		FXT_STEREO_ECHO(0x48,FAMILY_DELAY,0,Mustang.MVX,"19:2;20:1;21:1;","Stereo Echo Filter",FxParam.FXP_LEVEL,FxParam.FXP_TIME_555,FxParam.FXP_FEEDBACK,FxParam.FXP_FREQ,FxParam.FXP_RESONANCE,FxParam.FXP_NONE),
		FXT_MULTITAP(0x44,FAMILY_DELAY,0,Mustang.MVX,"19:2;20:1;21:1;","Multitap Delay",FxParam.FXP_LEVEL,FxParam.FXP_TIME_370,FxParam.FXP_FEEDBACK,FxParam.FXP_BRIGHT,FxParam.FXP_MODE,FxParam.FXP_NONE),
		FXT_PINGPONG(0x45,FAMILY_DELAY,0,Mustang.MVX,"19:2;20:1;21:1;","Ping Pong Delay",FxParam.FXP_LEVEL,FxParam.FXP_TIME_555,FxParam.FXP_FEEDBACK,FxParam.FXP_BRIGHT,FxParam.FXP_STEREO,FxParam.FXP_NONE),
		FXT_DUCKING(0x15,FAMILY_DELAY,0,Mustang.MVX,"19:2;20:1;21:1;","Ducking Delay",FxParam.FXP_LEVEL,FxParam.FXP_TIME_1110,FxParam.FXP_FEEDBACK,FxParam.FXP_RELEASE,FxParam.FXP_THRESHOLD,FxParam.FXP_NONE),
		FXT_REVERSE(0x46,FAMILY_DELAY,0,Mustang.MVX,"19:2;20:1;21:1;",	  		"Reverse Delay",FxParam.FXP_LEVEL,FxParam.FXP_TIME_1110,FxParam.FXP_REVFEEDBACK,FxParam.FXP_FWDFEEDBACK,FxParam.FXP_TONE,FxParam.FXP_NONE),
		FXT_TAPE_DELAY(0x2b,FAMILY_DELAY,0,Mustang.MVX,"19:2;20:1;21:1;",		"Tape Delay",FxParam.FXP_LEVEL,FxParam.FXP_TIME_1110,FxParam.FXP_FEEDBACK,FxParam.FXP_WOW,FxParam.FXP_BRIGHT,FxParam.FXP_NONE),
		FXT_STEREO_TAPE(0x2a,FAMILY_DELAY,0,Mustang.MVX,"19:2;20:1;21:1;",		"Stereo Tape Delay",FxParam.FXP_LEVEL,FxParam.FXP_TIME_1110,FxParam.FXP_FEEDBACK,FxParam.FXP_WOW,FxParam.FXP_SEPARATION,FxParam.FXP_NONE),

		FXT_SMALL_HALL(0x24,FAMILY_REVERB,0,Mustang.MVX,"19:0;20:8;21:1;","Small Hall Reverb",FxParam.FXP_LEVEL,FxParam.FXP_DECAY,FxParam.FXP_DWELL,FxParam.FXP_DIFFUSION,FxParam.FXP_TONE,FxParam.FXP_NONE),
		FXT_LARGE_HALL(0x3a,FAMILY_REVERB,0,Mustang.MVX,"19:0;20:8;21:1;","Large Hall Reverb",FxParam.FXP_LEVEL,FxParam.FXP_DECAY,FxParam.FXP_DWELL,FxParam.FXP_DIFFUSION,FxParam.FXP_TONE,FxParam.FXP_NONE),
		FXT_SMALL_ROOM(0x26,FAMILY_REVERB,0,Mustang.MVX,"19:0;20:8;21:1;","Small Room Reverb",FxParam.FXP_LEVEL,FxParam.FXP_DECAY,FxParam.FXP_DWELL,FxParam.FXP_DIFFUSION,FxParam.FXP_TONE,FxParam.FXP_NONE),
		FXT_LARGE_ROOM(0x3b,FAMILY_REVERB,0,Mustang.MVX,"19:0;20:8;21:1;","Large Room Reverb",FxParam.FXP_LEVEL,FxParam.FXP_DECAY,FxParam.FXP_DWELL,FxParam.FXP_DIFFUSION,FxParam.FXP_TONE,FxParam.FXP_NONE),
		FXT_SMALL_PLATE(0x4e,FAMILY_REVERB,0,Mustang.MVX,"19:0;20:8;21:1;","Small Plate",FxParam.FXP_LEVEL,FxParam.FXP_DECAY,FxParam.FXP_DWELL,FxParam.FXP_DIFFUSION,FxParam.FXP_TONE,FxParam.FXP_NONE),
		FXT_LARGE_PLATE(0x4b,FAMILY_REVERB,0,Mustang.MVX,"19:0;20:8;21:1;","Large Plate Reverb",FxParam.FXP_LEVEL,FxParam.FXP_DECAY,FxParam.FXP_DWELL,FxParam.FXP_DIFFUSION,FxParam.FXP_TONE,FxParam.FXP_NONE),
		FXT_AMBIENT(0x4c,FAMILY_REVERB,0,Mustang.MVX,"19:0;20:8;21:1;","Ambient Reverb",FxParam.FXP_LEVEL,FxParam.FXP_DECAY,FxParam.FXP_DWELL,FxParam.FXP_DIFFUSION,FxParam.FXP_TONE,FxParam.FXP_NONE),
		FXT_ARENA(0x4d,FAMILY_REVERB,0,Mustang.MVX,"19:0;20:8;21:1;","Arena Reverb",FxParam.FXP_LEVEL,FxParam.FXP_DECAY,FxParam.FXP_DWELL,FxParam.FXP_DIFFUSION,FxParam.FXP_TONE,FxParam.FXP_NONE),
		FXT_FENDER_63(0x21,FAMILY_REVERB,0,Mustang.MVX,"19:0;20:8;21:1;","Fender '63 Spring",FxParam.FXP_LEVEL,FxParam.FXP_DECAY,FxParam.FXP_DWELL,FxParam.FXP_DIFFUSION,FxParam.FXP_TONE,FxParam.FXP_NONE),
		FXT_FENDER_65(0x0b,FAMILY_REVERB,0,Mustang.MVX,"19:0;20:8;21:1;","Fender '65 Spring",FxParam.FXP_LEVEL,FxParam.FXP_DECAY,FxParam.FXP_DWELL,FxParam.FXP_DIFFUSION,FxParam.FXP_TONE,FxParam.FXP_NONE),

		FXT_END(0x00,0,0,0,"","",FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE,FxParam.FXP_NONE)
		;


		public final int code;
		public final int family;
		public final int subType;
		public final int series;
		public final String label;
		public final FxParam p1,p2,p3,p4,p5,p6;
		public final String extra; // Any updv/parameter details need to be set
		/**
		 * Starts at 0 and is reassigned by every getFXNames call.
		 */
		public int index;
		
		FxType(int code,int family,int subtype,int series,String extra,String label,FxParam p1,FxParam p2,FxParam p3,FxParam p4,FxParam p5,FxParam p6) {						
			this.code = code;
			this.family = family;
			this.label = label;
			this.extra = extra;
			this.subType = subtype;
			this.series = series;
			this.index = 0;
			this.p1 = p1;
			this.p2 = p2;
			this.p3 = p3;
			this.p4 = p4;
			this.p5 = p5;
			this.p6 = p6;
		}
		
		/**
		 * PARAM7, PARAM8 and any other index return null.
		 */
		public FxParam getFxParamByIndex(int index) {
			switch (index) {

			case PARAM1: return p1;
			case PARAM2: return p2;
			case PARAM3: return p3;
			case PARAM4: return p4;
			case PARAM5: return p5;
			case PARAM6: return p6;		
			}
			
			return null;
			
		}
	};
		
	/**
	 * Constructors omitting arguments default to updv 0x01, defValue 0x7f and a 1..10 range. updv
	 * 0x80 and above marks values sent raw in updateData.
	 */
	public enum FxParam {
		FXP_LEVEL("Level"),
		FXP_GAIN("Gain"),
		FXP_LOCUT("Low Cut"),
		FXP_BRIGHT("Bright"),
		FXP_TONE("Tone"),
		FXP_BLEND("Blend",0x12,0x7f,"range:-100,100,%.0f%%"),
		FXP_LOW("Low"),
		FXP_MID("Mid"),
		FXP_HIGH("High"),
		FXP_OCTAVE("Octave"),
		FXP_DIST("Distortion"),
		FXP_FILTER("Filter"),
		FXP_SUSTAIN("Sustain"),
		FXP_MIX("Mix"),
		FXP_FREQ("Frequency"),
		FXP_HEEL("Heel"),
		FXP_TOE("Toe"),
		FXP_HIGH_Q("High Q",0x81,0,"options:Off,On"),
		FXP_SENS("Sensitivity"),
		FXP_MIN("Minimum"),
		FXP_MAX("Maximum"),
		FXP_TYPE("Type",0x92,1,"options:low,mid,high,max"),
		FXP_THRESHOLD("Threshold"),
		FXP_RATIO("Ratio",0x04,0x7f,"range:2,1000,%.0f"),
		FXP_ATTACK("Attack"),
		FXP_RELEASE("Release"),
		FXP_RATE_TREM("Rate (hz)",0x0e,0x7f,"range:1.3,10,%.1f;tap:1;units:hz;"),
		FXP_SHAPE("Shaping"),

		FXP_RATE("Rate (hz)",0x10,0x7f,"range:.08,10,%.2f,2;tap:1;units:hz;"),
		FXP_DEPTH("Depth"),
		FXP_DELAY("Delay"),
		FXP_PHASE("Phase"),
		FXP_FEEDBACK("Feedback"),
		FXP_ROTOR("Rotor (hz)",0x0f,0x7f,"range:.67,5.67,%.2f;tap:1;units:hz;"),
		FXP_DUTY("Duty"),
		FXP_SHAPE_ST("Wave Shape",0x8C,0,"options:sine,triangle;"),

		FXP_RESONANCE("Resonance"),
		FXP_LOW_FREQ("Low Freq"),
		FXP_HIGH_FREQ("High Freq"),
		
		FXP_KEY("Key",0x99,0,"options:C,C#,D,D#,E,F,F#,G,G#,A,A#,B;"),
		FXP_SCALE("Scale",0x9a,0,"options:major,dorian,phrygian,lydian,mixolodian,minor,locr,harmonic,melodic;"),
		FXP_PITCH_DIA("Pitch",0x98,7,"options:-Octave,-7th,-6th,-5th,-4th,-3rd,-2nd,None,+2nd,+3rd,+4th,+5th,+6th,+7th,+Octave,+9th,+10th,+11h,+12th,+13th,+14th,+Octave2;"),
		FXP_PITCH2("Pitch",0x13,0x7f,"range:-24,24,%.1f"),
		FXP_PRDELAY("PDelay"),
		
		FXP_TIME_370("Time (ms)",0x08,0x7f,"range:30,370,%3.0f;tap:1;units:ms;"),
		FXP_TIME_555("Time (ms)",0x07,0x7f,"range:30,555,%3.0f;tap:1;units:ms;"),
		FXP_TIME_1110("Time (ms)",0x06,0x7f,"range:30,1110,%4.0f;tap:1;units:ms;"),
		FXP_ATTENUATION("Attenuation"),
		
		FXP_MODE("Mode",0x8b,0,"options:Taps 1-2,Taps 2-3,Taps 1-3,Taps 1-2-3"),
		FXP_STEREO("Stereo"),
		FXP_REVFEEDBACK("Fwd Fdbk"),
		FXP_FWDFEEDBACK("Rev Fdbk"),
		FXP_WOW("Wow"),
		FXP_SEPARATION("Separation"),
		
		FXP_DECAY("Decay"),
		FXP_DWELL("Dwell"),
		FXP_DIFFUSION("Diffusion"),
		
		FXP_PEAK("Peak"),
		
		FXP_NONE("");

		public final String label;
		public final String options;
		public final int defValue;
		public final int updv;
		
		FxParam(String label,int updv,int defValue,String options) {
			this.label = label;
			this.updv = updv;
			this.defValue = defValue;
			this.options = options;
		}
		FxParam(String label,int updv,int defValue) {
			this(label,updv,defValue,"range:1,10,%.1f,1");
		}
		FxParam(String label,int updv) {
			this(label,updv,0x7f,"range:1,10,%.1f,1");
		}
		FxParam(String label) {
			this(label,0x01,0x7f,"range:1,10,%.1f,1");
		}
		/**
		 * Same parsing as getFXParamOptions, without the marker; returns an empty list when the
		 * label is absent.
		 */
		public ArrayList<String> getOptions(String label) {
			ArrayList<String> list = new ArrayList<String>(0);
			StringTokenizer t = new StringTokenizer(options,":;");
			while (t.hasMoreTokens()) {
				String label2=t.nextToken();
				String s=t.nextToken();
				if (label2.equals(label)) {
					StringTokenizer c = new StringTokenizer(s,",");

					while (c.hasMoreTokens()) {
						String tok=c.nextToken();
						list.add(tok);
					}
				}
			}
			return list;
		}
	}
}
