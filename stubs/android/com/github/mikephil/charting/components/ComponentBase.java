// Stand-in for MPAndroidChart's ComponentBase: a chart part (axis, legend, description, limit
// line) that can be switched off.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
