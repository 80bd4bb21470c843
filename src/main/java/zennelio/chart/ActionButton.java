/*
 * Holds one button's fixed action, colour and label. bounds is a single RectF created with the
 * button and changed in place, so every reader sees the latest rectangle.
 */
package zennelio.chart;

import android.graphics.RectF;

/** One overlay button: its action key, colour, label and the bounds onDraw gave it. */
public final class ActionButton {
    public final String action;
    public final int color;
    public final String label;
    public final RectF bounds = new RectF();

    public ActionButton(String action, int color, String label) {
        this.action = action;
        this.color = color;
        this.label = label;
    }
}
