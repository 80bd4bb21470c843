/*
 * Checks that MotionState.loadFrom copies a constraint's easing curve and its path arc, draw-path
 * and rotate values, and keeps only custom attributes that are not strings.
 */
package motion;

import static org.junit.Assert.assertEquals;

import androidx.constraintlayout.widget.ConstraintAttribute;
import androidx.constraintlayout.widget.ConstraintSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MotionStateTest {
    @Test
    public void loadsEasingMotionFieldsAndNonStringCustomAttributes() {
        ConstraintSet.Constraint constraint = new ConstraintSet.Constraint();
        constraint.motion.mTransitionEasing = "cubic(0.4,0.0,0.2,1.0)";
        constraint.motion.mPathMotionArc = 2;
        constraint.motion.mDrawPath = 1;
        constraint.motion.mPathRotate = 45;
        constraint.mCustomConstraints.put("alpha",
                new ConstraintAttribute("alpha", ConstraintAttribute.AttributeType.FLOAT_TYPE, 0.5f, false));
        constraint.mCustomConstraints.put("text",
                new ConstraintAttribute("text", ConstraintAttribute.AttributeType.STRING_TYPE, "x", false));

        MotionState state = new MotionState();
        state.loadFrom(constraint);

        // The cubic easing with control points (0.4, 0) and (0.2, 1) gives about 0.7754 at 0.5,
        // which shows the curve is built from the easing string.
        assertEquals(0.7754, state.curve.get(0.5), 1e-3);
        assertEquals(2, state.pathMotionArc);
        assertEquals(45f, state.pathRotate, 0f);
        assertEquals(1, state.drawPath);
        // Of the float "alpha" and the string "text" attributes, only "alpha" is loaded.
        assertEquals(new HashSet<>(Arrays.asList("alpha")), state.customAttributes.keySet());
    }
}
