/*
 * Checks, under Robolectric, that turning on theme colors gives the check box's button a tint list
 * built from the theme. Its enabled-checked, enabled-unchecked and disabled entries are the
 * activated or on-surface color layered over the surface color. Turning theme colors off again
 * removes the tint.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaterialCheckBoxTest {
    @Test
    public void materialThemeColorsTintTheBoxByState() {
        // The box is built inside the Material Components light theme so that the three color
        // attributes read below resolve against it.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
        MaterialCheckBox box = new MaterialCheckBox(context, null);

        box.setUseMaterialThemeColors(true);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        int activated = MaterialColors.getColor(box, R.attr.colorControlActivated);
        int surface = MaterialColors.getColor(box, R.attr.colorSurface);
        int onSurface = MaterialColors.getColor(box, R.attr.colorOnSurface);
        // Each lookup passes a state set and 0 as the fallback, so a missing entry yields 0 and
        // fails the matching assertion.
        int checked = tint.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
        int unchecked = tint.getColorForState(new int[]{android.R.attr.state_enabled}, 0);
        // Leaving out state_enabled selects the disabled entry of the tint list, even though the
        // box is checked.
        int disabled = tint.getColorForState(new int[]{android.R.attr.state_checked}, 0);
        // Each expected color is the overlay layered on the surface at an alpha: 1.0 for checked,
        // 0.54 for unchecked and 0.38 for disabled.
        assertEquals(MaterialColors.layer(surface, activated, 1.0f), checked);
        assertEquals(MaterialColors.layer(surface, onSurface, 0.54f), unchecked);
        assertEquals(MaterialColors.layer(surface, onSurface, 0.38f), disabled);

        box.setUseMaterialThemeColors(false);
        // Switching theme colors off clears the tint list rather than keeping the last one
        // applied.
        assertNull(CompoundButtonCompat.getButtonTintList(box));
    }
}
