package com.valririx.remuda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB amplifier (model 4: 24 presets, model 5: 100 presets). It keeps every
 * slot as seven 64-byte sections (name, amp, four effects, pedal) plus the edited current preset,
 * answers the 64-byte reports the app sends from that state, and can send what the amp sends
 * unasked: a knob turned on the amp and tuner notes. The shadows in this folder carry the reports.
 */
public class AmpStandIn {
    /** The amp the next opened USB connection talks to. */
    static AmpStandIn plugged;

    final int model;
    /** Firmware date in the version report, "Mon dd yyyy". */
    String firmware = "Mar 26 2012";
    int loads = 0;

    private final byte[][][] mSlots;
    private final byte[][] mEdit = new byte[7][];
    private int mCurrent = 0;
    private boolean mTuner = false;
    private final LinkedBlockingQueue<byte[]> mOut = new LinkedBlockingQueue<>();

    AmpStandIn(int model) {
        this.model = model;
        mSlots = new byte[model == 5 ? 100 : 24][7][];
        ArrayList<Amplifier.AmpType> amps = new ArrayList<>();
        for (Amplifier.AmpType a : Amplifier.AmpType.values())
            if ((a.series & Mustang.MV1) != 0)
                amps.add(a);
        for (int s = 0; s < mSlots.length; s++) {
            for (int id = 4; id <= 10; id++)
                mSlots[s][id - 4] = section(id, s);
            Amplifier.AmpType a = amps.get(s % amps.size());
            byte[] amp = mSlots[s][1];
            amp[16] = (byte) a.code;
            amp[44] = amp[45] = amp[46] = (byte) a.b44_45_46;
            amp[50] = (byte) a.b50;
            amp[54] = (byte) a.b54;
            for (int k = 32; k < 40; k++)
                amp[k] = (byte) (40 + 2 * s + 16 * (k - 32));
            setName(mSlots[s][0], String.format("%s %02d", a.label, s));
            for (int f = 0; f < 4; f++)
                setEffect(mSlots[s][2 + f], f, s + f);
        }
        select(0);
    }

    private static byte[] section(int id, int slot) {
        byte[] b = new byte[64];
        b[0] = 0x1c;
        b[1] = 0x01;
        b[2] = (byte) id;
        b[4] = (byte) slot;
        b[6] = 1;
        return b;
    }

    private static void setName(byte[] b, String name) {
        byte[] n = name.getBytes();
        for (int i = 0; i < 32; i++)
            b[16 + i] = i < n.length ? n[i] : 0;
    }

    // A real effect of the family at chain position pos; every other one is switched off.
    private static void setEffect(byte[] b, int pos, int pick) {
        ArrayList<Effect.FxType> family = new ArrayList<>();
        for (Effect.FxType t : Effect.FxType.values())
            if (t.family == Effect.FAMILY_STOMP + pos && (t.series & Mustang.MV1) != 0)
                family.add(t);
        Effect.FxType t = family.get(pick % family.size());
        b[16] = (byte) t.code;
        b[17] = (byte) t.subType;
        b[18] = (byte) pos;
        b[22] = (byte) (pick % 2);
        Effect.FxParam[] p = {t.p1, t.p2, t.p3, t.p4, t.p5, t.p6};
        for (int i = 0; i < 6; i++)
            b[32 + i] = (byte) p[i].defValue;
    }

    /** A report from the app. */
    synchronized void receive(byte[] r) {
        int type = ((r[0] & 0xff) << 8) | (r[1] & 0xff);
        if (type == 0x00c3) {
            byte[] v = new byte[64];
            v[0] = 0x01;
            v[2] = 2;
            v[3] = 2;
            byte[] d = firmware.getBytes();
            System.arraycopy(d, 0, v, 4, Math.min(12, d.length));
            send(v);
        } else if (type == 0xffc1) {
            loads++;
            for (int s = 0; s < mSlots.length; s++) {
                byte[] name = mSlots[s][0].clone();
                name[6] = (byte) (s == mCurrent ? 1 : 0);
                send(name);
                send(mSlots[s][1].clone());
            }
            sendCurrent();
            if (model == 5) {
                // Model 5 sends two more sections with the current preset; the app reads past them.
                send(section(11, mCurrent));
                send(section(12, mCurrent));
            }
            send(new byte[]{(byte) 0xff, 0x01});
        } else if (r[0] == 0x1c && r[2] == 1) {
            select(r[4] & 0xff);
            sendCurrent();
            send(new byte[]{0x1c, 0x01, 0x00});
        } else if (r[0] == 0x1c && r[2] == 3) {
            int slot = r[4] & 0xff;
            for (int i = 0; i < 7; i++) {
                mSlots[slot][i] = mEdit[i].clone();
                mSlots[slot][i][4] = (byte) slot;
            }
            System.arraycopy(r, 16, mSlots[slot][0], 16, 32);
        } else if (r[0] == 0x1c && r[2] >= 5 && r[2] <= 10) {
            mEdit[r[2] - 4] = r.clone();
            mEdit[r[2] - 4][1] = 0x01;
        } else if (type == 0x05c3 && r[2] >= 2 && r[2] <= 6) {
            int value = (r[9] & 0xff) | (r[10] & 0xff) << 8;
            int updv = r[7] & 0xff;
            boolean knob = r[2] == 2 ? (updv == 12 || updv == 13) : updv < 0x80;
            if (knob) {
                // A 16-bit knob value is one of 128 steps; the step is kept as a byte (step * 2).
                int step = 0;
                while (step < 127 && Preset.magic_values[step + 1] <= value)
                    step++;
                value = step * 2;
            }
            mEdit[r[2] + 3 - 4][32 + (r[5] & 0xff)] = (byte) value;
        } else if (r[0] == 0x0a) {
            mTuner = r[2] == 1;
            send(new byte[]{0x0a, 0x01, (byte) (mTuner ? 1 : 0)});
        }
    }

    private void select(int slot) {
        mCurrent = slot;
        for (int i = 0; i < 7; i++)
            mEdit[i] = mSlots[slot][i].clone();
    }

    private void sendCurrent() {
        byte[] name = mEdit[0].clone();
        name[6] = 1;
        send(name);
        for (int i = 1; i < 7; i++)
            send(mEdit[i].clone());
    }

    private void send(byte[] r) {
        mOut.add(Arrays.copyOf(r, 64));
    }

    /** The next report for the app, or null when none comes within the timeout. */
    byte[] next(int timeout) {
        try {
            return mOut.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /** A knob turned on the amp: section 5 (amp) or 6-9 (effects), byte index 32 and up. */
    synchronized void turnKnob(int section, int index, int value) {
        mEdit[section - 4][index] = (byte) value;
        send(new byte[]{0x05, 0x01, (byte) (section - 3), mEdit[section - 4][16], 0,
                (byte) (index - 32), (byte) (index - 32), 0x0c, 0, 0, (byte) value});
    }

    /** A note the tuner hears, sent while the tuner is on: note 0 is A, cents -128..127. */
    synchronized void playNote(int note, int cents) {
        if (mTuner)
            send(new byte[]{0x0b, 0x01, (byte) note, (byte) cents});
    }

    /** True once the app has read every report sent so far. */
    boolean drained() {
        return mOut.isEmpty();
    }

    synchronized int current() {
        return mCurrent;
    }

    synchronized boolean tunerOn() {
        return mTuner;
    }

    /** A stored section (4 name, 5 amp, 6-9 effects, 10 pedal) of a slot, as a copy. */
    synchronized byte[] slot(int slot, int section) {
        return mSlots[slot][section - 4].clone();
    }

    /** A section of the current preset as edited, as a copy. */
    synchronized byte[] edit(int section) {
        return mEdit[section - 4].clone();
    }

    synchronized String name(int slot) {
        return new String(mSlots[slot][0], 16, 32).trim();
    }

    /** Renames a stored preset, as done on the amp itself. */
    synchronized void rename(int slot, String name) {
        setName(mSlots[slot][0], name);
    }
}
