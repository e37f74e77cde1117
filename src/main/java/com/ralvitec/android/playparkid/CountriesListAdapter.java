package com.ralvitec.android.playparkid;

import android.content.Context;
import android.widget.ArrayAdapter;

// Lists the "callingCode,ISO" rows of the countrycodes array; each item is its row
public class CountriesListAdapter extends ArrayAdapter<String> {

    public CountriesListAdapter(Context context, String[] values) {
        super(context, android.R.layout.simple_list_item_1, values);
    }
}
