/*
 * Puts one long value under a fixed key on the SharedPreferences editor it is given. write never
 * reads the readable store and never commits or applies the editor itself.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongPreferenceWriter implements PreferenceWriter {

    final PreferenceStore parent;
	final String key;
    final long value;
    
    LongPreferenceWriter(final PreferenceStore parent, final String key, final long value) {
        this.parent = parent;
    	this.key = key;
        this.value = value;
    }

	@Override
	public void write(final SharedPreferences readableStore, final SharedPreferences.Editor writeableStore) {
		writeableStore.putLong(key, value);
	}
}
