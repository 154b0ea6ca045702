// Stand-in for CrystalRangeSeekbar (com.crystal:crystalrangeseekbar), not served here: the range listener.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    /** The selected range, whenever it changes (and once when the listener is set). */
    void valueChanged(Number minValue, Number maxValue);
}
