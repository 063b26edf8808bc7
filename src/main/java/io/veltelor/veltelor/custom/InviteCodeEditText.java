package io.veltelor.veltelor.custom;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText for a six-character code. Longer input is cut off; the screens act when the text
 * reaches six characters and then call onCodeEntered.
 */
public class InviteCodeEditText extends AppCompatEditText {

    private static final int CODE_LENGTH = 6;

    public InviteCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
    }

    /**
     * A complete code has been typed: the field gives up focus and the keyboard is hidden.
     */
    public static void onCodeEntered(InviteCodeEditText editText) {
        if (editText == null) {
            return;
        }
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
