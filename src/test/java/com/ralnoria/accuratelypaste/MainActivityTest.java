/*
 * Drives MainActivity through Robolectric, reading and editing its real views by id to check the
 * count titles, cutting at a base count, hand cutting at the cursor, saving and loading, loading
 * from the clipboard, quick delete and kept settings. Each test begins with launch. Restart tears
 * the activity down through pause, stop and destroy, then builds a fresh one, so whatever is
 * asserted after it must have been stored at exit and read back at start-up. Helpers wrap view
 * lookup, clicks, setting the clipboard and the Go action that commits a base count.
 */
package com.ralnoria.accuratelypaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// 通过清单启动 MainActivity，在真实的视图上逐项检查应用的功能
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Ten hanzi, repeated to reach lengths whose cut points in full-width mode are easy to check.
     */
    private static final String HANZI = "一二三四五六七八九十";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void launch() {
        // Setup runs create, start and resume, so the views are filled before any assertion.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Needs an earlier launch because it reuses controller; afterwards activity points at the new
     * instance.
     */
    private void restart() {
        controller.pause().stop().destroy();
        launch();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private EditText edit(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void setClipboard(String s) {
        ClipboardManager board = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        board.setPrimaryClip(ClipData.newPlainText("", s));
    }

    /**
     * Only Go commits the typed value; a later test shows that sending Next leaves the base count
     * unchanged.
     */
    private void setClipSize(String s) {
        edit(R.id.edit_clip_size).setText(s);
        edit(R.id.edit_clip_size).onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private void assertBoxes(String main, String left) {
        assertEquals(main, text(R.id.text_main));
        assertEquals(left, text(R.id.text_left));
    }

    @Test
    public void launchShowsHelpThenClipboardThenSavedTexts() {
        launch();
        assertTrue(text(R.id.text_main).startsWith("本应用可以帮助你统计输入字数"));
        assertEquals("", text(R.id.text_left));

        // At launch, 150 clipboard characters at the default base of 120 split into 120 in the
        // head box and 30 in the rest box.
        setClipboard("a".repeat(150));
        restart();
        assertBoxes("a".repeat(120), "a".repeat(30));

        // Once texts are saved, launch shows them instead of the clipboard, even though the
        // clipboard still holds 150 characters.
        edit(R.id.text_main).setText("头");
        edit(R.id.text_left).setText("尾");
        click(R.id.btn_save);
        restart();
        assertBoxes("头", "尾");
    }

    @Test
    public void titlesShowCountInBaseMultiples() {
        launch();
        edit(R.id.text_main).setText("a".repeat(180));
        edit(R.id.text_left).setText("abc");
        // 180 against a base of 120 reads as 1×120 + 60; the rest title shows its own length 3,
        // written also as one base minus 117.
        assertEquals("头部片段 ×1+60", text(R.id.title_main));
        assertEquals("剩余片段 3(×1-117)", text(R.id.title_left));
        // An empty rest box leaves only the label and its trailing space.
        edit(R.id.text_left).setText("");
        assertEquals("剩余片段 ", text(R.id.title_left));
    }

    @Test
    public void countTextAtAndOverTwoBases() {
        launch();
        edit(R.id.text_main).setText("a".repeat(240));
        // An exact multiple shows no remainder; 340 is shown as 3×120 - 20 rather than 2×120 +
        // 100.
        assertEquals("头部片段 ×2", text(R.id.title_main));
        edit(R.id.text_main).setText("a".repeat(340));
        assertEquals("头部片段 ×3-20", text(R.id.title_main));
    }

    @Test
    public void clipCutsBothBoxesAtBaseCount() {
        launch();
        edit(R.id.text_main).setText("a".repeat(50));
        edit(R.id.text_left).setText("b".repeat(100));
        // Clip fills the head up to the base, 50 + 70 = 120 taken from the rest box, which keeps
        // 30.
        click(R.id.btn_clip);
        assertBoxes("a".repeat(50) + "b".repeat(70), "b".repeat(30));

        edit(R.id.text_left).setText("c");
        // When both boxes together hold less than one base, everything moves into the head and the
        // rest box is emptied.
        edit(R.id.text_main).setText("ab");
        click(R.id.btn_clip);
        assertBoxes("abc", "");
    }

    @Test
    public void handClipCutsAtCursorOfClickedBox() {
        launch();
        edit(R.id.text_main).setText("一二三四五");
        edit(R.id.text_left).setText("六七八");
        // With the cursor at 2 in the head, the text after it moves to the front of the rest box.
        edit(R.id.text_main).setSelection(2);
        click(R.id.text_main);
        click(R.id.btn_clip2);
        assertBoxes("一二", "三四五六七八");

        // With the cursor at 4 in the rest box, everything before it is appended to the head.
        edit(R.id.text_left).setSelection(4);
        click(R.id.text_left);
        click(R.id.btn_clip2);
        assertBoxes("一二三四五六", "七八");
    }

    @Test
    public void saveThenLoadBringsTextsBack() {
        launch();
        // With nothing saved yet, loading clears both boxes.
        click(R.id.btn_recover);
        assertBoxes("", "");

        edit(R.id.text_main).setText("头部");
        edit(R.id.text_left).setText("剩余");
        click(R.id.btn_save);
        edit(R.id.text_main).setText("改");
        edit(R.id.text_left).setText("");
        click(R.id.btn_recover);
        assertBoxes("头部", "剩余");
    }

    @Test
    public void longPressLoadCutsClipboard() {
        launch();
        setClipboard("x".repeat(130));
        // Long press splits the clipboard at the base, so 130 becomes 120 and 10.
        activity.findViewById(R.id.btn_recover).performLongClick();
        assertBoxes("x".repeat(120), "x".repeat(10));

        // An empty clipboard empties both boxes.
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).clearPrimaryClip();
        activity.findViewById(R.id.btn_recover).performLongClick();
        assertBoxes("", "");
    }

    private void assertSelection(EditText box, int start, int end) {
        assertEquals(start, box.getSelectionStart());
        assertEquals(end, box.getSelectionEnd());
    }

    @Test
    public void quickDeleteWidensBackToPunctuationThenLongPressDeletes() {
        launch();
        EditText main = edit(R.id.text_main);
        main.setText("一二三。四五六七八");
        // With the cursor after the last character, the first delete click selects only the
        // character before it, 8 to 9.
        main.setSelection(9);
        click(R.id.text_main);
        click(R.id.btn_delete);
        assertSelection(main, 8, 9);
        // The second click widens back to just after the full stop at index 3.
        click(R.id.btn_delete);
        assertSelection(main, 3, 9);
        activity.findViewById(R.id.btn_delete).performLongClick();
        assertBoxes("一二三", "");
        // A selection given end first, 3 then 1, still removes indices 1 to 3, leaving one
        // character.
        main.setSelection(3, 1);
        activity.findViewById(R.id.btn_delete).performLongClick();
        assertBoxes("一", "");
    }

    @Test
    public void quickDeleteAtStartWidensForwardInRestBox() {
        launch();
        EditText left = edit(R.id.text_left);
        left.setText("一二三。四五六七八");
        // At the very start of the rest box, widening runs forward: first one character, then
        // through the full stop to 4.
        left.setSelection(0);
        click(R.id.text_left);
        click(R.id.btn_delete);
        assertSelection(left, 0, 1);
        click(R.id.btn_delete);
        assertSelection(left, 0, 4);
    }

    @Test
    public void baseCountSentWithGoIsUsedAndDefaultRestores() {
        launch();
        setClipSize("50");
        edit(R.id.edit_clip_size).setText("30");
        // The value 30 is sent with Next, so the cut below still uses 50.
        edit(R.id.edit_clip_size).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        edit(R.id.text_main).setText("a".repeat(60));
        click(R.id.btn_clip);
        assertBoxes("a".repeat(50), "a".repeat(10));
        // Empty and zero are both rejected, and the box shows the last accepted value, 50.
        setClipSize("");
        setClipSize("0");
        assertEquals("50", text(R.id.edit_clip_size));
        click(R.id.btn_clip);
        assertBoxes("a".repeat(50), "a".repeat(10));

        // Default puts 120 back in the box and in cutting, so 140 splits into 120 and 30.
        click(R.id.btn_default);
        assertEquals("120", text(R.id.edit_clip_size));
        edit(R.id.text_main).setText("a".repeat(140));
        click(R.id.btn_clip);
        assertBoxes("a".repeat(120), "a".repeat(30));
    }

    @Test
    public void fullWidthModeCountsHanziAsTwo() {
        launch();
        setClipSize("50");
        // With a base of 50 and full width on, each hanzi counts as 2: 40 hanzi and 2 letters give
        // 82 = 50 + 32, and the cut keeps 25 hanzi, 50 units, in the head.
        click(R.id.switch_length_mode);
        edit(R.id.text_main).setText(HANZI.repeat(4) + "ab");
        assertEquals("头部片段 ×1+32", text(R.id.title_main));
        click(R.id.btn_clip);
        assertBoxes(HANZI.repeat(2) + "一二三四五", "六七八九十" + HANZI + "ab");
    }

    @Test
    public void settingsKeptAtExitAndRestoredAtLaunch() {
        launch();
        setClipSize("50");
        click(R.id.switch_length_mode);
        restart();
        assertEquals("50", text(R.id.edit_clip_size));
        assertTrue(((ToggleButton) activity.findViewById(R.id.switch_length_mode)).isChecked());
        // 200 hanzi cut to 25 shows that both the base of 50 and full-width mode came back after
        // the restart.
        edit(R.id.text_main).setText(HANZI.repeat(20));
        click(R.id.btn_clip);
        assertEquals(25, text(R.id.text_main).length());

        // An empty box that was never committed with Go does not replace the stored 50 at exit.
        edit(R.id.edit_clip_size).setText("");
        restart();
        assertEquals("50", text(R.id.edit_clip_size));
        assertTrue(((ToggleButton) activity.findViewById(R.id.switch_length_mode)).isChecked());
    }

    @Test
    public void unreadableSavedDataCountsAsNothingSaved() throws Exception {
        // Writes bytes that are not a serialized object under both storage keys; launch must then
        // fall back to the help text and the default of 120.
        for (String key : new String[]{"clip_data", "setting"}) {
            try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(key, 0)) {
                out.write("坏".getBytes());
            }
        }
        launch();
        assertTrue(text(R.id.text_main).startsWith("本应用可以帮助你统计输入字数"));
        assertEquals("120", text(R.id.edit_clip_size));
    }
}
