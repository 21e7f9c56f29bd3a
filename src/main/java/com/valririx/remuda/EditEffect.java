/*
 * Builds the editing panel for one effect: it inflates a layout, fills a type selector with the
 * effect names for the effect's family and the amp's device series, and fills a collapsible table
 * with controls for the current type's parameters. When the user picks a new type in the selector,
 * the inner listener updates the effect and the amp, saves the preset, and rebuilds the table.
 * Each parameter control reports changes both to this object, which saves the values to activity
 * preferences, and to the outer listener. create must run first, because it assigns the layout,
 * the table, the selector and the preference key that the other methods use.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;

import java.util.ArrayList;

public class EditEffect implements ParamListener.ParamChangeListener {
    /**
     * Holds only a starting value; create replaces it with the type looked up from curType.
     */
    Effect.FxType mCurFxType = Effect.FxType.FXT_FENDER_65;
    Activity mActivity;
    Effect mEffect;
    Mustang mAmp;
    ParamListener.ParamChangeListener mListener;
    ViewGroup mLayout;
    ParamSpinner mFxTypeSelector;
    TableLayout mTable;
    /**
     * Records whether the parameter table is expanded; showParams saves it under mShowParamsKey.
     */
    boolean mShowParams;
    String mShowParamsKey;

    public EditEffect(Activity activity, Effect effect, Mustang amp, ParamListener.ParamChangeListener listener) {
        mActivity = activity;
        mEffect = effect;
        mAmp = amp;
        mListener = listener;
    }

    public View create(String label, String tag, int curType) {
        mCurFxType = Effect.getFXTypeById(curType);
        mLayout = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.edit_dsp_scrap,
                null);
        mLayout.setTag(tag);
        mTable = (TableLayout) mLayout.findViewById(R.id.dsp_params);

        MatrixCursor cur = Effect.getFXNamesCursor(mEffect.effectFamily,
                mAmp.mDeviceSeries, -1);
        mFxTypeSelector = new ParamSpinner(mActivity, mLayout,
                new EffectParamListener(mAmp, this, curType));
        mFxTypeSelector.create((ViewGroup) mLayout.findViewById(R.id.edit_dsp_selector),
                label, cur);
        // The selector's "action" button acts as the expand/collapse toggle; it is tinted, and its
        // clicks flip mShowParams.
        ImageButton ib = (ImageButton) mFxTypeSelector.getLayout().findViewWithTag("action");
        ib.setColorFilter(0xffff00ff);
        ib = (ImageButton) mFxTypeSelector.getLayout().findViewWithTag("action");
        ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mShowParams = !mShowParams;
                showParams(mShowParams);
            }
        });
        mShowParamsKey = "showParams_" + tag;
        // Defaults to true, so a panel with no saved state opens expanded; the key includes the
        // tag, so each panel keeps its own state.
        mShowParams = new Prefs(mActivity).getPref(mShowParamsKey, true);
        showParams(mShowParams);
        // Must come after mTable is assigned, since rows are added to it.
        setupParameters(mCurFxType);
        return mLayout;
    }

    /**
     * Hides or shows only the toggle button; the table keeps whatever visibility it already has.
     */
    public void hideCollapse(boolean hide) {
        View v = mFxTypeSelector.getLayout().findViewWithTag("action");
        v.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Saves the state before changing views, then finds the table by going up two parents from the
     * button, so this depends on how the layout is nested; expanded means the button is rotated
     * -180, collapsed means 0.
     */
    protected void showParams(boolean shown) {
        View ib = mFxTypeSelector.getLayout().findViewWithTag("action");
        new Prefs(mActivity).setPref(mShowParamsKey, shown);
        if (shown) {
            ib.setRotation(-180);
            ((ViewGroup) ((ViewGroup) ib.getParent()).getParent()).findViewById(R.id.dsp_params)
                    .setVisibility(View.VISIBLE);
        }
        else {
            ib.setRotation(0);
            ((ViewGroup) ((ViewGroup) ib.getParent()).getParent()).findViewById(R.id.dsp_params)
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Only parameters with a non-empty label get a row, in order p1 to p6; for example, a type
     * that labels only p1 and p2 gets two rows.
     */
    protected void setupParameters(Effect.FxType fxType) {
        // Drop all update listeners before the parameter rows are rebuilt.
        mEffect.removeUpdateListener(null, -1);
        // Clears the old rows so that switching types does not leave the previous type's controls
        // in the table.
        mTable.removeAllViews();
        if (fxType.p1.label.length() > 0) {
            setupParameter(mTable, fxType.p1, Effect.PARAM1);
        }
        if (fxType.p2.label.length() > 0) {
            setupParameter(mTable, fxType.p2, Effect.PARAM2);
        }
        if (fxType.p3.label.length() > 0) {
            setupParameter(mTable, fxType.p3, Effect.PARAM3);
        }
        if (fxType.p4.label.length() > 0) {
            setupParameter(mTable, fxType.p4, Effect.PARAM4);
        }
        if (fxType.p5.label.length() > 0) {
            setupParameter(mTable, fxType.p5, Effect.PARAM5);
        }
        if (fxType.p6.label.length() > 0) {
            setupParameter(mTable, fxType.p6, Effect.PARAM6);
        }
    }

    private class EffectParamListener extends ParamListener {

        EffectParamListener(Mustang amp, Object obj, int paramIndex) {
            super(amp, obj, paramIndex);
        }

        /**
         * Reports the current type as its ordinal, cast to a byte.
         */
        public byte getParamValue() {
            Effect.FxType cur = EditEffect.this.mEffect.getFXType();
            return (byte) cur.ordinal();
        }

        public void onParamChanged() {
            mCtrl.setValue(getParamValue());
        }

        /**
         * The order matters: the type is set first, then its saved defaults are loaded, the effect
         * is switched off on the amp only for FXT_NONE, the preset is saved, and the rows are
         * rebuilt for the new type.
         */
        public void onControlChanged(boolean applyChange) {
            Effect.FxType newType = Effect.getFXTypeById(mCtrl.getValue());
            EditEffect.this.mEffect.setFXType(newType);
            EditEffect.this.mEffect.loadFXDefaults(EditEffect.this.mActivity.getPreferences(0), newType);
            // The amp's effect index is the family minus FAMILY_BASE_INDEX.
            mAmp.activateEffect(EditEffect.this.mEffect.effectFamily - Effect.FAMILY_BASE_INDEX,
                    newType.ordinal() == Effect.FxType.FXT_NONE.ordinal() ? false : true);
            mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, EditEffect.this.mEffect.getFlag());
            ((EditEffect) mObj).setupParameters(newType);
            // The assignment also sets the stored flag to true, so a type change always leaves the
            // table expanded and saves that state.
            EditEffect.this.showParams(mShowParams = true);
        }
    }

    /**
     * Picks the control by how many options the parameter has: three or more give a spinner, one
     * or two give radio buttons, and none gives a seek bar. For example, two options produce a
     * radio row.
     */
    private void setupParameter(TableLayout table, Effect.FxParam param, int paramIndex) {
        ArrayList<String> options = param.getOptions("options");
        ParamSpinner spinner;
        ParamRadio radio;
        ParamSeekBar seekbar;
        if (options.size() > 0) {
            if (options.size() >= 3) {
                spinner = new ParamSpinner(mActivity, table, new ParamListener(mAmp,
                        mEffect, paramIndex));
                spinner.create(R.layout.param_spinner, param.label,
                        Util.getSimpleMatrixCursor(options, -1));
                // Registers the control with the effect for this parameter index; setupParameters
                // removes these registrations before rebuilding.
                mEffect.addUpdateListener(spinner, paramIndex);
                spinner.getParamListener().addParamChangeListener(this);
                spinner.getParamListener().addParamChangeListener(mListener);
            }
            else {
                radio = new ParamRadio(mActivity, table, new ParamListener(mAmp,
                        mEffect, paramIndex));
                radio.create(R.layout.param_radio, param.label, options);
                mEffect.addUpdateListener(radio, paramIndex);
                radio.getParamListener().setParamChangeListener(this);
                radio.getParamListener().addParamChangeListener(mListener);
            }
        }
        else {
            seekbar = new ParamSeekBar(mActivity, table, new ParamListener(mAmp,
                    mEffect, paramIndex));
            seekbar.create(R.layout.param_seekbar, param.label);
            mEffect.addUpdateListener(seekbar, paramIndex);
            seekbar.getParamListener().setParamChangeListener(this);
            seekbar.getParamListener().addParamChangeListener(mListener);
        }
    }

    @Override
    public void onParamValueSet(ParamControl control, Object object, int param, byte value) {
        // Ignores its arguments and saves the whole current type into the same activity
        // preferences (mode 0) that onControlChanged reads with loadFXDefaults.
        mEffect.saveFXDefaults(mActivity.getPreferences(0).edit(), mEffect.getFXType());
    }
}
