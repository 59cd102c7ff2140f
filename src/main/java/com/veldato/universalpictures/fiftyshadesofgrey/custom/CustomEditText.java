/*
 * Text field that shows a clear icon at its right edge and caps input at 100 characters. The
 * constructor fixes four settings as local constants and picks the icon's starting state from
 * them. It then installs a touch listener that empties the field when the icon area is tapped, and
 * a text watcher that re-evaluates the icon after each change and trims overlong text. The initial
 * state, the listener and the watcher all apply the same visibility modes and share the one clear
 * drawable the constructor captures.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.veldato.universalpictures.fiftyshadesofgrey.R;

public class CustomEditText extends EditText {
    /**
     * Upper bound on text length, enforced in afterTextChanged; longer content is cut to its first
     * 100 characters.
     */
    private static final int MAX_LENGTH = 100;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // platform edit text background on versions before API 14
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.setBackgroundResource(android.R.drawable.edit_text);
        }

        // Settings read by the initial state, the touch listener and the watcher. visibility picks
        // when the icon shows: "never", "always", "editing" (only while there is text) or
        // "unlessEditing" (only while empty). text is the starting text checked against those
        // modes, alignment picks the side, and filter is the text written when the field is
        // cleared.
        final String visibility = "editing";
        final String text = "";
        final String alignment = "right";
        final String filter = "";

        final Drawable clearDrawable = getResources().getDrawable(R.drawable.edittext_clear);

        // Bounds must be set because setCompoundDrawables draws each drawable with the bounds it
        // already has, and the hit test and height below rely on the intrinsic size.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        // Sets the field's height in pixels to the icon's height, so a 48-pixel icon gives a
        // 48-pixel tall field.
        this.setHeight(clearDrawable.getBounds().height());

        // initial clear button state
        Drawable x = null;
        // With visibility "editing" and an empty starting text, this chain ends with no icon, so
        // the field starts without one.
        if (visibility.equals("never")) {
            x = null;
        } else if (visibility.equals("always")) {
            x = clearDrawable;
        } else if (visibility.equals("editing")) {
            x = text.equals("") ? null : clearDrawable;
        } else if (visibility.equals("unlessEditing")) {
            x = text.equals("") ? clearDrawable : null;
        }

        // The drawable goes into the right slot only when alignment is "right"; any other
        // alignment leaves all four slots empty.
        this.setCompoundDrawables(null, null, alignment.equals("right") ? x : null, null);

        // clear button
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on finger release, and only if an icon is present in the slot for the
                // alignment: index 0 (left) for "left", otherwise index 2 (right).
                if (CustomEditText.this.getCompoundDrawables()[alignment.equals("left") ? 0 : 2] != null && event.getAction() == MotionEvent.ACTION_UP) {
                    // Hit test against the icon strip at the aligned edge. For "right", with a 400
                    // px wide view, 10 px right padding and a 40 px icon, a release at any x
                    // greater than 350 counts as a tap on the icon; alignments other than left and
                    // right never count.
                    boolean touched = alignment.equals("left") ?
                            event.getX() < CustomEditText.this.getPaddingLeft() + clearDrawable.getIntrinsicWidth() :
                            alignment.equals("right") ?
                                    event.getX() > CustomEditText.this.getWidth() - CustomEditText.this.getPaddingRight() - clearDrawable.getIntrinsicWidth() :
                                    false;

                    if (touched) {
                        // The text is about to become empty, so "editing" hides the icon and
                        // "unlessEditing" shows it without reading the text.
                        Drawable x = null;

                        if (visibility.equals("never")) {
                            x = null;
                        } else if (visibility.equals("always")) {
                            x = clearDrawable;
                        } else if (visibility.equals("editing")) {
                            x = null;
                        } else if (visibility.equals("unlessEditing")) {
                            x = clearDrawable;
                        }

                        // Replacing the text fires the TextWatcher, which recomputes the icon from
                        // the new empty text; the explicit call below arrives at the same result.
                        CustomEditText.this.setText(filter);

                        CustomEditText.this.setCompoundDrawables(null, null, alignment.equals("right") ? x : null, null);
                    }

                }
                // Returning false lets the EditText still handle the event itself, so normal
                // cursor and focus handling continue after a tap on the icon.
                return false;
            }
        });

        // field changed
        this.addTextChangedListener(new TextWatcher() {

            // Runs on every edit, including the setText calls made here, and reads the field's
            // current text rather than s to choose the icon.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Drawable x = null;
                if (visibility.equals("never")) {
                    x = null;
                } else if (visibility.equals("always")) {
                    x = clearDrawable;
                } else if (visibility.equals("editing")) {
                    x = CustomEditText.this.getText().toString().equals("") ? null : clearDrawable;
                } else if (visibility.equals("unlessEditing")) {
                    x = CustomEditText.this.getText().toString().equals("") ? clearDrawable : null;
                }

                CustomEditText.this.setCompoundDrawables(null, null, alignment.equals("right") ? x : null, null);
            }

            public void afterTextChanged(Editable s) {
                if(s != null) {
                    // Text over the limit, for example a 130-character paste, is cut to its first
                    // 100 characters with the cursor at the end. The setText fires this watcher
                    // again, but the new length of 100 fails the check, so the call does not
                    // recurse further.
                    if (s.length() > MAX_LENGTH) {
                        CustomEditText.this.setText(s.subSequence(0, MAX_LENGTH));
                        CustomEditText.this.setSelection(MAX_LENGTH);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }
}
