/*
 * Supplies the 4x2 note layout to the shared BaseRandomNote logic.
 */
package com.eltevio;

public class RandomNote4x2 extends BaseRandomNote {
    @Override
    protected int getLayoutId() {
        return R.layout.random_note_4x2;
    }
}
