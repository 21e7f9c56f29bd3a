/*
 * Shows one parameter as a labelled Spinner whose rows come from a cursor with "_id" and "name"
 * columns, where the "_id" of the chosen row is the parameter's byte value. create finds the row's
 * child views by tag, installs the adapter, registers this object as selection listener, and then
 * flags the paired ParamListener ready. Values flow both ways: amp updates arrive in
 * onParameterChanged and move the selection through setValue, while user picks go out through
 * onItemSelected. getItemIndex maps a value back to a row position by scanning the rows.
 */
package com.valririx.remuda;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class ParamSpinner extends ParamControl implements
        AdapterView.OnItemSelectedListener,
        AmpDSP.OnUpdateDSPListener
{
	protected Spinner mSpinner;
	protected TextView mValue;
	/**
	 * mFormat, mDiv and mOff are read only by setUIValue; with these defaults the raw value is
	 * shown with one decimal.
	 */
	protected String mFormat = "%.1f";
	protected double mDiv = 1.0;
	protected double mOff = 0;
	private final String TAG = "PSP";

	protected ParamSpinner(Activity activity, ViewGroup parent, ParamListener l)
	{
		super(activity, parent, l);
	}

	@Override
	public void onParameterChanged(int id, byte value)
	{
		setValue(value);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
	    // A selection equal to the listener's current value is only logged, so a row chosen by
	    // setValue to match that value reports no change back.
	    if (onChangeListener != null &&
	        onChangeListener.getParamValue() != getValue())
	    {
	        onChangeListener.onControlChanged(true);
	    }
	    else
	    {
	        Log.d(TAG, "Selected equal current:" + getValue());
	    }
	}

    @Override
    public byte getValue()
    {
        // getSelectedItem is null when the adapter is empty or nothing is selected; the resulting
        // NullPointerException is caught and -1 is returned, which becomes byte -1.
        Cursor data = (Cursor) mSpinner.getSelectedItem();
        int value = -1;
        try
        {
            value = data.getInt(data.getColumnIndexOrThrow("_id"));
        }
        catch (NullPointerException ignored)
        {
            value = -1;
        }
        // The cast keeps the low eight bits, so an "_id" of 200 comes back as byte -56.
        return (byte)value;
    }

	@Override
	public void setValue(byte value)
	{
	    // Masking undoes the signed byte: -56 becomes 200, which matches an "_id" stored as 200.
	    int v = (value & 0xFF);
	    // Skips the row scan when the spinner already shows this value; the comparison is between
	    // signed bytes.
	    if (value != getValue())
	    {
            int index = getItemIndex(v);
            mSpinner.setSelection(index);
	    }
	}

	public String getName()
	{
        Cursor data = (Cursor) mSpinner.getSelectedItem();
        // Uses the same null handling as getValue, falling back to "unnamed".
        String name = "unnamed";
        try
        {
            name = data.getString(data.getColumnIndexOrThrow("name"));
        }
        catch (NullPointerException ignored)
        {
            name = "unnamed";
        }
        return name;
	}

	public String getValueValue()
	{
	    Cursor data = (Cursor) mSpinner.getSelectedItem();
        // Reads an optional "value" column of the selected row, falling back to "unvalued" when
        // nothing is selected.
        String value = "unvalued";
        try
        {
            value = data.getString(data.getColumnIndexOrThrow("value"));
        }
        catch (NullPointerException ignored)
        {
            value = "unvalued";
        }
        return value;
	}

	/**
	 * The layout is inflated without a parent, appended to mParent, and then wired by the
	 * ViewGroup overload.
	 */
	public ParamSpinner create(int spinnerLayoutId, String label, MatrixCursor list)
    {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        ViewGroup layout = (ViewGroup) inflater.inflate(spinnerLayoutId,
                null);
        mParent.addView(layout);
        create(layout, label, list);
        return this;
    }

    public ParamSpinner create(ViewGroup layout, String label, MatrixCursor list)
    {
        mLayout = layout;
        // Tags the row with the parameter id, for example "row_12" for id 12; the child views must
        // carry the tags "label", "value" and "spinner".
        String tag = "row_" + onChangeListener.getParamId();
        mLayout.setTag(tag);
        TextView cfgLabel = (TextView) mLayout.findViewWithTag("label");
        cfgLabel.setText(label);
        mValue = (TextView) mLayout.findViewWithTag("value");
        mSpinner = (Spinner) mLayout.findViewWithTag("spinner");
        // The adapter is installed before this object listens for selections, and mReady is set
        // before onParamChanged is called.
        setSelections(list);
        mSpinner.setOnItemSelectedListener(this);
        onChangeListener.mReady = true;
        onChangeListener.onParamChanged();
        return this;
    }

    public void setSelection(int id)
    {
        mSpinner.setSelection(getItemIndex(id));
    }

    public int getSelectionId(int position)
    {
        // Reads the "_id" of any row by position, not only the selected one.
        Cursor item = (Cursor) mSpinner.getItemAtPosition(position);
        return item.getInt(item.getColumnIndexOrThrow("_id"));
    }

    public int getSelectedItemId()
    {
        return getSelectionId(mSpinner.getSelectedItemPosition());
    }

    public Spinner getSpinner()
    {
        return mSpinner;
    }

	public void setSelections(MatrixCursor list, int id)
	{
	    setSelections(list);
	    setSelection(id);
	}

    public void setSelections(MatrixCursor list)
    {
        if (list != null)
        {
            // Columns are bound by position: the cursor's first column fills the id view and its
            // second fills the name view.
            int ids[] =
            {   R.id.param_spinner_item_id,
                R.id.param_spinner_item_name };
            // Flags 0 registers no content observer; a null list leaves the current adapter in
            // place.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                    mActivity, R.layout.param_spinner_item,
                    list, list.getColumnNames(), ids, 0);
            mSpinner.setAdapter(adapter);
        }
    }

	public void setSelections(ArrayAdapter<String> list, String def)
	{
	    // Replaces the cursor adapter with a string adapter; an empty def keeps the adapter's
	    // default selection.
	    mSpinner.setAdapter(list);
	    if(!def.equals(""))
	    {
	        selectItem(def);
	    }
	}

    public void selectItem(String def)
    {
        ArrayAdapter spinnerArray = (ArrayAdapter) mSpinner.getAdapter();
        // getPosition returns -1 when def is not among the adapter's strings.
        mSpinner.setSelection(spinnerArray.getPosition(def));
    }

	public void setUIValue(int value)
	{
	    // For example, with mOff 10, mDiv 2.0 and "%.1f", a value of 30 is shown as "10.0".
	    mValue.setText(String.format(mFormat, (value - mOff) / mDiv));
	}

	private int getItemIndex(int id)
	{
	    // Linear scan over every row; the first matching "_id" wins when ids repeat, and -1 is
	    // returned when none match.
	    int count = mSpinner.getCount();
	    for (int i = 0; i < count; i++)
	    {
	        Cursor item = (Cursor) mSpinner.getItemAtPosition(i);
	        int val = item.getInt(item.getColumnIndexOrThrow("_id"));
	        if (id == val)
	        {
	            return i;
	        }
	    }
	    return -1;
	}

    private int getItemIndex(String name)
    {
        int count = mSpinner.getCount();
        for (int i = 0; i < count; i++)
        {
            Cursor item = (Cursor) mSpinner.getItemAtPosition(i);
            String val = item.getString(item.getColumnIndexOrThrow("name"));
            if (name.equals(val))
            {
                return i;
            }
        }
        return -1;
    }

}
