/*
 * Models one amp preset as a 64-byte header packet plus separate amplifier, four effect, pedal and
 * tuner objects. Incoming packets go through decode, which reads a 16-bit command and a section
 * byte, hands the buffer to the matching section object, and records each section seen in mFlags.
 * Outgoing traffic runs the other way: write sends each selected section's savedata and then the
 * header, update sends one short parameter packet, and apply sends a bare two-byte command. Header
 * byte 4 holds the slot and bytes 16 to 47 the name.
 */
package com.valririx.remuda;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

// GSP: command aka section to get/set
public class Preset {
	protected static final String TAG = "preset";
	/**
	 * Full packet length; decode copies or skips whole packets of this size, and write sends every
	 * section packet at this length.
	 */
	static final int PRESET_DATA_PACKET_SIZE = 64;
	/**
	 * Length of the short packets sent by update.
	 */
	static final int PRESET_UPDATE_PACKET_SIZE = 11;

	static final byte GSP_NONE = 0;
	static final byte GSP_NOCOLLAPSE = 0;
	/**
	 * Section ids carried in GSP_UPD_TYPE packets: 2 is the amplifier and 3 to 6 are effect slots
	 * 0 to 3.
	 */
	static final byte GSP_UPD_TYPE_AMP = 2;
	static final byte GSP_UPD_TYPE_FX0 = 3;
	static final byte GSP_UPD_TYPE_FX1 = 4;
	static final byte GSP_UPD_TYPE_FX2 = 5;
	static final byte GSP_UPD_TYPE_FX3 = 6;

	/**
	 * Bit flags, one bit per section, combined into masks for decode, write and update and
	 * recorded in mFlags.
	 */
	static final byte GSP_NAME = 1;
	static final byte GSP_AMP = 2;
	// fx chain order defines index
	static final byte GSP_FX0 = 4;
	static final byte GSP_FX1 = 8;
	static final byte GSP_FX2 = 16;
	static final byte GSP_FX3 = 32;
	static final byte GSP_PEDAL = 64;
	// commands
	static final short GSP_SEL_PRESET_TYPE = 0x1c01;
	static final short GSP_SEL_DSP_TYPE = 0x1c03;
	static final short GSP_UPD_TYPE = 0x0501;
	// binary mask of available sections
	static final byte[] GSP_FX = { GSP_FX0, GSP_FX1, GSP_FX2, GSP_FX3 };
	/**
	 * Equals 60, the four effect bits together.
	 */
	static final byte GSP_FX_ALL = GSP_FX0 | GSP_FX1 | GSP_FX2 | GSP_FX3;
	/**
	 * GSP_MIN is 63, every section bit except GSP_PEDAL; GSP_ALL sets all sixteen bits.
	 */
	static final char GSP_ALL = 0xffff;
	static final char GSP_MIN = 63;

	// all the sections are here Exp1 is pedal
	public boolean changed = true;
	/**
	 * decode sets updated whenever it applies a GSP_UPD_TYPE packet to a section; nothing in this
	 * class clears it.
	 */
	public boolean updated = true;
	/**
	 * Collects the bit of every section id decode has seen in a select packet, whether or not that
	 * section was actually decoded.
	 */
	public int mFlags;
	/**
	 * Header packet: bytes 0-1 a command code, byte 2 a section id, byte 4 the slot, byte 6
	 * compared with 1 for mCurrent, bytes 16-47 the zero-padded name.
	 */
	public byte[] mData = new byte[PRESET_DATA_PACKET_SIZE];
	public Amplifier mAmplifier;
	public Effect mEffects[];
	public Exp1 mPedal;
	public Tuner mTuner;

	/**
	 * Set by decode from header byte 6 when a slot-0 name packet is decoded.
	 */
	public boolean mCurrent = false;

	/**
	 * Ascending table running from 0 to 65535, the full unsigned 16-bit range.
	 */
	static int[] magic_values = { 0, 481, 874, 1267, 1660, 2141, 2665, 4063,
			4107, 4762, 5461, 6029, 6554, 6903, 7296, 8126, 8214, 8651, 9044,
			9350, 9787, 10355, 10748, 12190, 12452, 13107, 13588, 14068, 14374,
			14811, 15204, 16340, 16427, 16864, 17389, 17913, 18350, 18699,
			19136, 20360, 20491, 21015, 21627, 22020, 22500, 22937, 23462,
			24554, 24641, 25209, 25646, 26258, 26738, 27219, 27699, 28661,
			28704, 29185, 29753, 30233, 30801, 31151, 31632, 32767, 32899,
			33335,
			33816, 34340, 34821, 35214, 35738, 36743, 36874, 37486, 38010,
			38622,
			39059, 39452, 39758, 40850, 41025, 41549, 42030, 42467, 42991,
			43472, 43865, 44957, 45088, 45569, 45962, 46442, 46923, 47447,
			47928, 49151, 49239, 49807, 50462, 50986, 51336, 51816, 52341,
			53171, 53258, 53608, 54001, 54438, 54918, 55486, 56011, 57321,
			57409,
			57889, 58326, 58850, 59375, 59768, 60292, 61428, 61559, 62477,
			62826, 63307, 63962, 64486, 65098, 65535 };

	/**
	 * Near-evenly spaced steps from 0 to 65535.
	 */
	static int[] effect_values = { 0, 485, 971, 1456, 1942, 2427, 2913, 3398,
			3884, 4369, 4854, 5340, 5825, 6311, 6796, 7282, 7767, 8253, 8738,
			9223, 9709, 10194, 10680, 11165, 11651, 12136, 12622, 13107, 13592,
			14078, 14563, 15049, 15534, 16020, 16505, 16991, 17476, 17961,
			18447, 18932, 19418, 19903, 20389, 20874, 21360, 21845, 22330,
			22816, 23301, 23787, 24272, 24758,
			25243, 25729, 26214, 26699, 27185,
			27670, 28156, 28641, 29127, 29612,
			30098, 30583, 31068, 31554, 32039,
			32525, 33010, 33496, 33981, 34467,
			34952, 35437, 35923, 36408, 36894,
			37379, 37865, 38350, 38836, 39321,
			39806, 40292, 40777, 41263, 41748,
			42234, 42719, 43205, 43690, 44175,
			44661, 45146, 45632, 46117, 46603,
			47088, 47574, 48059, 48544, 49030,
			49515, 50001, 50486, 50972, 51457,
			51943, 52428, 52913, 53399, 53884,
			54370, 54855, 55341, 55826, 56312,
			56797, 57282, 57768, 58253, 58739,
			59224, 59710, 60195, 60681, 61166,
			61651, 62137, 62622, 63108, 63593,
			64079, 64564, 65050,
			65535 };

	public Preset() {
		// Seeds the first eight header bytes and leaves the rest zero; byte 4 makes getSlot return
		// 93 until setSlot or decode replaces it.
		byte pre[] = { 28, 1, 4, 0, 93, 0, 1, 0 };
		for (int i = 0; i < pre.length; i++)
			mData[i] = pre[i];
		mAmplifier = new Amplifier();
		// The order here fixes the index used everywhere else: 0 stomp, 1 mod, 2 delay, 3 reverb,
		// matching GSP_FX0 to GSP_FX3 and section ids 6 to 9.
		mEffects = new Effect[4];
		mEffects[0] = new Effect(Effect.FAMILY_STOMP);
		mEffects[1] = new Effect(Effect.FAMILY_MOD);
		mEffects[2] = new Effect(Effect.FAMILY_DELAY);
		mEffects[3] = new Effect(Effect.FAMILY_REVERB);
		mPedal = new Exp1();
		mTuner = new Tuner();
		mFlags = 0;
	}

	/**
	 * Deep copy of the header and every section; mFlags, changed, updated and mCurrent are not
	 * copied and keep their field defaults. Expects p.mData to be at most 64 bytes long.
	 */
	public Preset(Preset p) {
		for (int i = 0; i < p.mData.length; i++)
			mData[i] = p.mData[i];
		mAmplifier = new Amplifier(p.mAmplifier);
		mEffects = new Effect[4];
		mEffects[0] = new Effect(p.mEffects[0]);
		mEffects[1] = new Effect(p.mEffects[1]);
		mEffects[2] = new Effect(p.mEffects[2]);
		mEffects[3] = new Effect(p.mEffects[3]);
		mPedal = new Exp1(p.mPedal);
		mTuner = new Tuner(p.mTuner);
	}

	/**
	 * Reads the command with absolute gets, so the buffer position moves only when a branch copies
	 * packet bytes or a section decoder reads. decodeSection is a mask of section bits, and only
	 * matching sections are decoded. Returns true only for a select packet whose section byte is
	 * 0.
	 */
	public boolean decode(ByteBuffer bytes, int decodeSection) {
		short code = bytes.getShort(bytes.position() + 0);
		byte section = bytes.get(bytes.position() + 2);
		byte slot = bytes.get(bytes.position() + 3);
		// Cleared first so that every path except GSP_NOCOLLAPSE returns false.
		changed = false;

		switch (code) {
		case GSP_SEL_DSP_TYPE:
		case GSP_SEL_PRESET_TYPE:
			// section ids as sent by the amp
			switch (section) {
			case GSP_NOCOLLAPSE:
				changed = true;
				break;
			// Section ids sent by the amp map onto the bit flags: 4 name, 5 amplifier, 6 to 9
			// effects 0 to 3, 10 pedal.
			case 4:
				mFlags |= GSP_NAME;
				// The header is replaced only for slot 0; the whole packet, command bytes
				// included, becomes the new mData and the buffer advances 64 bytes.
				if ((slot == 0) && ((decodeSection & GSP_NAME) > 0)) {
					mData = new byte[PRESET_DATA_PACKET_SIZE];
					bytes.get(mData, 0, PRESET_DATA_PACKET_SIZE);
					mCurrent = mData[6] == 1;
				}
				break;
			case 5:
				// The flag is set even when the mask skips decoding.
				mFlags |= GSP_AMP;
				if ((decodeSection & GSP_AMP) > 0)
					mAmplifier.decode(bytes, decodeSection);
				break;
			case 6:
				mFlags |= GSP_FX0;
				if ((decodeSection & GSP_FX0) > 0)
					mEffects[0].decode(bytes, decodeSection);
				break;
			case 7:
				mFlags |= GSP_FX1;
				if ((decodeSection & GSP_FX1) > 0)
					mEffects[1].decode(bytes, decodeSection);
				break;
			case 8:
				mFlags |= GSP_FX2;
				if ((decodeSection & GSP_FX2) > 0)
					mEffects[2].decode(bytes, decodeSection);
				break;
			case 9:
				mFlags |= GSP_FX3;
				if ((decodeSection & GSP_FX3) > 0)
					mEffects[3].decode(bytes, decodeSection);
				break;
			case 10:
				mFlags |= GSP_PEDAL;
				if ((decodeSection & GSP_PEDAL) > 0)
					mPedal.decode(bytes, decodeSection);
				break;
			default:
				// Unknown section ids are consumed so the buffer moves past the packet.
				byte[] unsupported = new byte[PRESET_DATA_PACKET_SIZE];
				bytes.get(unsupported, 0, PRESET_DATA_PACKET_SIZE);
				break;
			}
			break;
		case GSP_UPD_TYPE:
			switch (section) {
			// Update packets reach only the amplifier and effects; any other section id, the
			// pedal's included, falls through unread.
			case GSP_UPD_TYPE_AMP:
				mAmplifier.decodeUpdate(bytes);
				updated = true;
				break;
			case GSP_UPD_TYPE_FX0:
				mEffects[0].decodeUpdate(bytes);
				updated = true;
				break;
			case GSP_UPD_TYPE_FX1:
				mEffects[1].decodeUpdate(bytes);
				updated = true;
				break;
			case GSP_UPD_TYPE_FX2:
				mEffects[2].decodeUpdate(bytes);
				updated = true;
				break;
			case GSP_UPD_TYPE_FX3:
				mEffects[3].decodeUpdate(bytes);
				updated = true;
				break;
			}
			break;
		// Tuner packets go to the tuner and never report a change.
		case Tuner.TUNER_CMD_TYPE:
		case Tuner.TUNER_DATA_TYPE:
			mTuner.decode(bytes, 0);
			changed = false;
			break;
		default:
			// Unknown commands are consumed and logged as hex.
			byte[] unknown = new byte[PRESET_DATA_PACKET_SIZE];
			bytes.get(unknown, 0, PRESET_DATA_PACKET_SIZE);
			Log.d("UNKP", Util.bytesToHex(unknown, 0, PRESET_DATA_PACKET_SIZE));
			break;
		}

		return changed;
	}

	public byte[] savedata() {
		// Byte 2, which decode reads as the section id, becomes 3, the low byte of 0x1c03. Returns
		// the live array, not a copy.
		mData[2] = GSP_SEL_DSP_TYPE & 0xff;
		return mData;
	}

	// * Preset * //
	public void apply(Mustang amp) {
		// Only the two bytes 0x1c and 0x03 are sent.
		byte[] buffer = new byte[] {
				(byte) (Preset.GSP_SEL_DSP_TYPE >> 8),
				(byte) (Preset.GSP_SEL_DSP_TYPE & 0xFF) };
		amp.writeReport(buffer, 2, 100);
	}

	/**
	 * Each section bit is checked separately, so one mask can send several packets, in the order
	 * amplifier, effects 0 to 3, pedal. The header goes last, after a 100 ms pause; an interrupt
	 * during the pause only prints a trace and writing continues.
	 */
	public void write(Mustang amp, int section) {
		if ((section & Preset.GSP_AMP) > 0)
			amp.writeReport(mAmplifier.savedata(), PRESET_DATA_PACKET_SIZE, 100);
		if ((section & Preset.GSP_FX0) > 0)
			amp.writeReport(mEffects[0].savedata(), PRESET_DATA_PACKET_SIZE, 100);
		if ((section & Preset.GSP_FX1) > 0)
			amp.writeReport(mEffects[1].savedata(), PRESET_DATA_PACKET_SIZE, 100);
		if ((section & Preset.GSP_FX2) > 0)
			amp.writeReport(mEffects[2].savedata(), PRESET_DATA_PACKET_SIZE, 100);
		if ((section & Preset.GSP_FX3) > 0)
			amp.writeReport(mEffects[3].savedata(), PRESET_DATA_PACKET_SIZE, 100);
		if ((section & Preset.GSP_PEDAL) > 0) {
			amp.writeReport(mPedal.savedata(), PRESET_DATA_PACKET_SIZE, 100);
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if ((section & Preset.GSP_NAME) > 0) // name
		{
			amp.writeReport(savedata(), PRESET_DATA_PACKET_SIZE, 100);
		}
	}

	/**
	 * Unlike write, the else-if chain sends at most one packet: the first set bit in the order
	 * amplifier, effects 0 to 3, pedal. With a mask of GSP_AMP | GSP_FX1 only the amplifier update
	 * goes out, and GSP_NAME alone sends nothing.
	 */
	public void update(Mustang amp, int section, int id) {
		if ((section & Preset.GSP_AMP) > 0)
			amp.writeReport(mAmplifier.updateData(id), PRESET_UPDATE_PACKET_SIZE, 100);
		else if ((section & Preset.GSP_FX0) > 0)
			amp.writeReport(mEffects[0].updateData(id), PRESET_UPDATE_PACKET_SIZE, 100);
		else if ((section & Preset.GSP_FX1) > 0)
			amp.writeReport(mEffects[1].updateData(id), PRESET_UPDATE_PACKET_SIZE, 100);
		else if ((section & Preset.GSP_FX2) > 0)
			amp.writeReport(mEffects[2].updateData(id), PRESET_UPDATE_PACKET_SIZE, 100);
		else if ((section & Preset.GSP_FX3) > 0)
			amp.writeReport(mEffects[3].updateData(id), PRESET_UPDATE_PACKET_SIZE, 100);
		else if ((section & Preset.GSP_PEDAL) > 0) {
			amp.writeReport(mPedal.updateData(id), PRESET_UPDATE_PACKET_SIZE, 100);
		}
	}

	/**
	 * Reads at most length bytes from offset, stopping early at a zero byte or at the end of the
	 * array; each byte becomes one char by a signed cast. With offset 16 and length 32 it reads
	 * mData[16..47].
	 */
	public String bytesToString(byte[] value, int offset, int length) {
		String res;
		res = new String("");
		for (int i = 0; (i < value.length - offset) && (i < length); i++) {
			if (value[i + offset] == 0)
				break;
			res = res.concat(Character.toString((char) value[i + offset]));
		}
		return res;
	}

	public String getDecoratedName(Mustang mustang, boolean nameFirst) {
		int  slot = getSlot();
		String name = getName();
		String slotStr;
		// Model "I" shows slots as a bank letter and a number: for slot 10, 10 % 8 = 2 gives 'C'
		// and 10 / 8 + 1 = 2, so "C2". Other models show two digits, so slot 5 becomes "05".
		if (mustang.mDeviceModel.equals("I"))
			slotStr = String.format("%C%d", (slot % 8) + 'A', slot / 8 + 1);
		else
			slotStr = String.format("%02d", slot);
		
		// Both layouts start with a space and differ only in which part comes first.
		if (nameFirst)
			return String.format(" %s - %s", name, slotStr);
		else				
			return String.format(" %s - %s", slotStr, name);
	}
	
	public String getName() {
		if (mData != null)
			return bytesToString(mData, 16, 32);
		else
			return new String("undefined");
	}

	/**
	 * Writes up to 32 characters into bytes 16..47, taking byte i of the default-charset encoding
	 * for character i. It then zero-fills the rest so a shorter name leaves no old tail. Returns
	 * this for chaining.
	 */
	public Preset setName(String name) {
		if (mData != null) {
			int i = 0;
			for (i = 0; i < name.length() && i < 32; i++)
				mData[i + 16] = name.getBytes()[i];
			while (i < 32)
				mData[i++ + 16] = 0;
		}
		return this;
	}

	/**
	 * Masked to an unsigned value, 0..255.
	 */
	public int getSlot() {
		if (mData != null)
			return 0xff & mData[4];
		else
			return 0;
	}

	/**
	 * Only the low byte goes into the header, so 300 is stored as 44, while each section receives
	 * the full int; the tuner is not given the slot.
	 */
	public Preset setSlot(int slot) {
		if (mData != null)
			mData[4] = (byte) (slot & 0xff);
		mAmplifier.setSlot(slot);
		mEffects[0].setSlot(slot);
		mEffects[1].setSlot(slot);
		mEffects[2].setSlot(slot);
		mEffects[3].setSlot(slot);
		mPedal.setSlot(slot);
		return this;
	}

	public void dump() {
		Log.d("DMP", Util.bytesToHex(mData, 0, PRESET_DATA_PACKET_SIZE));
		mAmplifier.dump();
		mEffects[0].dump();
		mEffects[1].dump();
		mEffects[2].dump();
		mEffects[3].dump();
		mPedal.dump();
	}

	public Amplifier.AmpType getAmpType() {
		// The amp type is looked up from the amplifier's data at index Amplifier.AMPLIFIER.
		return mAmplifier.getAmpType(mAmplifier.mData[Amplifier.AMPLIFIER]);
	}

	public byte getAmpParam(int param) {
		return mAmplifier.getParam(param);
	}

	/**
	 * Compares the header, amplifier and four effect arrays byte by byte; the pedal, the tuner and
	 * the flag fields play no part.
	 */
	public boolean equals(Preset p) {
		return Arrays.equals(mData, p.mData)
				&& Arrays.equals(mAmplifier.mData, p.mAmplifier.mData)
				&& Arrays.equals(mEffects[0].mData, p.mEffects[0].mData)
				&& Arrays.equals(mEffects[1].mData, p.mEffects[1].mData)
				&& Arrays.equals(mEffects[2].mData, p.mEffects[2].mData)
				&& Arrays.equals(mEffects[3].mData, p.mEffects[3].mData);
	}

}
