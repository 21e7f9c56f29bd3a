/*
 * Models one amplifier setting as the inherited 64-byte block: header bytes 0–6, the model code at
 * byte 16 and parameter bytes from 32 up. AmpType lists each model with its code and the extra
 * bytes setAmpType writes. AmpParam ties each parameter to a bit flag (its id), a byte index, an
 * update value and option text. A block enters through decode or decodeUpdate and leaves through
 * savedata or an updateData packet; decodeUpdate reaches listeners via setParamByIndex with notify
 * set. AmpType.index is shared mutable state that getAmpNames rebuilds and the index lookups read.
 */
package com.valririx.remuda;

import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

public  class Amplifier extends AmpDSP{
	
   /**
    * Model ids, matched by getAmpTypeById and returned as _id by getAmpNamesCursor; the byte
    * stored in the block is AmpType.code, not this id.
    */
   static final int 
    AMP_AMERICAN_90S_ID= 16  ,
    AMP_STUDIO_PREAMP_ID= 1,
    AMP_57_CHAMP_ID= 2 ,     		
    AMP_59_BASSMAN_ID= 5,     		
    AMP_60S_THRIFT_ID= 9 ,     		
    AMP_65_DELUXE_REVERB_ID= 7,     		
    AMP_65_PRINCETON_ID= 6,   
    AMP_57_DELUXE_ID= 3,   
    AMP_57_TWIN_ID= 4,   
		
    AMP_65_TWIN_REVERB_ID= 8,  		
    AMP_SUPER_SONIC_ID= 15,      	
    AMP_BRITISH_WATTS_ID =10,      	
    AMP_BRITISH_60S_ID= 11,     		
    AMP_BRITISH_70S_ID= 12 ,     		
    AMP_BRITISH_80S_ID= 13   ,   		
    AMP_BRITISH_COLOUR_ID= 14,      	
    AMP_METAL_2000_ID= 17   ;     	


	public static final int AMPLIFIER_DATA_PACKET_SIZE=64;
	

	//NAME INDEX
	static final int PARAM_BASE_I= 32;
	static final int PARAM_RAW_START= 44;
	
	static final int VOLUME_I= 32;
	static final int GAIN_I= 33;
	static final int GAIN2_I= 34;
	
	
	static final int MASTER_I= 35;
	static final int TREBLE_I= 36;
	
	static final int MIDDLE_I= 37;
	static final int BASS_I= 38;
	static final int PRESENCE_I= 39;
	static final int CUT_I= 39;
	static final int DEPTH_I= 41;
	static final int BIAS_I= 42;
	/**
	 * Evaluates to 34, the byte GAIN2_I names, just as CUT_I equals PRESENCE_I (39). So each pair
	 * shares one byte, and index lookups return whichever member AmpParam declares first.
	 */
	static final int BLEND_I= 44-10;
	
	static final int SPARE_44 =(PARAM_RAW_START);
	static final int SPARE_45= (SPARE_44+1);
	static final int SPARE_46= (SPARE_44+2);
	/**
	 * GATE_I and THRESHOLD_I work out to 47 and 48; CABINET_I, SAG_I, BRIGHT_I and PEDAL_INDEX_I
	 * below are 49, 51, 52 and 53.
	 */
	static final int GATE_I= 33+14;
	static final int THRESHOLD_I= 34+14;
	
	static final int CABINET_I= 32+17;
	static final int SPARE_50= 32+18;
	
	static final int SAG_I= 32+19;
	
	static final int BRIGHT_I= 32+20;
	
	static final int SPARE_55= 32+23;
	
	static final int SPARE_56= 32+24;
	
	/**
	 * Byte 53 stores the pedal parameter as an offset from PARAM_BASE_I, not as an absolute index.
	 */
	static final int PEDAL_INDEX_I= 32+21;
	
	static final int AMPLIFIER= 16;
	
	//FLAGS
	static final int VOLUME_B= (1 << 0);
	/**
	 * One bit per parameter. These flags are AmpParam.id, so setParam, getParam and updateData
	 * take a flag such as MIDDLE_B (1<<5), not a byte index.
	 */
	static final int GAIN_B= (1 << 1);
	static final int GAIN2_B= (1 << 2);
	static final int MASTER_B= (1 << 3);
	
	static final int TREBLE_B= (1 << 4);
	static final int MIDDLE_B= (1 << 5);
	static final int BASS_B= (1 << 6);
	static final int PRESENCE_B= (1 << 7);
	static final int CUT_B= (1 << 8);
	static final int DEPTH_B= (1 << 9);
	static final int BIAS_B= (1 << 10);
	static final int BLEND_B= (1 << 11);
	
	static final int SPARE_44_B= (1 << 12);
	static final int SPARE_45_B= (1 << 13);
	static final int SPARE_46_B= (1 << 14);
	static final int GATE_B= (1 << 15);
	static final int THRESHOLD_B= (1 << 16);
	
	static final int CABINET_B= (1 << 17);
	static final int SPARE_50_B= (1 << 18);
	
	static final int SAG_B= (1 << 19);
	
	static final int BRIGHT_B= (1 << 20);
	
	static final int AMP_MODEL_B= (1 << 22);
	
	
	
	static final int AMP_MODEL_I= 16 ;
	
	
	static final int STANDARD_AMP= 115;         //0x73
	
	//UPDATE VALUES
	static final  int UPDATE_UNIQUE_VALUE = 7;
	
	
	private static final String TAG="AMP";

	public enum AmpType{
				
		/**
		 * Arguments follow the constructor: id, the code stored at byte 16, label, the value for
		 * bytes 44–46, byte 50, byte 54, knobs, and series bits that getAmpNames and
		 * getAmpNamesCursor test against their filter.
		 */
		AMP_STUDIO_PREAMP(AMP_STUDIO_PREAMP_ID,241,"Studio Pre-amp",4,13,0,163955,Mustang.MV2),
		AMP_57_CHAMP(AMP_57_CHAMP_ID,124,"'57 Champ",12,12,0,689267,Mustang.MVX),
		AMP_57_DELUXE(AMP_57_DELUXE_ID,103,"'57 Deluxe",1,1,0,689267,Mustang.MVX),
		AMP_57_TWIN(AMP_57_TWIN_ID,246,"'57 Twin",4,14,0,689395,Mustang.MV2),
		AMP_59_BASSMAN(AMP_59_BASSMAN_ID,100,"'59 Bassman",2,2,0,691443,Mustang.MVX),
		AMP_65_PRINCETON(AMP_65_PRINCETON_ID,106,"'65 Princeton",4,4,0,689267,Mustang.MVX),
		AMP_65_DELUXE_REVERB(AMP_65_DELUXE_REVERB_ID,83,"'65 Deluxe Reverb",3,3,0,689267,Mustang.MVX),
		AMP_65_TWIN_REVERB(AMP_65_TWIN_REVERB_ID,117,"'65 Twin Reverb",5,5,0,1737843,Mustang.MVX),
		AMP_60S_THRIFT(AMP_60S_THRIFT_ID,249,"'60s Thrift",4,15,0,689267,Mustang.MV2),
		AMP_BRITISH_WATTS(AMP_BRITISH_WATTS_ID,255,"British Watts",4,17,0,689403,Mustang.MV2),
		AMP_BRITISH_60S(AMP_BRITISH_60S_ID,97,"British '60s",7,7,0,1738107,Mustang.MVX),
		AMP_BRITISH_70S(AMP_BRITISH_70S_ID,121,"British '70s",11,11,0,691443,Mustang.MVX),
		AMP_BRITISH_80S(AMP_BRITISH_80S_ID,94,"British '80s",9,9,0,689403,Mustang.MVX),
		AMP_BRITISH_COLOUR(AMP_BRITISH_COLOUR_ID,252,"British Colour",4,16,0,689275,Mustang.MV2),
		AMP_SUPER_SONIC(AMP_SUPER_SONIC_ID,114,"SuperSonic",6,6,0,689279,Mustang.MVX),
		AMP_AMERICAN_90S(AMP_AMERICAN_90S_ID,93,"American '90s",10,10,0,689403,Mustang.MVX),
		AMP_METAL_2000(AMP_METAL_2000_ID,109,"Metal 2000",8,8,0,689403,Mustang.MVX);
		
		
		public final int b44_45_46;
		
		public final int b50;
		public final int b54;
		
		public final int knobs;
		/**
		 * Codes above 127 are stored as negative bytes, e.g. 241 as -15, so lookups must mask with
		 * 0xFF or compare as bytes to match.
		 */
		public final int code;
		String label;
		public int id;
		public final int series;
		
		AmpType(int id_,int code_,String label_,int b44_45_46_,int b50_,int b54_,int knobs_,int series_){
			
			id=id_;
			code=code_;
			label=label_;
			b44_45_46=b44_45_46_;
			
			b50=b50_;
			b54=b54_;
			knobs=knobs_;
			series=series_;
			index=0;

		}
		/**
		 * Not fixed per model: getAmpNames renumbers it for each series filter (-1 outside it), and
		 * it stays 0 until that runs.
		 */
		public int index;
	};
	
	public enum AmpParam{
		
		
		
		/**
		 * Arguments: flag id, byte index, label, and the update value sent in updateData packets;
		 * the shorter constructors default defValue to 128 and options to "".
		 */
		VOLUME(VOLUME_B,VOLUME_I,"Volume",12),
		GAIN(GAIN_B,GAIN_I,"Gain",12),
		GAIN2(GAIN2_B,GAIN2_I,"Gain2",12),
		MASTER(MASTER_B,MASTER_I,"Master",12),
		
		TREBLE(TREBLE_B,TREBLE_I,"Treble",12),
		MIDDLE(MIDDLE_B,MIDDLE_I,"Middle",12),
		BASS(BASS_B,BASS_I,"Bass",12),
		PRESENCE(PRESENCE_B,PRESENCE_I,"Presence",12),
		CUT(CUT_B,CUT_I,"Cut",12),
		DEPTH(DEPTH_B,DEPTH_I,"Depth",12),
		BIAS(BIAS_B,BIAS_I,"Bias",13,128,"range:-50,50,%d%%,1;"),
		BLEND(BLEND_B,BLEND_I,"Blend",12),
		GATE(GATE_B,GATE_I,"Gate",144,0,"options:Off,Low,Mid,High,Max,Custom"),
		THRESHOLD(THRESHOLD_B,THRESHOLD_I,"Threshold",134),
		CABINET(CABINET_B,CABINET_I,"Cabinet",142,0,"options:Off,'57 Deluxe,Bassman,'65 Deluxe,'65 Princeton,Champ,4x12M,2x12C,4x12G,'65 Twin,4x12V,Supersonic 2x12,Supersonic 1x12"),
		SAG(SAG_B,SAG_I,"Sag",143,1,"options:Less,Match,More"),
		BRIGHT(BRIGHT_B,BRIGHT_I,"Bright",141,0,"options:On,Off"),
		
		MODEL(AMP_MODEL_B,AMP_MODEL_I,"Model",12);
		
		
		public final int id;
		public final int updv;
		public final int defValue;
		
		public final  int index;
		public final String label;
		
		public final String options;
		
		
		AmpParam(int id_,int index_,String label_,int updv_){
		
			this(id_,index_,label_,updv_,128,"");
		}
		
		AmpParam(int id_,int index_,String label_,int updv_,int defValue_){
			
			this(id_,index_,label_,updv_,defValue_,"");
		}
		
		AmpParam(int id_,int index_,String label_,int updv_,int defValue_,String options_){
			
			index=index_;
			id=id_;
			label=label_;
			updv=updv_;
			defValue=defValue_;
			options=options_;
		}
		
		/**
		 * Splits options on ':' and ';' into key/value token pairs and returns the comma-separated
		 * values of every pair whose key equals the argument. GATE with "options" yields six
		 * entries, Off through Custom; an unmatched key or empty options gives an empty list.
		 */
		public ArrayList<String> getOptions(String locale){
			ArrayList<String>ret=new ArrayList<String>();
			
			  StringTokenizer st = new StringTokenizer(options, ":;");
		      while (st.hasMoreTokens()) {
		    	  String lang=st.nextToken();
		    	  String options=st.nextToken();
		    	  if(lang.equals(locale)){

		    		  StringTokenizer sto = new StringTokenizer(options, ",");

		    		  while (sto.hasMoreTokens()){

		    			  ret.add(sto.nextToken());
		    		  }
		    	  }
		      }
			return ret;
		}
		
		
	};
	
	
	
	
	
	
	
	
	/**
	 * Only bytes 0–6 are set. Byte 16 stays 0, which matches no AmpType code, so getAmpType() and
	 * getAmpName return null until setAmpType or decode supplies a model.
	 */
	public Amplifier(){
	
		mData[0]=0x1C;
		mData[1]=1;
		mData[2]=5;
		mData[3]=0x00;
		mData[4]=0x5D;
		mData[5]=0x00;
		mData[6]=1;
		
	}
	
/**
 * Copies into this instance's own array, so the two blocks change independently; the listener list
 * is not copied and starts empty.
 */
public Amplifier(Amplifier amp){
		
		
		for(int i=0;i<amp.mData.length;i++) {
			mData[i]= amp.mData[i];
		}
		
	}


	/**
	 * Replaces mData with a fresh array filled from the buffer's current position, advancing it by
	 * 64. Fewer than 64 remaining bytes raise BufferUnderflowException, and listeners are not
	 * notified.
	 */
	public boolean decode(ByteBuffer data,int modifier){
		
		mData=new byte[AMPLIFIER_DATA_PACKET_SIZE];
		data.get(mData,0,AMPLIFIER_DATA_PACKET_SIZE);
		
		return true;
		
		
	}

	/**
	 * Sets byte 1 to 3 (the default constructor writes 1) and returns the live array, so later
	 * changes on either side are shared.
	 */
	public byte[]savedata(){
		
		mData[1]=3;
		return mData;
	}
	
	
	/**
	 * Example: aux[5]=5, aux[9]=0, aux[10]=0x40 sets index 37 (MIDDLE) to 0x40 and notifies
	 * listeners. Byte 10 is used only when byte 9 is zero, and an offset of 32 or more points past
	 * the 64-byte block and throws.
	 */
	public int decodeUpdate(ByteBuffer data) {

		byte[]aux=new byte[AMPLIFIER_DATA_PACKET_SIZE];
		
		data.get(aux, 0, AMPLIFIER_DATA_PACKET_SIZE);
		// byte 5 holds the parameter offset from PARAM_BASE_I
		int param_index=PARAM_BASE_I+(aux[5]&0xFF);
		setParamByIndex(param_index,aux[9]!=0x00?aux[9]:aux[10], true);
		
		return param_index;
	}


	/**
	 * param_id is a flag. Example: MIDDLE_B finds index 37, so bytes 5 and 6 get 5, byte 7 gets 12
	 * and byte 3 the model code. Because updv is 12, a stored 200 becomes
	 * Preset.magic_values[100], whose low and high bytes go to 9 and 10. An unknown flag leaves
	 * paramtoupdate null and throws.
	 */
	public byte []updateData(int param_id){
		
		byte packet[]={(byte)0x05,(byte)0xc3,(byte)0x02,(byte)0xFF,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x0c,(byte)0x00,(byte)0x00,(byte)0x00};//length 11
		
		AmpParam paramtoupdate=Amplifier.getAmpParamById(param_id);
		
		
		int value=mData[paramtoupdate.index]&0xFF;
			
		//PREAMPS HAVE 256 STEPS
		if(paramtoupdate.updv==13||paramtoupdate.updv==12)value=Preset.magic_values[value/2];//128 to 256
		
			
		packet[3]=mData[Amplifier.AMPLIFIER];
		packet[5]=packet[6]=(byte) (paramtoupdate.index-Amplifier.PARAM_BASE_I);//Notify value for knobs...
		packet[7]=(byte) paramtoupdate.updv;
			
		packet[9]=(byte)(value&0xFF);
		packet[10]=(byte)(value>>8);
				
		return packet;

	}

	/**
	 * Returns the unsigned model code (0–255), not AmpType.id.
	 */
	public int getAmpId(){
		
		return mData[Amplifier.AMPLIFIER]&0xFF;

	}

	
	/**
	 * Writes without notifying listeners; an unknown flag throws NullPointerException.
	 */
	public void setParam(int param_id, byte value){
		
		AmpParam param=getAmpParamById(param_id);
		
		setParamByIndex(param.index,value, false);
	}
	
	public byte getParam(int param_id){
		
		AmpParam param=getAmpParamById(param_id);
		
		return getParamByIndex(param.index);
		
	}
	
	
	
	/**
	 * Returns the stored offset, while getPedalParamValue adds 32 back. Example:
	 * setPedalParamValue(37) stores 5, so this returns 5 and getPedalParamValue returns 37.
	 */
	public byte getPedalParamIndex(){
		
		return mData[Amplifier.PEDAL_INDEX_I];
		
	}
	
	public void setPedalParamValue(int value){
		
		mData[Amplifier.PEDAL_INDEX_I]=(byte)(value-PARAM_BASE_I);
	}
	
	/**
	 * Only the low 8 bits of slot are kept, replacing the 0x5D the default constructor writes.
	 */
	public void setSlot(int slot){
		
		
		mData[4]=(byte)slot;
	}
	
	public byte getPedalParamValue(){
		
		return (byte)((mData[Amplifier.PEDAL_INDEX_I]&0xFF)+PARAM_BASE_I);
		
	}
	
	
	/**
	 * Indexes 0–63 are valid and anything else throws ArrayIndexOutOfBoundsException; listeners
	 * are matched on this absolute byte index.
	 */
	@Override
	public void setParamByIndex(int index, byte value, boolean notify){
		
		mData[index] = value;
		
		if (notify) {
			Log.d(TAG,"Amplifier notify update listeners:"+toString());
			notifyUpdateListeners(index, value);
		}
		
	}



	@Override
	public byte getParamByIndex(int index) {
		return mData[index];
		
	}


	
	
	
	
	
	public static AmpParam getAmpParamById(int id) {

		
		for (AmpParam a : AmpParam.values()) {
			if (a.id == id) {
				return a;
			}
		}

		return null;

	}
	
	
	/**
	 * Returns the first constant in declaration order, so 34 gives GAIN2 and 39 gives PRESENCE,
	 * never BLEND or CUT; 16 gives MODEL.
	 */
	public static AmpParam getAmpParam(int index) {

		for (AmpParam a:AmpParam.values()) {
			if (a.index == index) {
				return a;
			}
		}

		return null;

	}
	
	public static String getAmpParamName(int index) {
		
		for (AmpParam a:AmpParam.values()) {
			if (a.index == index) {
				return new String(a.label);
			}
		}
		
		return null;
		
	}
	
	/**
	 * Label match ignores case, so "cut" returns 39; a null name throws.
	 */
	public static int getAmpParamIndex(String name){
		
		for (AmpParam a:AmpParam.values()) {
			if (name.equalsIgnoreCase(a.label)) {
				return a.index;
			}
		}
		
		return -1;

	}
	
	/**
	 * Works like AmpParam.getOptions but appends " <" to the entry at position param_index&0xFF.
	 * Example: GATE, "options", 2 marks "Mid <", while a byte -1 becomes 255 and marks nothing.
	 * With no entries, default_options itself is returned.
	 */
	public static ArrayList<String> getAmpParamOptions(AmpParam param,String locale,ArrayList<String> default_options,int param_index){
		
		ArrayList<String>ret=new ArrayList<String>();
		
		StringTokenizer st = new StringTokenizer(param.options, ":;");
	      while (st.hasMoreTokens()) {
	    	  String lang=st.nextToken();
	    	  String options=st.nextToken();
	    	  if(lang.equals(locale)){

	    		  StringTokenizer sto = new StringTokenizer(options, ",");

	    		  while (sto.hasMoreTokens()){

	    			  String opt=sto.nextToken();
	    			  
	    			  if(ret.size()==(param_index&0xFF))opt=opt.concat(" <");
	    			  ret.add(opt);
	    			  
	    		  }
	    	  }
	      }
		
	      return ret.size()!=0?ret:default_options;
		
		
	}
	
	public static AmpType getAmpTypeById(int id){
		
		for (AmpType a : AmpType.values()) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
		
	}
	
	/**
	 * Compares as int, so the code must be passed unsigned: 241 finds the Studio Pre-amp, but
	 * (byte)241 widened to -15 finds nothing.
	 */
	public static AmpType getAmpTypeByCode(int code){
		
		
		for (AmpType a : AmpType.values()) {
			if (a.code == code) {
				return a;
			}
		}
		
		return null;
	}
	
	public static int getAmpTypeId(AmpType type){
		
		return type.id;
		
	}
	
	public static int getAmpTypeIndex(AmpType type){
		
		return type.index;
		
	}
	
	/**
	 * Rows follow enum order for models whose series shares a bit with the filter, and the
	 * selected id gets " <". Unlike getAmpNames, it leaves AmpType.index untouched.
	 */
	public static  MatrixCursor getAmpNamesCursor(int series,int selected_id){
		MatrixCursor ret;
		
		String[] columns = new String[] {"_id", "name" };
		ret=new MatrixCursor(columns);
		
		for(AmpType a:AmpType.values()){
			
			if(a.label.length()>0&&(a.series&series)!=0){
				
				String label=a.label;
				
				if(a.id==selected_id)label=label.concat(" <");
				
				ret.addRow(new Object[]{a.id,label});
	
			}
			
		}
		
		
		
		
		return ret;
		
	}
	
	/**
	 * Renumbers AmpType.index in enum order over the matching models and sets -1 on the others.
	 * getAmpType(int) and getAmpIndex read these shared values, so they reflect the last call.
	 */
	public static ArrayList<String> getAmpNames(int series){
		
		ArrayList<String>ret=new ArrayList<String>();
		
		int index=0;
		
		for(AmpType a:AmpType.values()){
			
			if(a.label.length()>0&&((a.series&series)!=0)){
				
				a.index=index++;
				ret.add(a.label);
				
			}
			else a.index=-1;
			
		}
		
		return ret;
	}
	
	
	public String getAmpName(int series){
		
		for (AmpType amp:AmpType.values()) {
			if (amp.code==(mData[AMPLIFIER]&0xFF)) {
				return new String(amp.label);
			}
		}
		
		return null;

	}
	
	/**
	 * Reads the index set by the last getAmpNames call. An unknown code returns 0, the same as the
	 * first listed model, and a model outside that filter returns -1.
	 */
	public int getAmpIndex(int code){
		
		for (AmpType a : AmpType.values()) {
			if (a.code == code) {
				return a.index;
			}
		}
		
		
		return 0;
	}
	
	
	/**
	 * Before any getAmpNames call every index is 0, so getAmpType(0) returns AMP_STUDIO_PREAMP;
	 * afterwards -1 returns the first model outside the last filter.
	 */
	public AmpType getAmpType(int index){
		
		for(AmpType a:AmpType.values()){
			
			if(a.index==index)return a;
			
		}
		
		return null;
	}
	
	/**
	 * Compares as signed bytes, so (byte)241 matches code 241. An int argument such as
	 * getAmpType(5) picks the index overload instead, so cast to byte to look up by code.
	 */
	public AmpType getAmpType(byte code){
		
		for(AmpType a:AmpType.values()){
			
			if(code==(byte)a.code)return a;
		}
		
		return null;
		
	}

	public AmpType getAmpType(){
		
		return getAmpType(mData[AMPLIFIER]);
		
	}

	/**
	 * A null type changes nothing. Example: AMP_57_TWIN writes 246 to byte 16, 4 to bytes 44–46,
	 * 14 to byte 50 and 0 to byte 54. Parameter bytes are left alone and listeners are not
	 * notified.
	 */
	public void setAmpType(AmpType type){
		
		if(type!=null){
			mData[AMPLIFIER]=(byte)type.code;
			mData[SPARE_44]=mData[SPARE_45]=mData[SPARE_46]=(byte)type.b44_45_46;
			mData[SPARE_50]=(byte)type.b50;
			mData[54]=(byte)type.b54;
		}
		
	}
	

	/**
	 * Keys join the model label, with spaces turned into '_' and quotes and parentheses removed,
	 * to the parameter name: "'65 Deluxe Reverb" gives "65_Deluxe_Reverb_GAIN". Values are stored
	 * unsigned (0–255) and commit writes synchronously. If byte 16 matches no model, getAmpName
	 * returns null and this throws.
	 */
	public void saveAmpDefaults(SharedPreferences.Editor editor) {
		
		String name=Amplifier.this.getAmpName(Mustang.MVX).replace(" ","_").replace("'","").replace("(","").replace(")","");
		
		saveAmpDefault(editor,VOLUME_I,name,"VOLUME");
		saveAmpDefault(editor,GAIN_I,name,"GAIN");
		saveAmpDefault(editor,GAIN2_I,name,"GAIN2");
		saveAmpDefault(editor,MASTER_I,name,"MASTER");
		saveAmpDefault(editor,TREBLE_I,name,"TREBLE");
		saveAmpDefault(editor,MIDDLE_I,name,"MIDDLE");
		
		saveAmpDefault(editor,BASS_I,name,"BASS");
		saveAmpDefault(editor,PRESENCE_I,name,"PRESENCE");
		
		saveAmpDefault(editor,CUT_I,name,"CUT");
		saveAmpDefault(editor,DEPTH_I,name,"DEPTH");
		saveAmpDefault(editor,BIAS_I,name,"BIAS");
		saveAmpDefault(editor,BLEND_I,name,"BLEND");
		
		saveAmpDefault(editor,GATE_I,name,"GATE");
		saveAmpDefault(editor,THRESHOLD_I,name,"THRESHOLD");
		saveAmpDefault(editor,CABINET_I,name,"CABINET");
		saveAmpDefault(editor,SAG_I,name,"SAG");
		saveAmpDefault(editor,BRIGHT_I,name,"BRIGHT");

		
		editor.commit();
		
		Log.i(TAG,String.format("Saving defaults for %s",name));
		
	}
	
/**
 * The cast keeps the low 8 bits, so a saved 200 and the signed default -56 give the same byte.
 */
private void loadAmpDefault(SharedPreferences preferences, int index,String amp,String param,int default_) {

		String pname = String.format("%s_%s", amp,param);
		mData[index] = (byte) preferences.getInt(pname, default_);
	}
	
	private void saveAmpDefault(SharedPreferences.Editor editor, int index,String amp,String name) {
		
				
		String pname=String.format("%s_%s",amp,name);
		editor.putInt(pname,mData[index]&0xFF);
		
	}

	
	/**
	 * Each default is the current byte, so a missing key leaves that byte as it was.
	 */
	public void loadAmpDefaults(SharedPreferences preferences) {

		String name=Amplifier.this.getAmpName(Mustang.MVX).replace(" ","_").replace("'","").replace("(","").replace(")","");
		
		loadAmpDefault(preferences,VOLUME_I,name,"VOLUME",mData[VOLUME_I]);
		loadAmpDefault(preferences,GAIN_I,name,"GAIN",mData[GAIN_I]);
		loadAmpDefault(preferences,GAIN2_I,name,"GAIN2",mData[GAIN2_I]);
		loadAmpDefault(preferences,MASTER_I,name,"MASTER",mData[MASTER_I]);
		loadAmpDefault(preferences,TREBLE_I,name,"TREBLE",mData[TREBLE_I]);
		loadAmpDefault(preferences,MIDDLE_I,name,"MIDDLE",mData[MIDDLE_I]);
		
		loadAmpDefault(preferences,BASS_I,name,"BASS",mData[BASS_I]);
		loadAmpDefault(preferences,PRESENCE_I,name,"PRESENCE",mData[PRESENCE_I]);
		
		// CUT shares its index with PRESENCE
		loadAmpDefault(preferences,CUT_I,name,"CUT",mData[CUT_I]);
		loadAmpDefault(preferences,DEPTH_I,name,"DEPTH",mData[DEPTH_I]);
		loadAmpDefault(preferences,BIAS_I,name,"BIAS",mData[BIAS_I]);
		// Loaded after GAIN2 into the same byte 34, so the BLEND key's value is the one kept.
		loadAmpDefault(preferences,BLEND_I,name,"BLEND",mData[BLEND_I]);
		
		loadAmpDefault(preferences,GATE_I,name,"GATE",mData[GATE_I]);
		loadAmpDefault(preferences,THRESHOLD_I,name,"THRESHOLD",mData[THRESHOLD_I]);
		loadAmpDefault(preferences,CABINET_I,name,"CABINET",mData[CABINET_I]);
		loadAmpDefault(preferences,SAG_I,name,"SAG",mData[SAG_I]);
		loadAmpDefault(preferences,BRIGHT_I,name,"BRIGHT",mData[BRIGHT_I]);
				
	}
	
}
