/*
 * Runs the amp control screen for the shared MainActivity.amp device, building the tuner pane,
 * favorites bar, effect buttons and a preset selector with an action menu. onCreateView reads
 * preferences and wires these views, and onResume/onPause add and remove the fragment as a Mustang
 * listener. onReady and onPresetChange then refresh the effect buttons and rebuild the amp and
 * effect editors through setupControls. The preset menu opens dialogs for pedal, signal chain,
 * export, import, revert and save, and these write to the amp through savePresetAsync or
 * savePresetSync. mOriginal keeps a copy of the last loaded or saved preset, which the save dialog
 * writes back when a preset is moved to another slot.
 */
package com.valririx.remuda;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class AmpControlFragment extends Fragment
        implements Mustang.MustangListener, View.OnClickListener, ParamListener.ParamChangeListener
{
	/**
	 * Log tag used for this fragment's debug output.
	 */
	private final static String TAG = "ampxtrl";
	private ViewGroup mRootView;
	private MainActivity mActivity;
	private EditAmplifier	editAmplifier;
	private EditEffect		editStomp;
	private EditEffect		editMod;
	private EditEffect		editDelay;
	private EditEffect		editReverb;
	private EditPedal		editPedal;
	
	/**
	 * Copy of the preset as last loaded or saved; refreshed in onReady, onPresetChange and the
	 * save dialog.
	 */
	private Preset mOriginal;
	private Mustang mAmp = null;
	/**
	 * Holds whatever object mAmp.mPreset was when the view was created; code below reads
	 * mAmp.mPreset directly, and that field is later replaced with new Preset copies.
	 */
	private Preset mPreset;
	/**
	 * Starts at -1 on each view creation and is set to the list index found by name in
	 * onPresetChange.
	 */
	private int mCurSel;
	private ParamSpinner mPresetSelector;
	/**
	 * Loaded from preferences in onCreateView: sort order of the preset list, whether the pedal
	 * editor is kept off the main panel, and whether long-press editing is locked.
	 */
	private boolean mSorted = false;
	private boolean mHidePedal = false;
	private boolean mLocked = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the Fragment framework adds the returned view to the
		// container itself.
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ampcontrol, container, false);
		
		mCurSel = -1;
		mSorted = new Prefs(getActivity()).getPref("pref_sort", false);
		mHidePedal = new Prefs(getActivity()).getPref(getString(R.string.pref_pedal_hide_key), false);
		mLocked = new Prefs(getActivity()).getPref("edit_locked", false);

		// Chained assignment caches the shared amp in mAmp and takes its current preset in one
		// step.
		mPreset = (mAmp = MainActivity.amp).mPreset;
    	MainActivity.amp.curNamedSetup = "";	// reset

		// The tuner binds its controls to the tuner pane, and tapping the tuner panel flips its
		// mActivated state.
		mAmp.mPreset.mTuner.setupControls(mRootView.findViewById(R.id.tuner_pane));
		mRootView.findViewById(R.id.panel_tuner).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAmp.mPreset.mTuner.activateTuner(mAmp.mPreset.mTuner.mActivated ? false : true);
			}});
		
		// The lock button starts hidden; its handler flips mLocked, persists it through
		// presetsLock and shows a toast, and mLocked is what blocks long-press effect editing.
		mRootView.findViewById(R.id.edit_lock).setVisibility(View.GONE);
		mRootView.findViewById(R.id.edit_lock).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLocked = mLocked ? false : true;
				presetsLock(v, mLocked);
	        	Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
	        			"Direct mode interface is now " + (mLocked?"locked":"unlocked"), Toast.LENGTH_LONG);
	        	toast.setGravity(Gravity.CENTER, 0, 0);
	        	toast.show();
			}});
			
    	// When favorites change, the selector list is rebuilt and the current slot reselected,
    	// because the list can be limited to favorites.
    	new Favorites(getActivity(), new Favorites.FavoritesChangeListener() {

			@Override
			public void onChange(boolean anyFavorites) {
				setPresetSelectorSelections(mAmp.mPreset.getSlot());
			}}).create(mRootView);

    	// mActivity is only assigned here, so anything that uses it at creation time, such as
    	// setupPresetSelector, must come after this line.
    	mActivity = (MainActivity) getActivity();
		mRootView.findViewById(R.id.quick_help_help).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.onOptionsItemSelectedId(R.id.action_help);
			}});

    	addEffectButtons(mRootView.findViewById(R.id.fragment_ampcontrol));
    	setupPresetSelector();
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "Amp Control fragment resumed");
		// Registering only while resumed means onReady and the preset callbacks never touch views
		// of a paused fragment.
		mAmp.addMustangListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "Amp Control fragment paused");
		mAmp.removeMustangListener(this);
	}

	/**
	 * Empties both editor sections and recreates every editor, so it can be called again after any
	 * preset change without stacking duplicate views.
	 */
	public void setupControls() {
		ViewGroup editDspSectionAmp = (ViewGroup) mRootView.findViewById(R.id.edit_dsp_section_amp);
		ViewGroup editDspSectionEffect = (ViewGroup) mRootView.findViewById(R.id.edit_dsp_section_effect);
		while (editDspSectionAmp.getChildCount() > 0) editDspSectionAmp.removeViewAt(0);
		while (editDspSectionEffect.getChildCount() > 0) editDspSectionEffect.removeViewAt(0);
		
		editAmplifier = new EditAmplifier(mActivity, null, 	mAmp, this);
		Amplifier.AmpType ampType = mAmp.mPreset.mAmplifier.getAmpType();
			
		// A null amp type or pedal throws NullPointerException and silently leaves the amp section
		// with whatever was added before the failure.
		try {
			int id = ampType.id;
			editDspSectionAmp.addView( editAmplifier.create("Amp", "AMP", id));
			
			// The pedal editor appears inline only when the amp has a pedal and the hide-pedal
			// preference is off; otherwise the pedal is reached through the preset menu.
			if (mAmp.hasPedal() && mHidePedal == false) {
				editPedal = new EditPedal(mActivity, mAmp.mPreset.mPedal, mAmp);
				editDspSectionAmp.addView( editPedal.create("Pedal", "EXP"));
			}
		} catch (NullPointerException e) {
			
		}
		// Effect slots 0 to 3 are stomp, mod, delay and reverb, the same numbering used by the
		// button tags and the long-press switch in addEffectButtons.
		try {

			Log.d(TAG, "Stomp:" + MainActivity.amp.mPreset.mEffects[0].getFXType().label + ":" + 
					MainActivity.amp.mPreset.mEffects[0].toString());
			
			editStomp = new EditEffect(mActivity, 	MainActivity.amp.mPreset.mEffects[0], 
					MainActivity.amp, 
					this);
			editDspSectionEffect.addView( editStomp.create("Stomp", "STP",
					MainActivity.amp.mPreset.mEffects[0].getFXType().ordinal() ) );
			
			editMod = new EditEffect(mActivity, 	MainActivity.amp.mPreset.mEffects[1], 
					MainActivity.amp, 
					this);
			editDspSectionEffect.addView( editMod.create("Mod", "MOD",
						MainActivity.amp.mPreset.mEffects[1].getFXType().ordinal()) );
			
			editDelay = new EditEffect(mActivity, 	MainActivity.amp.mPreset.mEffects[2], 
					MainActivity.amp, 
					this);
			editDspSectionEffect.addView( editDelay.create("Delay", "DLY",
					MainActivity.amp.mPreset.mEffects[2].getFXType().ordinal()) );
			
			editReverb = new EditEffect(mActivity, 	MainActivity.amp.mPreset.mEffects[3], 
					MainActivity.amp, 
					this);
			editDspSectionEffect.addView( editReverb.create("Reverb", "REV",
					MainActivity.amp.mPreset.mEffects[3].getFXType().ordinal()) );
		} catch (NullPointerException e) {
			Util.Toaster(mActivity, "One or more effects are not supported!");
		}
	}

	/**
	 * Default display is value divided by 10 with one decimal; for example a raw value of 55 shows
	 * as "5.5".
	 */
	private void updateValue(int prop, int value, int color) {
		updateValue(prop, value, color, "%.1f", 10.0, 0.0);
	}
	
	/**
	 * Finds the row tagged "row_" plus prop, then the control tagged with prop and the label
	 * tagged "value"; the text is rewritten only for SeekBar controls, while the color is applied
	 * to any control found.
	 */
	private void updateValue(int prop, int value, int color, String decFormat, double exp, double shift) {
	    final View controlLayout = mRootView.findViewWithTag("row_" + prop);
	    if (controlLayout != null) {
            View control  = controlLayout.findViewWithTag(prop);
            TextView label = (TextView) controlLayout.findViewWithTag("value");
            if (control != null && label != null) {
            	if (control instanceof SeekBar){
                	// Example: value 300, shift 100 and exp 20 give (300 - 100) / 20 = 10.0, shown
                	// through decFormat.
                	label.setText( String.format(decFormat, (value-shift)/exp ) );
            	}
            	label.setTextColor(color);
            }	
	    }
	}
	

	/**
	 * Persists the lock state so it survives restarts, then swaps the button icon.
	 */
	private void presetsLock(View v, boolean locked) {		
		mLocked = locked;
        new Prefs(getActivity()).setPref("edit_locked", mLocked);
		((ImageButton) v).setImageResource(mLocked ? R.drawable.ic_action_unlock : R.drawable.ic_action_lock);
	}
	
	@Override
	public void onClick(View v) {
		mActivity.deactivateTuner();
		RadioButton preset = (RadioButton) v;
	}
	
	/**
	 * Reloads the name cursor, filtered to favorites when the preference is set, before selecting
	 * the slot, so the selection is made against the fresh list.
	 */
	private void setPresetSelectorSelections(int select) {
		boolean show_favorites = new Prefs(mActivity).getPref("preset_show_favorites", false);
		mPresetSelector.setSelections(mAmp.mPresets.getPresetNamesCursor(show_favorites, true));
		mPresetSelector.setSelection(select);
	}
	
	/**
	 * Builds the preset spinner, whose PresetsParamListener maps spinner values to amp slots, then
	 * wires the label tap to favorites and the action button to the preset menu.
	 */
	private void setupPresetSelector() {
		Prefs prefs;
   	
		final ViewGroup editDspPresetParent = (ViewGroup) mRootView.findViewById(R.id.edit_dsp_preset);
		prefs = new Prefs(mActivity);
		boolean show_favorites = prefs.getPref("preset_show_favorites", false);
		mPresetSelector = new ParamSpinner(getActivity(), editDspPresetParent, new PresetsParamListener(mAmp, mAmp.mPreset, -1));
				mPresetSelector.create(R.layout.edit_dsp_scrap_preset, "Preset", mAmp.mPresets.getPresetNamesCursor(show_favorites, true));
		mPresetSelector.getLayout().findViewWithTag("label").setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggles the favorite flag of the current slot; a toast is shown only
						// when the preset is added.
						int slot = mAmp.mPreset.getSlot();
						boolean fave = !Util.isFavoritePreset(mActivity, slot);
						setFavoriteState(slot, fave);
						if (fave)
							Util.Toaster(mActivity, "Added " + mAmp.mPreset.getName() + " to Favorites.");
					}});

		mPresetSelector.getLayout().findViewWithTag("action").setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Creating the instance of PopupMenu  
				PopupMenu popup = new PopupMenu( mActivity , v );
				//Inflating the Popup using xml file  
				popup.getMenuInflater().inflate( R.menu.preset_actions, popup.getMenu() );
				// Keeps the edit-pedal item only when the amp has a pedal and the pedal editor is
				// hidden from the main panel.
				if (MainActivity.amp.hasPedal()==false || mHidePedal == false)
					popup.getMenu().removeItem(R.id.preset_action_edit_pedal);

				//registering popup with OnMenuItemClickListener
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
					@Override
					public boolean onMenuItemClick(MenuItem item) {  

						switch (item.getItemId()) {
						case R.id.preset_action_edit_pedal:		// ----------- edit pedal
	                		DialogEditPedal dep = new DialogEditPedal("Expression Pedal Settings...", mAmp.mPreset, 
	                				Preset.GSP_PEDAL, 
	                				getString(R.string.btn_ok_text), 
	                				getString(R.string.btn_cancel_text), 
	                				new DialogEditPedal.DialogEditPedalListener() {
	                    			@Override
	                    			public void onUpdate(Preset preset, int mask) {
	                    				// Each live change is sent asynchronously with bit 0 of
	                    				// the mask cleared.
	                    				mAmp.savePresetAsync(preset.getSlot(), preset, mask & ~1);
	                    			}

									@Override
									public void onCancel(Preset preset, int mask) {
		                    				// The dialog's preset becomes the current one, is
		                    				// written synchronously, and the editors are rebuilt
		                    				// to match it.
		                    				mAmp.mPreset = new Preset(preset);
		                    				// save the changed one to device so that it won't have to be resaved on done.
		                    				mAmp.savePresetSync(preset.getSlot(), preset, mask & ~1);
		                    				setupControls();
									}

									@Override
									public void onOK(Preset preset, int mask) {
										// the right side would have been updated already through the onUpdate above.
									}});
	                		dep.show(getActivity().getFragmentManager(), "EditPedal");
	                	break;
						case R.id.preset_action_edit_signal_chain:		// ----------- edit signal chain
                			Preset edPreset = new Preset(mAmp.mPreset);
                			
	                		DialogEditSignalChain dialog = new DialogEditSignalChain("Signal Chain", 
	                				mAmp.mPreset, 
	    	    					"Ok", "Cancel", 
	    	    					new DialogEditSignalChain.DialogEditSignalChainListener() {

										@Override
										public void onUpdate(Preset preset, int mask) {
			                    			mAmp.savePresetAsync(preset.getSlot(), preset, mask & ~1);								
										}

										@Override
										public void onCancel(Preset preset, int mask) {
											// Only writes and rebuilds when the cancelled preset
											// differs from the current one, and here the write is
											// asynchronous.
											if (preset.equals(mAmp.mPreset) == false) {
												mAmp.mPreset = new Preset(preset);
												// save the changed one to device so that it won't have to be resaved on done.
												int slot = preset.getSlot();
												mAmp.savePresetAsync(slot, preset, mask & ~1);
												setupControls();
											}
										}

										@Override
										public void onOK(Preset preset, int mask) {
											// the right side would have been updated already through the onUpdate above.
										}});
	                		dialog.show(getFragmentManager(), "DESC");
	                	break;
						case R.id.preset_action_export:		// ----------- export
                			
                			DialogGetString dgs = new DialogGetString("Export Preset", 
                					"Please provide a name for this preset file.",
                					mAmp.mPreset.getName(), 
                					getString(android.R.string.ok), 
                					getString(android.R.string.cancel), 
                					mAmp.mPreset.getName(), 
                					new DialogGetString.DialogGetStringListener() {

										@Override
										public void onOK(final String name, final String defval) {
											// Writes every section of the current preset into the
											// "presets" folder under the given name plus ".fuse".
											Storage s = new Storage(getActivity());
											s.exportPreset(mAmp.mPreset, Preset.GSP_ALL, "presets", name + ".fuse");
											Util.Toaster(mActivity, "Exported preset data");
										}
                					});
                			dgs.show(mActivity.getFragmentManager(), "ExportPreset");
          		
              	       	    	break;
						case R.id.preset_action_import:		// ----------- import
                			// Slot and a copy of the current preset are captured before the dialog
                			// opens, so that cancel can restore them after previews have been
                			// sent.
                			final Storage s = new Storage(getActivity());
                			final int curSlot = mAmp.mPreset.getSlot();
                			final Preset original = new Preset(mAmp.mPreset);
                			final Prefs prefs = new Prefs(mActivity);
                			// The last filter is reused as the starting filter, and the initial
                			// list is sorted by name.
                			final String value = prefs.getPref("pref_preset_import_filter", "");
                			String[] list = s.getExternalPresetNames(value);
                			Arrays.sort(list);
                			final DialogGetChoice dgc = new DialogGetChoice(
                							getString(R.string.preset_import_label), 
                							getString(R.string.preset_import_preset),
                							getString(android.R.string.ok),
                							getString(android.R.string.cancel),
                							Util.stringsToArray(list), 
                							new ArrayList<String>(), 
                							value, 
                							new DialogGetChoice.DialogGetChoiceListener () {

												@Override
												public void onSelected(String name) {
													Log.d(TAG, name);
													// Previewing sends the imported preset to the
													// current slot asynchronously without making it
													// mAmp.mPreset; imports whose flags are 0 are
													// ignored.
													final ImportedPreset preset = s.importPreset("presets", name);
													if (preset.flags != 0) {
														// put this preset in the currently active slot.  Then save it.
														preset.setSlot(curSlot);
							                			mAmp.savePresetAsync(preset.getSlot(), preset, 65534);			                								
								                		setupControls();
														Util.Toaster(mActivity, "Preset data preview imported");
													}
												}

												@Override
												public void onOK(String name) {
													Log.d(TAG, name);
													final ImportedPreset preset = s.importPreset("presets", name);
													if (preset.flags != 0) {
														// put this preset in the currently active slot.  Then save it.
														preset.setSlot(curSlot);
														// Carries the current tuner object over before the
														// imported preset becomes the current one and is
														// written synchronously.
														preset.mTuner = mAmp.mPreset.mTuner;
														mAmp.mPreset = new Preset(preset);
							                			mAmp.savePresetSync(preset.getSlot(), preset, 65534);			                								
								                		setupControls();
														Util.Toaster(mActivity, "Preset data imported");
													}
												}

												@Override
												public void onCancel() {
													// Restores the copy taken before the dialog and
													// writes it synchronously, which overwrites any
													// previews sent by onSelected.
													mAmp.mPreset = new Preset(original);
													mAmp.savePresetSync(mAmp.mPreset.getSlot(), mAmp.mPreset, 65534);			                								
							                		setupControls();
													Util.Toaster(mActivity, "Imported data discarded");
												}

												@Override
												public ArrayList<String> onFilterChanged(
														String filter, ArrayList<String> oldValues) {
													Log.d(TAG, "Filter:" + filter);
													// The new filter is persisted and the list reloaded;
													// this list is returned unsorted, unlike the initial
													// one.
													prefs.setPref("pref_preset_import_filter", 	filter);
													return Util.stringsToArray(s.getExternalPresetNames(filter));
												}});
                			dgc.show(mActivity.getFragmentManager(), "ImportPreset");
              	       	    	break;
                		case R.id.preset_action_revert:		// ----------- revert
                			DialogGetConfirmation dgc2 = new DialogGetConfirmation(
                					"Revert preset...", 
                					"Do you want to revert this preset to its original settings?", 
                					"Revert", "Cancel",new DialogGetConfirmation.DialogGetConfirmationListener() {

										@Override
										public void onOK() {
                    		                // Reverting is done by selecting the current slot
                    		                // again through mAmp.selectPreset.
                    		                mAmp.selectPreset( mAmp.mPreset.getSlot());                			
										}

										@Override
										public void onCancel() {
                    						
										}});
                			dgc2.show(mActivity.getFragmentManager(), "REVERT");
              	       	    	break;
                		case R.id.preset_action_save:
                			
                			// ----------- save
                			Preset ePresets = new Preset(mAmp.mPreset);
                					DialogGetPresetInfo dg = new DialogGetPresetInfo("Save Preset...", 
                							"Save current preset data to mAmp.",
                							mAmp.mPreset.getName(), 
                							mAmp.mPreset.getSlot(), 
                							"Save", "Cancel", new DialogGetPresetInfo.DialogGetPresetInfoListener () {

												@Override
												public void onOK(
														String newName,
														int newSlot, 
														String oldName,
														int oldSlot) {
                									// Rename with the same slot renames the list entry
                									// found by the old name; rename to another slot
                									// renames the entry at the new slot; keeping the
                									// name but changing the slot first writes mOriginal
                									// back to the old slot. Example: saving "Clean" from
                									// slot 3 to 7 restores slot 3 from mOriginal and
                									// names the slot 7 entry "Clean".
                									Preset preset = new Preset(mAmp.mPreset);
													if (newName.equals(oldName) == false) {
														// Other screens that refer to presets by name are
														// told about the rename through
														// PerformanceFragment.renamePreset.
														PerformanceFragment.renamePreset(mActivity, oldName, newName);
														if (newSlot == oldSlot) {
															int find = mAmp.mPresets.find(oldName);
															if (find != -1) {
																mAmp.mPresets.get(find).setName(newName);
															}															
														}
														else {
															int find = mAmp.mPresets.find(newSlot);
															if (find != -1) {
																mAmp.mPresets.get(find).setName(newName);
															}
														}
													}
													else if (newSlot != oldSlot) {
														mAmp.savePresetSync(oldSlot, mOriginal, Preset.GSP_ALL);
														int find = mAmp.mPresets.find(newSlot);
														if (find != -1)
															mAmp.mPresets.get(find).setName(newName);
													}
													preset.setName(newName);
													preset.setSlot(newSlot);
													
													if (newName.equals(oldName) == false || newSlot != oldSlot) {
														// The selector is rebuilt only when the name or slot
														// changed, since otherwise its entries are
														// unchanged.
														setPresetSelectorSelections(newSlot);
													}
													
													// The saved version becomes the new baseline for
													// later slot moves.
													mOriginal = new Preset(preset);

													mAmp.mPreset = new Preset(preset);

													// All sections are written synchronously before
													// selecting the new slot, so the selection loads the
													// data that was just written.
													mAmp.savePresetSync(newSlot, mAmp.mPreset, 
							                                			Preset.GSP_ALL);			                								
                    		                		mAmp.selectPreset(newSlot);
													Util.Toaster(mActivity, "Preset definition saved and exported.");
												}});
                			dg.show(getFragmentManager(), "DGPI");
			       	    	break;
	                	default:
	                		break;
	                	}


						// Returning false reports the menu click as not consumed by this listener.
						return false;  
					}  
				});  
				//Showing the popup menu  
				popup.show();  
			}});

	}	

	/**
	 * Links the spinner to the amp: the spinner reads the current slot and, when the user picks an
	 * entry, selects that slot.
	 */
	private class PresetsParamListener extends ParamListener {
		PresetsParamListener(Mustang amp, Object source, int id) {
			super(amp, source, id);
		}

		@Override
		public byte getParamValue() {
			int slot = mAmp.mPreset.getSlot();
			Log.d("ParamListener", "PPL got: " + (slot));
			// Slots above 127 become negative bytes here and are turned back into unsigned values
			// by setParamValue.
			return (byte) slot;
		}

		@Override
		public byte setParamValue(byte val) {
			// Masks the signed byte to 0-255; for example byte -56 becomes slot 200.
			int slot = val&0xff;
			Log.d("ParamListener", "PPL set:" + slot);
			boolean favorite = Util.isFavoritePreset(mActivity, slot);
			// Updates the star on the label for the chosen slot, keeping its stored favorite
			// state.
			setFavoriteState(slot, favorite);
			// Selects only when the slot differs, so picking the already-current preset does not
			// reload it.
			if (mAmp.mPreset.getSlot() != slot) {			
				mAmp.selectPreset(slot);
			}
			return val;
		}
	}

    /**
     * Stores the favorite flag and swaps the star drawable; setBounds is required because
     * setCompoundDrawables draws using the drawable's own bounds.
     */
    private void setFavoriteState(int curSlot, boolean favorite) {
		TextView label = (TextView) mPresetSelector.getLayout().findViewWithTag("label");	
		float favWidth = mActivity.getResources().getDimension(R.dimen.fav_width);
		float favHeight = mActivity.getResources().getDimension(R.dimen.fav_height);
		Drawable d;

		Util.setFavoritePreset(getActivity(), curSlot, favorite);
		d = favorite ? 
				mActivity.getResources().getDrawable(R.drawable.ic_action_star) :
				mActivity.getResources().getDrawable(R.drawable.ic_action_emptystar);
		d.setBounds(0, 0,(int) favWidth, (int)favHeight);
		label.setCompoundDrawables(d, null, null, null);
	}
	
	@Override
	public void onParamValueSet(ParamControl pc, Object newValue, int action, byte mask) {
		// we don't do anything here.  
	}

	@Override
	public void onReady(Preset preset) {
		Log.d(TAG, "Notified of mAmp ready:" + mAmp.isReady());
		mRootView.findViewById(R.id.quick_help).setVisibility(mAmp.isReady() ? View.GONE : View.VISIBLE);
		mPresetSelector.getLayout().setVisibility(mAmp.isReady() ? View.VISIBLE : View.GONE);
		mRootView.findViewById(R.id.edit_dsp_section).setVisibility(mAmp.isReady() ? View.VISIBLE : View.GONE);
        mRootView.findViewById(R.id.favorites_bar).setVisibility(mAmp.isReady() ? View.VISIBLE : View.GONE);
		((TextView) mRootView.findViewById(R.id.fragment_presets_unavailable_reason)).setText(mAmp.mIODevice.mLastResult);
		// With a preset and a ready amp, the list is sorted by name or slot according to the
		// preference, the selector is rebuilt, mOriginal is copied and the buttons and editors are
		// refreshed.
		if (preset != null && mAmp.isReady()) {
	    	if (mSorted) 
	    		mAmp.mPresets.sort(PresetList.SortBy.NAME);
	    	else
	    		mAmp.mPresets.sort(PresetList.SortBy.SLOT);
	    	setPresetSelectorSelections(preset.getSlot());
			mOriginal = new Preset(mAmp.mPreset);
			updateEffectsUI(preset);
			setupControls();
		} 
	}

	@Override
	public void onPresetChange(Preset preset) {
		// Takes the list index by name, records the new preset as the baseline, and asks the
		// selector's listener to refresh before rebuilding the editors.
		int found = mAmp.mPresets.find(preset.getName());
		Log.d(TAG, "Notified of a changed preset! " + preset.getName());
		mOriginal = new Preset(preset);
		updateEffectsUI(preset);
		mCurSel = found;
		mPresetSelector.getParamListener().onParamChanged();
		setupControls();
	}

	@Override
	public void onPresetUpdate(Preset preset, int category, int index) {
		Log.d(TAG, "Preset updated:");
	}	


	/**
	 * Each effect button's tag is a string "0" to "3" that is parsed to its index in mEffects.
	 */
	private void addEffectButtons(View v) {

	    View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View button) {
				// stop tuning mode and un-loop if active
				mActivity.deactivateTuner();
				if (mAmp.isReady()) {
					int fxslot = Integer.parseInt((String) button.getTag());
					Effect fx = mAmp.mPreset.mEffects[fxslot];            	
					// A tap flips the effect's active state on the amp; nothing happens while the
					// amp is not ready.
					mAmp.activateEffect(fxslot, (fx.getActive() == true) ? false : true);
				}
			}};
        v.findViewById(R.id.performance_stomp).setOnClickListener(ocl);
        v.findViewById(R.id.performance_mod).setOnClickListener(ocl);
        v.findViewById(R.id.performance_delay).setOnClickListener(ocl);
        v.findViewById(R.id.performance_reverb).setOnClickListener(ocl);
		View.OnLongClickListener oclc = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View button) {
				// Long press is ignored when the amp is not ready or editing is locked; returning
				// true consumes the long press so no tap toggle follows it.
				if (mAmp.isReady() && mLocked==false) {
					final int fxslot = Integer.parseInt((String) button.getTag());
					
					Preset eCopy = new Preset(mAmp.mPreset);
					Effect fx = mAmp.mPreset.mEffects[fxslot];            	
					// stop tuning mode and un-loop if active
					mActivity.deactivateTuner();
					// The effect is switched on before its editor opens, whatever its previous
					// state.
					mAmp.activateEffect(fxslot, true);
					
					switch (fxslot) {
					case 3:
						editReverb.showParams(true);
						break;
					case 2:
						editDelay.showParams(true);
						break;
					case 1:
						editMod.showParams(true);
						break;
					case 0:
						editStomp.showParams(true);
						break;
					}
				}
				return true;
			}};
        v.findViewById(R.id.performance_stomp).setOnLongClickListener(oclc);
        v.findViewById(R.id.performance_mod).setOnLongClickListener(oclc);
        v.findViewById(R.id.performance_delay).setOnLongClickListener(oclc);
        v.findViewById(R.id.performance_reverb).setOnLongClickListener(oclc);
	            
	}

	/**
	 * Enabled effects are white at full alpha and disabled ones grey at half alpha; a button is
	 * shown activated only when its effect is both active and enabled, and with no preset every
	 * button is grey and not activated.
	 */
	public void updateEffectsUI(Preset preset) {
		int[] effectBtns = { R.id.performance_stomp,
	              R.id.performance_mod,
	              R.id.performance_delay,
	              R.id.performance_reverb};

		for (int i=0;i<4;i++) {
			Button btn = (Button) mRootView.findViewById(effectBtns[i]);
			btn.setEnabled(true);
			if (preset != null) {
				btn.setTextColor(preset.mEffects[i].getEnabled() ? Color.WHITE : Color.GRAY);
				btn.setAlpha(preset.mEffects[i].getEnabled() ? 1 : 0.5f);
				btn.setActivated(preset.mEffects[i].getActive() && preset.mEffects[i].getEnabled());
			}
			else {
				btn.setTextColor(Color.GRAY);
				btn.setActivated(false);
			}
			
		}
    }


    private void wait(boolean pushit) {
	}
	private void busy(boolean pushit) {
	}

}
