/*
 * Inflates each generated view binding from the application's inflater, so a layout that no longer
 * fits its binding fails here. A few values are also checked: the main layout's three privilege
 * buttons start disabled, the big float's btnSettings1 field points at id btn_settings_, and the
 * toast layout's root is its text view.
 */
package com.lx.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;

import org.robolectric.RuntimeEnvironment;

import com.lx.go.databinding.ActivityImageDisplayBinding;
import com.lx.go.databinding.ActivityMainBinding;
import com.lx.go.databinding.CustomToastViewBinding;
import com.lx.go.databinding.FloatBigBinding;
import com.lx.go.databinding.FloatSmallBinding;
import com.lx.go.databinding.FloatingAlertBinding;
import com.lx.go.databinding.FloatingInputAlertBinding;
import com.lx.go.databinding.FloatingLogViewerBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    @Test
    public void everyBindingInflatesItsLayout() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        ActivityMainBinding main = ActivityMainBinding.inflate(inflater);
        assertFalse(main.btnAdb.isEnabled());
        assertFalse(main.btnShizuku.isEnabled());
        assertFalse(main.btnWireless.isEnabled());
        FloatBigBinding big = FloatBigBinding.inflate(inflater);
        assertEquals(R.id.btn_settings_, big.btnSettings1.getId());
        FloatSmallBinding.inflate(inflater);
        FloatingAlertBinding.inflate(inflater);
        FloatingInputAlertBinding.inflate(inflater);
        FloatingLogViewerBinding.inflate(inflater);
        ActivityImageDisplayBinding.inflate(inflater);
        CustomToastViewBinding toast = CustomToastViewBinding.inflate(inflater);
        // assertSame holds only if the toast layout has no wrapping container.
        assertSame(toast.getRoot(), toast.tvToast);
    }
}
