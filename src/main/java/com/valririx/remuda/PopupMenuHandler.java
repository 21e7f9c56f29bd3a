/*
 * Handles taps on a preset view by showing a popup of preset actions, each of which opens a dialog
 * whose callback edits the amp's current preset. The callbacks share state through mAmp:
 * mAmp.mPreset is the working preset, mAmp.mPresets is the list that names each slot, and
 * savePresetSync or savePresetAsync sends preset data for a slot with a bit mask. mOriginal holds
 * the preset as last saved and is written back to a slot that a save moves away from. mListener is
 * told when slot names or preset parameters change, so it must be assigned before any dialog
 * finishes.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

public class PopupMenuHandler implements View.OnClickListener
{
	private final String TAG = "popup";
	Activity mActivity;
	Mustang mAmp;
	/**
	 * Replaced by a copy of the saved preset after each save through the save action.
	 */
	Preset mOriginal;
    public interface PopupMenuListener
    {
        void onPresetSelectionsChange(int slot);
        void onPresetParametersChange();
    }
    /**
     * Not set by the constructor; the save, import and pedal callbacks dereference it without a
     * null check.
     */
    PopupMenuListener mListener;
	public PopupMenuHandler(Activity activity, Mustang amp, Preset original)
	{
		mActivity = activity;
		mAmp = amp;
		mOriginal = original;
	}
	@Override
	public void onClick(View v)
	{
		PopupMenu popup = new PopupMenu(mActivity, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.preset_actions, popup.getMenu());
		Prefs prefs = new Prefs(mActivity);
		Boolean hidePedal = prefs.getPref(
		        mActivity.getString(R.string.pref_pedal_hide_key), false);
		// The pedal editor is kept only when the amp has a pedal and the pedal-hide preference is
		// true; every other case removes it.
		if (!MainActivity.amp.hasPedal() || !hidePedal)
		{
		    popup.getMenu().removeItem(R.id.preset_action_edit_pedal);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId())
				{
				case R.id.preset_action_save:
        			Preset ps = new Preset(mAmp.mPreset);
        			DialogGetPresetInfo dgpi
    		        = new DialogGetPresetInfo("Save Preset...",
    		                "Save current preset data to mAmp.",
    		                mAmp.mPreset.getName(),
    		                mAmp.mPreset.getSlot(), "Save",
    		                "Cancel", new DialogGetPresetInfo.DialogGetPresetInfoListener()
    		        {
    		            @Override
    		            public void onOK(String newName, int newSlot, String oldName, int oldSlot)
    		            {
		            		// Works on a copy so that mAmp.mPreset is replaced only once the name
		            		// and slot are settled.
		            		Preset p = new Preset(mAmp.mPreset);
    		                if (!newName.equals(oldName))
    		                {
    		                	// A rename updates the performance data first; then the list entry
    		                	// is renamed, found by its old name when the slot is unchanged or
    		                	// by its target slot otherwise, and skipped when find returns -1.
    		                	PerformanceFragment.renamePreset(mActivity, oldName, newName);
    		                	if (newSlot == oldSlot)
    		                	{
		                    		int i = mAmp.mPresets.find(oldName);
		                    		if (i != -1)
		                    		{
		                    			mAmp.mPresets.get(i).setName(newName);
		                    		}
    		                	}
    		                	else
		                		{
    		                		int j = mAmp.mPresets.find(newSlot);
		                    		if (j != -1)
		                    		{
		                    			mAmp.mPresets.get(j).setName(newName);
		                    		}
		                		}
    		                }
    		                else if(newSlot != oldSlot)
    		                {
    		                    // When only the slot changes, the old slot is rewritten with
    		                    // mOriginal before the list entry of the new slot takes the name.
    		                    // For example, moving "Clean" from slot 3 to slot 5 restores slot
    		                    // 3 and then saves the edited preset to slot 5.
    		                    mAmp.savePresetSync(oldSlot, mOriginal, Preset.GSP_ALL);
    		                    int j = mAmp.mPresets.find(newSlot);
    		            		if (j != -1)
	                    			mAmp.mPresets.get(j).setName(newName);
    		                }
		                	p.setName(newName);
		                	p.setSlot(newSlot);
	                	// Listeners are told about slot lists only when the name or the slot
	                	// actually changed.
	                	if (!newName.equals(oldName) || newSlot != oldSlot)
	                	{
                			mListener.onPresetSelectionsChange(newSlot);
	                	}
	                	// Both are separate copies of p, so later edits to mAmp.mPreset do not
	                	// alter mOriginal.
	                	mOriginal = new Preset(p);
	                	mAmp.mPreset = new Preset(p);
	                	// The preset is written with every section before the slot is selected on
	                	// the amp.
	                	mAmp.savePresetSync(newSlot, mAmp.mPreset, Preset.GSP_ALL);
	                	mAmp.selectPreset(newSlot);
        	        	Util.Toaster(mActivity, "Preset definition saved and exported.");
    		            }
    		        });
    		        dgpi.show(mActivity.getFragmentManager(), "DGPI");
					break;
				case R.id.preset_action_revert:
				    DialogGetConfirmation dc = new DialogGetConfirmation(
                            "Revert preset...",
                            "Do you want to revert this preset to its original settings?",
                            "Revert", "Cancel", new DialogGetConfirmation.DialogGetConfirmationListener()
                    {
                        @Override
                        public void onOK()
                        {
                    		// Reverting saves nothing; it reselects the current slot through
                    		// mAmp.selectPreset.
                    		mAmp.selectPreset(mAmp.mPreset.getSlot());
                        }

                        @Override
                        public void onCancel()
                        {
                        }

                    });
                    dc.show(mActivity.getFragmentManager(), "REVERT");
                    break;
				case R.id.preset_action_import:
	                Storage storage = new Storage(mActivity);
	                // The slot and a copy of the preset are captured before the dialog opens, so
	                // cancel can restore them even after previews have replaced the amp's data.
	                final int curSlot = mAmp.mPreset.getSlot();
				    final Preset original = new Preset(mAmp.mPreset);
	                final Prefs prefs = new Prefs(mActivity);
	                String filter = prefs.getPref("pref_preset_import_filter", "");
	                String names[] = storage.getExternalPresetNames(filter);
                    // Only the first list is sorted; lists returned by onFilterChanged keep the
                    // order Storage gives them.
                    Arrays.sort(names);
	                ArrayList<String> pNames = Util.stringsToArray(names);
	                DialogGetChoice dc2 = new DialogGetChoice(
	                        mActivity.getString(R.string.preset_import_label),
                            mActivity.getString(R.string.preset_import_preset),
                            mActivity.getString(android.R.string.ok),
                            mActivity.getString(android.R.string.cancel),
                            pNames, new ArrayList<String>(), filter
                    		, new DialogGetChoice.DialogGetChoiceListener()
                    {
                        @Override
                        public void onSelected(String fName)
                        {
                        	Log.d(TAG, fName);
                            ImportedPreset preset = storage.importPreset("presets", fName);
                            // A preset with flags 0 is ignored. Otherwise, selecting a file only
                            // previews it: the data goes to the current slot asynchronously, and
                            // mAmp.mPreset is left unchanged.
                            if (preset.flags != 0)
                            {
                                preset.setSlot(curSlot);
                                // 65534 has every one of the low 16 bits set except bit 0, which
                                // matches the mask & ~1 used by the editors.
                                mAmp.savePresetAsync(preset.getSlot(), preset, 65534);
                                mListener.onPresetParametersChange();
                                Util.Toaster(mActivity, "Preset data preview imported");
                            }
                        }

                        @Override
                        public void onOK(String fName)
                        {
                        	Log.d(TAG, fName);
                            ImportedPreset preset = storage.importPreset("presets", fName);
                            if (preset.flags != 0)
                            {
                                preset.setSlot(curSlot);
                                // OK makes the imported data the working preset and writes it
                                // synchronously, unlike the preview.
                                mAmp.mPreset = new Preset(preset);
                                mAmp.savePresetSync(preset.getSlot(), preset, 65534);
                                mListener.onPresetParametersChange();
                                Util.Toaster(mActivity, "Preset data imported");
                            }
                        }

                        @Override
                        public void onCancel()
                        {
                            // Cancel always rewrites the captured copy, undoing any previews.
                            mAmp.mPreset = new Preset(original);
                            mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, 65534);
                            mListener.onPresetParametersChange();
                            Util.Toaster(mActivity, "Imported data discarded");
                        }

                        @Override
                        public ArrayList<String> onFilterChanged(String fol, ArrayList<String> files)
                        {
                            // The new filter is stored so that the next import starts from it.
                            prefs.setPref("pref_preset_import_filter", fol);

                            String names[] = storage.getExternalPresetNames(fol);
                            return Util.stringsToArray(names);
                        }

                    });
                    dc2.show(mActivity.getFragmentManager(), "ImportPreset");
					break;
				case R.id.preset_action_export:
				    DialogGetString dg = new DialogGetString(
				            "Export Preset",
				            "Please provide a name for this preset file.",
				            mAmp.mPreset.getName(),
				            mActivity.getString(android.R.string.ok),
                            mActivity.getString(android.R.string.cancel),
				            mAmp.mPreset.getName(),
				            new DialogGetString.DialogGetStringListener()
                    {
                        @Override
                        public void onOK(String name, String current)
                        {
                            Storage storage = new Storage(mActivity);
                            // The file is written into "presets" with the ".fuse" suffix added to
                            // the chosen name, and every section is included.
                            storage.exportPreset(mAmp.mPreset, Preset.GSP_ALL, "presets",
                                        name + ".fuse");
                            Util.Toaster(mActivity, "Exported preset data");
                        }
                    });
                    dg.show(mActivity.getFragmentManager(), "ExportPreset");
					break;
				case R.id.preset_action_edit_signal_chain:
					Preset xtra = new Preset(mAmp.mPreset);
					DialogEditSignalChain desc = new DialogEditSignalChain(
                            "Signal Chain", mAmp.mPreset,
                            "Ok", "Cancel", new DialogEditSignalChain.DialogEditSignalChainListener()
                    {
                        @Override
                        public void onUpdate(Preset p, int mask)
                        {
                            // Bit 0 of mask is always cleared before saving; mask 3 is sent as 2.
                            mAmp.savePresetAsync(p.getSlot(), p, mask & ~1);
                        }

                        @Override
                        public void onCancel(Preset p, int mask)
                        {
                            // When the dialog is cancelled with a preset that differs from
                            // mAmp.mPreset, that preset becomes the working one and is sent for
                            // its own slot; OK does nothing extra.
                            if (!p.equals(mAmp.mPreset))
                            {
                    		    mAmp.mPreset = new Preset(p);
                			    int newSlot = p.getSlot();
                			    mAmp.savePresetAsync(newSlot, p, mask & ~1);
                            }
                        }

                        @Override
                        public void onOK(Preset p, int mask)
                        {
                        }
                    });
					desc.show(mActivity.getFragmentManager(), "DESC");
					break;
                case R.id.preset_action_edit_pedal:
                    DialogEditPedal dep = new DialogEditPedal(
                    		"Expression Pedal Settings...",
                    		mAmp.mPreset,
                    		Preset.GSP_PEDAL,
                            mActivity.getString(R.string.btn_ok_text),
                            mActivity.getString(R.string.btn_cancel_text),
                            new DialogEditPedal.DialogEditPedalListener()
                    {
                        @Override
                        public void onOK(Preset p, int mask)
                        {
                        }
                        @Override
                        public void onUpdate(Preset p, int mask)
                        {
                            // Pedal edits are streamed asynchronously like the signal chain edits.
                            mAmp.savePresetAsync(p.getSlot(), p, mask & ~1);
                        }
                        @Override
                        public void onCancel(Preset p, int mask)
                        {
                            // Preset.equals leaves out the pedal, so the pedal is compared too.
                            if (!p.equals(mAmp.mPreset) || !Arrays.equals(p.mPedal.mData, mAmp.mPreset.mPedal.mData))
                            {
                    			mAmp.mPreset = new Preset(p);
                			    // This final write is synchronous, unlike the signal chain's
                			    // cancel path.
                			    mAmp.savePresetSync(p.getSlot(), p, mask & ~1);
                            }
                        }
                    });
                    dep.show(mActivity.getFragmentManager(), "EditPedal");
                    break;
				default:
					break;
				}
				// Returning false leaves the click reported as unconsumed; each action has already
				// been started above.
				return false;
			}
		});

		popup.show();
	}
}
