/*
 * A tag editor view that keeps committed tags in an ordered list, without '#' and without
 * duplicates, and draws them as clickable rows in a container above a single-line text field. Text
 * reaches the list through commitInput or through setTagList. commitInput runs on any keyboard
 * action, or when the text ends in a comma or space. Every change to the list is followed by
 * redraw, which rebuilds all rows. getTagList also counts text still in the field, without
 * committing it.
 */
package eu.cylavio.ridewithme.edittag;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import eu.cylavio.ridewithme.R;

/**
 * A small tag editor: the tags as a list of "#tag ✕" rows (a tap on a row removes it) above a
 * text field; typing a tag and pressing enter (or a comma or space) adds it. Tags are kept without
 * '#', once each.
 */
public class EditTag extends LinearLayout {

    /**
     * Tags keep their insertion order. Only addTagInternal adds to this list and it refuses
     * repeats, so a row's click removes exactly its own tag.
     */
    private final List<String> tags = new ArrayList<>();
    private LinearLayout tagsContainer;
    private EditText input;

    public EditTag(Context context) {
        super(context);
        init(context);
    }

    public EditTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditTag(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        tagsContainer = new LinearLayout(context);
        tagsContainer.setOrientation(VERTICAL);
        addView(tagsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        input = new EditText(context);
        input.setId(R.id.editTagInput);
        input.setHint(R.string.edittag_hint);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action commits, whatever actionId is, and returning true marks the
                // action as handled.
                commitInput();
                return true;
            }
        });
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                String text = s.toString();
                // commitInput empties the field, which calls this watcher again with "". That text
                // ends in neither character, so the commit does not repeat.
                if (text.endsWith(",") || text.endsWith(" "))
                    commitInput();
            }
        });
    }

    /** The tags, including one still being typed. */
    public List<String> getTagList() {
        List<String> result = new ArrayList<>(tags);
        // Typed text is split the same way a commit splits it, so "a, #b" adds a and b unless
        // already present; neither the field nor tags is changed.
        for (String t : split(input.getText().toString())) {
            if (!result.contains(t))
                result.add(t);
        }
        return result;
    }

    /** Replaces the tags; the text field is emptied. */
    public void setTagList(List<String> list) {
        tags.clear();
        // Clearing first keeps leftover typed text from being added to the new list by a later
        // getTagList.
        input.setText("");
        if (list != null) {
            for (String t : list)
                addTagInternal(t);
        }
        redraw();
    }

    public void removeAllTags() {
        tags.clear();
        input.setText("");
        redraw();
    }

    private void commitInput() {
        List<String> typed = split(input.getText().toString());
        input.setText("");
        for (String t : typed)
            addTagInternal(t);
        redraw();
    }

    private static List<String> split(String text) {
        List<String> result = new ArrayList<>();
        // Runs of commas and whitespace separate tags. A leading separator makes an empty first
        // part, e.g. " a" gives "" and "a", and the empty check drops it.
        for (String part : text.split("[,\\s]+")) {
            String t = part.replace("#", "").trim();
            if (!t.isEmpty())
                result.add(t);
        }
        return result;
    }

    private void addTagInternal(String tag) {
        if (tag == null)
            return;
        String t = tag.replace("#", "").trim();
        if (!t.isEmpty() && !tags.contains(t))
            tags.add(t);
    }

    private void redraw() {
        // Rows are rebuilt from scratch, and each row's listener captures its own tag value.
        tagsContainer.removeAllViews();
        for (final String t : tags) {
            TextView row = new TextView(getContext());
            row.setText("#" + t + "  \u2715");
            row.setPadding(8, 8, 8, 8);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is removed by value after the loop that built the rows has finished,
                    // then redraw builds rows for the tags that remain.
                    tags.remove(t);
                    redraw();
                }
            });
            tagsContainer.addView(row);
        }
    }
}
