/*
 * Drives a choice between showing all presets and showing favorites. create checks the button that
 * matches the stored "preset_show_favorites" preference, reading false when it is unset. Each
 * click saves the new choice and passes it to the listener.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

public class Favorites{

	Activity mActivity;
	FavoritesChangeListener mListener;
	

	public Favorites(Activity activity, FavoritesChangeListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	/**
	 * Both buttons read the same preference, so exactly one starts checked; this returns itself so
	 * the call can follow the constructor.
	 */
	public Favorites create(ViewGroup layout) {
		final RadioButton rb0 = (RadioButton) layout.findViewById(R.id.preset_show_all);
		rb0.setChecked(!(new Prefs(mActivity).getPref("preset_show_favorites",false)));
		final RadioButton rb1 = (RadioButton) layout.findViewById(R.id.preset_show_favorites);
		rb1.setChecked((new Prefs(mActivity).getPref("preset_show_favorites",false)));
		layout.findViewById(R.id.preset_show_all).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The preference is saved before the listener runs, so the listener can
						// read the new value back.
						new Prefs(mActivity).setPref("preset_show_favorites", false);
						mListener.onChange(false);
					}
				}
		);
		layout.findViewById(R.id.preset_show_favorites).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new Prefs(mActivity).setPref("preset_show_favorites", true);
						mListener.onChange(true);
					}
				}
		);
		return(this);
	}

	public interface FavoritesChangeListener {
		public void onChange(boolean favorites);
	}
}
