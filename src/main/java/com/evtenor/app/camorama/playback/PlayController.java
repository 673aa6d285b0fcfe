/*
 * Builds and drives the on-screen controls laid over a panoramic photo or video playback view,
 * turning taps into changes on a shared USPlayBackView and a LocalPlayer. Nothing is usable until
 * setType runs: it picks one of two layouts, inflates it into this layout and looks up the child
 * views, then attaches the guide, click and direction handling in that order. View mode, VR and
 * gyroscope state live as public fields on the playback view, which this class reads and flips
 * directly, and some choices are saved through Configs. The host activity shows or hides the panel
 * with enter and exit and feeds in progress, time and file details; some taps call back into it by
 * casting the context.
 */
package com.evtenor.app.camorama.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;
import com.evtenor.app.camorama.general.VerticalSeekBar;
import com.evtenor.app.camorama.player.LocalPlayer;
import com.evtenor.app.camorama.renderview.USPlayBackView;

public class PlayController extends RelativeLayout {
    private TextViewEx txt_share;
    private TextViewEx txt_edit;
    private RelativeLayout back;
    private TextViewEx title_name;
    private RelativeLayout img_next;
    private RelativeLayout help_div;
    private RelativeLayout btn_file_info;
    private RelativeLayout div3, div4;
    private RelativeLayout controller_top, controller_bottom, status;
    private LinearLayout controller_right;
    private RelativeLayout btn_direction;
    private RelativeLayout btn_model;
    private RelativeLayout btn_gyroscope;
    private RelativeLayout btn_vr;
    private Context mContext;
    private USPlayBackView usview;
    private RelativeLayout video_previous, video_next;

    /**
     * Type codes passed to setType. enter and exit do nothing for any other value, and several
     * labels and the bottom bar depend on which code is set.
     */
    public static final int PHOTO = 10;
    public static final int VIDEO = 11;

    private TextViewEx video_start_time, video_end_time;
    private RelativeLayout btn_play;
    private ImageView img_play;
    private SeekBar seekbar;

    private TextViewEx txt_dp_size;
    private TextViewEx txt_file_size;
    private TextViewEx txt_speed_max;
    private TextViewEx txt_tmp_point;
    private TextViewEx txt_tmp_xy0;
    private TextViewEx txt_tmp_xy1;

    private TextView controller_frame_previous;
    private TextView controller_frame_next;

    private RelativeLayout support_4k_to_3k_div;

    private LocalPlayer localPlayer;

    private LinearLayout controller_file_info;
    private LinearLayout layout_guide;

    private RelativeLayout showblack;
    private int mType;
    private Configs configs;

    private Animation animTopEnter;
    private Animation animTopExit;
    private Animation animBottomEnter;
    private Animation animBottomExit;
    private Animation animRightEnter;
    private Animation animRightExit;
    private Animation animLeftEnter;
    private Animation animLeftExit;

    private Animation adnimDivExit;

    /**
     * Public so the host can reach the VR zoom slider. Its progress is saved in Configs and
     * mirrored into the view's VR offset.
     */
    public VerticalSeekBar mVerticalSeekBar;
    /**
     * Player state captured by beforeCreate and read back by afterCreate, so the two must be
     * called as a pair in that order.
     */
    private int state;
    private int layoutRes;

    public PlayController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public PlayController(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Must be the first call after construction, because every view field stays null until init
     * inflates the layout. isNext selects play_controller_next over play_controller. The view must
     * be passed here because initClick and initDirection read its fields right away.
     */
    public void setType(int type, USPlayBackView view, boolean isNext) {
        mType = type;
        usview = view;
        if (isNext) {
            layoutRes = R.layout.play_controller_next;
        } else {
            layoutRes = R.layout.play_controller;
        }

        init();

        initDiv();
        initClick();
        initDirection();
    }

    /**
     * Looks up the index of the view's current watch type for its model and shows the matching
     * background, so the button starts in step with the view before any tap.
     */
    private void initDirection() {
        int index = Utils.getCurrentWatchType(usview.watchType, usview.currentModel);
        btn_direction.setBackgroundResource(Utils.WATCH_TYPE_BACK[index]);
    }

    /**
     * Must be set before any play, pause, frame-step or seek tap; only changePlayState and the
     * seekbar release check it for null.
     */
    public void setVideoPlayer(LocalPlayer player) {
        localPlayer = player;
    }

    /**
     * Loads the animations first because changeShowFrame, called at the end, starts
     * animBottomEnter. Inflating with this as the root adds the layout's views as children, so the
     * later findViewById calls search that inflated content.
     */
    private void init() {
        configs = new Configs(mContext);
        animTopEnter = AnimationUtils.loadAnimation(mContext, R.anim.view_top_enter);
        animTopExit = AnimationUtils.loadAnimation(mContext, R.anim.view_top_exit);
        animBottomEnter = AnimationUtils.loadAnimation(mContext, R.anim.view_bottom_enter);
        animBottomExit = AnimationUtils.loadAnimation(mContext, R.anim.view_bottom_exit);
        animRightEnter = AnimationUtils.loadAnimation(mContext, R.anim.view_right_enter);
        animRightExit = AnimationUtils.loadAnimation(mContext, R.anim.view_right_exit);
        animLeftEnter = AnimationUtils.loadAnimation(mContext, R.anim.view_left_enter);
        animLeftExit = AnimationUtils.loadAnimation(mContext, R.anim.view_left_exit);
        adnimDivExit = AnimationUtils.loadAnimation(getContext(), R.anim.div_exit);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutRes, this);


        status = (RelativeLayout) findViewById(R.id.status);
        controller_top = (RelativeLayout) findViewById(R.id.controller_top);
        controller_bottom = (RelativeLayout) findViewById(R.id.controller_bottom);
        controller_right = (LinearLayout) findViewById(R.id.controller_right);

        btn_file_info = (RelativeLayout) findViewById(R.id.btn_file_info);
        controller_file_info = (LinearLayout) findViewById(R.id.file_info_layout);
        txt_dp_size = (TextViewEx) findViewById(R.id.txt_dp_size);
        txt_file_size = (TextViewEx) findViewById(R.id.txt_file_size);
        txt_speed_max = (TextViewEx) findViewById(R.id.txt_speed_max);
        back = (RelativeLayout) findViewById(R.id.back);
        title_name = (TextViewEx) findViewById(R.id.title_name);
        txt_share = (TextViewEx) findViewById(R.id.txt_share);
        txt_edit = (TextViewEx) findViewById(R.id.txt_edit);
        video_previous = (RelativeLayout) findViewById(R.id.video_previous);
        video_next = (RelativeLayout) findViewById(R.id.video_next);

        // These taps cast the context to LocalPlayerActivity, so video mode works only when the
        // controller is hosted by that activity. The flag tells the activity which direction to
        // move in its list.
        if (mType == VIDEO) {
            video_previous.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LocalPlayerActivity) mContext).sendNextVideo(false);
                }
            });
            video_next.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LocalPlayerActivity) mContext).sendNextVideo(true);
                }
            });
        }

        // The same text view reads share for photos and edit for videos; setShareOnClickListener
        // supplies what the tap does.
        if (mType == PHOTO) {
            txt_share.setText(R.string.share);
        } else {
            txt_share.setText(R.string.edit);
        }

        btn_play = (RelativeLayout) findViewById(R.id.btn_play);
        img_play = (ImageView) findViewById(R.id.img_play);
        video_start_time = (TextViewEx) findViewById(R.id.video_start_time);
        video_end_time = (TextViewEx) findViewById(R.id.video_end_time);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        btn_direction = (RelativeLayout) findViewById(R.id.btn_direction);
        btn_model = (RelativeLayout) findViewById(R.id.btn_model);
        btn_gyroscope = (RelativeLayout) findViewById(R.id.btn_gyroscope);
        btn_vr = (RelativeLayout) findViewById(R.id.btn_vr);
        // Hidden once here; nothing else in this class makes the VR button visible again.
        if (Utils.hiddenVRButton()) {
            btn_vr.setVisibility(GONE);
        }
        layout_guide = (LinearLayout) findViewById(R.id.layout_guide);

        showblack = (RelativeLayout) findViewById(R.id.show_black);
        img_next = (RelativeLayout) findViewById(R.id.img_next);
        txt_tmp_point = (TextViewEx) findViewById(R.id.txt_tmp_point);
        txt_tmp_xy0 = (TextViewEx) findViewById(R.id.txt_tmp_xy0);
        txt_tmp_xy1 = (TextViewEx) findViewById(R.id.txt_tmp_xy1);

        mVerticalSeekBar = (VerticalSeekBar)findViewById(R.id.seekbar_vr);
        // The saved progress is applied before the listener is attached, so restoring it neither
        // pushes an offset to the view nor writes the value back.
        mVerticalSeekBar.setProgress(configs.getVerticalSeekBarProgress());
        mVerticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider is inverted before it reaches the view: progress 30 gives an offset
                // of 70, and 100 gives 0. The raw progress is what gets saved.
                setZoomVROffset(100 - seekBar.getProgress());
                configs.setVerticalSeekBarProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        controller_frame_previous = (TextView) findViewById(R.id.controller_frame_previous);
        controller_frame_previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //后退一帧
                if (localPlayer.getState() == 1) {
                    // State 1 is handled as playing everywhere in this class, so the player is
                    // paused and the icon switched before stepping back.
                    img_play.setBackgroundResource(R.mipmap.btn_play);
                    localPlayer.pause();
                }
                // Steps back 495 in getCurrentPos units, and seek takes a value 1000 times larger:
                // a position of 2000 gives ts 1505 and seek(1505000). Positions of 495 or less are
                // left unchanged.
                long ts = localPlayer.getCurrentPos() - 495L;
                if (ts > 0) {
                    localPlayer.seek(ts * 1000);
                }
            }
        });
        controller_frame_next = (TextView) findViewById(R.id.controller_frame_next);
        controller_frame_next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //前进一帧
                if (localPlayer.getState() == 1) {
                    // While playing, a tap only pauses and does not step; a second tap then moves
                    // forward.
                    img_play.setBackgroundResource(R.mipmap.btn_play);
                    localPlayer.pause();
                } else {
                    // Steps forward 165 in getCurrentPos units, scaled by 1000 for seek as in the
                    // back step. A position of 1000 with a duration of 1100 gives ts 1165, which
                    // is not below the duration, so no seek happens.
                    long ts = localPlayer.getCurrentPos() + 165L;
                    if (ts < localPlayer.getDuration()) {
                        localPlayer.seek(ts * 1000);
                    }
                }

            }
        });

        // The frame-step buttons start visible, with their enter animation, for videos and hidden
        // for photos.
        if (mType == PHOTO) {
            changeShowFrame(false);
        } else {
            changeShowFrame(true);
        }
    }

    private void setZoomVROffset(int progress) {
        usview.setZoomVROffset(progress);
    }

    /**
     * Relies on init and initDiv having run, since every handler here uses views they looked up.
     */
    private void initClick() {
        seekbar.setOnSeekBarChangeListener(seekbarListener);

        btn_direction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // WATCH_TYPE and WATCH_TYPE_BACK are read with the same index, so the view's mode
                // and the button's picture change together. The chosen type is then applied to the
                // view and saved as the lens direction.
                int index = Utils.getNextWatchType(usview.watchType, usview.currentModel, usview.pageType);
                usview.watchType = Utils.WATCH_TYPE[index];
                btn_direction.setBackgroundResource(Utils.WATCH_TYPE_BACK[index]);
                usview.setWatchType();

                configs.setLensDir(usview.watchType);
            }
        });

        btn_model.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While VR is on, this button turns VR off through changeVR, which also drops the
                // gyroscope, instead of switching the model.
                if (usview.isVROn) {
                    changeVR();
                } else {
                    usview.changeModel();
                }
            }
        });

        btn_gyroscope.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeGyroscope();
            }
        });

        btn_vr.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeVR();
            }
        });

        layout_guide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_guide.setVisibility(View.GONE);
            }
        });

        // Any screen change the view reports dismisses the guide, the same as tapping it.
        usview.setOnScreenChangeListener(new USPlayBackView.OnScreenChangeListener() {
            @Override
            public void screenChange() {
                layout_guide.setVisibility(View.GONE);
            }
        });

        btn_play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changePlayState();
            }
        });
    }

    /**
     * The view flips its own gyroscope flag first; the button picture and sensor registration are
     * then brought in line with the new value.
     */
    private void changeGyroscope() {
        usview.changeGyroscopeMode();
        changeGyroscopeBtn();
        startGyroscopeShow();
    }

    private void startVRShow() {
        usview.changeVR();
    }

    /**
     * The guide appears only when VR is on while the view is vertical; every other case hides it.
     */
    private void changeVRBtn() {
        if (usview.isVROn) {
            btn_vr.setBackgroundResource(R.drawable.playback_vr_on);
            if (usview.isVertical) {
                layout_guide.setVisibility(View.VISIBLE);
            } else {
                layout_guide.setVisibility(View.GONE);
            }
        } else {
            btn_vr.setBackgroundResource(R.drawable.playback_vr_off);
            layout_guide.setVisibility(View.GONE);
        }
    }

    /**
     * Registers or unregisters the view's sensor to match isGyroscopeOn, so callers must set that
     * flag first.
     */
    private void startGyroscopeShow() {
        if (usview.isGyroscopeOn) {
            usview.registerSensor();
        } else {
            usview.unregisterSensor();
        }
    }

    private void changeGyroscopeBtn() {
        if (usview.isGyroscopeOn) {
            btn_gyroscope.setBackgroundResource(R.drawable.playback_gyroscope_on);
        } else {
            btn_gyroscope.setBackgroundResource(R.drawable.playback_gyroscope_off);
        }
    }

    /**
     * Acts only when the top bar is not already visible, so repeated calls do not replay the
     * animations. The file info button shows only when isVideo is true, while the bottom bar and
     * frame-step buttons depend on the type set in setType. The VR slider check runs even when the
     * bar was already shown.
     */
    public void enter(boolean isVideo) {
        if (mType != PHOTO && mType != VIDEO) {
            return;
        }
        if (controller_top.getVisibility() != View.VISIBLE) {
            controller_top.setVisibility(View.VISIBLE);
            controller_right.setVisibility(View.VISIBLE);
            controller_top.startAnimation(animTopEnter);
            controller_right.startAnimation(animRightEnter);

            if (isVideo) {
                btn_file_info.setVisibility(View.VISIBLE);
                btn_file_info.startAnimation(animRightEnter);
            } else {
                btn_file_info.setVisibility(View.GONE);
            }

            controller_file_info.setVisibility(View.VISIBLE);
            controller_file_info.startAnimation(animLeftEnter);

            help_div.setVisibility(View.VISIBLE);
            help_div.startAnimation(animLeftEnter);

            if (mType == VIDEO) {
                controller_bottom.setVisibility(View.VISIBLE);
                controller_bottom.startAnimation(animBottomEnter);
                changeShowFrame(true);
            }
        }
        // showVerticalSeekbar shows the slider only when the top bar is visible, which the block
        // above makes sure of.
        if (usview.isVROn && !usview.isVertical) {
            showVerticalSeekbar(true);
        }
    }

    /**
     * Hides the same set of views that enter shows, but only when the top bar is not already gone.
     * The VR slider is hidden on every call.
     */
    public void exit(boolean isVideo) {
        if (mType != PHOTO && mType != VIDEO) {
            return;
        }
        if (controller_top.getVisibility() != View.GONE) {
            controller_top.startAnimation(animTopExit);
            controller_right.startAnimation(animRightExit);
            controller_top.setVisibility(View.GONE);
            controller_right.setVisibility(View.GONE);
            if (isVideo) {
                btn_file_info.startAnimation(animRightExit);
                btn_file_info.setVisibility(View.GONE);
            } else {
                btn_file_info.setVisibility(View.GONE);
            }

            controller_file_info.startAnimation(animLeftExit);
            controller_file_info.setVisibility(View.GONE);
            help_div.startAnimation(animLeftExit);
            help_div.setVisibility(View.GONE);

            if (mType == VIDEO) {
                controller_bottom.startAnimation(animBottomExit);
                controller_bottom.setVisibility(View.GONE);
                changeShowFrame(false);
            }
        }
        showVerticalSeekbar(false);
    }

    public void setTitleName(String name) {
        title_name.setText(name);
        title_name.setVisibility(View.VISIBLE);
    }

    public void setBackOnClickListener(OnClickListener listener) {
        back.setOnClickListener(listener);
    }

    /**
     * Setting a listener also shows the button, whatever enter decided for photos.
     */
    public void setFileInfoOnClickListener(OnClickListener listener) {
        btn_file_info.setVisibility(VISIBLE);
        btn_file_info.setOnClickListener(listener);
    }

    public void setShareOnClickListener(OnClickListener listener) {
        txt_share.setVisibility(VISIBLE);
        txt_share.setOnClickListener(listener);
    }

    /**
     * Only videos hide the edit label; photos and any other type show it.
     */
    public void setEditOnClickListener(OnClickListener listener) {
        if (mType == VIDEO) {
            txt_edit.setVisibility(View.GONE);
        } else {
            txt_edit.setVisibility(View.VISIBLE);
        }
        txt_edit.setOnClickListener(listener);
    }

    /**
     * The top bar's visibility stands for the whole panel, since enter and exit toggle it together
     * with the other bars.
     */
    public int getVisi() {
        return controller_top.getVisibility();
    }


    /**
     * Uses the same units as the seek-on-release handler, which multiplies progress by 1000 before
     * seeking.
     */
    public void setProgress(int value) {
        seekbar.setProgress(value);
    }

    public void setMax(int max) {
        seekbar.setMax(max);
    }

    public void setVideoTime(String currTime, String allTime) {
        video_start_time.setText(currTime);
        video_end_time.setText(allTime);
    }

    /**
     * No null check here, so setVideoPlayer must have run.
     */
    public void onPausePlayer() {
        img_play.setBackgroundResource(R.mipmap.btn_play);
        localPlayer.pause();
    }

    /**
     * Treats state 1 as playing. Any other state shows the pause icon, runs the player and asks
     * the LocalPlayerActivity host to start its seekbar updates.
     */
    private void changePlayState() {
        if (localPlayer == null){
            return ;
        }
        if (localPlayer.getState() == 1) {
            img_play.setBackgroundResource(R.mipmap.btn_play);
            localPlayer.pause();
        } else {
            img_play.setBackgroundResource(R.mipmap.btn_pause);
            localPlayer.run();
            ((LocalPlayerActivity) mContext).startSeekBar();
        }
    }

    /**
     * Guarded because the host may call it before setType has inflated the layout.
     */
    public void setPlayButtonPause() {
        if (img_play != null) {
            img_play.setBackgroundResource(R.mipmap.btn_pause);
        }
    }


    /**
     * A non-empty dp gets an S suffix, so "12" shows as "12S"; otherwise the label is cleared. The
     * file size is shown as given.
     */
    public void setFileInfo(String dp, String fileSize) {
        if (Utils.isNotEmpty(dp)) {
            txt_dp_size.setText(dp + "S");
        } else {
            txt_dp_size.setText("");
        }
        txt_file_size.setText(fileSize);
    }

    /**
     * Seeks only when the user lets go, not while dragging; progress 42 becomes seek(42000).
     */
    private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            if (localPlayer != null) {
                localPlayer.seek((long) seekbar.getProgress() * 1000);
            }
        }
    };

    /**
     * Shows the black cover and plays div_exit on it, hiding the cover when the animation ends.
     * The listener is set on the shared animation object, so each call replaces the one before.
     */
    public void showBlack() {
        showblack.setVisibility(View.VISIBLE);
        showblack.startAnimation(adnimDivExit);
        adnimDivExit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showblack.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    /**
     * Drives a tap-through guide in which div3 is the first step. For videos a tap on it opens
     * div4; for photos that tap ends the guide. Photos get the done picture on img_next and videos
     * the next picture. help_div is looked up here, so enter and exit depend on this running
     * before them.
     */
    private void initDiv() {
        if (mType == PHOTO) {
            img_next.setBackgroundResource(R.mipmap.div_done);
        } else {
            img_next.setBackgroundResource(R.mipmap.div_next);
        }
        div3 = (RelativeLayout) findViewById(R.id.div3);
        div4 = (RelativeLayout) findViewById(R.id.div4);
        div3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDiv();
                if (mType == VIDEO) {
                    // 10001 is passed to the BaseActivity host when the second step appears, so
                    // the context must be a BaseActivity.
                    div4.setVisibility(View.VISIBLE);
                    ((BaseActivity) mContext).addShow(10001);
                }
            }
        });

        div4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDiv();
            }
        });

        help_div = (RelativeLayout) findViewById(R.id.help_div);
        help_div.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first means each tap on the help button restarts the guide at div3.
                clearDiv();
                if (!isDivShow()) {
                    divShow();
                }
            }
        });

        support_4k_to_3k_div = (RelativeLayout) findViewById(R.id.support_4k_to_3k_div);
        support_4k_to_3k_div.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing the 4K notice counts one more showing in Configs.
                support_4k_to_3k_div.setVisibility(View.GONE);
                configs.addSupport4KShowCount();
            }
        });
    }

    public void setVisibleSupport4K(int v) {
        support_4k_to_3k_div.setVisibility(v);
    }

    public void showHelpBtn() {
        help_div.setVisibility(View.VISIBLE);
    }

    public void hiddenHelpBtn() {
        help_div.setVisibility(View.GONE);
    }

    public void clearDiv() {
        div3.setVisibility(View.GONE);
        div4.setVisibility(View.GONE);
    }

    /**
     * True while either guide step is showing.
     */
    public boolean isDivShow() {
        return div3.getVisibility() != View.GONE || div4.getVisibility() != View.GONE;
    }

    /**
     * For photos the activity's addShow gets 10000 here; for videos the matching call happens when
     * div4 opens.
     */
    public void divShow() {
        div3.setVisibility(View.VISIBLE);
        if (mType == PHOTO) {
            ((BaseActivity) mContext).addShow(10000);
        }
    }

    /**
     * Records the player state and runs the player if that state is 2. afterCreate pauses it again
     * for the same recorded state, so the player ends where it started. localPlayer must already
     * be set.
     */
    public void beforeCreate() {
        state = localPlayer.getState();
        if (state == 2) {
            localPlayer.run();
        }
    }

    public void afterCreate() {
        if (state == 2) {
            localPlayer.pause();
        }
    }

    /**
     * The three labels take the strings exactly as passed.
     */
    public void refreshMode(String point, String xy0, String xy1) {
        txt_tmp_point.setText(point);
        txt_tmp_xy0.setText(xy0);
        txt_tmp_xy1.setText(xy1);
    }

    /**
     * Only the show path animates; hiding is immediate.
     */
    public void changeShowFrame(boolean show) {
        if (show) {
            controller_frame_previous.setVisibility(VISIBLE);
            controller_frame_next.setVisibility(VISIBLE);

            controller_frame_previous.startAnimation(animBottomEnter);
            controller_frame_next.startAnimation(animBottomEnter);
        } else {
            controller_frame_previous.setVisibility(GONE);
            controller_frame_next.setVisibility(GONE);
        }
    }

    /**
     * A show request while the top bar is hidden does nothing, so the slider never appears without
     * the rest of the panel.
     */
    public void showVerticalSeekbar(boolean show) {
        if (show) {
            if (controller_top.getVisibility() == View.VISIBLE) {
                mVerticalSeekBar.setVisibility(View.VISIBLE);
                mVerticalSeekBar.startAnimation(animLeftEnter);
            }
        } else {
            mVerticalSeekBar.setVisibility(View.GONE);
        }
    }

    public void showStatus(boolean show) {
        if (show) {
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }
    }

    /**
     * Flips VR on the view. When turning VR on while the view is not vertical, it resets the
     * renderer's zoom data and shows the zoom slider. The button and guide are then updated and
     * the view is told to change VR. The gyroscope is forced to follow VR, so turning VR off also
     * stops sensor input even if the user had turned the gyroscope on separately.
     */
    private void changeVR() {
        if (usview.isVROn) {
            usview.isVROn = false;
            showVerticalSeekbar(false);
        } else {
            usview.isVROn = true;
            if (!usview.isVertical) {
                usview.glRenderer.initZoomVRInfo();
                showVerticalSeekbar(true);
            }
        }
        changeVRBtn();
        startVRShow();

        if (usview.isVROn) {
            usview.isGyroscopeOn = true;
        } else {
            usview.isGyroscopeOn = false;
        }
        changeGyroscopeBtn();
        startGyroscopeShow();
    }
}
