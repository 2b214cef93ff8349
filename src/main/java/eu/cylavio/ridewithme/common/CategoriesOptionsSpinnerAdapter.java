package eu.cylavio.ridewithme.common;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

import eu.cylavio.ridewithme.R;

/**
 * Spinner adapter over the route/waypoint categories, one row per category code in
 * CategoryHelper's list order, so a position is the category's index
 * (CategoryHelper.categoryCodeByIdx / categoryIdxByCode). A row shows the category's colour and
 * display name.
 */
public class CategoriesOptionsSpinnerAdapter extends ArrayAdapter<String> {

    public CategoriesOptionsSpinnerAdapter(Activity activity) {
        super(activity, R.layout.spinner_text_and_icon_selected,
                Arrays.asList(CategoryHelper.getCategoryCodes(activity)));
        setDropDownViewResource(R.layout.spinner_text_and_icon);
    }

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
        String code = getItem(position);
        ImageView icon = row.findViewById(R.id.imageView);
        TextView text = row.findViewById(R.id.textView);
        if (icon != null) {
            icon.setImageResource(R.drawable.category_color_dot);
            icon.setColorFilter(ContextCompat.getColor(getContext(), CategoryHelper.colorForCategory(code)),
                    PorterDuff.Mode.SRC_IN);
        }
        if (text != null)
            text.setText(CategoryHelper.nameForCategory(getContext(), code));
        return row;
    }
}
