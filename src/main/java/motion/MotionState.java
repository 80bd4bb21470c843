/*
 * Holds one state of a motion path: its position, x, y, width, height, path rotation, and custom
 * attributes loaded from a ConstraintSet constraint. compareTo orders states by position. The
 * helper methods turn arrays of typed values into a point on the rectangle, where type codes 1 to
 * 4 select x, y, width and height.
 */
package motion;

import java.util.LinkedHashMap;

import androidx.constraintlayout.core.motion.utils.Easing;
import androidx.constraintlayout.widget.ConstraintAttribute;
import androidx.constraintlayout.widget.ConstraintSet;

public final class MotionState implements Comparable {
    public static final String[] propertyNames = {"position", "x", "y", "width", "height", "pathRotate"};
    public Easing curve;
    public int drawPath = 0;
    public final LinkedHashMap customAttributes = new LinkedHashMap();
    public float scale;
    public float position;
    public float x;
    public float y;
    public float width;
    public float height;
    public float pathRotate = Float.NaN;
    public double[] values = new double[18];
    public double[] derivatives = new double[18];
    public int pathMotionArc = -1;

    public MotionState() {
    }

    /**
     * Two NaNs count as equal and a single NaN as different. Otherwise the values differ only by
     * more than 1e-6, so 1.0f and 1.0000005f count as equal.
     */
    public static boolean differs(float a, float b) {
        if (!Float.isNaN(a) && !Float.isNaN(b)) {
            return Math.abs(a - b) > 1.0E-6f;
        }
        return Float.isNaN(a) != Float.isNaN(b);
    }

    public static void interpolate(float fractionX, float fractionY, float[] pos, int[] types, double[] values, double[] slope) {
        float x = 0.0f;
        float y = 0.0f;
        float width = 0.0f;
        float height = 0.0f;
        // Type codes outside 1 to 4 are ignored, and any of x, y, width or height not named in
        // types stays 0.
        for (int i = 0; i < types.length; i++) {
            float v = (float) values[i];
            double dv = slope[i];
            switch (types[i]) {
                case 1:
                    x = v;
                    break;
                case 2:
                    y = v;
                    break;
                case 3:
                    width = v;
                    break;
                case 4:
                    height = v;
                    break;
            }
        }
        // The zero factors make left equal x and top equal y, so pos[0] is x + width·fractionX.
        // For x = 10, width = 20 and fractionX = 0.5 this gives 20.
        float left = x - ((width * 0.0f) / 2.0f);
        float top = y - ((height * 0.0f) / 2.0f);
        pos[0] = ((width * 1.0f) + left) * fractionX + (left * (1.0f - fractionX)) + 0.0f;
        pos[1] = ((height * 1.0f) + top) * fractionY + (top * (1.0f - fractionY)) + 0.0f;
    }

    /**
     * Starts from this state's own fields and replaces them with any typed values, then writes the
     * rectangle's center to pos[offset] and pos[offset+1]. For x = 10 and width = 20 the center x
     * is 20.
     */
    public final void computeCenter(int[] types, double[] values, float[] pos, int offset) {
        float x = this.x;
        float y = this.y;
        float width = this.width;
        float height = this.height;
        for (int i = 0; i < types.length; i++) {
            float value = (float) values[i];
            switch (types[i]) {
                case 1:
                    x = value;
                    break;
                case 2:
                    y = value;
                    break;
                case 3:
                    width = value;
                    break;
                case 4:
                    height = value;
                    break;
            }
        }
        pos[offset] = width / 2.0f + x + 0.0f;
        pos[offset + 1] = height / 2.0f + y + 0.0f;
    }

    /**
     * String custom attributes are skipped. The map is not cleared first, so entries from an
     * earlier load stay unless a key replaces them.
     */
    public final void loadFrom(ConstraintSet.Constraint constraint) {
        this.curve = Easing.getInterpolator(constraint.motion.mTransitionEasing);
        ConstraintSet.Motion motion = constraint.motion;
        this.pathMotionArc = motion.mPathMotionArc;
        this.pathRotate = motion.mPathRotate;
        this.drawPath = motion.mDrawPath;
        for (String name : constraint.mCustomConstraints.keySet()) {
            ConstraintAttribute customAttribute = constraint.mCustomConstraints.get(name);
            if (customAttribute.getType() != ConstraintAttribute.AttributeType.STRING_TYPE) {
                this.customAttributes.put(name, customAttribute);
            }
        }
    }

    @Override
    public final int compareTo(Object obj) {
        // Float.compare puts NaN after every number and treats it as equal to itself, so sorting
        // places states with a NaN position last.
        return Float.compare(this.position, ((MotionState) obj).position);
    }
}
