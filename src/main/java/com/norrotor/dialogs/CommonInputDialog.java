/*
 * Shows one item's prompt in a dialog, takes a typed answer and passes it to the caller's
 * OnSaveListener only after it passes each check. The constructor stores the activity, item, input
 * type and listener; onCreate styles the window and calls initView, which fills the views and
 * wires the buttons. The OK handler first rejects an empty answer. It then rejects one outside
 * itemmin–itemmax when both bounds are set, then one that does not fit the itempicture format
 * checked by isMatchedPattern. A passing answer goes to onSave and the dialog closes.
 */
package com.norrotor.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norrotor.R;
import com.norrotor.activities.BaseActivity;
import com.norrotor.global.ParseUtils;
import com.norrotor.structures.ItemInfo;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonInputDialog extends Dialog {
    private BaseActivity mActivity;
    private ItemInfo mItemInfo;
    private int mInputType;
    private EditText mEditAnswer;
    private OnSaveListener mListener;

    public CommonInputDialog(BaseActivity activity, ItemInfo info, int inputType, OnSaveListener listener) {
        super(activity);
        mActivity = activity;
        mItemInfo = info;
        mInputType = inputType;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be dropped before setContentView, since Android rejects window
        // feature requests once content is set; the transparent background lets the layout draw
        // its own frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        setContentView(R.layout.dialog_common_input);
        this.setCancelable(true);

        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.txtTitle)).setText(mItemInfo.itemtext);
        mEditAnswer = findViewById(R.id.editAnswer);
        // The range line shows only when both bounds are present; with either one missing, no
        // range is shown and none is checked on OK.
        if(!TextUtils.isEmpty(mItemInfo.itemmin) && !TextUtils.isEmpty(mItemInfo.itemmax)) {
            ((TextView) findViewById(R.id.txtMinMax)).setText(String.format(Locale.ENGLISH, "Min : %s, Max : %s", mItemInfo.itemmin, mItemInfo.itemmax));
            findViewById(R.id.txtMinMax).setVisibility(View.VISIBLE);
        } else findViewById(R.id.txtMinMax).setVisibility(View.GONE);

        // Plain text gets a multi-line field that starts at one line and grows to five, with no
        // enter action; any other input type is applied as given.
        if (mInputType == InputType.TYPE_CLASS_TEXT) {
            mEditAnswer.setSingleLine(false);
            mEditAnswer.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            mEditAnswer.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
            mEditAnswer.setLines(1);
            mEditAnswer.setMaxLines(5);
        } else mEditAnswer.setInputType(mInputType);
        mEditAnswer.setText(mItemInfo.answer);

        findViewById(R.id.btnOK).setOnClickListener(view -> {
            String answer = mEditAnswer.getText().toString();
            if(TextUtils.isEmpty(answer)) {
                mActivity.setShakeAnimation(mEditAnswer);
                return;
            }

            // Bounds and answer are parsed as floats and compared inclusively; with itemmin "1"
            // and itemmax "10", an answer of "12" fails and the toast reads "1.0 - 10.0".
            if(!TextUtils.isEmpty(mItemInfo.itemmin) && !TextUtils.isEmpty(mItemInfo.itemmax)) {
                float min = ParseUtils.parseFloatFromString(mItemInfo.itemmin);
                float max = ParseUtils.parseFloatFromString(mItemInfo.itemmax);
                float input = ParseUtils.parseFloatFromString(answer);
                if(input < min || input > max) {
                    mActivity.setShakeAnimation(mEditAnswer);
                    mActivity.showToast("Please input the value in range of %.1f - %.1f", min, max);
                    return;
                }
            }

            if(!TextUtils.isEmpty(mItemInfo.itempicture)) {
                // A result of -1 means the picture itself was not recognised and 0 means the
                // answer did not fit it; both keep the dialog open.
                switch (isMatchedPattern(mItemInfo.itempicture, answer)) {
                    case -1:
                        mActivity.showToast("Unknown format : \"%s\"", mItemInfo.itempicture);
                        return;
                    case 0:
                        mActivity.showToast("Please input the value with this format \"%s\"", mItemInfo.itempicture);
                        return;
                    default:
                        break;
                }
            }

            // The raw text, not the parsed number, is what reaches the listener.
            if(mListener != null) mListener.onSave(answer);
            dismiss();
        });

        findViewById(R.id.btnClose).setOnClickListener(view -> dismiss());

        mActivity.showKeyboard(mEditAnswer);
    }

    // Returns 1 if the input matches the picture format, 0 if it doesn't, -1 if the format is unknown
    private int isMatchedPattern(String strPattern, String input) {
        // Stays empty unless one of the four picture shapes below matches the whole picture, and
        // an empty value makes the method return -1.
        String strPatternMatch = "";
        Pattern numberType = Pattern.compile("\\d{1,}");
        Pattern decimalType = Pattern.compile("\\d{1,}.\\d{1,}");
        Pattern upperCaseType = Pattern.compile("!{1,}\\d{1,}.\\d{1,}");
        Pattern characterType = Pattern.compile("X{1,}.\\d{1,}");

        Matcher numberMatcher = numberType.matcher(strPattern);
        Matcher decimalMatcher = decimalType.matcher(strPattern);
        Matcher upperCaseMatcher = upperCaseType.matcher(strPattern);
        Matcher characterMatcher = characterType.matcher(strPattern);

        // Shapes are tried in this order and the first whole-string match wins; a picture of
        // digits such as "1234" becomes \d{4}, so the answer must be exactly four digits.
        if(numberMatcher.matches()) {
            strPatternMatch = String.format(Locale.ENGLISH, "\\d{%d}", strPattern.length());
        } else if(decimalMatcher.matches()) {
            String[] strSegments = strPattern.split("\\.");
            if(strSegments.length != 2) return -1;

            // For "3.2" this builds \d{1}\.\d{1}, so "7.5" passes and "7.50" fails; only the
            // lengths of the digit runs matter, not their values.
            strPatternMatch = String.format(Locale.ENGLISH, "\\d{%d}\\.\\d{%d}", strSegments[0].length(), strSegments[1].length());
        } else if(upperCaseMatcher.matches()) {
            int upperCaseCount = 0;
            // Counts the leading '!' marks, each of which requires one capital letter at the start
            // of the answer.
            for(int i = 0 ; i < strPattern.length() ; i++) {
                if(strPattern.charAt(i) != '!') break;
                upperCaseCount ++;
            }

            strPattern = strPattern.substring(upperCaseCount);
            String[] strSegments = strPattern.split("\\.");
            if(strSegments.length != 2) return -1;

            int numLeft = ParseUtils.parseIntFromString(strSegments[0]);
            int numRight = ParseUtils.parseIntFromString(strSegments[1]);
            // Both digit runs must parse to values above zero, so "!!0.5" is refused with -1 even
            // though only their lengths shape the regex.
            if(numLeft <= 0 || numRight <= 0) return -1;

            // For "!!12.5" this builds [A-Z]{2}\d{2}\.\d{1}, which accepts "AB34.7".
            strPatternMatch = String.format(Locale.ENGLISH, "[A-Z]{%d}\\d{%d}\\.\\d{%d}", upperCaseCount, strSegments[0].length(), strSegments[1].length());
        } else if(characterMatcher.matches()) {
            String[] strSegments = strPattern.split("\\.");
            if(strSegments.length != 2) return -1;
            int numRight = ParseUtils.parseIntFromString(strSegments[1]);
            if(numRight <= 0) return -1;

            // For "XX.3" the X run sets the letter count, giving [a-zA-Z]{2}\.\d{1}, which accepts
            // "ab.9"; the right side must parse above zero.
            strPatternMatch = String.format(Locale.ENGLISH, "[a-zA-Z]{%d}\\.\\d{%d}", strSegments[0].length(), strSegments[1].length());
        }

        if(strPatternMatch.length() > 0) {
            Pattern pattern = Pattern.compile(strPatternMatch);
            return pattern.matcher(input).matches() ? 1 : 0;
        } else
            return -1;
    }

    /**
     * Receives the accepted answer text exactly as typed.
     */
    public interface OnSaveListener {
        void onSave(String result);
    }
}
