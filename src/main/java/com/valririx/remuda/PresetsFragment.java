/*
 * Shows the amp's presets as a column of radio buttons and four effect buttons, and lets the user
 * select, edit, reorder and toggle them. The view is built in onCreateView from the shared
 * MainActivity.amp and the stored preferences for sorting, drop behaviour and lock state. Between
 * onResume and onPause the fragment listens to the amp: onReady builds the selectors and effect
 * buttons, and onPresetChange moves the check mark and relabels. A long click starts a drag; a
 * drop on another slot runs DoSwap inside a DialogRunTask, which rewrites slots on the amp and
 * then posts a rebuild of the selectors.
 */
package com.valririx.remuda;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class PresetsFragment extends Fragment implements Mustang.MustangListener, View.OnDragListener, View.OnLongClickListener, View.OnClickListener
{
    /**
     * Static, so every instance shares it; it is true while the edit-preset dialog from onClick is
     * open, and onDrag returns false during that time so no drop can start a slot rewrite. onOK
     * and onCancel reset it.
     */
    private static boolean mDialogOpen = false;
    private static final String TAG = "DIRECT";

    private MainActivity mActivity;

    private ViewGroup mRootView;
    /**
     * The buttons are checked by hand through selectSelector, which unchecks this one first.
     * onClick compares the clicked button with it to choose between selecting a preset and editing
     * the current one.
     */
    private RadioButton m_curSelected = null;
    private DialogShowTuner mTunerDialog;

    /**
     * Taken from MainActivity.amp in onCreateView and used by nearly every method, so the
     * callbacks here depend on onCreateView having run first.
     */
    private Mustang amp = null;
    private ProgressDialog progress;
    /**
     * When true the list is ordered by name, long-click dragging is not attached and the scroll
     * arrows stay hidden.
     */
    private boolean mSorted = false;
    /**
     * "swap" exchanges the source and target slots in DoSwap; any other value shifts every preset
     * between them by one slot.
     */
    private String mDropAction = "swap";

    /**
     * Built only in slot order (unsorted), because only that mode allows dragging onto the scroll
     * arrows.
     */
    private ScrollListener mScroller = null;

    /**
     * Persisted as "direct_edit_locked". When locked, dragging and the effect edit dialog are
     * blocked, and clicking the selected preset selects it again instead of opening the editor.
     */
    private boolean mLocked = false;
    private boolean mAppStarted = false;


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d(TAG, "Destroying DIRECT fragment view.");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "Creating DIRECT fragment view.");
        Log.d(TAG, "Inflater:" + inflater + "VG:" + container + "Bndl:" + savedInstanceState);

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_presets, container, false);

        // The preferences are read once per view creation, so a changed setting applies only the
        // next time the view is created.
        mSorted = new Prefs(this.getActivity()).getPref("pref_sort", false);
        mDropAction = new Prefs(this.getActivity()).getPref("pref_drop", "swap");
        mLocked = new Prefs(this.getActivity()).getPref("direct_edit_locked", false);


        amp = MainActivity.amp;

        // The tuner panel toggles the tuner of the current preset between on and off.
        mRootView.findViewById(R.id.panel_tuner).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                amp.mPreset.mTuner.activateTuner(!amp.mPreset.mTuner.mActivated);
            }
        });

        // Flips the lock, persists it through presetsLock and tells the user the new state.
        mRootView.findViewById(R.id.edit_lock).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mLocked = ! mLocked;
                presetsLock(v, mLocked);
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Direct mode interface is now " + (mLocked? "locked":"unlocked"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        mRootView.findViewById(R.id.quick_help_help).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mActivity.deactivateTuner();
                mActivity.onOptionsItemSelectedId(R.id.action_help);
            }
        });

        // Any change to the favorites rebuilds the selectors, so the "preset_show_favorites"
        // filter in addPresetSelectors applies at once.
        Favorites f = new Favorites(getActivity(), new Favorites.FavoritesChangeListener()
        {
            public void onChange(boolean active)
            {
                addPresetSelectors(mRootView.findViewById(R.id.fragment_presets));
            }
        });

        f.create(mRootView);

        // Set after the listeners above are created, which works because they read mActivity only
        // when they are clicked.
        mActivity = (MainActivity) getActivity();

        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "Direct fragment resumed");
        // Reapplies the stored lock to the icon and arrows, then registers for amp callbacks;
        // onPause removes the registration, so the callbacks arrive only while the fragment is
        // resumed.
        presetsLock(mRootView.findViewById(R.id.edit_lock), mLocked);
        amp.addMustangListener(this);

    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "Direct fragment paused");
        amp.removeMustangListener(this);
        super.onPause();
    }


    /**
     * Sets and persists the lock. The icon shows the action that a tap will perform, which is the
     * unlock icon while locked. The scroll arrows change only in slot order, because in name order
     * they stay hidden.
     */
    private void presetsLock(View v, boolean locked)
    {
        mLocked = locked;

        // Remember for later!
        new Prefs(getActivity()).setPref("direct_edit_locked", mLocked);

        ((ImageButton)v).setImageResource((mLocked? R.drawable.ic_action_unlock:R.drawable.ic_action_lock));
        if (!mSorted)
        {
            mRootView.findViewById(R.id.preset_scroll_up).setVisibility(mLocked ? View.GONE : View.VISIBLE);
            mRootView.findViewById(R.id.preset_scroll_down).setVisibility(mLocked ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Handles drags over preset buttons. Returning true for ACTION_DRAG_STARTED makes this view
     * receive the later events of the drag. The local state is the dragged button that onLongClick
     * passed to startDrag.
     */
    @Override
    public boolean onDrag(View v, DragEvent event)
    {
        if (mDialogOpen)
            return false;

        View view = (View) event.getLocalState();
        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                v.setAlpha(((float) 0.5));
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                v.setAlpha(((float) 1));
                break;

            case DragEvent.ACTION_DROP:
                // Dropped on a slot: move the dragged preset there
                view.setAlpha(((float) 1));
                // Only a RadioButton slot accepts the drop. Both tags hold slot numbers, and the
                // slot rewrite runs as a DoSwap inside a DialogRunTask that shows the message.
                if (v instanceof  RadioButton) {
                    ViewGroup owner = (ViewGroup) view.getParent();
                    int nSource = Integer.parseInt(view.getTag().toString());
                    // The name shown in the message is read from amp.mPresets at the list index
                    // equal to the source tag.
                    String name = amp.mPresets.get(nSource).getName();

                    new DialogRunTask("Dropping " + name + " on slot " + v.getTag().toString(),
                            new DoSwap(owner, view, v) )
                            .show(getActivity().getFragmentManager(), "DropTask");
                }
                break;

            // Restores the alpha that onLongClick set to 0.5 on the dragged button, whatever the
            // outcome of the drag, then falls through to default.
            case DragEvent.ACTION_DRAG_ENDED:
                if (view != null)
                {
                    view.setAlpha(((float) 1));
                }
                v.setAlpha(((float) 1));

            default:
                break;
        }
        return true;
    }

    /**
     * Handles a tap on a preset button: a tap on another button, or any tap while locked, selects
     * that slot (on the amp only when it is ready, but always checked locally), and a tap on the
     * already selected button while unlocked opens the preset editor.
     */
    @Override
    public void onClick(final View v)
    {
        RadioButton btn = (RadioButton) v;
        if (mLocked || btn != m_curSelected)
        {
            if (amp.isReady())
            {
                amp.selectPreset((Integer) btn.getTag());
            }
            selectSelector(btn);
        }
        else
        {
            final Preset preset = amp.mPreset;
            final String oldName = preset.getName();
            // A snapshot taken before editing, so onCancel can write the untouched preset back to
            // the amp.
            final Preset originalPreset = new Preset(preset);
            mDialogOpen = true;

            DialogEditPreset df = new DialogEditPreset("Edit Preset...", amp.mPreset, getString(R.string.btn_ok_text), getString(R.string.btn_close_text),
                    new DialogEditPreset.DialogEditPresetListener()
                    {
                        @Override
                        public void onOK(Preset thePreset, int mask)
                        {
                            Log.d(TAG, "OnOK in presets fragment");

                            Log.d(TAG, thePreset.mAmplifier.getAmpName(Mustang.MVX));

                            // And save the update for the rest of the world
                            Log.d(TAG, "Saving preset to amp.");
                            int nSlot = thePreset.getSlot();
                            // find maps the slot number to its list index, so the edited preset
                            // replaces the right entry even when the list is sorted by name.
                            int index = amp.mPresets.find(nSlot);
                            amp.mPresets.set(index, thePreset);

                            // Bit 0 of the mask is set here, while onUpdate clears it with the
                            // note "don't mark changed", so a final OK saves with the changed
                            // mark.
                            amp.savePresetSync(nSlot, thePreset, (mask | 1));

                            // A rename is passed to PerformanceFragment together with the old name
                            // captured before the dialog opened.
                            if (! oldName.equals(thePreset.getName()))
                            {
                                // Update all of our stored aliases with the preset (in case it was renamed)
                                PerformanceFragment.renamePreset(getActivity(), oldName, thePreset.getName());
                            }

                            mDialogOpen = false;

                            // Selecting the slot again makes the amp report the saved preset as
                            // the current one.
                            amp.selectPreset(nSlot);

                        }

                        @Override
                        public void onUpdate(Preset thePreset, int mask)
                        {
                            // Save, but don't mark changed
                            amp.savePresetSync(thePreset.getSlot(), thePreset, (mask & ~1));
                        }

                        @Override
                        public void onCancel(Preset thePreset, int mask)
                        {
                            Log.d(TAG, "Reverting preset at top level...");

                            // Restore the original values...
                            int nSlot = originalPreset.getSlot();
                            // amp.mPreset is replaced with a Preset built from the snapshot, so
                            // later edits to the current preset do not reach originalPreset.
                            amp.mPreset = new Preset(originalPreset);

                            // Write it BACK to the amp...
                            amp.savePresetSync(nSlot, originalPreset, (mask | 1));
                            mDialogOpen = false;
                            amp.selectPreset(nSlot);
                        }
                    });
            df.show(mActivity.getFragmentManager(), "GetString");
        }
    }

    /**
     * The amp reports whether it is ready; the help panel and the preset panels swap visibility to
     * match, and the IO device's last result is shown as the reason the presets are unavailable.
     */
    @Override
    public void onReady(Preset thePreset)
    {
        Log.d(TAG, "Notified of amp ready:" + amp.isReady());
        mRootView.findViewById(R.id.quick_help).setVisibility(amp.isReady() ? View.GONE : View.VISIBLE);
        mRootView.findViewById(R.id.fragment_presets_group).setVisibility(amp.isReady() ? View.VISIBLE : View.GONE);
        mRootView.findViewById(R.id.favorites_bar).setVisibility(amp.isReady() ? View.VISIBLE : View.GONE);
        // The scroll arrows appear only when the amp is ready, the interface is unlocked and the
        // list is in slot order.
        mRootView.findViewById(R.id.preset_scroll_down).setVisibility((amp.isReady() && !mLocked && !mSorted)? View.VISIBLE : View.GONE);
        mRootView.findViewById(R.id.preset_scroll_up).setVisibility((amp.isReady() && !mLocked && !mSorted)? View.VISIBLE : View.GONE);
        ((TextView)mRootView.findViewById(R.id.fragment_presets_unavailable_reason)).setText(amp.mIODevice.mLastResult);

        // The list is sorted by name or slot before the buttons are built, because
        // addPresetSelectors adds them in list order.
        if (thePreset != null && amp.isReady())
        {
            if (mSorted)
            {
                amp.mPresets.sort(PresetList.SortBy.NAME);
            }
            else
            {
                amp.mPresets.sort(PresetList.SortBy.SLOT);
            }
            addPresetSelectors(mRootView.findViewById(R.id.fragment_presets));
            addEffectButtons(mRootView.findViewById(R.id.fragment_presets));
            updateEffectsUI(thePreset);
        }
    }

    /**
     * Looks up the button by tag; the int slot is boxed to Integer, which equals the Integer tag
     * set in addPresetSelectors. The preset's changed flag is cleared once it is displayed.
     */
    @Override
    public void onPresetChange(Preset thePreset)
    {
        Log.d(TAG, "Notified of a changed preset! " + thePreset.getName());

        ViewGroup radioGroup = (ViewGroup) mRootView.findViewById(R.id.fragment_presets_group);
        int id = thePreset.getSlot();
        RadioButton btn = (RadioButton) radioGroup.findViewWithTag(id);
        if (btn != null)
        {
            selectSelector(btn);
            setSelectorName(btn, id, thePreset.getName());
            thePreset.changed = false;
            // Update effects ui (if necessary)
            updateEffectsUI(thePreset);
        }
        else
        {
            selectSelector(null);
            updateEffectsUI(null);
        }

        // Are we subject to re-sorting?
        if (mSorted && amp.mPresets.sort(PresetList.SortBy.NAME))
        {
            updatePresetSelectors();
        }
    }

    @Override
    public void onPresetUpdate(Preset thePreset, int category, int index)
    {
        Log.d(TAG, "Preset updated:");
    }

    /**
     * Rebuilds every selector from amp.mPresets in list order, skipping non-favorites when the
     * favorites filter is on. Each button is tagged with its Integer slot, which onClick, onDrag,
     * DoSwap and onPresetChange read back. If the current slot is filtered out, selected stays
     * null and nothing is checked.
     */
    public void addPresetSelectors(View presetLayout)
    {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        ViewGroup radioGroup = (ViewGroup) presetLayout.findViewById(R.id.fragment_presets_group);
        boolean showFavorites = new Prefs(getActivity()).getPref("preset_show_favorites", false);
        RadioButton btn = null;
        RadioButton selected = null;
        int current_preset = amp.mPreset.getSlot();

        radioGroup.removeAllViews();

        for (int i = 0; i < amp.mPresets.size(); i++)
        {
            Preset thePreset = amp.mPresets.get(i);
            int id = thePreset.getSlot();
            if (showFavorites && ! Util.isFavoritePreset(getActivity(), id))
            {
                continue;
            }

            btn = (RadioButton) layoutInflater.inflate(R.layout.preset_selector, null);
            setSelectorName(btn, thePreset.getSlot(), thePreset.getName());

            if (current_preset == thePreset.getSlot())
            {
                selected = btn;
            }

            btn.setOnClickListener(this);
            btn.setOnDragListener(this);

            // Long-click dragging is attached only in slot order, since a drop rewrites slots and
            // the list shows them in slot order.
            if (!mSorted)
            {
                btn.setOnLongClickListener(this);
            }

            btn.setTag(id);
            radioGroup.addView(btn);
        }

        selectSelector(selected);

        if (! mSorted)
        {
            // The ScrollListener makes the arrows into drag targets that scroll the list while a
            // dragged button hovers over them.
            mScroller = new ScrollListener(presetLayout, R.id.fragment_presets_scroll_view, R.id.preset_scroll_up, R.id.preset_scroll_down);
            presetLayout.findViewById(R.id.preset_scroll_up).setVisibility(mLocked ? View.GONE : View.VISIBLE);
            presetLayout.findViewById(R.id.preset_scroll_down).setVisibility(mLocked ? View.GONE : View.VISIBLE);
        }
        else
        {
            presetLayout.findViewById(R.id.preset_scroll_up).setVisibility(View.GONE);
            presetLayout.findViewById(R.id.preset_scroll_down).setVisibility(View.GONE);
        }
    }

    /**
     * Relabels the existing buttons in place without recreating them; setSelectorName ignores the
     * null returned for slots that have no button.
     */
    private void updatePresetSelectors()
    {
        ViewGroup radioGroup = (ViewGroup) mRootView.findViewById(R.id.fragment_presets_group);
        boolean showFavorites = new Prefs(getActivity()).getPref("preset_show_favorites", false);

        for (int i = 0; i < amp.mPresets.size(); i++)
        {
            Preset thePreset = amp.mPresets.get(i);
            int id = thePreset.getSlot();
            RadioButton btn = (RadioButton) radioGroup.findViewWithTag(id);
            if (!showFavorites || Util.isFavoritePreset(getActivity(), id))
                setSelectorName(btn, thePreset.getSlot(), thePreset.getName());
        }
    }

    /**
     * Wires the four effect buttons. Their String tags are parsed to the effect index used on
     * amp.mPreset.mEffects, so a tap toggles that effect's active state.
     */
    private void addEffectButtons(View presetView)
    {
        View.OnClickListener clicker = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mActivity.deactivateTuner();
                if (amp.isReady())
                {
                    int i = Integer.parseInt((String) v.getTag());
                    Effect fx = amp.mPreset.mEffects[i];
                    amp.activateEffect(i, !fx.getActive());
                }
            }
        };

        presetView.findViewById(R.id.performance_stomp).setOnClickListener(clicker);
        presetView.findViewById(R.id.performance_mod).setOnClickListener(clicker);
        presetView.findViewById(R.id.performance_delay).setOnClickListener(clicker);
        presetView.findViewById(R.id.performance_reverb).setOnClickListener(clicker);

        // A long click while unlocked activates the effect and opens an editor for that effect's
        // element group (Preset.GSP_FX[fxIdx]), keeping a snapshot of the whole preset for cancel.
        OnLongClickListener longClicker = new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                if (!mLocked)
                {
                    final int fxIdx = Integer.parseInt((String) view.getTag());
                    final Preset undo = new Preset(amp.mPreset);
                    final Effect fx = amp.mPreset.mEffects[fxIdx];

                    mActivity.deactivateTuner();
                    amp.activateEffect(fxIdx, true);
                    new DialogEditElements("Edit Preset Effect...", amp.mPreset, Preset.GSP_FX[fxIdx],
                            getString(android.R.string.ok), getString(android.R.string.cancel),
                            new DialogEditElements.DialogEditElementsListener()
                            {
                                @Override
                                public void onOK(Preset thePreset, int mask)
                                {
                                    // Saves with bit 0 cleared and keeps the effect active, the
                                    // same as onUpdate.
                                    amp.savePresetSync(thePreset.getSlot(), thePreset, (mask & ~1));
                                    amp.activateEffect(fxIdx, true);
                                }

                                @Override
                                public void onUpdate(Preset thePreset, int mask)
                                {
                                    amp.savePresetSync(thePreset.getSlot(), thePreset, (mask & ~1));
                                    amp.activateEffect(fxIdx, true);
                                }

                                @Override
                                public void onCancel(Preset thePreset, int mask)
                                {
                                    // Cancel restores only this effect from the snapshot, writes
                                    // the snapshot to the amp and notifies the listeners, so this
                                    // fragment's onPresetChange redraws the buttons.
                                    amp.mPreset.mEffects[fxIdx] = undo.mEffects[fxIdx];
                                    amp.savePresetSync(thePreset.getSlot(), undo, (mask & ~1));
                                    amp.notifyMustangListeners("change", amp.mPreset);
                                }
                            }).show(getActivity().getFragmentManager(), "GetString");

                }
                return true;
            }
        };

        presetView.findViewById(R.id.performance_stomp).setOnLongClickListener(longClicker);
        presetView.findViewById(R.id.performance_mod).setOnLongClickListener(longClicker);
        presetView.findViewById(R.id.performance_delay).setOnLongClickListener(longClicker);
        presetView.findViewById(R.id.performance_reverb).setOnLongClickListener(longClicker);
    }

    /**
     * Button i shows mEffects[i]. A disabled effect is grey and half transparent, and a button is
     * drawn activated only when its effect is both active and enabled. With a null preset every
     * button is grey and not activated, but its alpha is left as it was.
     */
    private void updateEffectsUI(Preset thePreset)
    {
        int buttons[] = new int[]{R.id.performance_stomp, R.id.performance_mod, R.id.performance_delay, R.id.performance_reverb};
        for (int i = 0; i < 4; i++)
        {
            Button btn = (Button) mRootView.findViewById(buttons[i]);

            btn.setEnabled(true);
            if (thePreset != null)
            {
                btn.setTextColor((thePreset.mEffects[i].getEnabled() ? Color.WHITE : Color.GRAY));
                btn.setAlpha((thePreset.mEffects[i].getEnabled() ? (float) 1.0 : (float) 0.5));
                btn.setActivated((thePreset.mEffects[i].getActive() && thePreset.mEffects[i].getEnabled()));
            }
            else
            {
                btn.setTextColor(Color.GRAY);
                btn.setActivated(false);
            }
        }
    }

    /**
     * Labels a selector with its slot and name. When the amp is ready and its model is "I", slots
     * are shown as a letter and bank: slot 10 gives bank 10/8=1 and letter 'A'+10%8='C', so "C2"
     * in green; slot 3 gives "D1" in orange, and slots from 16 up are red. Otherwise the slot is
     * zero-padded to two digits, so 5 becomes "05". In name order the name comes first.
     */
    private void setSelectorName(RadioButton btn, int nPresetId, String strName)
    {
        String strSelectorName;
        if (btn != null)
        {
            if (amp.isReady() && amp.mDeviceModel.equals("I"))
            {
                int bank = nPresetId / 8;
                strSelectorName = String.format("%C%d", (char) ('A' + nPresetId % 8), bank + 1);
                btn.setTextColor(bank == 0 ? Color.rgb(255, 140, 0) : (bank == 1 ? Color.rgb(30, 255, 30) : Color.rgb(255, 30, 30)));
            }
            else
            {
                btn.setTextColor(Color.rgb(255, 140, 0));
                strSelectorName = String.format("%02d", nPresetId);
            }

            if (mSorted)
            {
                btn.setText(String.format(" %s - %s", strName, strSelectorName));
            }
            else
            {
                btn.setText(String.format(" %s - %s", strSelectorName, strName));
            }
        }
    }

    /**
     * Moves the check mark and scrolls the selected button into view. Only the button's top edge
     * is tested, so a button whose top is visible but whose bottom is cut off does not scroll.
     * When it does scroll, the button is placed about mid-view: with a height of 600 and a top of
     * 1500, scrollY becomes 1200.
     */
    private void selectSelector(RadioButton btn)
    {
        if (m_curSelected != null)
        {
            m_curSelected.setChecked(false);
        }

        m_curSelected = btn;
        if (m_curSelected != null)
        {
            m_curSelected.setChecked(true);
            ViewGroup sv = (ViewGroup) mRootView.findViewById(R.id.fragment_presets_scroll_view);
            if (sv != null)
            {
                int top = m_curSelected.getTop();
                int visible = sv.getScrollY();
                if (top < visible ||
                        top > (visible + sv.getHeight()))
                {
                    // Need to scroll it!
                    sv.scrollTo(0, top - sv.getHeight() / 2);
                }
            }
        }
    }

    /**
     * Starts a drag of the preset button with itself as the local state, which onDrag and DoSwap
     * read back. The clip data is empty because only the local state is used. The tuner is turned
     * off even when the lock blocks the drag.
     */
    @Override
    public boolean onLongClick(View v)
    {
        mActivity.deactivateTuner();
        if (!mLocked)
        {
            ClipData data = ClipData.newPlainText("", "");
            v.setAlpha(0.5f);
            v.startDrag(data, new View.DragShadowBuilder(v), v, 0);
        }
        return true;
    }

    private void busy(boolean isbusy)
    {

    }


    /**
     * Rewrites amp slots for a drop, using the slot numbers taken from the two button tags at
     * construction.
     */
    private class DoSwap extends RunnableTask
    {
        private final int iSource;
        private final int iTarget;
        final ViewGroup vContainer;

        public DoSwap(ViewGroup owner, View view, View v)
        {
            iSource = Integer.parseInt(view.getTag().toString());
            iTarget = Integer.parseInt(v.getTag().toString());
            vContainer = owner;
        }

        @Override
        public void run()
        {
            // Looper.prepare throws if the thread already has a Looper, so run must execute on a
            // thread that does not yet have one.
            Looper.prepare();
            // A null listener stays on top of the IO device's listener stack for the whole rewrite
            // and is popped after complete().
            amp.mIODevice.pushAmpIODeviceDataListener(null);
            int nSource = iSource;
            int nTarget = iTarget;
            if (nSource != nTarget && amp.isReady())
            {
                // The source is loaded before any save because both drop actions overwrite its
                // slot before the final write.
                Preset sourcePreset = amp.loadPresetSync(nSource, Preset.GSP_ALL);

                if (mDropAction.equals("swap"))
                {
                    // Both presets are loaded before either is saved, so neither is lost; the
                    // favorite flags and the local list entries are exchanged the same way.
                    Preset targetPreset = amp.loadPresetSync(nTarget, Preset.GSP_ALL);

                    // Swap the presets
                    amp.savePresetSync(nTarget, sourcePreset, Preset.GSP_ALL);
                    amp.savePresetSync(nSource, targetPreset, Preset.GSP_ALL);

                    // Swap the favorites states
                    boolean fav1 = Util.isFavoritePreset(mActivity, nSource);
                    Util.setFavoritePreset(mActivity, nSource, Util.isFavoritePreset(mActivity, nTarget));
                    Util.setFavoritePreset(mActivity, nTarget, fav1);

                    amp.mPresets.set(amp.mPresets.find(nTarget), sourcePreset);
                    amp.mPresets.set(amp.mPresets.find(nSource), targetPreset);
                }
                else
                {
                    // Drag down. So logically, everyone under the target gets bumped up...
                    if (nTarget > nSource)
                    {
                        Log.d(TAG, "Dragging it down");
                        // The local names are updated through mPresets.get with the slot number as
                        // the list index.
                        for (int nDest = nSource; nDest < nTarget; nDest++)
                        {
                            int nSrc = nDest + 1;

                            Preset pUpd = amp.loadPresetSync(nSrc, Preset.GSP_ALL);
                            amp.savePresetSync(nDest, pUpd, Preset.GSP_ALL);

                            // Update local name
                            amp.mPresets.get(nDest).setName(amp.mPresets.get(nSrc).getName());

                            // Update favorites
                            boolean fav1 = Util.isFavoritePreset(mActivity, nDest);
                            Util.setFavoritePreset(mActivity, nDest, Util.isFavoritePreset(mActivity, nSrc));
                            Util.setFavoritePreset(mActivity, nSrc, fav1);
                        }

                        // Move last to the target.
                        amp.savePresetSync(nTarget, sourcePreset, Preset.GSP_ALL);
                        amp.mPresets.get(nTarget).setName(sourcePreset.getName());
                    }
                    else
                    {
                        Log.d(TAG, "Dragging it up");
                        for (int nDest = nSource; nDest > nTarget; nDest--)
                        {
                            int nSrc = nDest - 1;
                            Preset pUpd = amp.loadPresetSync(nSrc, Preset.GSP_ALL);
                            amp.savePresetSync(nDest, pUpd, Preset.GSP_ALL);

                            // Update local name
                            amp.mPresets.get(nDest).setName(amp.mPresets.get(nSrc).getName());

                            // Update favorites
                            boolean fav1 = Util.isFavoritePreset(mActivity, nDest);
                            Util.setFavoritePreset(mActivity, nDest, Util.isFavoritePreset(mActivity, nSrc));
                            Util.setFavoritePreset(mActivity, nSrc, fav1);
                        }

                        // Move last to the target.
                        amp.savePresetSync(nTarget, sourcePreset, Preset.GSP_ALL);
                        amp.mPresets.get(nTarget).setName(sourcePreset.getName());
                    }
                }
            }

            complete();
            amp.mIODevice.popAmpIODeviceDataListener();
            // Selected once the app's own listener is back on top, so it hears the amp's answer.
            if (nSource != nTarget && amp.isReady())
                amp.selectPreset(nTarget);

            // The selectors are rebuilt through post, which runs the rebuild on the UI thread that
            // owns the container.
            vContainer.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(TAG, "Running post drop");
                    addPresetSelectors(mRootView.findViewById(R.id.fragment_presets));
                }
            });
        }
    }

    /**
     * Handles drags that hover over the up and down arrows, scrolling the preset list so the user
     * can reach slots outside the visible area.
     */
    private class ScrollListener implements OnDragListener
    {
        int mUpId;
        int mDownId;
        ScrollView mOwner = null;
        /**
         * The Handler is bound to the Looper of the thread that builds the listener; the
         * scroller's repeats run there.
         */
        Handler mHandler = new Handler();
        int mDir = 0; // 0 is no-go... 1 is down, -1 is up.
        int mSpeed = 1;

        public ScrollListener(View v, int list, int up, int down)
        {
            mUpId = up;
            mDownId = down;
            mOwner = (ScrollView) v.findViewById(list);
            v.findViewById(up).setOnDragListener(this);
            v.findViewById(down).setOnDragListener(this);
        }

        public boolean onDrag(View v, DragEvent event)
        {
            boolean status = true;
            View view = (View) event.getLocalState();
            int action = event.getAction();
            switch (action)
            {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning false while locked means the arrows get no further events for this
                    // drag.
                    status = !mLocked;
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setAlpha(((float) 0.5));
                    if (v.getId() == mUpId)
                    {
                        scrollStart(-1);
                    } else if (v.getId() == mDownId)
                    {
                        scrollStart(1);
                    }
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    v.setAlpha(((float) 1));
                    scrollStop();
                    break;

                case DragEvent.ACTION_DROP:
                    v.setAlpha(((float) 1));
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    v.setAlpha(((float) 1));
                    // Falls through to default once scrolling has stopped.
                    scrollStop();

                default:
                    break;
            }
            return status;
        }

        // Accelerating scroll, repeated every 100 ms until stopped
        Runnable scroller = new Runnable()
        {

            @Override
            public void run()
            {
                // Each step scrolls by mDir*(s+s*s)/10 pixels with integer division: s=1 gives 0,
                // s=3 gives 1, s=10 gives 11, and at the cap of s=30 it gives 93. For up, -2/10
                // also truncates to 0.
                mOwner.smoothScrollBy(0, (mDir * (mSpeed + mSpeed * mSpeed) / 10));
                if (mSpeed < 30)
                {
                    mSpeed++;
                }
                // The step posts itself again, so it keeps repeating until scrollStop removes it.
                mHandler.postDelayed(scroller, 100);
            }
        };

        /**
         * Resets the speed and runs the first step at once, so scrolling begins as soon as the
         * arrow is entered.
         */
        private void scrollStart(int dir)
        {
            mDir = dir;
            mSpeed = 1;
            scroller.run();
        }

        private void scrollStop()
        {
            mHandler.removeCallbacks(scroller);
        }
    }
}
