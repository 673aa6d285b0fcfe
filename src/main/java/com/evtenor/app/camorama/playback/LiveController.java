/*
 * Builds and drives the controls drawn over a live camera view: a top bar with title, resolution
 * picker and status icons, a bottom bar with the shutter button and readouts, a left "pro"
 * settings menu with a horizontally scrolling value strip, and a right menu of shortcuts and
 * shooting modes. The attribute-set constructor inflates the layout and wires the listeners.
 * setActivity must be called before any click that reaches the activity, and setMenu supplies the
 * camera state that refreshMenu renders. Choices made in the menus are forwarded to the
 * LiveActivity rather than written into the Menu, and the value labels are redrawn from the Menu
 * only when refreshMenu runs, as setMenu and exit do. The pro strip shares state (listPro,
 * currentIndex, currentProBtn, stopX) across list building, scrolling and item selection.
 */
package com.evtenor.app.camorama.playback;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.adapter.LiveResolutionAdapter;
import com.evtenor.app.camorama.editor.ObservableScrollView;
import com.evtenor.app.camorama.editor.ScrollViewListener;
import com.evtenor.app.camorama.entity.Menu;
import com.evtenor.app.camorama.entity.MenuItem;
import com.evtenor.app.camorama.entity.ProInfo;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.TextViewYY;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.ok.LiveOKView;
import com.evtenor.app.camorama.renderview.USPlayBackView;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates R.layout.live_controller into itself, so every findViewById below searches that
 * inflated tree.
 */
public class LiveController extends RelativeLayout {
    private RelativeLayout controller_top;//top
    private RelativeLayout status;
    private RelativeLayout controller_bottom;//bottom
    private LinearLayout controller_left;//pro
    /**
     * Assigned from the activity in initDirection; enter reads its isVertical flag, so enter must
     * not run before setActivity.
     */
    USPlayBackView usview;
    private LinearLayout controller_right;//menu
    //top begin
    private RelativeLayout back;
    private TextViewEx title_name;
    private ImageView sanjiao;

    private RelativeLayout title_click;
    private LinearLayout resolution_all;
    private ListView resolutionListView;
    private LiveResolutionAdapter resolutionAdapter;

    private RelativeLayout btn_settings;
    private RelativeLayout btn_shutdown;
    private RelativeLayout img_battery;
    private RelativeLayout gps_level;
    private TextViewEx sdcard_txt;
    private TextViewEx otg_txt;

    //bottom begin
    private TextViewEx left_show_txt;
    private TextViewEx show_iso;//攝影狀態下底部顯示行字
    private TextViewEx show_shutter_time;//攝影狀態下底部顯示行字
    private LiveOKView btn_ok;
    private RelativeLayout btn_direction;
    //bottom end
    //left begin
    private LinearLayout pro_menu;
    private LinearLayout pro0;
    private LinearLayout pro1;
    private LinearLayout pro2;
    private LinearLayout pro3;
    private LinearLayout pro4;
    private LinearLayout pro5;

    private ImageView pro_img0;

    private TextViewEx txt_iso_title;
    private TextViewEx txt_s_title;
    private TextViewEx txt_ev_title;
    private TextViewEx txt_awb_title;
    private TextViewEx txt_blc_title;

    private TextViewEx txt_iso_value;
    private TextViewEx txt_s_value;
    private TextViewEx txt_ev_value;
    private TextViewEx txt_awb_value;
    private TextViewEx txt_blc_value;

    private LinearLayout container_layout;
    private ObservableScrollView scroll_view;
    //left end
    //right begin
    //select
    private RelativeLayout container_select;
    //select end
    private TextViewEx menu_scene_txt;
    private TextViewEx menu_mode_txt;
    private ImageView menu_scene_img;
    private ImageView menu_mode_img;


    /**
     * Right-hand menu slots by position: 0 opens the album, 1 toggles the pro menu, 2 triggers the
     * activity's OK action, 3 toggles the mode menu and 4 opens settings (see initMenuClick).
     */
    private LinearLayout[] menuLayout = new LinearLayout[5];
    private final int[] menuLayoutId = new int[] {
            R.id.menu0,R.id.menu1,R.id.menu2,R.id.menu3,R.id.menu4
    };

    /**
     * The mode arrays below are parallel and indexed by mode slot 0..4; getIndexMode turns a Menu
     * mode code into this slot, e.g. code 10 gives slot 2, whose name is R.string.video.
     */
    private ImageView[] modeImg = new ImageView[5];
    private LinearLayout[] modeLayout = new LinearLayout[5];
    private final int[] modeImgId = new int[] {
            R.id.mode_img0,R.id.mode_img1,R.id.mode_img2,R.id.mode_img3,R.id.mode_img4
    };
    private final int[] modeLayoutId = new int[] {
            R.id.mode0,R.id.mode1,R.id.mode2,R.id.mode3,R.id.mode4
    };
    private final int[] modeName = new int[] {
            R.string.photo,R.string.continues,R.string.video,R.string.timelapse,R.string.highspeed
    };
    /**
     * Normal images for each mode slot; modeBgP holds the highlighted versions, which refreshMenu
     * applies to the current slot.
     */
    private final int[] modeBgN = new int[] {
            R.drawable.mode_photo,R.drawable.mode_continues,R.drawable.mode_video,R.drawable.mode_timelapse,R.drawable.mode_highspeed
    };
    private final int[] modeBgP = new int[] {
            R.mipmap.mode_photo_p,R.mipmap.mode_continues_p,R.mipmap.mode_video_p,R.mipmap.mode_timelapse_p,R.mipmap.mode_highspeed_p
    };
    private LinearLayout mode_menu;
    //right end
    private final int PRO_BTN_METERING_MODE = 10;
    private final int PRO_BTN_ISO = 11;
    private final int PRO_BTN_S = 12;
    private final int PRO_BTN_EV = 13;
    private final int PRO_BTN_WB = 14;
    private final int PRO_BTN_BLC = 15;
    //help
    private RelativeLayout btn_help;
    private RelativeLayout help_pro_div;
    /**
     * Help step texts and the arrow views shown with them, paired by index; help_pro_index walks
     * 0..3 through both.
     */
    private final int[] help_pro_show = new int[] {
            R.string.help_pro1,R.string.help_pro2,R.string.help_pro3,R.string.help_pro4
    };
    private final int[] help_pro_arrow = new int[] {
            R.id.help_pro_arrow1,R.id.help_pro_arrow2,R.id.help_pro_arrow3,R.id.help_pro_arrow4
    };
    //help
    private LiveActivity activity;
    private ColorStateList menu_text_color_n;
    private int text_color_red;
    private int text_color_gray_light;
    private Context mContext;
    private Menu menu;
    private int currentMode;
    /**
     * Makes the first refreshMenu show the generic mode label instead of the current mode's name.
     */
    private boolean isFirstShow = true;
    /**
     * Last pro button pressed; it decides how containerSelectClick toggles the value strip and
     * which setting itemClick sends.
     */
    private int currentProBtn;

    /**
     * Only calls super: no layout is inflated and no view field is set, so a working instance has
     * to come from the attribute-set constructor.
     */
    public LiveController(Context context) {
        super(context);
    }

    /**
     * Order matters: init inflates the layout and looks up the views every later step uses,
     * initProDataList builds the value lists the pro clicks later show, and refreshMenu runs last
     * with menu still null, so it resets images, colours and labels without reading camera values.
     */
    public LiveController(Context context ,AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
        init();
        initProDataList();
        initDiv();
        initResolutionClick();
        initMenuClick();
        initProClick();
        initModeClick();
        refreshMenu();
    }

    /**
     * Casts to LiveActivity, so any other Activity type throws ClassCastException; it also wires
     * the direction button, which needs the activity's usview.
     */
    public void setActivity(Activity activity){
        this.activity = (LiveActivity)activity;
        initDirection();
    }

    /**
     * Loads the eight slide animations and the colours, inflates the layout into this view and
     * caches the child views; it must run before any other method touches a view field.
     */
    private void init(){
        // menu_text_color_n is the normal colour of the pro menu label, text_color_red marks a
        // selection and text_color_gray_light marks unselected pro entries.
        menu_text_color_n = this.getContext().getResources().getColorStateList(R.drawable.menu_text_red);
        text_color_red = ContextCompat.getColor(mContext,R.color.red);
        text_color_gray_light = ContextCompat.getColor(mContext,R.color.text_gray_light);
        animTopEnter = AnimationUtils.loadAnimation(this.getContext(), R.anim.view_top_enter);
        animTopExit= AnimationUtils.loadAnimation(this.getContext(), R.anim.view_top_exit);
        animBottomEnter= AnimationUtils.loadAnimation(this.getContext(), R.anim.view_bottom_enter);
        animBottomExit= AnimationUtils.loadAnimation(this.getContext(), R.anim.view_bottom_exit);
        animRightEnter= AnimationUtils.loadAnimation(this.getContext(), R.anim.view_right_enter);
        animRightExit= AnimationUtils.loadAnimation(this.getContext(), R.anim.view_right_exit);
        animLeftEnter= AnimationUtils.loadAnimation(this.getContext(), R.anim.view_left_enter);
        animLeftExit= AnimationUtils.loadAnimation(this.getContext(), R.anim.view_left_exit);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.live_controller,this);
        status = this.findViewById(R.id.status);
        //top
        controller_top = this.findViewById(R.id.controller_top);
        //bottom
        controller_bottom = this.findViewById(R.id.controller_bottom);
        controller_left = this.findViewById(R.id.controller_left);
        controller_right = this.findViewById(R.id.controller_right);
        //top
        back = this.findViewById(R.id.back);
        sanjiao = this.findViewById(R.id.sanjiao);
        title_name = this.findViewById(R.id.title_name);
        title_click = this.findViewById(R.id.title_click);
        btn_shutdown = this.findViewById(R.id.btn_shutdown);
        btn_settings = this.findViewById(R.id.btn_settings);
        //bottom
        show_iso = this.findViewById(R.id.show_iso);
        show_shutter_time = this.findViewById(R.id.show_shutter_time);
        //left
        pro_menu = this.findViewById(R.id.pro_menu);
        pro0 = this.findViewById(R.id.pro0);
        pro1 = this.findViewById(R.id.pro1);
        pro2 = this.findViewById(R.id.pro2);
        pro3 = this.findViewById(R.id.pro3);
        pro4 = this.findViewById(R.id.pro4);
        pro5 = this.findViewById(R.id.pro5);
        pro_img0 = this.findViewById(R.id.pro_img0);
        txt_iso_title = this.findViewById(R.id.txt_iso_title);
        txt_s_title = this.findViewById(R.id.txt_s_title);
        txt_ev_title = this.findViewById(R.id.txt_ev_title);
        txt_awb_title = this.findViewById(R.id.txt_awb_title);
        txt_blc_title = this.findViewById(R.id.txt_blc_title);
        txt_iso_value = this.findViewById(R.id.txt_iso_value);
        txt_s_value = this.findViewById(R.id.txt_s_value);
        txt_ev_value = this.findViewById(R.id.txt_ev_value);
        txt_awb_value = this.findViewById(R.id.txt_awb_value);
        txt_blc_value = this.findViewById(R.id.txt_blc_value);
        setBold(txt_iso_title);
        setBold(txt_s_title);
        setBold(txt_ev_title);
        setBold(txt_awb_title);
        setBold(txt_blc_title);
        setBold(txt_iso_value);
        setBold(txt_s_value);
        setBold(txt_ev_value);
        setBold(txt_awb_value);
        setBold(txt_blc_value);
        //select
        container_select = this.findViewById(R.id.container_select);
        //right
        mode_menu = this.findViewById(R.id.mode_menu);
        menu_scene_img = this.findViewById(R.id.menu_img1);
        menu_mode_img = this.findViewById(R.id.menu_img3);
        menu_scene_txt = this.findViewById(R.id.menu_txt1);
        menu_mode_txt = this.findViewById(R.id.menu_txt3);
        // Fills the three slot arrays together; each id array holds exactly five entries, matching
        // the loop bound.
        for (int i=0;i<5;i++){
            modeImg[i] = this.findViewById(modeImgId[i]);
            menuLayout[i] = this.findViewById(menuLayoutId[i]);
            modeLayout[i] = this.findViewById(modeLayoutId[i]);
        }
        //bottom
        btn_ok = this.findViewById(R.id.btn_ok);
        left_show_txt = this.findViewById(R.id.left_show_txt);
        //sd card status
        sdcard_txt = this.findViewById(R.id.sdcard_txt);
        //otg status
        otg_txt = this.findViewById(R.id.otg_txt);
        //battery
        img_battery = this.findViewById(R.id.img_battery);
        //GPS level
        gps_level = this.findViewById(R.id.gps_level);

        container_layout = this.findViewById(R.id.container_layout);
        scroll_view = this.findViewById(R.id.scroll_view);
        // The scroll listener records the latest horizontal offset in stopX, which scrollComplete
        // rounds to an item, and posts message 310 to the activity once scrolling has ended.
        scroll_view.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                stopX = x;
            }

            @Override
            public void onScrollComplete() {
                activity.sendEmptyMessage(310);
            }
        });
        // Each strip item is one fifth of the screen width, so five items fill a full-width strip;
        // scrollComplete divides by this width, which is why it guards against zero.
        width = Constants.SCREEN_WIDTH / 5;
        height = (int) getResources().getDimension(R.dimen.dp40);
        btn_direction = this.findViewById(R.id.btn_direction);
    }

    /**
     * Fake bold thickens the strokes through the Paint, so it works even when the font has no bold
     * face.
     */
    private void setBold(TextViewEx tv) {
        tv.getPaint().setFakeBoldText(true);
    }

    /**
     * Tapping the title opens the resolution overlay only while the shutter button is in its
     * normal state; tapping the overlay background or any row closes it again.
     */
    private void initResolutionClick(){
        title_click.setVisibility(VISIBLE);
        title_click.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btn_ok.isbNormal()){
                    resolution_all.setVisibility(VISIBLE);
                }
            }
        });
        resolution_all = this.findViewById(R.id.resolution_all);
        resolution_all.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resolution_all.setVisibility(GONE);
            }
        });
        resolutionListView = (ListView) this.findViewById(R.id.resolution_list);
        resolutionAdapter = new LiveResolutionAdapter(mContext);
        resolutionListView.setAdapter(resolutionAdapter);
        resolutionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                resolution_all.setVisibility(GONE);
                // The bounds check covers a missing list or a list shortened since the row was
                // drawn; rows whose valid flag is 1 close the overlay without sending anything,
                // other rows ask the activity to switch resolution by item id and parent id.
                List<MenuItem> dataList = resolutionAdapter.getDataList();
                if (dataList == null || dataList.size() <= position) {
                    return;
                }
                MenuItem item = dataList.get(position);
                if (item.getValid() == 1) {
                    return;
                }
                activity.setResolutionTask(item.getId(),item.getParentId());
            }
        });
    }

    /**
     * Slot 1 clears any pro highlight before toggling the pro menu, so reopening it never shows an
     * old selection in red.
     */
    private void initMenuClick(){
        menuLayout[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.gotoAlbum();
            }
        });
        menuLayout[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanProSelect();
                sceneShow();
            }
        });
        menuLayout[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setOK();
            }
        });
        menuLayout[3].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                modeShow();
            }
        });
        menuLayout[4].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.gotoSettings();
            }
        });
    }

    /**
     * Each pro button first clears every highlight, marks its own title and value red (the
     * metering button swaps to its pressed image instead), toggles or switches the value strip,
     * fills it with that setting's values and posts message 300 to the activity.
     */
    private void initProClick(){
        pro0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanProSelect();
                bProMeteringImageRed = true;
                setProMeteringModeValue();
                containerSelectClick(PRO_BTN_METERING_MODE);
                setMeteringModeList();
                activity.sendEmptyMessage(300);
            }
        });
        pro1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanProSelect();
                txt_iso_title.setTextColor(text_color_red);
                txt_iso_value.setTextColor(text_color_red);
                containerSelectClick(PRO_BTN_ISO);
                setISOList();
                activity.sendEmptyMessage(300);
            }
        });
        pro2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanProSelect();
                txt_s_title.setTextColor(text_color_red);
                txt_s_value.setTextColor(text_color_red);
                containerSelectClick(PRO_BTN_S);
                setSList();
                activity.sendEmptyMessage(300);
            }
        });
        pro3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The EV button reacts only when ae_enable is 1; otherwise a tap does nothing, and
                // itemClick applies the same test before sending an EV value.
                if (menu.ae_enable ==1){
                    cleanProSelect();
                    txt_ev_title.setTextColor(text_color_red);
                    txt_ev_value.setTextColor(text_color_red);
                    containerSelectClick(PRO_BTN_EV);
                    setEVList();
                    activity.sendEmptyMessage(300);
                }
            }
        });
        pro4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanProSelect();
                txt_awb_title.setTextColor(text_color_red);
                txt_awb_value.setTextColor(text_color_red);
                containerSelectClick(PRO_BTN_WB);
                setWBList();
                activity.sendEmptyMessage(300);
            }
        });
        // Backlight compensation has no value strip: the tap sends the opposite of the current
        // backlight_comp_enable (0 sends 1, any other value sends 0) through changeImageSetting.
        pro5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanProSelect();
                txt_blc_title.setTextColor(text_color_red);
                txt_blc_value.setTextColor(text_color_red);
                containerSelectClick(PRO_BTN_BLC);
                if (menu.backlight_comp_enable == 0){
                    activity.changeImageSetting(12,1);
                } else {
                    activity.changeImageSetting(12,0);
                }
            }
        });
    }

    /**
     * Clears the strip's items, then decides whether the strip is shown. Traces: a first press of
     * ISO (currentProBtn 0) toggles it from GONE to VISIBLE; pressing ISO again toggles it back;
     * pressing S while ISO is current switches to S and forces VISIBLE; BLC hides it. BLC as the
     * very first press only records itself and leaves visibility as it is.
     */
    private void containerSelectClick(int currentBtn){
        cleanProList();
        if (currentProBtn == 0){
            currentProBtn = currentBtn;
            if (currentProBtn == PRO_BTN_BLC){
                //No list for backlight compensation
            } else {
                if (container_select.getVisibility() == GONE){
                    container_select.setVisibility(VISIBLE);
                } else {
                    container_select.setVisibility(GONE);
                }
            }
        } else {
            if (currentBtn == PRO_BTN_BLC){
                container_select.setVisibility(GONE);
                currentProBtn = currentBtn;
            } else {
                if (currentProBtn == currentBtn){
                    if (container_select.getVisibility() == GONE){
                        container_select.setVisibility(VISIBLE);
                    } else {
                        container_select.setVisibility(GONE);
                    }
                } else {
                    currentProBtn = currentBtn;
                    container_select.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Each mode item closes the mode menu and asks the activity for a mode code with value 0; the
     * codes match getIndexMode, so slot 0 sends 20, slot 1 sends 30, slot 2 sends 10, slot 3 sends
     * 40 and slot 4 sends 50.
     */
    private void initModeClick(){
        modeLayout[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                modeMenuExit();
                setMode(20,0);

            }
        });
        modeLayout[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                modeMenuExit();
                setMode(30,0);

            }
        });
        modeLayout[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                modeMenuExit();
                setMode(10,0);

            }
        });
        modeLayout[3].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                modeMenuExit();
                setMode(40,0);

            }
        });
        modeLayout[4].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                modeMenuExit();
                setMode(50,0);

            }
        });
    }

    private Animation animTopEnter;
    private Animation animTopExit;
    private Animation animBottomEnter;
    private Animation animBottomExit;
    private Animation animRightEnter;
    private Animation animRightExit;
    private Animation animLeftEnter;
    private Animation animLeftExit;

    /**
     * Shows the four bars with slide-in animations. Child menus are always closed first; the top
     * bar's visibility stands for the whole set, so a call while it is visible does nothing more.
     * The direction button appears only when the player view is not vertical.
     */
    public void enter(){
        hideChildMenu();
        if (controller_top.getVisibility() == VISIBLE){
            return;
        }
        controller_top.setVisibility(VISIBLE);
        controller_top.startAnimation(animTopEnter);

        controller_right.setVisibility(VISIBLE);
        controller_right.startAnimation(animRightEnter);

        controller_left.setVisibility(VISIBLE);
        controller_left.startAnimation(animLeftEnter);

        controller_bottom.setVisibility(VISIBLE);
        controller_bottom.startAnimation(animBottomEnter);

        if (!usview.isVertical){
            showDirectionBtn();
        }
    }

    /**
     * Each bar starts its exit animation before it is set GONE; the parent keeps drawing a hidden
     * child while its animation runs, so the slide-out is still seen. The help and direction
     * buttons are hidden too, and refreshMenu then redraws labels and values from the current
     * Menu.
     */
    public void exit(){
        hideChildMenu();
        if (controller_top.getVisibility() == GONE){
            return;
        }
        controller_top.startAnimation(animTopExit);
        controller_top.setVisibility(GONE);
        controller_right.startAnimation(animRightExit);
        controller_right.setVisibility(GONE);
        controller_left.startAnimation(animLeftExit);
        controller_left.setVisibility(GONE);
        btn_help.startAnimation(animLeftExit);
        btn_help.setVisibility(GONE);
        controller_bottom.startAnimation(animBottomExit);
        controller_bottom.setVisibility(GONE);
        hiddenDirectionBtn();

        refreshMenu();
    }

    /**
     * Opening the pro menu always closes the mode menu first, so at most one of the two is open.
     */
    private void sceneShow(){
        modeMenuExit();
        if (pro_menu.getVisibility() != VISIBLE){
            proMenuEnter();
        } else {
            proMenuExit();
        }
    }

    public boolean checkProIsShow(){
        if (pro_menu.getVisibility() == VISIBLE){
            return true;
        }
        return false;
    }

    /**
     * Marks the pro label red and shows the help overlay when the activity asks for it; divShow
     * only acts while pro_menu is visible, which is why the menu is shown first. The help button
     * is offered only in vertical view.
     */
    public void proMenuEnter(){
        pro_menu.setVisibility(VISIBLE);
        menu_scene_txt.setTextColor(text_color_red);
        menu_scene_img.setBackgroundResource(R.mipmap.pro_p);
        if (activity.checkShowProDiv()){
            divShow();
        }
        if (activity.usview.isVertical){
            btn_help.setVisibility(VISIBLE);
        } else {
            btn_help.setVisibility(GONE);
        }
    }

    /**
     * Can be called when the menu is already closed: the label is reset only if it was open, while
     * the help button and value strip are hidden either way.
     */
    public void proMenuExit(){
        if (pro_menu.getVisibility() == VISIBLE){
            pro_menu.setVisibility(GONE);
            menu_scene_txt.setTextColor(menu_text_color_n);
            menu_scene_img.setBackgroundResource(R.mipmap.pro_n);
        }
        //hide help btn click
        btn_help.setVisibility(GONE);
        //hide select div
        container_select.setVisibility(GONE);
    }

    /**
     * Mirror of sceneShow: the pro menu, its help button and its value strip are closed before the
     * mode menu toggles.
     */
    private void modeShow(){
        proMenuExit();
        if (mode_menu.getVisibility() != VISIBLE){
            modeMenuEnter();
        } else {
            modeMenuExit();
        }
    }

    public void modeMenuEnter(){
        if (mode_menu.getVisibility() == GONE){
            mode_menu.setVisibility(VISIBLE);
        }
    }

    public void modeMenuExit(){
        if (mode_menu.getVisibility() == VISIBLE){
            mode_menu.setVisibility(GONE);
        }
    }

    /**
     * Closes the value strip and both side menus without touching labels; enter, exit and
     * hiddenMenu rely on it.
     */
    private void hideChildMenu(){
        container_select.setVisibility(GONE);
        pro_menu.setVisibility(GONE);
        mode_menu.setVisibility(GONE);
    }

    /**
     * Returns the top bar's visibility constant, which stands for the visibility of the whole
     * control set.
     */
    public int getVisi(){
        return controller_top.getVisibility();
    }

    public void setBackOnClickListener(OnClickListener l){
        back.setOnClickListener(l);
    }

    public void setShutdownOnClickListener(OnClickListener l){
        btn_shutdown.setOnClickListener(l);
    }

    public void setSettingsOnClickListener(OnClickListener l){
        btn_settings.setOnClickListener(l);
    }

    /**
     * Zero clears the text; any other value is shown through Utils.format.
     */
    public void setRecordingTime(int showtime){
        if (showtime == 0){
            left_show_txt.setText("");
        } else {
            left_show_txt.setText(Utils.format(showtime));
        }
    }

    /**
     * A null count clears the text; otherwise Utils builds the text from the id and the count.
     */
    public void setContinusCount(String id,String continusCount){
        if (continusCount == null){
            left_show_txt.setText("");
        } else {
            left_show_txt.setText(Utils.getContinusCount(id,continusCount));
        }
    }

    /**
     * Hides the SD card text when there is no input or when splitting on "/" gives more than three
     * parts. Trace: "8G/32G" gives two parts and is shown, "a/b/c/d" gives four and is hidden;
     * String.split drops trailing empty parts, so "a/b/c/" counts three and is shown.
     */
    public void setSDCardTxt(String input){
        if (input == null){
            sdcard_txt.setText("");
            sdcard_txt.setVisibility(GONE);
        } else {
            if (input.split("/").length > 3){
                sdcard_txt.setText("");
                sdcard_txt.setVisibility(GONE);
            } else {
                sdcard_txt.setText(input);
                sdcard_txt.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Battery level codes as passed to setBattery; -1 is the charging code.
     */
    private final int EN_BATTERY_CONNECT         = 0;
    private final int EN_BATTERY_2               = 1;
    private final int EN_BATTERY_5               = 2;
    private final int EN_BATTERY_15              = 3;
    private final int EN_BATTERY_20              = 4;
    private final int EN_BATTERY_40              = 5;
    private final int EN_BATTERY_60              = 6;
    private final int EN_BATTERY_80              = 7;
    private final int EN_BATTERY_CHARGING        = -1;

    /**
     * Codes 1 to 3 share battery0, code 0 uses the same image as code 7, -1 shows battery5, and
     * any other value clears the background with resource 0.
     */
    public void setBattery(int power){
        switch (power){
            case EN_BATTERY_2:
            case EN_BATTERY_5:
            case EN_BATTERY_15:
                img_battery.setBackgroundResource(R.mipmap.battery0);
                break;
            case EN_BATTERY_20:
                img_battery.setBackgroundResource(R.mipmap.battery1);
                break;
            case EN_BATTERY_40:
                img_battery.setBackgroundResource(R.mipmap.battery2);
                break;
            case EN_BATTERY_60:
                img_battery.setBackgroundResource(R.mipmap.battery3);
                break;
            case EN_BATTERY_80:
                img_battery.setBackgroundResource(R.mipmap.battery4);
                break;
            case EN_BATTERY_CHARGING:
                img_battery.setBackgroundResource(R.mipmap.battery5);
                break;
            case EN_BATTERY_CONNECT:
                img_battery.setBackgroundResource(R.mipmap.battery4);
                break;
            default:
                img_battery.setBackgroundResource(0);
                break;
        }
    }

    /**
     * Level 1 shows the no-signal icon and 2 to 4 the signal icon; the switch clears the icon for
     * every other level, and the check after it restores the signal icon above 4. Trace: level 6
     * is first cleared and ends with gps_have_signal, while level 0 or a negative level stays
     * cleared.
     */
    public void setGPSLevel(int level) {
        switch (level) {
            case 1:
                gps_level.setBackgroundResource(R.mipmap.gps_no_signal);
                break;
            case 2:
            case 3:
            case 4:
                gps_level.setBackgroundResource(R.mipmap.gps_have_signal);
                break;
            default:
                gps_level.setBackgroundResource(0);
                break;
        }
        if (level > 4){
            gps_level.setBackgroundResource(R.mipmap.gps_have_signal);
        }
    }

    /**
     * Stores the camera state and redraws every menu label and value from it; the Menu is kept and
     * read later by clicks and list building.
     */
    public void setMenu(Menu menu){
        this.menu = menu;
        refreshMenu();
    }

    /**
     * A null list is ignored and the adapter keeps its previous rows.
     */
    public void setResolutionData(List<MenuItem> dataList){
        if (dataList != null)
        resolutionAdapter.setData(dataList);
    }

    /**
     * Resets all five mode icons to their normal images before refreshMenu highlights the current
     * one.
     */
    private void initMenu(){
        for (int i=0;i<modeImg.length;i++){
            modeImg[i].setBackgroundResource(modeBgN[i]);
        }
    }

    /**
     * Redraws the whole control set from menu. With a Menu it derives the mode slot and stores the
     * title in the shared Constants.LIVE_TITLE, which the title text then shows. The pro label
     * follows pro_menu's visibility, so a refresh keeps an open menu's highlight.
     */
    private void refreshMenu(){
        initMenu();
        if (menu != null){
            // getIndexMode returns 0 for an unknown mode code, so modeName and modeBgP are always
            // indexed within 0..4.
            currentMode = getIndexMode(menu.getMode());
            menu.getScene();
            Constants.LIVE_TITLE = getTitle();
        }
        if (pro_menu.getVisibility() != VISIBLE){
            menu_scene_txt.setTextColor(menu_text_color_n);
            menu_scene_img.setBackgroundResource(R.mipmap.pro_n);
        } else {
            menu_scene_txt.setTextColor(text_color_red);
            menu_scene_img.setBackgroundResource(R.mipmap.pro_p);
        }
        // The first refresh, from the constructor, shows the generic mode label; every later
        // refresh shows the current mode's name.
        if (isFirstShow){
            menu_mode_txt.setText(getResources().getString(R.string.mode));
            isFirstShow = false;
        } else {
            menu_mode_txt.setText(modeName[currentMode]);
        }
        menu_mode_img.setBackgroundResource(modeBgP[currentMode]);
        modeImg[currentMode].setBackgroundResource(modeBgP[currentMode]);
        // The title comes from the static field, so with no Menu yet it shows whatever was stored
        // there before.
        title_name.setText(Utils.conver4K(Constants.LIVE_TITLE));
        sanjiao.setVisibility(VISIBLE);
        setProInfoValue();
        setProMeteringModeValue();
        setProISOValue();
        setProSValue();
        setProEVValue();
        setProWBModeValue();
        setProBLCValue();
    }

    private void setMode(int mode,int value){
        activity.setMode(mode,value);
    }

    /**
     * Ignored while the button animation is in progress. From the normal state the side shortcuts
     * are hidden and the button animates to pressed; otherwise the shortcuts return and it
     * animates back.
     */
    public void onOKClick(){
        proMenuExit();
        if (btn_ok.isbProgressing()){
            return;
        }
        if (btn_ok.isbNormal()){
            hiddenMenu();
            btn_ok.startN2P();
        } else {
            showMenu();
            btn_ok.startP2N();
        }
    }

    /**
     * Forces the normal state and does nothing if already there, so repeated calls do not restart
     * the animation.
     */
    public void onOK_Normal(){
        if (!btn_ok.isbNormal()){
            showMenu();
            btn_ok.startP2N();
        }
    }

    /**
     * Forces the pressed state and does nothing if already pressed.
     */
    public void onOK_Press(){
        if (btn_ok.isbNormal()){
            hiddenMenu();
            btn_ok.startN2P();
        }
    }

    /**
     * Slots 0, 1 and 4 become INVISIBLE rather than GONE, so they keep their space and slots 2 and
     * 3, which stay usable, do not shift.
     */
    private void hiddenMenu(){
        hideChildMenu();
        menuLayout[0].setVisibility(INVISIBLE);
        menuLayout[1].setVisibility(INVISIBLE);
        menuLayout[4].setVisibility(INVISIBLE);
    }

    private void showMenu(){
        menuLayout[0].setVisibility(VISIBLE);
        menuLayout[1].setVisibility(VISIBLE);
        menuLayout[4].setVisibility(VISIBLE);
    }

    /**
     * Builds the title from the resolution for the current mode plus "S", adding "/" and the
     * continuous interval for mode 30 or "/" and the frame rate for mode 50. It needs a non-null
     * menu, which refreshMenu checks before calling.
     */
    private String getTitle(){
        String title = "";

        title = menu.getResolution(menu.getMode()) +"S";
        if (menu.getMode() == 30){
            title += "/" + menu.getIntervalContinues();
        } else if (menu.getMode() == 50){
            title += "/" + menu.getFrameRate();
        }
        return title;
    }

    /**
     * Maps a mode code to its slot in the mode arrays: 20 to 0, 30 to 1, 10 to 2, 40 to 3, 50 to
     * 4, anything else to 0.
     */
    private int getIndexMode(int mode){
        int index = 0;
        switch(mode){
            case 10 :
                index = 2;
                break;
            case 20 :
                index = 0;
                break;
            case 30 :
                index = 1;
                break;
            case 40 :
                index = 3;
                break;
            case 50 :
                index = 4;
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * Help text view and the current help step, from 0 to help_pro_show.length - 1.
     */
    private TextViewYY help_pro_txt;
    private int help_pro_index = 0;

    /**
     * The help button hides the overlay first, so isDivShow is then false and divShow restarts the
     * help from step 0, provided the pro menu is open.
     */
    private void initDiv(){
        help_pro_txt = this.findViewById(R.id.help_pro_txt);

        btn_help = this.findViewById(R.id.btn_help);
        btn_help.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDiv();
                if (!isDivShow()){
                    divShow();
                }
            }
        });
        help_pro_div = this.findViewById(R.id.help_pro_div);
        help_pro_div.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a tap on the first step reports 10003 to the activity through addShow.
                if (help_pro_index == 0){
                    //add show
                    activity.addShow(10003);
                }
                // Each tap advances one step, and a tap on the last step (index 3 of 4) resets to
                // 0 and hides the overlay. Trace: 0 to 1 to 2 to 3, then the next tap closes it.
                if (help_pro_index >= help_pro_show.length - 1){
                    help_pro_index = 0;
                    clearDiv();
                } else {
                    help_pro_index++;
                    showHelpProTxt(help_pro_index);
                }
            }
        });
    }

    /**
     * Sets the step text, hides every arrow, then shows only the arrow paired with the step; index
     * must lie within both arrays.
     */
    public void showHelpProTxt(int index){
        help_pro_txt.setText(mContext.getResources().getString(help_pro_show[index]));
        for (int i=0;i<help_pro_arrow.length;i++){
            ((RelativeLayout)this.findViewById(help_pro_arrow[i])).setVisibility(GONE);
        }
        ((RelativeLayout)this.findViewById(help_pro_arrow[index])).setVisibility(VISIBLE);
    }

    public void showHelpBtn(){
        btn_help.setVisibility(VISIBLE);
    }

    public void hiddenHelpBtn(){
        btn_help.setVisibility(GONE);
    }

    public void clearDiv(){
        help_pro_div.setVisibility(GONE);
    }

    /**
     * INVISIBLE counts as shown; only GONE counts as hidden.
     */
    public boolean isDivShow(){
        return help_pro_div.getVisibility()!=GONE;
    }

    /**
     * Does nothing unless the pro menu is open; otherwise it always restarts at step 0.
     */
    public void divShow(){
        if (pro_menu.getVisibility() == VISIBLE){
            help_pro_index = 0;
            showHelpProTxt(help_pro_index);
            help_pro_div.setVisibility(VISIBLE);
        }
    }


    /**
     * When true the metering button shows its pressed image; set by the metering button and
     * cleared by cleanProSelect.
     */
    private boolean bProMeteringImageRed = false;
    /**
     * Metering keys 0..3 double as indexes into the normal and pressed image arrays;
     * setProMeteringModeValue relies on key i sitting at index i.
     */
    private final int[] ae_metering_mode = new int[]{0,1,2,3};
    private final int[] ae_metering_mode_n = new int[]{R.drawable.metering0,R.drawable.metering1,R.drawable.metering2,R.drawable.metering3};
    private final int[] ae_metering_mode_p = new int[]{R.mipmap.metering0_p,R.mipmap.metering1_p,R.mipmap.metering2_p,R.mipmap.metering3_p};

    /**
     * ISO keys offered in the strip and the labels shown for them, paired by index; key -1 pairs
     * with "Auto".
     */
    private final int[] sensor_gain = new int[]{-1,0,2,4,6,8,10,12,14,16,18,20,22,24,30};
    private final String[] sensor_gain_showing = new String[]{"Auto","100","125","160","200","250","320","400","500","640","800","1000","1250","1600","3200"};

    /**
     * Wider key and label table used only to render the current ISO from menu.sensor_gain; a key
     * missing here leaves the bottom ISO text empty and the pro ISO value unchanged.
     */
    private final int[] iso_key = {-1,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36};
    private final String[] iso_value = {"Auto","100","110","125","140","160","180","200","225","250","280","320","355","400","450","500","565","640","710","800","895","1000","1130","1250","1425","1600","1795","2015","2260","2540","2850","3200","3590","4030","4525","5080","5700","6400"};

    /**
     * Shutter keys and labels; key -1 is "Auto" and every other key n shows as "1/n", which
     * setSList depends on when it parses the menu's shutter text back into a key.
     */
    private final int[] sensor_shutter = new int[]{-1,30,40,50,60,80,100,125,160,200,250,320,400,500,640,800,1000,1250,1600,2000,2500,3200,4000};
    private final String[] sensor_shutter_showing = new String[]{"Auto","1/30","1/40","1/50","1/60","1/80","1/100","1/125","1/160","1/200","1/250","1/320","1/400","1/500","1/640","1/800","1/1000","1/1250","1/1600","1/2000","1/2500","1/3200","1/4000"};

    /**
     * EV keys and labels, paired by index; key 100 shows as "0".
     */
    private final int[] ae_target_ration = new int[]{25,33,43,50,65,85,100,130,170,200,260,340,400};
    private final String[] ae_target_ration_showing = new String[]{"-2","-1.7","-1.3","-1","-0.7","-0.3","0","0.3","0.7","1","1.3","1.7","2"};

    /**
     * White balance codes and their label resources; itemClick sends the chosen code as a mode
     * with value 60.
     */
    private final int[] wb_mode = new int[]{610,620,630,640,660};
    private final int[] wb_mode_showing = new int[]{R.string.automatic,R.string.sunny,R.string.cloudy,R.string.night,R.string.indoor};

    /**
     * Builds fresh lists on each call, so refreshProList can rebuild them before refilling the
     * strip.
     */
    public void initProDataList(){
        initMeteringModeList();
        initISOList();
        initSList();
        initEVList();
        initWBList();
    }

    /**
     * Every list gets two padding entries at each end, all the same empty ProInfo; changeProList
     * turns them into blank views so the first and last real values can scroll to the middle of a
     * five-item strip. Real entries therefore sit at index 2 to size - 3.
     */
    private void initMeteringModeList(){
        ProInfo temp = new ProInfo();
        listMeteringMode = new ArrayList<>();
        listMeteringMode.add(temp);
        listMeteringMode.add(temp);
        for (int i=0;i<ae_metering_mode.length;i++){
            ProInfo item = new ProInfo();
            item.setType(PRO_BTN_METERING_MODE);
            item.setKey(ae_metering_mode[i]);
            item.setShowImageNRes(ae_metering_mode_n[i]);
            item.setShowImagePRes(ae_metering_mode_p[i]);
            listMeteringMode.add(item);
        }
        listMeteringMode.add(temp);
        listMeteringMode.add(temp);
    }

    private void initISOList(){
        ProInfo temp = new ProInfo();
        listISO = new ArrayList<>();
        listISO.add(temp);
        listISO.add(temp);
        for (int i=0;i<sensor_gain.length;i++){
            ProInfo item = new ProInfo();
            item.setType(PRO_BTN_ISO);
            item.setKey(sensor_gain[i]);
            item.setShow(sensor_gain_showing[i]);
            listISO.add(item);
        }
        listISO.add(temp);
        listISO.add(temp);
    }

    private void initSList(){
        ProInfo temp = new ProInfo();
        listS = new ArrayList<>();
        listS.add(temp);
        listS.add(temp);
        for (int i=0;i<sensor_shutter.length;i++){
            ProInfo item = new ProInfo();
            item.setType(PRO_BTN_S);
            item.setKey(sensor_shutter[i]);
            item.setShow(sensor_shutter_showing[i]);
            listS.add(item);
        }
        listS.add(temp);
        listS.add(temp);
    }

    private void initEVList(){
        ProInfo temp = new ProInfo();
        listEV = new ArrayList<>();
        listEV.add(temp);
        listEV.add(temp);
        for (int i=0;i<ae_target_ration.length;i++){
            ProInfo item = new ProInfo();
            item.setType(PRO_BTN_EV);
            item.setKey(ae_target_ration[i]);
            item.setShow(ae_target_ration_showing[i]);
            listEV.add(item);
        }
        listEV.add(temp);
        listEV.add(temp);
    }

    private void initWBList(){
        ProInfo temp = new ProInfo();
        listWB = new ArrayList<>();
        listWB.add(temp);
        listWB.add(temp);
        for (int i=0;i<wb_mode.length;i++){
            ProInfo item = new ProInfo();
            item.setType(PRO_BTN_WB);
            item.setKey(wb_mode[i]);
            item.setShowRes(wb_mode_showing[i]);
            listWB.add(item);
        }
        listWB.add(temp);
        listWB.add(temp);
    }

    /**
     * Fills the bottom readouts: ISO is found by exact match in iso_key, and the shutter text is
     * formatted from menu.sensor_shutter and normalised by convertShutter. Both are cleared first,
     * so with no Menu or no ISO match they stay empty.
     */
    private void setProInfoValue(){
        show_iso.setText("");
        show_shutter_time.setText("");
        if (menu == null){
            return;
        }
        for (int i=0;i<iso_key.length;i++){
            if (menu.sensor_gain == iso_key[i]){
                String temp = String.format(getResources().getString(R.string.pro_show_iso),iso_value[i]);
                show_iso.setText(temp);
                break;
            }
        }
        String temp = String.format(getResources().getString(R.string.pro_show_shutter_time),menu.sensor_shutter);
        show_shutter_time.setText(convertShutter(temp));
    }

    /**
     * menu.ae_metering_mode is used as an index into the image arrays; a value outside 0..3 leaves
     * the current image as it is.
     */
    private void setProMeteringModeValue(){
        if (menu == null){
            return;
        }
        for (int i=0;i<ae_metering_mode_n.length;i++){
            if (menu.ae_metering_mode == i){
                if (bProMeteringImageRed){
                    pro_img0.setBackgroundResource(ae_metering_mode_p[i]);
                } else {
                    pro_img0.setBackgroundResource(ae_metering_mode_n[i]);
                }
                break;
            }
        }
    }

    private void setProISOValue(){
        if (menu == null){
            return;
        }
        // With ae_enable at 1 the ISO always shows "Auto" (iso_value[0]) whatever sensor_gain
        // holds.
        if (menu.ae_enable == 1) {
            txt_iso_value.setText(iso_value[0]);
            return;
        }
        for (int i=0;i<iso_key.length;i++){
            if (menu.sensor_gain == iso_key[i]){
                txt_iso_value.setText(iso_value[i]);
                break;
            }
        }
    }

    private void setProSValue(){
        if (menu == null){
            return;
        }
        // With ae_enable at 1 the shutter shows "Auto"; otherwise the menu's shutter text is shown
        // after convertShutter.
        if (menu.ae_enable == 1) {
            txt_s_value.setText("Auto");
            return;
        }
        txt_s_value.setText(convertShutter(menu.sensor_shutter));
    }

    /**
     * Replaces every "2526" with "2500" and every "1247" with "1250", e.g. "1/2526" becomes
     * "1/2500", so the text matches a label and a key in sensor_shutter.
     */
    private String convertShutter(String target){
        if (target.contains("2526")){
            target = target.replaceAll("2526","2500");
        }

        if (target.contains("1247")){
            target = target.replaceAll("1247","1250");
        }
        return target;
    }

    /**
     * Exact match on ae_target_ratio, and no match leaves the old label. Trace: 130 is index 7 and
     * shows "0.3".
     */
    private void setProEVValue(){
        if (menu == null){
            return;
        }
        for (int i=0;i<ae_target_ration.length;i++){
            if (menu.ae_target_ratio == ae_target_ration[i]){
                txt_ev_value.setText(ae_target_ration_showing[i]);
                break;
            }
        }
    }

    /**
     * Exact match on wb_mode; an unknown code leaves the old label.
     */
    private void setProWBModeValue(){
        if (menu == null){
            return;
        }
        for (int i=0;i<wb_mode.length;i++){
            if (menu.wb_mode == wb_mode[i]){
                txt_awb_value.setText(mContext.getResources().getString(wb_mode_showing[i]));
                break;
            }
        }
    }

    /**
     * Only 0 and 1 change the label; any other value keeps the previous text.
     */
    private void setProBLCValue(){
        if (menu == null){
            return;
        }
        switch (menu.backlight_comp_enable){
            case 0:
                txt_blc_value.setText("Off");
                break;
            case 1:
                txt_blc_value.setText("On");
                break;
        }
    }

    /**
     * Returns every pro entry to its unselected look; the metering image is redrawn with the flag
     * false, so it switches back to the normal picture.
     */
    private void cleanProSelect(){
        bProMeteringImageRed = false;
        setProMeteringModeValue();
        txt_iso_title.setTextColor(text_color_gray_light);
        txt_s_title.setTextColor(text_color_gray_light);
        txt_ev_title.setTextColor(text_color_gray_light);
        txt_awb_title.setTextColor(text_color_gray_light);
        txt_blc_title.setTextColor(text_color_gray_light);
        txt_iso_value.setTextColor(text_color_gray_light);
        txt_s_value.setTextColor(text_color_gray_light);
        txt_ev_value.setTextColor(text_color_gray_light);
        txt_awb_value.setTextColor(text_color_gray_light);
        txt_blc_value.setTextColor(text_color_gray_light);
    }

    /**
     * Value lists for each pro button, each padded with two entries at each end; listPro points at
     * the one now shown in the strip.
     */
    private List<ProInfo> listMeteringMode;
    private List<ProInfo> listISO;
    private List<ProInfo> listS;
    private List<ProInfo> listEV;
    private List<ProInfo> listWB;

    private List<ProInfo> listPro;

    /**
     * Index in listPro of the selected value; -9999 marks that the menu's value was not found,
     * which makes scrollToIndex do nothing.
     */
    private int currentIndex;

    /**
     * Size of one strip item in pixels, set in init.
     */
    private int width;
    private int height;
    /**
     * Last horizontal scroll offset reported by the scroll view; -1 until the first scroll.
     */
    private int stopX = -1;

    /**
     * Each set*List method points listPro at its list, looks up the menu's current value with
     * -9999 as the not-found default, then rebuilds the strip; without a Menu nothing happens.
     */
    private void setMeteringModeList(){
        if (menu != null){
            listPro = listMeteringMode;
            currentIndex = -9999;
            initCurrentIndex(menu.ae_metering_mode);
            changeProList();
        }
    }

    private void setISOList(){
        if (menu != null){
            listPro = listISO;
            currentIndex = -9999;
            // With ae_enable at 1, index 2, the first real entry whose key is -1 ("Auto"), is
            // selected whatever sensor_gain says.
            if (menu.ae_enable == 1){
                currentIndex = 2;
            } else {
                initCurrentIndex(menu.sensor_gain);
            }
            changeProList();
        }
    }

    private void setSList(){
        if (menu != null){
            listPro = listS;
            currentIndex = -9999;
            if (menu.ae_enable == 1){
                currentIndex = 2;
            } else {
                // The menu holds the shutter as text, so the part after "/" is normalised and
                // parsed to match a key. Trace: "1/2526" gives "2526", then 2500, which sits at
                // index 20 of sensor_shutter and so at index 22 of listS. Text without "/", with
                // more than one "/", or with a non-number after it leaves -9999.
                String shutter = menu.sensor_shutter;
                if (shutter.contains("/")){
                    String[] temp = shutter.split("/");
                    if (temp.length == 2){
                        try {
                            int value = Integer.parseInt(convertShutter(temp[1]));
                            initCurrentIndex(value);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            changeProList();
        }
    }

    private void setEVList(){
        if (menu != null){
            listPro = listEV;
            currentIndex = -9999;
            initCurrentIndex(menu.ae_target_ratio);
            changeProList();
        }
    }

    private void setWBList(){
        if (menu != null){
            listPro = listWB;
            currentIndex = -9999;
            initCurrentIndex(menu.wb_mode);
            changeProList();
        }
    }

    /**
     * Rebuilds the strip from listPro with one inflated item per entry, each width by height. The
     * first two and last two entries are added blank with no listener, so child i lines up with
     * listPro index i. Metering entries show their normal image, white balance entries a string
     * resource, others their text, and each real item selects its own index when tapped.
     */
    private void changeProList(){
        if (listPro == null){
            return;
        }
        cleanProList();
        final int size = listPro.size();
        for (int i=0;i<size;i++){
            View view = LayoutInflater.from(mContext).inflate(R.layout.pro_item,null);
            view.setLayoutParams(new LinearLayout.LayoutParams(width,height));
            if (i == 0 || i == 1 || i == size-1 || i == size-2){
                container_layout.addView(view);
                continue;
            }
            ProInfo item = listPro.get(i);
            // Copied to a final local so the click listener can capture it.
            final int index = i;
            TextViewEx txt = view.findViewById(R.id.txt);
            ImageView img = view.findViewById(R.id.img);
            if (item.getType() == PRO_BTN_METERING_MODE){
                //show image def start
                img.setVisibility(VISIBLE);
                img.setBackgroundResource(item.getShowImageNRes());
                //show image def end
            } else if (item.getType() == PRO_BTN_WB){
                txt.setVisibility(VISIBLE);
                txt.setText(mContext.getResources().getString(item.getShowRes()));
                setBold(txt);
            } else {
                txt.setVisibility(VISIBLE);
                txt.setText(item.getShow());
                setBold(txt);
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClick(index);
                }
            });
            container_layout.addView(view);
        }
    }

    /**
     * Selecting the index already chosen sends nothing; currentIndex is updated before the
     * request, so the same item is not sent twice. The setting sent depends on currentProBtn, not
     * on the item's own type.
     */
    private void itemClick(int index){
        if (index == currentIndex){
            return;
        }

        currentIndex = index;
        ProInfo item = listPro.get(index);
        switch (currentProBtn){
            case PRO_BTN_METERING_MODE:
                activity.changeImageSetting(14,item.getKey());
                break;
            case PRO_BTN_ISO:
                activity.changeImageSetting(8,item.getKey());
                break;
            case PRO_BTN_S:
                activity.changeImageSetting(9,item.getKey());
                break;
            case PRO_BTN_EV:
                if (menu.ae_enable ==1){
                    activity.changeImageSetting(10,item.getKey());
                }
                break;
            // The white balance key is checked against wb_mode before it is sent as a mode with
            // value 60; keys outside the table are dropped.
            case PRO_BTN_WB:
                for (int i=0;i<wb_mode.length;i++){
                    if (wb_mode[i] == item.getKey()){
                        setMode(item.getKey(),60);
                        break;
                    }
                }
                break;
            case PRO_BTN_BLC:
                break;
            default:
                break;
        }
    }

    /**
     * Highlights the selected item and scrolls so its centre meets the centre of the strip. Trace:
     * child x 864 and item width 216 give centre 972, so in a 1080-pixel strip it scrolls to 972 -
     * 540 = 432. The local width here shadows the item-width field.
     */
    public void scrollToIndex(){
        if (currentIndex == -9999){
            return;
        }
        cleanProListColor();
        setProListColorRed(currentIndex);
        ProInfo item = listPro.get(currentIndex);
        View temp = container_layout.getChildAt(currentIndex);
        int width = scroll_view.getWidth();
        int scrollX = (int) temp.getX() + temp.getWidth()/2;
        scroll_view.smoothScrollTo(scrollX-width/2,0);
    }

    /**
     * Rounds the resting offset to the nearest item and maps it to a list index past the two
     * leading blanks. Trace: width 216 and stopX 500 give (500 + 108) / 216 = 2, so index 4 is
     * chosen; if that is already current it only re-centres it.
     */
    public void scrollComplete(){
        if (width == 0){
            return;
        }
        int showIndex = (stopX + width / 2) / width;
        int newIndex = 2 + showIndex;
        if (newIndex != currentIndex){
            itemClick(newIndex);
        } else {
            scrollToIndex();
        }
    }

    /**
     * Metering items swap to their pressed image and the others turn their text red; index must
     * point at a real item, not a blank.
     */
    private void setProListColorRed(int index){
        if (currentProBtn == PRO_BTN_METERING_MODE){
            ImageView img = container_layout.getChildAt(index).findViewById(R.id.img);
            img.setBackgroundResource(listPro.get(index).getShowImagePRes());
        } else {
            TextViewEx str = container_layout.getChildAt(index).findViewById(R.id.txt);
            str.setTextColor(text_color_red);
        }
    }

    /**
     * Skips the two blank items at each end, which have neither image nor text set.
     */
    private void cleanProListColor(){
        if (currentProBtn == PRO_BTN_METERING_MODE){
            for (int i=2;i<container_layout.getChildCount() -2;i++){
                ImageView img = container_layout.getChildAt(i).findViewById(R.id.img);
                img.setBackgroundResource(listPro.get(i).getShowImageNRes());
            }
        } else {
            for (int i=2;i<container_layout.getChildCount() -2;i++){
                TextViewEx str = container_layout.getChildAt(i).findViewById(R.id.txt);
                str.setTextColor(text_color_gray_light);
            }
        }
    }

    private void cleanProList(){
        if (container_layout != null){
            container_layout.removeAllViews();
        }
    }

    /**
     * Searches only the real entries, 2 to size - 3, for the key; the first match wins and no
     * match leaves currentIndex as the caller set it.
     */
    private void initCurrentIndex(int key){
        for (int i=2;i<listPro.size() - 2;i++){
            if (key == listPro.get(i).getKey()){
                currentIndex = i;
                break;
            }
        }

    }

    public void setOTGShow(boolean isShow){
        if (isShow){
            otg_txt.setVisibility(VISIBLE);
        } else {
            otg_txt.setVisibility(GONE);
        }
    }

    /**
     * Rebuilds every value list and refills the strip for the last pressed pro button, posting
     * message 300 as a pro click does; backlight compensation has no strip, so nothing is filled
     * for it.
     */
    public void refreshProList(){
        initProDataList();
        switch (currentProBtn){
            case PRO_BTN_METERING_MODE:
                setMeteringModeList();
                activity.sendEmptyMessage(300);
                break;
            case PRO_BTN_ISO:
                setISOList();
                activity.sendEmptyMessage(300);
                break;
            case PRO_BTN_S:
                setSList();
                activity.sendEmptyMessage(300);
                break;
            case PRO_BTN_EV:
                setEVList();
                activity.sendEmptyMessage(300);
                break;
            case PRO_BTN_WB:
                setWBList();
                activity.sendEmptyMessage(300);
                break;
            case PRO_BTN_BLC:
                break;
            default:
                break;
        }
    }

    /**
     * True while the value strip is shown.
     */
    public boolean bShowProView(){
        return container_select.getVisibility() == VISIBLE;
    }

    public void showStatus(boolean show){
        if (show){
            status.setVisibility(VISIBLE);
        } else {
            status.setVisibility(GONE);
        }
    }

    /**
     * Takes the player view from the activity; each tap advances its watch type through
     * Utils.getNextWatchType, stores it, sets the button image from the same index and applies it
     * with setWatchType.
     */
    private void initDirection(){
        usview = activity.usview;
        btn_direction = (RelativeLayout)this.findViewById(R.id.btn_direction);
        btn_direction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int type = Utils.getNextWatchType(usview.watchType,usview.currentModel,usview.pageType);
                usview.watchType = Utils.WATCH_TYPE[type];
                btn_direction.setBackgroundResource(Utils.WATCH_TYPE_BACK[type]);
                usview.setWatchType();
            }
        });
    }

    public boolean checkTopVisibility(){
        return controller_top.getVisibility() == VISIBLE;
    }

    public void showDirectionBtn(){
        btn_direction.setVisibility(VISIBLE);
    }

    public void hiddenDirectionBtn(){
        btn_direction.setVisibility(GONE);
    }

}
