package eu.cylavio.ridewithme.autolabel;

import android.content.Context;
import android.widget.TextView;

/** One label of an AutoLabelUI: its text, and whether it is shown as selected. */
public class Label extends TextView {
    private final boolean selectedLabel;

    public Label(Context context, String text, boolean selected) {
        super(context);
        setText(text);
        this.selectedLabel = selected;
    }

    public String getText() {
        return super.getText().toString();
    }
}
