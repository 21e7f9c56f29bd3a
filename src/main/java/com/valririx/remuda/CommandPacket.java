/*
 * Builds and reads a 64-byte command frame: byte 0 holds a fixed header marker, byte 1 the command
 * code, and zero-terminated string parameters start at byte 4.
 */
package com.valririx.remuda;

public class CommandPacket {

    static final int CMD_HEADER = 0;
    static final int COMMAND = 1; // Size 1
    private byte[] mData;

    // Command packet parameters.
    static final int CMD_PARAM_BASE = 4;

    // Command codes.
    static final int CMD_PLAY_SONG = 1;
    static final int CMD_STOP_SONG = 2;

    public CommandPacket() {
        mData = new byte[64];
        mData[CMD_HEADER] = (byte)-2;
    }

    public void setCommand(int cmd) {
        mData[COMMAND] = (byte)cmd;
    }

    public int getCommand() {
        // Masking gives 0 to 255, so a code stored above 127 reads back unchanged.
        return mData[COMMAND] & 255;
    }

    public byte[] getData() {
        return mData;
    }

    /**
     * With offset 0 it writes at most 59 bytes into indexes 4 to 62, then a 0 at the next index,
     * so the terminator lands no later than index 63.
     */
    public void setParamString(int offset, String s) {
        if (mData != null) {
            int i;

            offset += CMD_PARAM_BASE;
            for (i=0;i<s.length() && i < ((64-1)-offset);++i) {
                mData[offset+i] = s.getBytes()[i];
            }
            mData[offset+i] = (byte)0;
        }
    }

    public String getParamString(int offset) {
        offset += CMD_PARAM_BASE;
        String s = "";

        for (int i = 0; i < ((64-1)-offset); ++i) {
            if (mData[offset+i] == 0) {
                break;
            } else {
                s = s.concat(Character.toString((char) mData[offset+i]));
            }
        }
        return s;
    }
}
