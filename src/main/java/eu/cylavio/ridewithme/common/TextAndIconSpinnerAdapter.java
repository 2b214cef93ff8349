package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import eu.cylavio.ridewithme.R;

/**
 * Spinner adapter whose rows show an icon and a text: the closed spinner in
 * spinner_text_and_icon_selected, the dropdown in spinner_text_and_icon. Subclasses fill a row
 * from its position.
 */
public abstract class TextAndIconSpinnerAdapter<T> extends ArrayAdapter<T> {

    protected TextAndIconSpinnerAdapter(Context context, List<T> items) {
        super(context, R.layout.spinner_text_and_icon_selected, items);
        setDropDownViewResource(R.layout.spinner_text_and_icon);
    }

    /** Shows the item at position in the row's icon and text; either view may be null. */
    protected abstract void fill(int position, ImageView icon, TextView text);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, R.layout.spinner_text_and_icon_selected);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, R.layout.spinner_text_and_icon);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        fill(position, row.findViewById(R.id.imageView), row.findViewById(R.id.textView));
        return row;
    }
}
