// Stand-in for MPAndroidChart's Description: the chart's description, which can be switched off
// (the stand-in chart draws none).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
