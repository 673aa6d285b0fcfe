/*
 * Builds the editor's settings panel by inflating a layout into this RelativeLayout, then reads
 * and writes the hosting EditorActivity's shared configs object and calls back into that activity
 * after each change. The constructors cast the context to EditorActivity and run init. init wires
 * the close and log-upload actions and loads the colors; then initBtn finds the controls and
 * attaches listeners, and initState highlights the stored selections. A setting handler stores the
 * new value in configs and asks the activity to refresh, through calls such as showWatermark,
 * showMeter, initBar or updateCameraInstallation. Lens and button mounting directions are linked:
 * the lens choice limits which button directions are offered and may rewrite the stored button
 * direction.
 */
package com.evtenor.app.camorama.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.general.CompoundButtonEx;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;

public class SettingsView extends RelativeLayout {

    /**
     * Host activity taken from the constructor's context; it owns configs and receives every
     * refresh call made by this panel.
     */
    private EditorActivity editorActivity;

    private CompoundButtonEx switch_watermark;
    private ImageView img_pic;
    private EditText txt_watermark;
    private RelativeLayout img_choose;

    private TextViewEx resolution_1080p;
    private TextViewEx resolution_720p;

    private TextViewEx durartion_30;
    private TextViewEx duration_120;

    private RelativeLayout video_ratio;
    private TextViewEx ratio_9_16;
    private TextViewEx ratio_6_7;

    /**
     * Stays null until initBtn assigns it; haveGData tests this field and switch_track before
     * toggling the related rows.
     */
    private CompoundButtonEx switch_meter = null;
    private RelativeLayout switch_meter_layout;
    private CompoundButtonEx switch_track = null;
    private RelativeLayout switch_track_layout;

    /**
     * Lens mounting codes stored through Configs.setLensInstallationDir and mapped to the lens_*
     * radio ids and label strings below; DOWN is the fallback for unknown values.
     */
    private static final int LENS_INSTALLATION_DOWN = 0;
    private static final int LENS_INSTALLATION_UP = 1;
    private static final int LENS_INSTALLATION_FORWARD = 2;
    private static final int LENS_INSTALLATION_BACKWARD = 3;

    /**
     * Button mounting codes stored through Configs.setButtonInstallationDir. UP and DOWN are shown
     * only for a forward or backward lens, and FORWARD and BACKWARD only for a down or up lens.
     */
    private static final int BUTTON_INSTALLATION_FORWARD = 0;
    private static final int BUTTON_INSTALLATION_BACKWARD = 1;
    private static final int BUTTON_INSTALLATION_LEFT = 2;
    private static final int BUTTON_INSTALLATION_RIGHT = 3;
    private static final int BUTTON_INSTALLATION_UP = 4;
    private static final int BUTTON_INSTALLATION_DOWN = 5;

    private TextViewEx txt_camera_lens_dir;
    private RelativeLayout camera_lens_dir_layout;
    private TextViewEx txt_camera_button_dir;
    private RelativeLayout camera_button_dir_layout;

    /**
     * Unselected and selected backgrounds, paired with txt_dark and txt_white by cleanResolution,
     * cleanDuration, cleanVideoRatio and setChoose.
     */
    private int btn_bg_grid;
    private int btn_bg_red;
    private ColorStateList txt_dark;
    private ColorStateList txt_white;


    /**
     * The context must be an EditorActivity; otherwise the cast throws ClassCastException before
     * init runs.
     */
    public SettingsView(Context context) {
        super(context);
        editorActivity = (EditorActivity)context;

        init();
    }

    /**
     * Used when the view is inflated from XML; the same EditorActivity cast applies.
     */
    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editorActivity = (EditorActivity)context;

        init();
    }

    /**
     * Order matters here. The colors are read before initBtn and initState because the highlight
     * helpers use them, and initState uses fields that initBtn assigns.
     */
    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Attaches the layout's views as children of this view, so the findViewById calls below
        // search inside it.
        inflater.inflate(R.layout.settings_view, this);

        this.findViewById(R.id.btn_hidden).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHidden();
            }
        });

        // Tapping the left area closes the panel the same way the hide button does.
        this.findViewById(R.id.left_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHidden();
            }
        });

        this.findViewById(R.id.upload_logs).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadLogs();
            }
        });

        btn_bg_grid = ContextCompat.getColor(editorActivity, R.color.gray_light);
        btn_bg_red = ContextCompat.getColor(editorActivity, R.color.red);
        txt_dark = getResources().getColorStateList(R.color.text_gray_dark);
        txt_white = getResources().getColorStateList(R.color.white);

        initBtn();
        initState();
    }

    /**
     * Finds each control and attaches its listener. For meter and track, the checked state is set
     * from configs before the listeners are attached, so that initial set does not write configs
     * or call the activity.
     */
    private void initBtn(){
        img_pic = (ImageView)this.findViewById(R.id.img_pic);
        // Shows the stored watermark image when Utils returns one; on null the layout's own image
        // stays.
        Bitmap img = Utils.getWaterMarkImg(getConfigs());
        if (img != null) {
            img_pic.setImageBitmap(img);
        }

        img_choose = (RelativeLayout)this.findViewById(R.id.img_choose);
        img_choose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editorActivity.showWatermarkDiv();
            }
        });

        txt_watermark = (EditText)this.findViewById(R.id.txt_watermrk);
        // Every text change, including the programmatic setText in changeWatermarkState, writes
        // the full text into configs and asks the activity to redraw the watermark.
        txt_watermark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                getConfigs().setWatermarkTxt(s.toString());
                editorActivity.showWatermark();
            }
        });

        // The image picker and the text field follow the stored watermark flag;
        // changeWatermarkState repeats this when the switch is toggled.
        if(getConfigs().isShowWatermark()){
            img_choose.setVisibility(VISIBLE);
            txt_watermark.setVisibility(VISIBLE);
        }else {
            img_choose.setVisibility(GONE);
            txt_watermark.setVisibility(GONE);
        }

        switch_watermark = (CompoundButtonEx)this.findViewById(R.id.switch_watermark);
        // Both listeners run the same three steps: store the switch state, update the picker and
        // text field through changeWatermarkState, then redraw.
        switch_watermark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getConfigs().showWatermark(switch_watermark.isChecked());
                changeWatermarkState();
                editorActivity.showWatermark();
            }
        });
        switch_watermark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getConfigs().showWatermark(switch_watermark.isChecked());
                changeWatermarkState();
                editorActivity.showWatermark();
            }
        });

        resolution_1080p = (TextViewEx)this.findViewById(R.id.resolution_1080p);
        resolution_1080p.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when this option is already the stored resolution. Otherwise it
                // clears both highlights, highlights this button and stores
                // Configs.OUTPUT_RESOLUTION[0].
                if (!Configs.OUTPUT_RESOLUTION[0].equals(getConfigs().getResolution())) {
                    cleanResolution();
                    setChoose(resolution_1080p);
                    getConfigs().setResolution(Configs.OUTPUT_RESOLUTION[0]);
                }
            }
        });

        resolution_720p = (TextViewEx)this.findViewById(R.id.resolution_720p);
        resolution_720p.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern, for Configs.OUTPUT_RESOLUTION[1].
                if (!Configs.OUTPUT_RESOLUTION[1].equals(getConfigs().getResolution())) {
                    cleanResolution();
                    setChoose(resolution_720p);
                    getConfigs().setResolution(Configs.OUTPUT_RESOLUTION[1]);
                }
            }
        });

        durartion_30 = (TextViewEx)this.findViewById(R.id.duration_30);
        durartion_30.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check compares with equals against the array entry. initBar is called only
                // after the new maximum is in configs.
                if (!Configs.OUTPUT_DURATION[0].equals(getConfigs().getMaxTime())) {
                    cleanDuration();
                    setChoose(durartion_30);
                    getConfigs().setMaxTime(Configs.OUTPUT_DURATION[0]);
                    changeEditorBar();
                }
            }
        });

        duration_120 = (TextViewEx)this.findViewById(R.id.duration_120);
        duration_120.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same handler as above, for Configs.OUTPUT_DURATION[1].
                if (!Configs.OUTPUT_DURATION[1].equals(getConfigs().getMaxTime())) {
                    cleanDuration();
                    setChoose(duration_120);
                    getConfigs().setMaxTime(Configs.OUTPUT_DURATION[1]);
                    changeEditorBar();
                }
            }
        });

        video_ratio = (RelativeLayout)this.findViewById(R.id.video_ratio);
        ratio_9_16 = (TextViewEx)this.findViewById(R.id.ratio_9_16);
        ratio_9_16.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ratio code 0 belongs to ratio_9_16 and code 1 to ratio_6_7. The activity is told
                // the new code before configs is updated, and nothing happens if the code is
                // already 0.
                if (getConfigs().getVideoRatio() != 0) {
                    cleanVideoRatio();
                    setChoose(ratio_9_16);
                    editorActivity.setVideoRatio(0);
                    getConfigs().setVideoRatio(0);
                }
            }
        });

        ratio_6_7 = (TextViewEx)this.findViewById(R.id.ratio_6_7);
        ratio_6_7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps, for ratio code 1.
                if (1 != getConfigs().getVideoRatio()) {
                    cleanVideoRatio();
                    setChoose(ratio_6_7);
                    editorActivity.setVideoRatio(1);
                    getConfigs().setVideoRatio(1);
                }
            }
        });

        switch_meter = (CompoundButtonEx)this.findViewById(R.id.switch_meter);
        switch_meter.setChecked(getConfigs().isShowMeter());
        switch_meter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads isChecked rather than the event argument, so both listeners store the same
                // state.
                getConfigs().setShowMeter(switch_meter.isChecked());
                editorActivity.showMeter();
            }
        });
        switch_meter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getConfigs().setShowMeter(switch_meter.isChecked());
                editorActivity.showMeter();
            }
        });
        // Row that haveGData shows or hides.
        switch_meter_layout = (RelativeLayout)this.findViewById(R.id.switch_meter_layout);

        switch_track = (CompoundButtonEx)this.findViewById(R.id.switch_track);
        switch_track.setChecked(getConfigs().isShowTrack());
        switch_track.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getConfigs().setShowTrack(switch_track.isChecked());
                editorActivity.showTrack();
            }
        });
        switch_track.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getConfigs().setShowTrack(switch_track.isChecked());
                editorActivity.showTrack();
            }
        });
        switch_track_layout = (RelativeLayout)this.findViewById(R.id.switch_track_layout);

        // Declared final so the radio-group listeners below can change the visibility and checked
        // state of these buttons.
        final RadioButton button_up = (RadioButton)findViewById(R.id.button_up);
        final RadioButton button_down = (RadioButton)findViewById(R.id.button_down);
        final RadioButton button_forward = (RadioButton)findViewById(R.id.button_forward);
        final RadioButton button_backward = (RadioButton)findViewById(R.id.button_backward);

        final RadioGroup lens_group = (RadioGroup)findViewById(R.id.lens_group);
        lens_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown id keeps the DOWN default.
                int lens_installation_dir = LENS_INSTALLATION_DOWN;
                switch (checkedId){
                    case R.id.lens_down:
                        lens_installation_dir = LENS_INSTALLATION_DOWN;
                        break;
                    case R.id.lens_up:
                        lens_installation_dir = LENS_INSTALLATION_UP;
                        break;
                    case R.id.lens_forward:
                        lens_installation_dir = LENS_INSTALLATION_FORWARD;
                        break;
                    case R.id.lens_backward:
                        lens_installation_dir = LENS_INSTALLATION_BACKWARD;
                        break;
                    default:
                        break;
                }

                // A down or up lens offers only the forward and backward button directions. If a
                // now-hidden option was checked, backward is checked and stored, so the stored
                // direction matches a visible option.
                if(lens_installation_dir == LENS_INSTALLATION_DOWN || lens_installation_dir == LENS_INSTALLATION_UP
                ){
                    button_up.setVisibility(GONE);
                    button_down.setVisibility(GONE);

                    button_forward.setVisibility(VISIBLE);
                    button_backward.setVisibility(VISIBLE);

                    if(button_up.isChecked() || button_down.isChecked()){
                        button_backward.setChecked(true);

                        getConfigs().setButtonInstallationDir(BUTTON_INSTALLATION_BACKWARD);
                        setCameraButtonDirTxt(BUTTON_INSTALLATION_BACKWARD);
                    }
                }else {
                    // Example: choosing lens_forward (2) while button_backward is checked shows up
                    // and down, checks button_up, and stores and displays BUTTON_INSTALLATION_UP
                    // (4).
                    button_up.setVisibility(VISIBLE);
                    button_down.setVisibility(VISIBLE);

                    button_forward.setVisibility(GONE);
                    button_backward.setVisibility(GONE);

                    if(button_forward.isChecked() || button_backward.isChecked()){
                        button_up.setChecked(true);

                        getConfigs().setButtonInstallationDir(BUTTON_INSTALLATION_UP);
                        setCameraButtonDirTxt(BUTTON_INSTALLATION_UP);
                    }
                }

                // The label and the stored lens code are updated after any button correction; then
                // the activity applies both and the list collapses.
                setCameraLensDirTxt(lens_installation_dir);
                getConfigs().setLensInstallationDir(lens_installation_dir);
                editorActivity.updateCameraInstallation();
                group.setVisibility(GONE);
            }
        });

        txt_camera_lens_dir = (TextViewEx)findViewById(R.id.txt_camera_lens_dir);
        setCameraLensDirTxt(getConfigs().getLensInstallationDir());
        camera_lens_dir_layout = (RelativeLayout)findViewById(R.id.camera_lens_dir_layout);
        // Tapping the row toggles the lens list between VISIBLE and GONE.
        camera_lens_dir_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int visible = lens_group.getVisibility();
                lens_group.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
            }
        });

        final RadioGroup button_group = (RadioGroup)findViewById(R.id.button_group);
        button_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown id keeps the DOWN default, whereas initCameraButtonDirRadioButton and
                // setCameraButtonDirTxt fall back to backward.
                int button_installation_dir = BUTTON_INSTALLATION_DOWN;
                switch (checkedId){
                    case R.id.button_forward:
                        button_installation_dir = BUTTON_INSTALLATION_FORWARD;
                        break;
                    case R.id.button_backward:
                        button_installation_dir = BUTTON_INSTALLATION_BACKWARD;
                        break;
                    case R.id.button_left:
                        button_installation_dir = BUTTON_INSTALLATION_LEFT;
                        break;
                    case R.id.button_right:
                        button_installation_dir = BUTTON_INSTALLATION_RIGHT;
                        break;
                    case R.id.button_up:
                        button_installation_dir = BUTTON_INSTALLATION_UP;
                        break;
                    case R.id.button_down:
                        button_installation_dir = BUTTON_INSTALLATION_DOWN;
                        break;
                    default:
                        break;
                }
                // Sets the label, stores the value, refreshes the activity and collapses the list,
                // in the same order as the lens listener.
                setCameraButtonDirTxt(button_installation_dir);
                getConfigs().setButtonInstallationDir(button_installation_dir);
                editorActivity.updateCameraInstallation();
                group.setVisibility(GONE);
            }
        });

        txt_camera_button_dir = (TextViewEx)findViewById(R.id.txt_camera_button_dir);
        setCameraButtonDirTxt(getConfigs().getButtonInstallationDir());
        camera_button_dir_layout = (RelativeLayout)findViewById(R.id.camera_button_dir_layout);
        camera_button_dir_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only when the list is GONE are the up/down and forward/backward options
                // filtered, by the stored lens code and with the same rules as the lens listener.
                // A checked option that is now hidden is replaced and stored.
                int visible = button_group.getVisibility();

                if (visible == GONE) {
                    int lens_installation_dir = getConfigs().getLensInstallationDir();
                    if (lens_installation_dir != LENS_INSTALLATION_DOWN
                            && lens_installation_dir != LENS_INSTALLATION_UP) {
                        button_up.setVisibility(VISIBLE);
                        button_down.setVisibility(VISIBLE);

                        button_forward.setVisibility(GONE);
                        button_backward.setVisibility(GONE);

                        if (button_forward.isChecked() || button_backward.isChecked()) {
                            button_up.setChecked(true);

                            getConfigs().setButtonInstallationDir(BUTTON_INSTALLATION_UP);
                            setCameraButtonDirTxt(BUTTON_INSTALLATION_UP);
                        }
                    } else {
                        button_up.setVisibility(GONE);
                        button_down.setVisibility(GONE);

                        button_forward.setVisibility(VISIBLE);
                        button_backward.setVisibility(VISIBLE);

                        if (button_up.isChecked() || button_down.isChecked()) {
                            button_backward.setChecked(true);

                            getConfigs().setButtonInstallationDir(BUTTON_INSTALLATION_BACKWARD);
                            setCameraButtonDirTxt(BUTTON_INSTALLATION_BACKWARD);
                        }
                    }
                }
                // A VISIBLE list collapses to GONE; any other state opens it.
                button_group.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
            }
        });

        // These run after the listeners exist. If checking the stored lens changes lens_group's
        // selection, its listener runs and may rewrite the button direction, which
        // initCameraButtonDirRadioButton then reads from configs.
        initCameraLensDirRadioButton();
        initCameraButtonDirRadioButton();
    }

    /**
     * Selects the radio button for the stored lens code; an unknown code selects lens_down. The
     * null check skips the call if the id is not found in this view.
     */
    private void initCameraLensDirRadioButton(){
        int id = R.id.lens_down;
        switch (getConfigs().getLensInstallationDir()){
            case LENS_INSTALLATION_DOWN:
                id = R.id.lens_down;
                break;
            case LENS_INSTALLATION_UP:
                id = R.id.lens_up;
                break;
            case LENS_INSTALLATION_FORWARD:
                id = R.id.lens_forward;
                break;
            case LENS_INSTALLATION_BACKWARD:
                id = R.id.lens_backward;
                break;
            default:
                break;
        }

        RadioButton lens = (RadioButton)findViewById(id);
        if(lens != null){
            lens.setChecked(true);
        }
    }

    /**
     * Same for the button direction, with backward as the fallback for an unknown code.
     */
    private void initCameraButtonDirRadioButton(){
        int id = R.id.button_backward;
        switch (getConfigs().getButtonInstallationDir()){
            case BUTTON_INSTALLATION_FORWARD:
                id = R.id.button_forward;
                break;
            case BUTTON_INSTALLATION_BACKWARD:
                id = R.id.button_backward;
                break;
            case BUTTON_INSTALLATION_LEFT:
                id = R.id.button_left;
                break;
            case BUTTON_INSTALLATION_RIGHT:
                id = R.id.button_right;
                break;
            case BUTTON_INSTALLATION_UP:
                id = R.id.button_up;
                break;
            case BUTTON_INSTALLATION_DOWN:
                id = R.id.button_down;
                break;
            default:
                break;
        }

        RadioButton button = (RadioButton)findViewById(id);
        if(button != null){
            button.setChecked(true);
        }
    }

    /**
     * An unknown code shows the down label, matching the lens_down fallback in
     * initCameraLensDirRadioButton.
     */
    private void setCameraLensDirTxt(int installation_dir){
        switch (installation_dir){
            case LENS_INSTALLATION_DOWN:
                txt_camera_lens_dir.setText(R.string.camera_lens_dir_down);
                break;
            case LENS_INSTALLATION_UP:
                txt_camera_lens_dir.setText(R.string.camera_lens_dir_up);
                break;
            case LENS_INSTALLATION_FORWARD:
                txt_camera_lens_dir.setText(R.string.camera_lens_dir_forward);
                break;
            case LENS_INSTALLATION_BACKWARD:
                txt_camera_lens_dir.setText(R.string.camera_lens_dir_backward);
                break;
            default:
                txt_camera_lens_dir.setText(R.string.camera_lens_dir_down);
                break;
        }
    }

    /**
     * An unknown code shows the backward label, matching the fallback in
     * initCameraButtonDirRadioButton.
     */
    private void setCameraButtonDirTxt(int installation_dir){
        switch (installation_dir){
            case BUTTON_INSTALLATION_FORWARD:
                txt_camera_button_dir.setText(R.string.camera_button_dir_forward);
                break;
            case BUTTON_INSTALLATION_BACKWARD:
                txt_camera_button_dir.setText(R.string.camera_button_dir_backward);
                break;
            case BUTTON_INSTALLATION_LEFT:
                txt_camera_button_dir.setText(R.string.camera_button_dir_left);
                break;
            case BUTTON_INSTALLATION_RIGHT:
                txt_camera_button_dir.setText(R.string.camera_button_dir_right);
                break;
            case BUTTON_INSTALLATION_UP:
                txt_camera_button_dir.setText(R.string.camera_button_dir_up);
                break;
            case BUTTON_INSTALLATION_DOWN:
                txt_camera_button_dir.setText(R.string.camera_button_dir_down);
                break;
            default:
                txt_camera_button_dir.setText(R.string.camera_button_dir_backward);
                break;
        }
    }


    /**
     * One flag drives four rows: meter, track, lens direction and button direction. For example,
     * false hides all four and true shows all four, each only when its guarding field is non-null.
     */
    public void haveGData(boolean value) {
        if(switch_meter != null){
            switch_meter_layout.setVisibility((value) ? VISIBLE : GONE);
        }

        if(switch_track != null){
            switch_track_layout.setVisibility((value) ? VISIBLE : GONE);
        }

        if(camera_lens_dir_layout != null){
            camera_lens_dir_layout.setVisibility((value) ? VISIBLE : GONE);
        }

        if(camera_button_dir_layout != null){
            camera_button_dir_layout.setVisibility((value) ? VISIBLE : GONE);
        }
    }

    /**
     * Shows the ratio row only when value is true; does nothing if the row was not found.
     */
    public void showVideoRatio(boolean value) {
        if(video_ratio != null){
            if(value){
                video_ratio.setVisibility(VISIBLE);
            }else {
                video_ratio.setVisibility(GONE);
            }
        }
    }

    private void viewHidden(){
        editorActivity.showButtons();
    }

    /**
     * Syncs the watermark controls to the stored flag; when the flag is on, it also reloads the
     * image and redraws through refreshWaterMark. The final setText fires the TextWatcher, which
     * stores the same text and calls showWatermark again.
     */
    private void changeWatermarkState(){
        boolean flag = getConfigs().isShowWatermark();

        if(flag){
            img_choose.setVisibility(VISIBLE);
            txt_watermark.setVisibility(VISIBLE);

            refreshWaterMark();
        }else {
            img_choose.setVisibility(GONE);
            txt_watermark.setVisibility(GONE);
        }
        switch_watermark.setChecked(flag);
        txt_watermark.setText(getConfigs().getWatermarkTxt());
    }

    /**
     * Shows the stored settings. The labels come from the Configs arrays, every option is reset to
     * unselected, and only the matches are highlighted, so a stored value that matches no entry
     * leaves that row with nothing highlighted.
     */
    private void initState(){
        switch_watermark.setChecked(getConfigs().isShowWatermark());

        resolution_1080p.setText(Configs.OUTPUT_RESOLUTION[0]);
        resolution_720p.setText(Configs.OUTPUT_RESOLUTION[1]);

        // Duration labels get an "s" suffix; for example, an entry of 30 shows as 30s.
        durartion_30.setText(Configs.OUTPUT_DURATION[0]+"s");
        duration_120.setText(Configs.OUTPUT_DURATION[1]+"s");

        cleanResolution();
        cleanDuration();
        cleanVideoRatio();

        if(Configs.OUTPUT_RESOLUTION[0].equals(getConfigs().getResolution())){
            setChoose(resolution_1080p);
        }

        if(Configs.OUTPUT_RESOLUTION[1].equals(getConfigs().getResolution())){
            setChoose(resolution_720p);
        }

        if(Configs.OUTPUT_DURATION[0].equals(getConfigs().getMaxTime())){
            setChoose(durartion_30);
        }

        if(Configs.OUTPUT_DURATION[1].equals(getConfigs().getMaxTime())){
            setChoose(duration_120);
        }

        // A ratio code other than 0 or 1 leaves both ratio buttons unselected.
        if(getConfigs().getVideoRatio() == 0){
            setChoose(ratio_9_16);
        }

        if(1 == getConfigs().getVideoRatio()){
            setChoose(ratio_6_7);
        }
    }

    /**
     * Reads the activity's field on every call instead of caching it, so this view uses whatever
     * configs object the activity holds at that moment.
     */
    private Configs getConfigs(){
        return editorActivity.configs;
    }

    /**
     * Resets both options to dark text on the gray_light background; callers then call setChoose
     * on the selected option.
     */
    private void cleanResolution(){
        resolution_1080p.setTextColor(txt_dark);
        resolution_720p.setTextColor(txt_dark);
        resolution_1080p.setBackgroundColor(btn_bg_grid);
        resolution_720p.setBackgroundColor(btn_bg_grid);
    }

    private void cleanDuration(){
        durartion_30.setTextColor(txt_dark);
        duration_120.setTextColor(txt_dark);
        durartion_30.setBackgroundColor(btn_bg_grid);
        duration_120.setBackgroundColor(btn_bg_grid);
    }

    private void cleanVideoRatio(){
        ratio_6_7.setTextColor(txt_dark);
        ratio_9_16.setTextColor(txt_dark);
        ratio_6_7.setBackgroundColor(btn_bg_grid);
        ratio_9_16.setBackgroundColor(btn_bg_grid);
    }

    /**
     * Marks one option as selected with white text on the red background.
     */
    private void setChoose(TextViewEx temp){
        temp.setTextColor(txt_white);
        temp.setBackgroundColor(btn_bg_red);
    }

    /**
     * Rebuilds the editor bar; called after the maximum duration changes.
     */
    private void changeEditorBar() {
        editorActivity.initBar();
    }

    private void uploadLogs(){
        editorActivity.uploadLogs();
    }

    /**
     * Does nothing while the watermark is off. Otherwise it reloads the image, keeps the old one
     * if Utils returns null, then asks the activity to redraw.
     */
    public void refreshWaterMark(){
        if(!getConfigs().isShowWatermark()) return;

        Bitmap img = Utils.getWaterMarkImg(getConfigs());
        if (img != null) {
            img_pic.setImageBitmap(img);
        }
        editorActivity.showWatermark();
    }
}
