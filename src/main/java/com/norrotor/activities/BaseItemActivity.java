/*
 * Base class for activities that edit the items of the document held in Global.documentInfo.
 * onItemPressed and onChoicePressed record the pressed row in mCurPosition, then open a dialog,
 * picker, camera, recorder, browser or choice screen by type. Every input path ends in the
 * abstract refreshAnswer, so subclasses decide where an answer is stored. Camera and video results
 * return through onMyActivityResult, and permission grants through onMyRequestPermissionsResult;
 * both are wired only after initBaseItemActivity runs. Media file names come from
 * generateFileName, which advances persisted counters, and ID card photos go through cloud text
 * recognition with up to four attempts.
 */
package com.norrotor.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;

import com.norrotor.dialogs.CommonInputDialog;
import com.norrotor.dialogs.DrawingDialog;
import com.norrotor.dialogs.RecordVoiceFragment;
import com.norrotor.global.Constants;
import com.norrotor.global.Global;
import com.norrotor.global.MediaUtils;
import com.norrotor.global.PaperUtils;
import com.norrotor.global.Utils;
import com.norrotor.listeners.MyActivityResultListener;
import com.norrotor.listeners.MyRequestPermissionsResultListener;
import com.norrotor.structures.ChoiceInfo;
import com.norrotor.structures.DocumentInfo;
import com.norrotor.structures.GroupInfo;
import com.norrotor.structures.ItemInfo;
import com.norrotor.structures.NumberingInfo;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionCloudTextRecognizerOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class BaseItemActivity extends BaseActivity implements MyActivityResultListener, MyRequestPermissionsResultListener {
    /**
     * Separates the quoted OCR fields from the saved image path in an OCR answer, for example
     * "name","id","birthday"<>path.
     */
    public static final String COMMON_SPLITTER = "<>";
    /**
     * Label text searched for in each recognized line; the text after the label becomes the field
     * value in parseOCRResult.
     */
    private static final String NAME_SPLITTER = "الاسم:";
    private static final String ID_NUMBER_SPLITTER = "الرقم الوطني:";
    private static final String BIRTHDAY_SPLITTER = "تاريخ الولادة:";
    /**
     * Row of the item or choice being edited, set before any dialog or activity opens because
     * answers arrive later and asynchronously through refreshAnswer.
     */
    public int mCurPosition = 0;
    /**
     * Request code of the last takePhoto call, kept so a permission grant can retry the same kind
     * of capture.
     */
    private int mRequestCode = 0;

    /**
     * Must run before any capture starts, or camera results and permission grants never reach this
     * class's handlers.
     */
    public void initBaseItemActivity() {
        setMyActivityResultListener(this);
        setMyRequestPermissionsResultListener(this);
    }

    /**
     * The lock blocks items flagged lockaftersigned "Y" once the document has a signed_at, except
     * a Signature item with no answer yet, so a pending signature can still be drawn.
     */
    public void onItemPressed(final ItemInfo item, final int position) {
        if (item.lockaftersigned.equalsIgnoreCase("Y") && !TextUtils.isEmpty(Global.documentInfo.signed_at) && !(item.itemtype.equalsIgnoreCase("Signature") && TextUtils.isEmpty(item.answer))) {
            showToast("This is locked document, you can't edit.");
            return;
        }
        // Disabled and formula items return before mCurPosition changes, so the previously
        // recorded row stays current.
        if (item.is_disabled || !TextUtils.isEmpty(item.itemformula)) {
            return;
        }
        mCurPosition = position;
        // Booleans toggle at once with no dialog, and the new value goes straight to
        // refreshAnswer.
        if (item.itemtype.equalsIgnoreCase("BOOLEAN")) {
            setBoolean(item.answer);
        } else if (item.itemtype.equalsIgnoreCase("MEMO")) {
            showInputDialog(item, InputType.TYPE_CLASS_TEXT);
        } else if (item.itemtype.equalsIgnoreCase("TEXT")) {
            showInputDialog(item, InputType.TYPE_CLASS_TEXT);
        } else if (item.itemtype.equalsIgnoreCase("NUMERIC")) {
            showInputDialog(item, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (item.itemtype.equalsIgnoreCase("DATE")) {
            showDatePicker(item);
        } else if (item.itemtype.equalsIgnoreCase("TIME")) {
            showTimePicker(item.useAMPM.equalsIgnoreCase("True"));
        } else if (item.itemtype.equalsIgnoreCase("PICTURE")) {
            showDrawingDialog(false, item);
        } else if (item.itemtype.equalsIgnoreCase("SIGNATURE") || isSignature(item)) {
            showDrawingDialog(true, item);
        } else if (item.itemtype.equalsIgnoreCase("WEBLINK")) {
            // A maps link with an answer opens directions with the answer as destination; any
            // other weblink has the answer appended to itemlink.
            if (item.itemlink.contains("www.google.com/maps") && !TextUtils.isEmpty(item.answer)) {
                openGoogleMap("https://www.google.com/maps?daddr=" + item.answer);
            } else {
                openBrowser(item.itemlink + item.answer);
            }
        } else if (item.itemtype.equalsIgnoreCase("OCRTEXT")) {
            // OCRTEXT uses the ID card request code, which routes the result in onMyActivityResult
            // to text recognition instead of a plain snapshot.
            takePhoto(Constants.REQUEST_TAKE_JORDAN_ID_CARD);
        } else if (item.itemtype.equalsIgnoreCase("SNAPSHOT")) {
            takePhoto(Constants.REQUEST_TAKE_PHOTO);
        } else if (item.itemtype.equalsIgnoreCase("VIDEORECORD")) {
            recordVideo();
        } else if (item.itemtype.equalsIgnoreCase("VOICERECORD")) {
            recordVoice();
        } else {
            // Unknown types fall back to choice lists: a multichoice list opens its own screen,
            // with position 0 when this is a GroupActivity, and a combo list is used only when no
            // multichoice entries exist.
            if (item.multichoice.choice.size() > 0) {
                gotoMultiChoiceActivity(this instanceof GroupActivity ? 0 : position);
            } else if (item.combochoice.choice.size() > 0) {
                showComboChoiceDialog(item);
            }
        }
    }

    /**
     * Builds a temporary ItemInfo carrying only the choice's answer and daystocomplete so the
     * shared dialogs can be reused; no lock or disabled checks apply here, and choice types not
     * listed do nothing.
     */
    public void onChoicePressed(final ChoiceInfo choice, final int position) {
        mCurPosition = position;
        ItemInfo item = new ItemInfo();
        item.answer = choice.answer;
        item.daystocomplete = choice.daystocomplete;
        if (choice.choicetype.equalsIgnoreCase("BOOLEAN")) {
            setBoolean(choice.answer);
        } else if (choice.choicetype.equalsIgnoreCase("MEMO")) {
            showInputDialog(item, InputType.TYPE_CLASS_TEXT);
        } else if (choice.choicetype.equalsIgnoreCase("TEXT")) {
            showInputDialog(item, InputType.TYPE_CLASS_TEXT);
        } else if (choice.choicetype.equalsIgnoreCase("NUMERIC")) {
            showInputDialog(item, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (choice.choicetype.equalsIgnoreCase("DATE")) {
            showDatePicker(item);
        } else if (choice.choicetype.equalsIgnoreCase("TIME")) {
            showTimePicker(choice.useAMPM.equalsIgnoreCase("True"));
        }
    }

    /**
     * True only when width, height, X and Y are all non-empty; any single empty field makes it
     * false.
     */
    public boolean isSignature(ItemInfo item) {
        return !TextUtils.isEmpty(item.itemwidth) && !TextUtils.isEmpty(item.itemhight) &&
                !TextUtils.isEmpty(item.itemXaxis) && !TextUtils.isEmpty(item.itemYaxis);
    }

    /**
     * Gives a cleared item back what its template sets before any answer: the sign date and time
     * flags, the signer placeholder and the background image, so that answering again fills them
     * as the first time. An item whose template is gone keeps them cleared.
     */
    public void restoreTemplateValues(ItemInfo item) {
        for (DocumentInfo template : PaperUtils.getDocumentList("")) {
            if (!template.documentcode.equals(Global.documentInfo.documentcode)) continue;
            for (GroupInfo group : template.group) {
                for (ItemInfo templateItem : group.item) {
                    // Every matching item in every template with the same document code overwrites
                    // the fields, so the last match found wins.
                    if (templateItem.itemcode.equals(item.itemcode)) {
                        item.docsigndate = templateItem.docsigndate;
                        item.docsigntime = templateItem.docsigntime;
                        item.signername = templateItem.signername;
                        item.itemfilename = templateItem.itemfilename;
                    }
                }
            }
        }
    }

    /**
     * Anything other than "TRUE" in any case, including an empty string, becomes "TRUE"; a null
     * value throws.
     */
    private void setBoolean(String value) {
        if (value.equalsIgnoreCase("TRUE")) {
            refreshAnswer("FALSE");
        } else {
            refreshAnswer("TRUE");
        }
    }

    private void showInputDialog(ItemInfo item, int inputType) {
        // refreshAnswer is passed as the dialog's callback, so a confirmed input is delivered like
        // any other answer.
        CommonInputDialog inputDialog = new CommonInputDialog(this, item, inputType, this::refreshAnswer);
        inputDialog.show();
    }

    private void showDatePicker(ItemInfo item) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (datePicker, year, month, day) -> {
            Calendar cal = Calendar.getInstance();
            // DatePicker months are zero-based, as Calendar.set expects, so they pass through
            // unchanged before formatting with DATE_MM_DD_YYYY.
            cal.set(year, month, day);
            SimpleDateFormat format = new SimpleDateFormat(Constants.DATE_MM_DD_YYYY, Locale.ENGLISH);
            refreshAnswer(format.format(cal.getTime()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // daystocomplete limits the picker to the last N days ending now; for 7 on the 10th, the
        // range runs from the 3rd to today. A non-numeric value throws, is caught and leaves the
        // picker unlimited.
        if (!item.daystocomplete.equalsIgnoreCase("")) {
            try {
                int days = Integer.parseInt(item.daystocomplete);
                // maxDate is read before the calendar is moved back; reversing these steps would
                // make both limits the earlier date.
                long maxDate = calendar.getTimeInMillis();
                // A day below 1 is rolled back into the previous month by the lenient Calendar, so
                // 5 days back from the 2nd lands near the end of the previous month.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - days);
                long minDate = calendar.getTimeInMillis();
                datePickerDialog.getDatePicker().setMinDate(minDate);
                datePickerDialog.getDatePicker().setMaxDate(maxDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        datePickerDialog.show();
    }

    private void showTimePicker(boolean useAmPm) {
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, (timePicker, hour, minute) -> {
            // The answer is always 24-hour HH:mm even when the picker shows AM/PM; 2:05 PM becomes
            // "14:05".
            refreshAnswer(String.format(Locale.ENGLISH, "%02d:%02d", hour, minute));
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), !useAmPm);
        timePickerDialog.show();
    }

    private void showDrawingDialog(boolean isSignature, ItemInfo item) {
        // The file name is generated before the dialog opens, so a cancelled drawing still uses up
        // a persisted counter number: type 1 with .bmp for signatures, type 2 with .jpg for
        // pictures.
        MediaUtils.createDirectory(Constants.UPLOAD_DIR);
        String filePath;
        if (isSignature) {
            filePath = Constants.UPLOAD_DIR + generateFileName(1) + ".bmp";
        } else {
            filePath = Constants.UPLOAD_DIR + generateFileName(2) + ".jpg";
        }
        DrawingDialog drawingDialog = new DrawingDialog(this, item, filePath);
        drawingDialog.setOnDismissListener(dialogInterface -> {
            // Only a successful drawing delivers the path; a signature also stamps signed_at,
            // which then triggers the lock in onItemPressed.
            if (drawingDialog.mSuccess) {
                if (isSignature) {
                    Global.documentInfo.signed_at = Utils.getCurrentDateTime();
                }
                refreshAnswer(filePath);
            }
        });
        drawingDialog.show();
    }

    private void showComboChoiceDialog(ItemInfo item) {
        if (item.combochoice.choice.size() == 0) {
            showSnackBar("No choice list.");
            return;
        }
        // Index -1 shows no preselection; the current answer is matched case-insensitively, and
        // with duplicate texts the last one is selected.
        int index = -1;
        String[] strChoices = new String[item.combochoice.choice.size()];
        for (int i = 0; i < strChoices.length; i++) {
            strChoices[i] = item.combochoice.choice.get(i).choicetext;
            if (strChoices[i].equalsIgnoreCase(item.answer)) {
                index = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(item.itemtext)
                .setSingleChoiceItems(strChoices, index, (dialog, which) -> {
                    refreshAnswer(strChoices[which]);
                    dialog.dismiss();
                })
                .setPositiveButton("Cancel", null)
                .create()
                .show();
    }

    private void takePhoto(int requestCode) {
        // The purpose is kept before the permission check so that a granted permission
        // (REQUEST_TAKE_PHOTO_PERMISSION) retries with the same request code, snapshot or OCR.
        mRequestCode = requestCode;
        // When the permission check fails, nothing starts here; a later grant comes back through
        // onMyRequestPermissionsResult.
        if (!MediaUtils.checkTakePhotoPermission(this)) {
            return;
        }
        Intent intent = MediaUtils.getCameraIntent(this, false);
        startActivityForResult(intent, requestCode);
    }

    private void recordVideo() {
        // When the check fails, only a grant for REQUEST_RECORD_VIDEO_PERMISSION calls this again.
        if (!MediaUtils.checkRecordVideoPermission(this)) {
            return;
        }
        Intent intent = MediaUtils.getCameraIntent(this, true);
        startActivityForResult(intent, Constants.REQUEST_RECORD_VIDEO);
    }

    private void recordVoice() {
        if (!MediaUtils.checkRecordAudioPermission(this)) {
            return;
        }
        MediaUtils.createDirectory(Constants.UPLOAD_DIR);
        // Voice files use counter type 4 and a .3gp extension; the fragment's completion callback
        // delivers that path as the answer.
        String fileName = String.format(Locale.ENGLISH, "%s%s.3gp", Constants.UPLOAD_DIR, generateFileName(4));
        RecordVoiceFragment recordVoiceFragment = new RecordVoiceFragment(fileName, () -> {
            refreshAnswer(fileName);
        });
        recordVoiceFragment.show(getSupportFragmentManager(), recordVoiceFragment.getTag());
    }

    private void openBrowser(String url) {
        String link = url;
        if (!url.startsWith("https") && !url.startsWith("http")) {
            link = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    private void openGoogleMap(String url) {
        // Without the maps app, the same directions URL opens in the browser instead.
        if (isGoogleMapInstalled()) {
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } else {
            openBrowser(url);
        }
    }

    private boolean isGoogleMapInstalled() {
        PackageManager pm = getPackageManager();
        boolean installed;
        try {
            // The lookup throws NameNotFoundException when the package is absent, and that is the
            // only way installed becomes false.
            pm.getPackageInfo("com.google.android.apps.maps", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            installed = false;
        }
        return installed;
    }

    /**
     * Returns true for an empty group list. A required group without completed_at fails at once,
     * and the outer loop stops there.
     */
    public boolean isDocumentCompleted() {
        boolean flag = true;
        for (GroupInfo group : Global.documentInfo.group) {
            if (group.grouprequired.equalsIgnoreCase("Y") && TextUtils.isEmpty(group.completed_at)) {
                flag = false;
                break;
            } else if (group.grouptitle.toLowerCase().contains("signature")) {
                for (ItemInfo item : group.item) {
                    if (item.itemrequired.equalsIgnoreCase("Y")) {
                        // A required item with a nosignature option needs an answer unless that
                        // option is active; an item without the option always needs one. The inner
                        // break leaves only the item loop, but flag stays false.
                        if (!TextUtils.isEmpty(item.nosignature) && !item.isNoSignActive) {
                            if (TextUtils.isEmpty(item.answer)) {
                                flag = false;
                                break;
                            }
                        } else if (TextUtils.isEmpty(item.nosignature)) {
                            if (TextUtils.isEmpty(item.answer)) {
                                flag = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Increments and persists the counter for the type, then builds day, docNo, type and number,
     * each zero-padded to two digits. On the 5th, with docNo 3 and signatureNo 6, type 1 gives
     * "05030107"; numbers above 99 widen the name, and unknown types use 0.
     */
    private String generateFileName(int type) {
        NumberingInfo numberingInfo = PaperUtils.getNumberingInfo();
        int number = 0;
        if (type == 1) {
            numberingInfo.signatureNo += 1;
            number = numberingInfo.signatureNo;
        } else if (type == 2) {
            numberingInfo.pictureNo += 1;
            number = numberingInfo.pictureNo;
        } else if (type == 3) {
            numberingInfo.snapshotNo += 1;
            number = numberingInfo.snapshotNo;
        } else if (type == 4) {
            numberingInfo.voiceNo += 1;
            number = numberingInfo.voiceNo;
        } else if (type == 5) {
            numberingInfo.videoNo += 1;
            number = numberingInfo.videoNo;
        } else if (type == 6) {
            numberingInfo.idCardNo += 1;
            number = numberingInfo.idCardNo;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd", Locale.ENGLISH);
        String day = dateFormat.format(new Date());
        String filename = String.format(Locale.ENGLISH, "%s%02d%02d%02d", day, numberingInfo.docNo, type, number);

        PaperUtils.setNumberingInfo(numberingInfo);
        return filename;
    }

    /**
     * Receives every answer produced here, whether text, date, time, toggle, choice text or saved
     * file path.
     */
    public abstract void refreshAnswer(String answer);

    /**
     * Labeled lines take the text after the first label and override earlier guesses. Unlabeled
     * lines with a colon, or longer than 10 characters, only fill an ID or birthday that is still
     * empty, when their leading part is a number or a date.
     */
    private void parseOCRResult(FirebaseVisionText firebaseVisionText, int retryCount) {
        if (firebaseVisionText == null) {
            return;
        }

        String name = "";
        String idNumber = "";
        String birthday = "";
        for (FirebaseVisionText.TextBlock block : firebaseVisionText.getTextBlocks()) {
            for (FirebaseVisionText.Line line : block.getLines()) {
                String lineText = line.getText();
                if (lineText.contains(NAME_SPLITTER)) {
                    String[] parts = lineText.split(NAME_SPLITTER);
                    if (parts.length > 1) {
                        name = parts[1];
                    }
                    continue;
                }
                if (lineText.contains(ID_NUMBER_SPLITTER)) {
                    String[] parts = lineText.split(ID_NUMBER_SPLITTER);
                    if (parts.length > 1) {
                        idNumber = parts[1];
                    }
                    continue;
                }
                if (lineText.contains(BIRTHDAY_SPLITTER)) {
                    String[] parts = lineText.split(BIRTHDAY_SPLITTER);
                    if (parts.length > 1) {
                        birthday = parts[1];
                    }
                    continue;
                }
                if (lineText.contains(":")) {
                    // Once ID and birthday are both known, colon lines are skipped, since they can
                    // no longer contribute.
                    if (!TextUtils.isEmpty(idNumber) && !TextUtils.isEmpty(birthday)) {
                        continue;
                    }
                    String[] parts = lineText.split(":");
                    if (parts.length > 1) {
                        if (TextUtils.isEmpty(idNumber) && Utils.isNumber(parts[0])) {
                            idNumber = parts[0];
                            continue;
                        }
                        if (TextUtils.isEmpty(birthday) && Utils.isDate(parts[0])) {
                            birthday = parts[0];
                        }
                    }
                    continue;
                }
                // The first 10 characters are tested as an ID number first, then as a date; a
                // numeric slice is consumed even when an ID is already set.
                if (lineText.length() > 10) {
                    String slice = lineText.substring(0, 10);
                    if (Utils.isNumber(slice)) {
                        if (TextUtils.isEmpty(idNumber)) {
                            idNumber = slice;
                        }
                        continue;
                    } else if (Utils.isDate(slice) && TextUtils.isEmpty(birthday)) {
                        birthday = slice;
                        continue;
                    }
                }
            }
        }

        // Any missing field restarts recognition with retryCount raised by 90; with the cap in
        // recognizeOCRTask, counts 0, 90, 180 and 270 run, so there are at most four attempts.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNumber) || TextUtils.isEmpty(birthday)) {
            recognizeOCRTask(retryCount + 90);
        } else {
            hideProgressDialog();
            // On success, the photo is copied into the upload directory with counter type 6, and
            // the answer joins the three quoted fields with COMMON_SPLITTER and that path.
            String imagePath = String.format(Locale.ENGLISH, "%s%s.jpg", Constants.UPLOAD_DIR, generateFileName(6));
            if (MediaUtils.copyFile(Constants.TAKEN_PHOTO_PATH, imagePath)) {
                refreshAnswer(String.format(Locale.ENGLISH, "\"%s\",\"%s\",\"%s\"%s%s", name, idNumber, birthday, COMMON_SPLITTER, imagePath));
            } else {
                showSnackBar(Constants.UNEXPECTED_ERROR);
            }
        }
    }

    @Override
    public void onMyActivityResult(int requestCode, final int resultCode, Intent data) {
        // Cancelled or failed captures are ignored with no message.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == Constants.REQUEST_TAKE_PHOTO || requestCode == Constants.REQUEST_TAKE_JORDAN_ID_CARD) {
            String filePath = null;
            try {
                // The fixed capture path is preferred; the returned Uri is used only when no photo
                // was taken there.
                if (MediaUtils.checkTakenPhoto()) {
                    filePath = Constants.TAKEN_PHOTO_PATH;
                } else if (data != null) {
                    filePath = MediaUtils.getPath(this, data.getData());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(filePath)) {
                showSnackBar(Constants.UNEXPECTED_ERROR);
            } else {
                if (requestCode == Constants.REQUEST_TAKE_PHOTO) {
                    // Snapshots are stored as .png with counter type 3, and the copied path is the
                    // answer.
                    String imagePath = String.format(Locale.ENGLISH, "%s%s.png", Constants.UPLOAD_DIR, generateFileName(3));
                    if (MediaUtils.copyFile(filePath, imagePath)) {
                        refreshAnswer(imagePath);
                    } else {
                        showSnackBar(Constants.UNEXPECTED_ERROR);
                    }
                } else {
                    // OCR always reads TAKEN_PHOTO_PATH and starts with retryCount 0, so a photo
                    // that came back only as a Uri is copied there first.
                    if (!filePath.equals(Constants.TAKEN_PHOTO_PATH)) MediaUtils.copyFile(filePath, Constants.TAKEN_PHOTO_PATH);
                    recognizeOCRTask(0);
                }
            }
        } else if (requestCode == Constants.REQUEST_RECORD_VIDEO) {
            String filePath = null;
            try {
                // A null data intent makes getData throw; the exception is caught and the empty
                // path shows the error snackbar.
                filePath = MediaUtils.getPath(this, data.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(filePath)) {
                showSnackBar(Constants.UNEXPECTED_ERROR);
            } else {
                // Videos are copied into the upload directory as .mp4 with counter type 5.
                String videoPath = String.format(Locale.ENGLISH, "%s%s.mp4", Constants.UPLOAD_DIR, generateFileName(5));
                if (MediaUtils.copyFile(filePath, videoPath)) {
                    refreshAnswer(videoPath);
                } else {
                    showSnackBar(Constants.UNEXPECTED_ERROR);
                }
            }
        }
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean success) {
        // Refusals are dropped silently; a grant reruns the blocked capture, and photos reuse the
        // saved mRequestCode.
        if (!success) {
            return;
        }
        if (requestCode == Constants.REQUEST_TAKE_PHOTO_PERMISSION) {
            takePhoto(mRequestCode);
        } else if (requestCode == Constants.REQUEST_RECORD_VIDEO_PERMISSION) {
            recordVideo();
        } else if (requestCode == Constants.REQUEST_RECORD_AUDIO_PERMISSION) {
            recordVoice();
        }
    }

    private void recognizeOCRTask(int retryCount) {
        // Counts above 270 stop the retries and hide the progress dialog.
        if (retryCount > 270) {
            hideProgressDialog();
            showToast("Failed to recognize.");
            return;
        }
        // The image is reloaded from the capture path on every attempt, with retryCount passed to
        // the loader.
        Bitmap bitmap = MediaUtils.getBitmapFromFile(Constants.TAKEN_PHOTO_PATH, retryCount);
        if (bitmap == null) {
            hideProgressDialog();
            showToast("Failed to read image.");
            return;
        }
        try {
            FirebaseVisionImage firebaseVisionImage = FirebaseVisionImage.fromBitmap(bitmap);
            // The cloud recognizer is given English and Arabic hints to match the labels the
            // parser searches for.
            FirebaseVisionCloudTextRecognizerOptions options = new FirebaseVisionCloudTextRecognizerOptions.Builder()
                    .setLanguageHints(Arrays.asList("en", "ar"))
                    .build();
            FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance()
                    .getCloudTextRecognizer(options);
            // The progress dialog is shown before the request; it is hidden by the failure
            // listener or by parseOCRResult when it finishes.
            showProgressDialog();
            detector.processImage(firebaseVisionImage)
                    .addOnSuccessListener(firebaseVisionText -> parseOCRResult(firebaseVisionText, retryCount))
                    .addOnFailureListener(e -> {
                        hideProgressDialog();
                        showToast("Failed to recognize text from image.");
                        e.printStackTrace();
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
