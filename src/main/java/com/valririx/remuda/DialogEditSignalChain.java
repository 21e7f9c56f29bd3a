package com.valririx.remuda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

////////////////////////////////////////////////////////////////////////////////
//
//  Class:      DialogEditSignalChain
//
//  Description: Dialog for editing signal chain with drag & drop
//
////////////////////////////////////////////////////////////////////////////////

public class DialogEditSignalChain extends DialogFragment implements View.OnDragListener, View.OnLongClickListener, View.OnTouchListener {
    private static final String TAG = "SIGNALCHAIN";
    /**
     * Every callback passes 60 as mask. onOK receives the edited mPreset, onCancel the instance
     * held in mOriginal, and onUpdate fires after each drop with the edited mPreset.
     */
    public static interface  DialogEditSignalChainListener {
        public void onOK(Preset p, int mask);
        public void onCancel(Preset p, int mask);
        public void onUpdate(Preset p, int mask);
    }

    public View          mLayout;
    private Preset       mPreset;
    private Preset       mOriginal;
    private MainActivity       mActivity;
    private String             mPrompt;
    private String             mPosLabel;
    private String             mNegLabel;
    private DialogEditSignalChainListener mListener;
    private AlertDialog        mDialog;

    /**
     * The framework re-creates fragments through a public no-arg constructor. This one leaves
     * mPreset and mListener unset.
     */
    public DialogEditSignalChain() {}


    public DialogEditSignalChain(String prompt, Preset preset, String pos, String neg, DialogEditSignalChainListener listen) {
        mPrompt = prompt;
        mPreset = preset;
        mPosLabel = pos;
        mNegLabel = neg;
        mListener = listen;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mLayout  = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_signal_chain, null);
        mActivity = (MainActivity) getActivity();
        // Only the buttons end the dialog, as they alone call the listener.
        setCancelable(false);

        // Keep the keyboard hidden
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Taken before setupControls or any drop touches mPreset, so Cancel can hand back this
        // instance instead of the edited mPreset.
        mOriginal = new Preset(mPreset);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mLayout)
                .setTitle(mPrompt)
                .setPositiveButton(mPosLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the OK event back to the activity
                        mListener.onOK(mPreset, Preset.GSP_FX_ALL);
                    }
                })
                .setNegativeButton(mNegLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the Cancel event back to the activity
                        mListener.onCancel(mOriginal, Preset.GSP_FX_ALL);
                    }
                });

        setupControls(mLayout);
        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This only runs if the activity handles configuration changes itself. Orientations other
        // than landscape or portrait leave the chain layout as it is.
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            LinearLayout signal_chain = (LinearLayout) mLayout.findViewById(R.id.signal_chain);

            signal_chain.setOrientation(LinearLayout.HORIZONTAL);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            LinearLayout signal_chain = (LinearLayout)mLayout.findViewById(R.id.signal_chain);

            signal_chain.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Builds one scrap per effect and places it before or after the amp according to the slot
     * stored in mData[18]. Scraps already in the chain are removed first, so calling this again
     * does not duplicate them.
     */
    private final void setupControls(View v) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup      ampl =  v.findViewById(R.id.signal_chain_amp);
        ViewGroup      chain =  v.findViewById(R.id.signal_chain);

        ampl.setOnLongClickListener(this);
        ampl.setOnDragListener(this);

        // Index i runs over mEffects in the same order as familyNames, effectTags,
        // effectImageResIDs and effectImageColors.
        for(int i=0;i<4;i++) {
            Effect      fx = mPreset.mEffects[i];
            ViewGroup scrap = chain.findViewWithTag(effectTags[i]);

            if(scrap!=null)
                chain.removeView((View) scrap.getParent());

            scrap = (ViewGroup)inflater.inflate(R.layout.dialog_edit_signal_chain_scrap, null);

            TextView tv = scrap.findViewById(R.id.signal_chain_item_label);
            ImageView iv = scrap.findViewById(R.id.signal_chain_item_image);

            tv.setText(familyNames[i]);
            iv.setImageResource(effectImageResIDs[i]);
            iv.setColorFilter(effectImageColors[i]);

            scrap.setOnLongClickListener(this);
            scrap.setOnDragListener(this);

            // The id is a single bit (4, 8, 16 or 32), which the drop handler decodes back to the
            // effect index.
            scrap.setId(effectTags[i]);

            // The slot is read unsigned, e.g. a stored (byte)0xFF gives 255, which counts as after
            // the amp.
            int ptchOrder = fx.mData[Effect.SIGNAL_CHAIN_POS] & 0xff;

            scrap.setTag(ptchOrder);

            // Just figure out where to attach the scrap...

            if(ptchOrder < 4) {
                // Layouts below amp...
                // Effects are visited in index order, not slot order, so each scrap is put in
                // front of the nearest higher slot before the amp that is already placed; if there
                // is none, the scrap goes directly before the amp.
                View nextScrap = null;
                for (int n = ptchOrder + 1; nextScrap == null && n < 4; n++)
                    nextScrap = chain.findViewWithTag(n);
                if(nextScrap!=null)
                    chain.addView(scrap,chain.indexOfChild(nextScrap));
                else {
                    chain.addView(scrap,chain.indexOfChild(chain.findViewById(R.id.signal_chain_amp)));
                }
            }
            else {
                View nextScrap = null;
                for (int n = ptchOrder + 1; nextScrap == null && n < 8; n++)
                    nextScrap = chain.findViewWithTag(n);

                // After the amp the same rule applies, except that with no following slot the
                // scrap is appended at the end.
                if(nextScrap!=null)
                    chain.addView(scrap,chain.indexOfChild(nextScrap));
                else
                    chain.addView(scrap);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Start dragging as soon as the view is touched
        ClipData data = ClipData.newPlainText("signal_chain_element", "");

        v.setAlpha(0.5f);

        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);

        // startDragAndDrop replaced startDrag from API 24. DRAG_FLAG_GLOBAL allows the drag to
        // cross windows, whereas the long-click path passes 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            v.startDrag(data, shadowBuilder, v, View.DRAG_FLAG_GLOBAL);
        else
            v.startDragAndDrop(data, shadowBuilder, v, View.DRAG_FLAG_GLOBAL);

        return(true);
    }

    // Called when a long click occurs on scrap element...
    @Override
    public boolean onLongClick(View v) {
        // The label must be "signal_chain_element", because onDrag accepts nothing else.
        ClipData data = ClipData.newPlainText("signal_chain_element", "");
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            v.startDrag(data, shadowBuilder, v, 0);
        else
            v.startDragAndDrop(data, shadowBuilder, v, 0);
        return(true);
    }

    // Defines the one method for the interface, which is called when the View is dragged or dropped
    @Override
    public boolean onDrag(View v, DragEvent event) {
        boolean consumed = false;

        // Defines a variable to store the action type for the incoming event
        final int action = event.getAction();
        // This is the view passed to startDrag. It is null for drags started in another app.
        final View draggingView = (View) event.getLocalState();


        String label;

        if (event.getClipDescription() == null)
            label = "";
        else
            label = event.getClipDescription().getLabel().toString();

        if(draggingView!=null)
            Log.d(TAG, "Dragging:" + draggingView.toString());

        // Default result for this event; the cases below override it.
        consumed = label.equals("signal_chain_element");

        // Handles each of the expected events
        switch (action) {

            // Returning false here means this view gets no further events for this drag.
            case DragEvent.ACTION_DRAG_STARTED:
                // Determines if this View can accept the dragged data
                if (label.equals("signal_chain_element")) {
                    draggingView.setAlpha(0.5f);
                    consumed = true;
                }
                else
                    consumed = false;
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                // Enlarges the View to indicate that it can accept the drop
                if (!draggingView.equals(v)) {// Only scale if it's not the source view
                    v.setScaleX((float)1.1);
                    v.setScaleY((float) 1.1);
                }
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                // Restores the View's size
                v.setScaleX((float) 1.0);
                v.setScaleY((float) 1.0);
                break;

            case DragEvent.ACTION_DROP:
                ViewGroup target = (ViewGroup)v;

                // Move view to new parent
                ViewGroup oldParent = (ViewGroup)draggingView.getParent();
                // The target's index is taken before the dragged view is removed. From [A,B,C],
                // dropping A on C gives index 2 and [B,C,A], landing after the target. Dropping C
                // on A gives index 0 and [C,A,B], landing before it.
                ViewGroup newParent = (ViewGroup)v.getParent();

                // Targets must both be in same group so will not drop on destination if not legal

                if(newParent.equals(oldParent) == false)
                    break;

                // Index of the drop target
                int targetIndex = oldParent.indexOfChild(target);

                // Remove from old position
                oldParent.removeView(draggingView);

                // Add in new position
                newParent.addView(draggingView,targetIndex);

                draggingView.setAlpha(1.0f);
                v.setAlpha(1.0f);

                // Renumbers every effect from its place in the chain. Slots before the amp count
                // from 0 and slots after it from 4. For example, [Mod, amp, Stomp, Delay, Reverb]
                // gives Mod=0, Stomp=4, Delay=5, Reverb=6.
                int ptchOrder = 0;

                for(int i=0; i<newParent.getChildCount();i++) {
                    // Every child of the chain, amp included, must be a ViewGroup.
                    ViewGroup child = (ViewGroup)newParent.getChildAt(i);

                    // The amp is matched by id before the bit tests, since its resource id could
                    // also have those bits set.
                    if (child.getId() == R.id.signal_chain_amp) {
                        ptchOrder = 4;   // Effects after the amp start at slot 4
                        Log.d(TAG,"Amp:" + child.getTag());
                    }
                    else {
                        int id = child.getId();
                        int index;

                        // Decodes the effectTags bit set as the id in setupControls: 4 gives
                        // Stomp, 8 Mod, 0x10 Delay, and anything else Reverb.
                        if ((id & 4) != 0)
                            index = 0;
                        else if ((id & 8) != 0)
                            index = 1;
                        else if ((id & 0x10) != 0)
                            index = 2;
                        else
                            index = 3;

                        Log.d(TAG,"ID:" + child.getId() + " SLOT:" + ptchOrder);

                        mPreset.mEffects[index].mData[Effect.SIGNAL_CHAIN_POS] = (byte) ptchOrder;
                        ptchOrder += 1;
                    }
                }

                // The listener sees every rearrangement at once, not only on OK.
                mListener.onUpdate(mPreset,Preset.GSP_FX_ALL);
                 // Once any drop has been applied, the OK button stays red for the rest of this
                 // dialog.
                 mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.RED);

                consumed = true;
                break;

            // Every view that accepted the drag gets this event, so alpha and scale are reset here
            // even when EXITED never arrived.
            case DragEvent.ACTION_DRAG_ENDED:
                (((View)event.getLocalState())).setAlpha(1.0f);
                v.setAlpha(1.0f);
                v.setScaleX((float) 1.0);
                v.setScaleY((float) 1.0);
                break;

            default:
                consumed = false;
                break;
        }

        return (consumed);
    }

    final static String[] familyNames = {
            "Stomp",
            "Mod",
            "Delay",
            "Reverb",
    };

    /**
     * Each tag is a distinct single bit, so one bit test on a view id identifies its effect.
     */
    final static int[] effectTags = {
            4,
            8,
            16,
            32,
    };

    final static int[] effectImageResIDs = {
            R.drawable.ic_action_stomp,
            R.drawable.ic_action_mod,
            R.drawable.ic_action_delay,
            R.drawable.ic_action_reverb,
    };

    final static int[] effectImageColors = {
            Color.RED,
            Color.YELLOW,
            Color.CYAN,
            Color.MAGENTA,
    };
}
