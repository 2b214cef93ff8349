package eu.cylavio.ridewithme.common;

import android.app.Activity;
import android.graphics.PorterDuff;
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
public class CategoriesOptionsSpinnerAdapter extends TextAndIconSpinnerAdapter<String> {

    public CategoriesOptionsSpinnerAdapter(Activity activity) {
        super(activity, Arrays.asList(CategoryHelper.getCategoryCodes(activity)));
    }

    @Override
    protected void fill(int position, ImageView icon, TextView text) {
        String code = getItem(position);
        if (icon != null) {
            icon.setImageResource(R.drawable.category_color_dot);
            icon.setColorFilter(ContextCompat.getColor(getContext(), CategoryHelper.colorForCategory(code)),
                    PorterDuff.Mode.SRC_IN);
        }
        if (text != null)
            text.setText(CategoryHelper.nameForCategory(getContext(), code));
    }
}
