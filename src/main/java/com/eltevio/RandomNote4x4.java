/*
 * Supplies the 4x4 note layout to the shared BaseRandomNote logic.
 */
package com.eltevio;

public class RandomNote4x4 extends BaseRandomNote {
    @Override
    protected int getLayoutId() {
        return R.layout.random_note_4x4;
    }
}
