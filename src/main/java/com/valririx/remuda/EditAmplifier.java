/*
 * Builds the amplifier editor panel: a spinner for choosing the amp type above a table of
 * parameter controls, with an action button that collapses or opens the table. The button's state
 * is remembered in Prefs per tag. create must run before showParams, hideCollapse or
 * setupParameters, because they rely on the views it stores. setupParameters clears the old rows
 * and update listeners, then adds one control per parameter the type supports. Each control is
 * registered with the Amplifier for updates and with the change listener. Choosing a new type
 * through AmplifierParamListener sets it on the Amplifier, saves the preset, rebuilds the table
 * and opens it.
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

public class EditAmplifier
{
    static final String TAG = "editamp";

    Activity mActivity;
    Mustang mAmp;
    Amplifier mAmplifier;
    ParamListener.ParamChangeListener mListener;
    ViewGroup mLayout;
    TableLayout mTable;
    Amplifier.AmpType mCurAmpType;
    ParamSpinner mTypeSelector;
    boolean mShowParams;
    /**
     * Holds "showParams_" plus the panel's tag, so each tag keeps its own open/closed state.
     */
    String mShowParamsKey;

    public EditAmplifier ( Activity activity, Amplifier amplifier, Mustang amp,
                           ParamListener.ParamChangeListener listener)
    {
        super();
        mActivity = activity;
        // mAmp is the shared MainActivity.amp, and mAmplifier is the Amplifier of that amp's
        // current preset.
        mAmp = MainActivity.amp;
        mAmplifier = mAmp.mPreset.mAmplifier;
        mListener = listener;
    }

    public View create ( String title, String tag, int curtype)
    {
        // get the current amp type
        mCurAmpType = Amplifier.getAmpTypeById(curtype);

        LayoutInflater inflater = mActivity.getLayoutInflater();
        mLayout = (ViewGroup)inflater.inflate(R.layout.edit_dsp_scrap, null);
        mLayout.setTag(tag);
        mTable = (TableLayout)mLayout.findViewById(R.id.dsp_params);

        MatrixCursor c = Amplifier.getAmpNamesCursor(mAmp.mDeviceSeries, -1);

        // The selector's listener receives this EditAmplifier as its object; onControlChanged
        // casts it back to rebuild the table.
        mTypeSelector = new ParamSpinner( mActivity, mLayout,
                new AmplifierParamListener(mAmp, this, curtype));
        mTypeSelector.create(
                (ViewGroup)mLayout.findViewById(R.id.edit_dsp_selector), title, c);

        // let people open or close the parameter fields using the action button
        ImageButton button = (ImageButton)mTypeSelector.getLayout().findViewWithTag("action");
        button.setColorFilter(0xffff00ff);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle param visibility
                mShowParams = !mShowParams;
                showParams(mShowParams);
            }
        });
        mShowParamsKey = "showParams_" + tag;
        // The table defaults to open when no value is stored; showParams writes the state back
        // immediately.
        mShowParams = new Prefs(mActivity).getPref(mShowParamsKey, true);
        showParams(mShowParams);

        setupParameters(mCurAmpType);

        return mLayout;
    }

    /**
     * Rotates the action button (-180 degrees when open, 0 when closed) and sets dsp_params to
     * visible or gone. It stores the state in Prefs on every call, including the first call from
     * create.
     */
    protected void showParams ( boolean show )
    {
        ImageButton button = (ImageButton)mTypeSelector.getLayout().findViewWithTag("action");

        Prefs prefs = new Prefs(mActivity);
        prefs.setPref(mShowParamsKey, show);

        if (show) {
            // set rotation to open
            button.setRotation(-180f);

            ViewGroup container = (ViewGroup)button.getParent();
            // dsp_params has to be inside the button's grandparent view; with different nesting,
            // findViewById would return null here.
            container = (ViewGroup)container.getParent();
            View layout = container.findViewById(R.id.dsp_params);
            layout.setVisibility(View.VISIBLE);
        }
        else {
            // set rotation to closed
            button.setRotation(0f);

            ViewGroup container = (ViewGroup)button.getParent();
            container = (ViewGroup)container.getParent();
            View layout = container.findViewById(R.id.dsp_params);
            // GONE rather than INVISIBLE, so the collapsed table takes up no space.
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Affects only the toggle button; the table keeps whatever visibility it had.
     */
    public void hideCollapse(boolean hide)
    {
        ImageButton button = (ImageButton)mTypeSelector.getLayout().findViewWithTag("action");
        button.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void setupParameters( Amplifier.AmpType amptype )
    {
        // add the parameters
        int[] params = {
                Amplifier.BRIGHT_B, Amplifier.GAIN_B, Amplifier.VOLUME_B, Amplifier.TREBLE_B, Amplifier.MIDDLE_B, Amplifier.BASS_B, Amplifier.GAIN2_B, Amplifier.SAG_B, Amplifier.BIAS_B, Amplifier.GATE_B, Amplifier.CABINET_B, Amplifier.PRESENCE_B, Amplifier.MASTER_B, Amplifier.CUT_B, Amplifier.BLEND_B
        };
        TableLayout table = (TableLayout)mLayout.findViewById(R.id.dsp_params);

        // The spinners' starting selections are read from this copy of the amp's preset.
        Preset p = new Preset(mAmp.mPreset);  // make a clean preset copy

        //=================================================
        // Clear existing listeners
        //-------------------------------------------------
        mAmplifier.removeUpdateListener(null, -1);

        //=================================================
        // Clear previously active parameters
        //-------------------------------------------------
        while( table.getChildCount() > 0 ) {
            // Removes the first row until none remain, so the table is empty before the new type's
            // controls go in.
            table.removeViewAt(0);
        }

        //=================================================
        // Add parameters in the order listed in the "params" array
        //-------------------------------------------------
        for (int i = 0; i < params.length; i++) {
            Amplifier.AmpParam param = Amplifier.getAmpParamById(params[i]);
            // knobs is a bit mask of the controls a type has, tested against each param's id. For
            // example, when knobs shares no bit with the id of the SAG_B param, no Sag row is
            // added.
            if ((amptype.knobs & param.id) == 0) {
                continue;      // this param doesn't apply to this amp type
            }

            // filter the options
            ArrayList<String> list = param.getOptions( "options" );

            // The option count picks the control: 0 options give a seek bar, 1 or 2 give radio
            // buttons, and 3 or more give a spinner.
            if (list.size() == 0) {
                // no options: use a seek bar
                ParamSeekBar ps = new ParamSeekBar(mActivity, table,
                        new ParamListener(mAmp, mAmplifier, param.id));
                ps.create(R.layout.param_seekbar, param.label);
                Log.d(TAG, "adding update listener:" + param.index);
                // Update listeners are keyed by param.index, while the ParamListener is built with
                // param.id.
                mAmplifier.addUpdateListener(ps, param.index);
                // Every new control also forwards its changes to mListener.
                ps.getParamListener().addParamChangeListener(mListener);
            } else if (list.size() >= 3) {
                // spinners for three or more options
                ParamSpinner ps = new ParamSpinner(mActivity, table,
                        new ParamListener(mAmp, mAmplifier, param.id));
                ps.create(R.layout.param_spinner, param.label, Util.getSimpleMatrixCursor(list, p.getAmpParam(param.id)));
                mAmplifier.addUpdateListener(ps, param.index);
                ps.getParamListener().addParamChangeListener(mListener);
            } else {
                // otherwise, radio buttons
                ParamRadio pr = new ParamRadio(mActivity, table,
                        new ParamListener(mAmp, mAmplifier, param.id));
                pr.create(R.layout.param_radio, param.label, list);
                mAmplifier.addUpdateListener(pr, param.index);
                pr.getParamListener().addParamChangeListener(mListener);
            }
        }
    }

    /**
     * Listener for the type selector; its value is an AmpType id rather than a raw parameter byte.
     */
    private class AmplifierParamListener extends ParamListener
    {
        AmplifierParamListener(Mustang mustang, Object obj, int paramId)
        {
            super(mustang, obj, paramId);
        }

        @Override
        public byte getParamValue()
        {
            // Reads the type code byte at offset AMPLIFIER, masks it with 0xff to read it
            // unsigned, and maps it to an AmpType. An unknown code yields 0.
            Amplifier.AmpType atype = Amplifier.getAmpTypeByCode(0xff & EditAmplifier.this.mAmplifier.mData[Amplifier.AMPLIFIER]);
            if (atype != null) {
                return (byte)atype.id;
            }
            return 0;
        }

        @Override
        public void onParamChanged()
        {
            mCtrl.setValue(getParamValue());
        }

        @Override
        public void onControlChanged(boolean applyChange)
        {
            // determine which option was selected
            Amplifier.AmpType type = Amplifier.getAmpTypeById(mCtrl.getValue());
            Log.d("ParamListener", "Amp:" + type.label);
            EditAmplifier.this.mAmplifier.setAmpType(type);
            // Saves the whole current preset to its own slot synchronously, with Preset.GSP_AMP,
            // before the table is rebuilt.
            mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, Preset.GSP_AMP);

            EditAmplifier ea = (EditAmplifier)mObj;
            // Rebuilds the rows because each type supports a different set of knobs.
            ea.setupParameters(type);

            // Forces the table open and stores that in Prefs, so a collapsed panel opens after a
            // type change.
            showParams(mShowParams = true);
        }

    }  // end: private class AmplifierParamListener extends ParamListener
}
