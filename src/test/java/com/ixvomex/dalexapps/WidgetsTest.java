/*
 * Checks two pieces of app setup under Robolectric: that CustomCheckboxPreference leaves its title
 * without a line limit after binding, and that Glide's configuration chooses ARGB_8888 decoding.
 */
package com.ixvomex.dalexapps;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Test
    public void checkboxPreferenceTitleWraps() {
        // The preference theme overlay supplies attributes the preference layout needs to inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a phone screen");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        // createInstanceForTests wraps the inflated view so binding can run without a preference
        // screen around it.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        TextView title = view.findViewById(android.R.id.title);
        // Integer.MAX_VALUE means the title has no line limit, so a long title can wrap.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void glideFindsTheModuleAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is read reflectively, so renaming it would show up as
        // NoSuchMethodException.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
