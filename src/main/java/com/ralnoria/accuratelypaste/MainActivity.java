package com.ralnoria.accuratelypaste;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnoria.accuratelypaste.tools.BlockStorage;

import java.lang.Character.UnicodeBlock;

public class MainActivity extends Activity {

    private Button btn_clip, btn_save, btn_paste, btn_recover, btn_default,
            btn_delete;
    private EditText text_left, text_main, edit_clip_size;
    private ToggleButton switch_length_mode;
    private TextView title_left, title_main, text_source;
    private String str_main, str_left, str_source;
    private int source_size;


    private int clip_size = 120;
    private int selection_step = 1;
    private int focused_edit = 0;
    private long time0 = 0;
    private long time1 = 0;

    private int length_mode_x1 = 1; // 1: 每个字符计1；0: 全角字符计2

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btn_clip = findViewById(R.id.btn_clip);
        btn_delete = findViewById(R.id.btn_delete);
        btn_save = findViewById(R.id.btn_save);
        btn_paste = findViewById(R.id.btn_paste);
        btn_recover = findViewById(R.id.btn_recover);

        text_left = findViewById(R.id.text_left);
        text_main = findViewById(R.id.text_main);
        title_left = findViewById(R.id.title_left);
        title_main = findViewById(R.id.title_main);
        text_source = findViewById(R.id.title_source);

        switch_length_mode = findViewById(R.id.switch_length_mode);
        edit_clip_size = findViewById(R.id.edit_clip_size);
        btn_default = findViewById(R.id.btn_default);

        text_left.addTextChangedListener(new TextWatcher() { //检测text_left的输入状态，以便更新状态栏等信息
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCounter(0);
            }
        });
        text_main.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCounter(0);
            }
        });

        boolean init = getSetting();//初始化

        String[] save_clips = (String[]) BlockStorage.getObject(getApplicationContext(), "clip_data");

        if (save_clips == null || save_clips.length < 2 || (save_clips[0] + save_clips[1]).replaceAll("\\s", "").length() < 1) {
            init = true;
        } else {
            init = false;
            text_main.setText(save_clips[0]);
            text_left.setText(save_clips[1]);
        }

        if (init) {
            String clip = getClipBoard();  // 尝试自动从剪贴板读取数据
            if (clip.replaceAll("\\s", "").length() < 1) {  // 剪贴板内容为空
                text_main.setText("本应用可以帮助你统计输入字数，快速切分文本。简单的操作说明：\n" +
                        "1.界面分为三个区域：最上方主要功能键，中部文本编辑区，下方字数统计设置。\n" +
                        "2.软件打开时，自动从软件缓存读入上次保存的文本到文本编辑区中；如果保存内容为空，自动载入剪贴板内容。\n" +
                        "3.在字数统计区，可以设置快速切分文本的基数是多少个字。应用中不会直接显示文本框内有多少个字，而是显示为多少个基数加上或者减去多少个字的零头。另外也可以设置1个汉字是按照2个字计算，还是按照1个字计算。\n" +
                        "4.点击“切割”按钮，应用会把编辑区的两个文本框的文字重新分配，令第一个文本框内的字数等于设置的基数，把超出的部分填入第二个文本框内。\n" +
                        "5.点击“手切”按钮，应用会把当前光标所处的文本框的内容重新分配，光标前方的文本填入第一个文本框，光标后方内容填入第二个文本框。\n" +
                        "6.点击“快删”按钮，会扩选光标选中的范围。长按此按钮，光标选中的范围会被删除。这个功能是为了避免一股脑按键盘上的删除键，导致删除了太多的内容。注意这个功能目前有缺陷，光标如果没有选中一个范围，只会造成光标向前跳动，而不能选中范围\n" +
                        "7.点击“保存”按钮，应用保存文本框的内容。\n" +
                        "8.点击“载入”按钮，应用把保存的内容填入文本框中。长按此按钮，应用把剪贴板的内容填入文本框中。");
            } else {
                reClip(clip);
            }
        }
        updateCounter(0);

        btn_clip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reClip(null);
            }
        });

        final Button btn_clip2 = findViewById(R.id.btn_clip2);
        btn_clip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forceClip();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] save_clips = {text_main.getText().toString(), text_left.getText().toString()};
                BlockStorage.saveObject(getApplicationContext(), "clip_data", save_clips);
            }
        });

        btn_recover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] save_clips = (String[]) BlockStorage.getObject(getApplicationContext(), "clip_data");
                if (save_clips == null) {
                    text_main.setText("");
                    text_left.setText("");
                } else if (save_clips.length == 2) {
                    text_main.setText(save_clips[0]);
                    text_left.setText(save_clips[1]);
                } else {
                    text_main.setText("");
                    text_left.setText("");
                }
            }
        });

        // 长按载入按钮，应用把剪贴板内容重新切分到text_main和text_left中
        btn_recover.setOnLongClickListener(new View.OnLongClickListener() {
            /**
             * Called when a view has been clicked and held.
             *
             * @param v The view that was clicked and held.
             * @return true if the callback consumed the long click, false otherwise.
             */
            @Override
            public boolean onLongClick(View v) {
                reClip(getClipBoard()); // 剪贴板
                return true;
            }
        });


        // 拓展光标距离功能键
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (focused_edit == 1) {
                    updateSelector(text_main);
                } else if (focused_edit == 2) {
                    updateSelector(text_left);
                }
            }
        });

            //长按删除功能键，删除拓展选区
        btn_delete.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (focused_edit == 1) {
                   deleteSelector(text_main);
                } else if (focused_edit == 2) {
                   deleteSelector(text_left);
                }
                return true;
            }
        });


        // 点击获取焦点
        text_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (focused_edit!=1) {
                    selection_step = 4;
                }
                focused_edit = 1;

            }
        });

        text_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (focused_edit!=2) {
                    selection_step = 4;
                }
                focused_edit = 2;
            }
        });

        //设置基准字符数(改)
        edit_clip_size.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // 隐藏键盘
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    //更改设置
                    String s = v.getText().toString();
                    Log.w("keycode","enter with "+ s);
                    int sizeNew = clip_size;// 空白、零、负数或者过大的输入保持原基准数
                    try {
                        sizeNew = Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    setClipSize(sizeNew > 0 ? sizeNew : clip_size);
                    return true;
                }
                return false;
            }
        });


        btn_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 回复基准数为120
                setClipSize(120);
            }
        });

        switch_length_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    length_mode_x1 = 0;//全角字数
                }else {
                    length_mode_x1 = 1;//半角字数
                }
            }
        });
    }

    private void setClipSize(int sizeNew) {
        clip_size = sizeNew;
        edit_clip_size.setText(clip_size + "");
        Log.w("setClipSize","size "+sizeNew);
    }

    // 判断并统计字符个数
    private int countText(String string) {
        int count = 0;
        if (length_mode_x1 == 1) {
            count = string.length();
        } else {
            String temp = string.replaceAll("[\\u0000-\\u00ff]+", ""); // 仅保留全角字符
           count = string.length() + temp.length();
        }
        return count;
    }

    private String getCountText(String s) {
        int count = countText(s);
        if (count == 0) {
            return "";
        }

        int l = clip_size;
        int c = count / l + 1;//切分数数
        int y = c * l - count;//余下
        if (y == l) {
            c--;
            return ("×" + c);
        } else if (count >= 2 * l) {
            return ("×" + c + "-" + y);
        } else if (count > l) {
            return ("×1+" + (count - l));
        } else {
            return (count + "(×1-" + (y) + ")");
        }

    }

    //刷新所有或者指定EditText的字数统计信息
    private void updateCounter(int state) {
        switch (state) {
            case 1:
                title_main.setText("头部片段 " + getCountText(text_main.getText().toString()));
                break;
            case 2:
                title_left.setText("剩余片段 " + getCountText(text_left.getText().toString()));
                break;
            case 0:
                title_main.setText("头部片段 " + getCountText(text_main.getText().toString()));
                title_left.setText("剩余片段 " + getCountText(text_left.getText().toString()));
                break;
            default:
                break;
        }
    }

    //判断分隔符，返回偏移量  [。？！…\s,，、.?!-~—]+
    private int findIndex(String str, boolean before_last) {
        //查找目标字符串距离字符串首或者末尾的距离
        String s1 = "[。？！…\\s、，,\\.\\?\\!\\-\\—~]+";// 正则式

        String s = "";
        if (before_last) {
            s = str.replaceFirst(s1 + ".*$", "");
        } else {
            s = str.replaceFirst("^.*" + s1, "");
        }
        Log.i("findIndex", "str=" + str + " ,s1=" + s);

        int index;
        if (s.length() == str.length()) {
            index = str.length();
        } else {
            index = str.length() - s.length();
        }

        return index;

    }

    //拓展选区(根据光标位置判断拓展或者收回)
    private void updateSelector(EditText v) {

        StringBuffer str = new StringBuffer(v.getText().toString());
        if (str.length() < 1) {
            return;
        }

        v.requestFocus();// 获取焦点
        int start, end;
        start = v.getSelectionStart();
        end = v.getSelectionEnd();

        Log.i("selection1", "start=" + start + ",end=" + end);

        time0 = time1;
        time1 = System.currentTimeMillis();// 最后点击时间
        long delta = time1 - time0;// 相隔时间

        if (delta > 4000)
            selection_step = 1; // 超过4秒,重置标点符号距离
        else {
            //根据间隔时间增加标点符号距离, 小于60时才增加
            if (selection_step < 60)
                selection_step += 4 - delta / 1000;
        }

        if (start > 0) {
            start = start - findIndex(str.substring(Math.max(start - selection_step, 0), start), true);// 从前向后更新选区
            if (start < 0)
                start = 0;
        } else {
            end = end + findIndex(str.substring(end, Math.min(end + selection_step, str.length())), false);// 过了首部,从后向前更新选区
            if (end > str.length())
                end = str.length();
        }

        Log.i("selection2", "start=" + start + ",end=" + end);
        v.setSelection(start, end);

    }

    //删除选中的内容
    private void deleteSelector(EditText v){
        StringBuffer str = new StringBuffer(v.getText().toString());
        v.requestFocus();// 获取焦点
        int start, end;
        start = Math.min(v.getSelectionStart(), v.getSelectionEnd());// 反向选择时起点在终点之后
        end = Math.max(v.getSelectionStart(), v.getSelectionEnd());
        //删除,并更新显示
        v.setText(str.delete(start,end).toString());
        v.setSelection(start,start);
    }


    //更新剩余片段（out）和头部片段（main）
    public void reClip(String clip) {
        if (clip == null) {
            clip = text_main.getText().toString() + text_left.getText().toString();
        }

        if (countText(clip) <= clip_size) {// 可分片段字符数 clip_size
            text_main.setText(clip);
            text_left.setText("");
        } else {
            if (length_mode_x1 != 1) {
                char[] t = clip.toCharArray();
                int size = 0;
                int charWidth = 1;// 1为半角
                for (int n = 0; n < t.length; n++) {// 汉字尝试
                    UnicodeBlock ub = UnicodeBlock.of(t[n]);
                    if (ub == UnicodeBlock.BASIC_LATIN
                            || ub == UnicodeBlock.LATIN_1_SUPPLEMENT)
                        charWidth = 1;
                    else
                        charWidth = 2;
                    size += charWidth;
                    if (size >= clip_size) {
                        text_main.setText(clip.substring(0, n + 1));
                        text_left.setText(clip.substring(n + 1));
                        break;
                    }// if size>=clip_size
                }//for

            } else {
                text_main.setText(clip.substring(0, clip_size));
                text_left.setText(clip.substring(clip_size));
            }

        }//if length>clip_size
        updateCounter(0);
    }//reClip

    // 当前光标位置切断，两段合并
    public void forceClip() {
        String a, b;
        a = text_main.getText().toString();
        b = text_left.getText().toString();
        if (focused_edit == 1) {// 重新组合两段
            int p = text_main.getSelectionStart();// 光标位置
            String temp = a.substring(p);// 光标后方
            a = a.substring(0, p);// 光标前方
            b = temp + b;
        } else if (focused_edit == 2) {
            int p = text_left.getSelectionStart();// 光标位置
            String temp = b.substring(0, p);
            b = b.substring(p);
            a = a + temp;
        }

        text_main.setText(a);
        text_left.setText(b);
        updateCounter(0);
    }

    // 获取剪贴板内容
    private String getClipBoard() {
        ClipboardManager clip_board = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        String clip = "";
        try {
            ClipData clip_data = clip_board.getPrimaryClip();
            ClipData.Item item = clip_data.getItemAt(0);
            if (item == null) {
                clip = "";
            } else {
                clip = item.getText().toString();
                if (clip == null)
                    clip = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clip;
    }

    private boolean getSetting() {
        int[] settings = (int[]) BlockStorage.getObject(getApplicationContext(), "setting");
        if (settings == null)
            return true;
        else {
            if (settings.length < 2)//错误
                return true;
            edit_clip_size.setText(settings[0] + "");//设置基准长度
            if (settings[0] > 0)
                clip_size = settings[0];

            if (settings[1] != 1) {
                switch_length_mode.setChecked(true); //设置半角全角
                length_mode_x1 = 0;//全角字数
            }
        }
        return false;
    }

    @Override
    public void onDestroy() { // 程序退出时调用,保存设置
        int[] settings = new int[2];
        settings[1] = length_mode_x1;
        try {
            settings[0] = Integer.parseInt(edit_clip_size.getText().toString());
        } catch (NumberFormatException e) {// 输入框为空或者无法解析时保存当前基准数
            settings[0] = clip_size;
        }
        BlockStorage.saveObject(getApplicationContext(), "setting", settings);
        super.onDestroy();
    }

}
