/*
 * A Preset with an extra flags field; both constructors start it at zero.
 */
package com.valririx.remuda;

public class ImportedPreset extends Preset {

    int flags;

    ImportedPreset(){
        flags = 0;
    }

    ImportedPreset(Preset p){
        super(p);
        flags = 0;
    }
}
