// Stand-in for MPAndroidChart's Highlight: which value of which data set is highlighted. The app
// only takes highlights in its listeners and clears them, so this one carries nothing.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
