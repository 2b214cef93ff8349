package eu.cylavio.ridewithme.autolabel;

/**
 * Settings of an AutoLabelUI: how many labels it takes, whether they are clickable or show a
 * cross, and the dimension resources of their text size and padding (0: the defaults).
 */
public class AutoLabelUISettings {
    final int maxLabels;
    final boolean labelsClickables;
    final boolean showCross;
    final int textSizeRes;
    final int labelPaddingRes;

    private AutoLabelUISettings(Builder b) {
        maxLabels = b.maxLabels;
        labelsClickables = b.labelsClickables;
        showCross = b.showCross;
        textSizeRes = b.textSizeRes;
        labelPaddingRes = b.labelPaddingRes;
    }

    public static class Builder {
        private int maxLabels = Integer.MAX_VALUE;
        private boolean labelsClickables;
        private boolean showCross = true;
        private int textSizeRes;
        private int labelPaddingRes;

        public Builder withMaxLabels(int maxLabels) { this.maxLabels = maxLabels; return this; }
        public Builder withLabelsClickables(boolean clickables) { this.labelsClickables = clickables; return this; }
        public Builder withShowCross(boolean showCross) { this.showCross = showCross; return this; }
        public Builder withTextSize(int dimenRes) { this.textSizeRes = dimenRes; return this; }
        public Builder withLabelPadding(int dimenRes) { this.labelPaddingRes = dimenRes; return this; }
        public AutoLabelUISettings build() { return new AutoLabelUISettings(this); }
    }
}
