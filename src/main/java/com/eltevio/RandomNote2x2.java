/*
 * Supplies the 2x2 note layout to the shared BaseRandomNote logic.
 */
package com.eltevio;

public class RandomNote2x2 extends BaseRandomNote {
    @Override
    protected int getLayoutId() {
        return R.layout.random_note_2x2;
    }
}
