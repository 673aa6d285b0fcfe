/*
 * Lays out and drives a timeline strip: a horizontally scrolling row of grid cells, two crop
 * handles that bound the selected span, three draggable keyframe panels joined by a red line, and
 * a seek marker with a time label. Positions become times through getTime, where one cell width
 * equals one second and the scroll offset is added. Panel or crop positions therefore become
 * microsecond seeks, and times sent back move the marker. Touches on the handle strip and the crop
 * strip are routed by the focus field to binding, move and cleanBinding, while single taps go
 * through a gesture detector to select a panel. Every change is made by editing RelativeLayout
 * margins and is reported to the host EditorActivity through numbered messages and setPanelState.
 */
package com.evtenor.app.camorama.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.entity.Configs;
import com.evtenor.app.camorama.entity.CropInfo;
import com.evtenor.app.camorama.general.Constants;
import com.evtenor.app.camorama.general.Mutex;
import com.evtenor.app.camorama.general.RotateTextView;
import com.evtenor.app.camorama.general.TextViewEx;
import com.evtenor.app.camorama.general.Utils;

public class Timeline extends RelativeLayout {
    private RelativeLayout crop;
    private RelativeLayout crop_left;
    private RelativeLayout crop_right;
    private RelativeLayout seekbar;
    private RelativeLayout div;
    private RelativeLayout div_left;
    private RelativeLayout div_right;
    private RelativeLayout panel_left;
    private RelativeLayout panel_right;
    private RelativeLayout panel_middle;
    private RelativeLayout red_line;
    private TextViewEx show_start;
    private TextViewEx show_end;
    private ObservableScrollView grid_parent;
    private GridView grid_view;
    private RotateTextView process_time;
    /**
     * Horizontal scroll position of grid_parent in pixels, written by the scroll listener and read
     * by getTime.
     */
    private float offset = 0;
    private RelativeLayout show;
    /**
     * Total number of grid cells, set through setCount; count_show is how many fit in the visible
     * width.
     */
    private int count;
    private int count_show;
    private float parent_width;
    private float parent_panel_width;
    /**
     * Four cell widths, meaning four seconds: the minimum crop span outside PIP mode.
     */
    private float item_width_4s;
    private float item_width;
    private float item_height;
    private float panel_center_left_offset;
    private Context mContext;

    private EditorActivity editBaseActivity;
    private Mutex mutex = new Mutex();
    /**
     * Gap kept between neighbouring handles and panels; it starts at 0, and every clamp adds or
     * subtracts it.
     */
    private float interval = 0;
    private CropInfo leftInfo = new CropInfo();
    private CropInfo rightInfo = new CropInfo();
    /**
     * Per-panel pointer tracking plus the bRed selection flag. Each selection path calls cleanRed
     * before setting one flag, so at most one panel is selected.
     */
    public CropInfo leftPanel = new CropInfo();
    public CropInfo middlePanel = new CropInfo();
    public CropInfo rightPanel = new CropInfo();
    private GestureDetector mGestureDetector;

    private float dimens_panel;
    private float dimens_crop;

    /**
     * Which touch source owns the current gesture. move() acts only for DIV and CROP, so under
     * NONE or PANEL_ONCLICK a MOVE event does nothing.
     */
    private int focus;
    private final int NONE = 0;
    private final int DIV = 1;
    private final int CROP = 2;
    private final int PANEL_ONCLICK = 3;

    /**
     * Selects panel 0, 1 or 2 (left, middle, right) and reports state 1, 2 or 3. Any other index
     * toggles the left panel. If it was selected, all flags end up cleared, clickTodo highlights
     * nothing and sends no message, yet setPanelState(1) is still called.
     */
    public void selectKeyFrame(int index) {
        switch (index){
            case 0:
                cleanRed();
                leftPanel.bRed = true;
                clickTodo();
                editBaseActivity.setPanelState(1);
                break;
            case 1:
                cleanRed();
                middlePanel.bRed = true;
                clickTodo();
                editBaseActivity.setPanelState(2);
                break;
            case 2:
                cleanRed();
                rightPanel.bRed = true;
                clickTodo();
                editBaseActivity.setPanelState(3);
                break;
            default:
                boolean state = leftPanel.bRed;
                cleanRed();
                leftPanel.bRed = !state;
                clickTodo();
                editBaseActivity.setPanelState(1);
        }

    }

    /**
     * Fed only from the crop touch listener, so taps are recognised on the panel strip;
     * onSingleTapConfirmed fires once the detector rules out a double tap.
     */
    class TimelineGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            focus = PANEL_ONCLICK;
            panelOnClick(e);
            // Clears pointer ids on all five trackers after the hit test.
            cleanBinding();
            return super.onSingleTapConfirmed(e);
        }

    }

    /**
     * Pauses playback, then tests the tap against the left, middle and right panels in that order.
     * The first hit becomes the only selected panel, and its state number goes to the activity. A
     * tap that hits no panel changes nothing beyond the pause.
     */
    private void panelOnClick(MotionEvent e) {
        editBaseActivity.pausePlayer();
        if (leftPanel.checkBind(e, panel_left)) {
            cleanRed();
            leftPanel.bRed = true;
            clickTodo();
            editBaseActivity.setPanelState(1);
        } else if (middlePanel.checkBind(e, panel_middle)) {
            cleanRed();
            middlePanel.bRed = true;
            clickTodo();
            editBaseActivity.setPanelState(2);
        } else if (rightPanel.checkBind(e, panel_right)) {
            cleanRed();
            rightPanel.bRed = true;
            clickTodo();
            editBaseActivity.setPanelState(3);
        }
    }

    /**
     * Callers set one bRed right after this, so it must run first or it would wipe the new
     * selection.
     */
    private void cleanRed() {
        leftPanel.bRed = false;
        middlePanel.bRed = false;
        rightPanel.bRed = false;
        panel_left.setBackgroundResource(R.drawable.panel_n);
        panel_middle.setBackgroundResource(R.drawable.panel_n);
        panel_right.setBackgroundResource(R.drawable.panel_n);
    }

    /**
     * Highlights the first selected panel in left, middle, right order and sends message 900; with
     * none selected it does nothing.
     */
    private void clickTodo() {
        if (leftPanel.bRed) {
            panel_left.setBackgroundResource(R.drawable.panel_p);
            editBaseActivity.sendEmptyMessage(900);
        } else if (middlePanel.bRed) {
            panel_middle.setBackgroundResource(R.drawable.panel_p);
            editBaseActivity.sendEmptyMessage(900);
        } else if (rightPanel.bRed) {
            panel_right.setBackgroundResource(R.drawable.panel_p);
            editBaseActivity.sendEmptyMessage(900);
        }
    }

    /**
     * Moves the seek marker to the selected panel's centre (its left edge plus half a panel
     * width), shows the panel time in whole seconds and seeks there. Example: a panel left edge of
     * 124 with a 42-pixel panel puts the marker margin at 145. The right panel seeks 602 less than
     * its displayed time. With no panel selected nothing happens.
     */
    public void handlerPanelClick() {
        long time;
        int seekbar_dp;
        if (leftPanel.bRed) {
            int left = panel_left.getLeft();
            seekbar_dp = (int) (left + dimens_panel / 2);
            setRelativeLayout(seekbar, seekbar_dp, 0, 0, 0);
            time = getPanelTime(left);
            // time is in microseconds, so 2,400,000 shows as 2s.
            process_time.setText(time / 1000000 + "s");
            editBaseActivity.seek(time);
        } else if (middlePanel.bRed) {
            int left = panel_middle.getLeft();
            seekbar_dp = (int) (left + dimens_panel / 2);
            time = getPanelTime(left);
            process_time.setText(time / 1000000 + "s");
            setRelativeLayout(seekbar, seekbar_dp, 0, 0, 0);
            editBaseActivity.seek(time);
        } else if (rightPanel.bRed) {
            int left = panel_right.getLeft();
            seekbar_dp = (int) (left + dimens_panel / 2);
            time = getPanelTime(left);
            process_time.setText(time / 1000000 + "s");
            setRelativeLayout(seekbar, seekbar_dp, 0, 0, 0);
            editBaseActivity.seek(time - 602);
        }
    }

    /**
     * Asks the activity to drop pending 202 messages before sending one, so a burst of scroll
     * completions queues a single request.
     */
    private void sendScroll() {
        editBaseActivity.removeMessages(202);
        editBaseActivity.sendEmptyMessage(202);
    }

    /**
     * Seeks after a scroll to the selected panel's time, again 602 less for the right panel. With
     * nothing selected it seeks to the crop start and puts the marker on crop_left. The label is
     * then taken from the marker's laid-out left edge.
     */
    public void handlerScroll() {
        if (leftPanel.bRed) {
            editBaseActivity.seek(getPanelTime(panel_left.getLeft()));
        } else if (middlePanel.bRed) {
            editBaseActivity.seek(getPanelTime(panel_middle.getLeft()));
        } else if (rightPanel.bRed) {
            editBaseActivity.seek(getPanelTime(panel_right.getLeft()) - 602);
        } else {
            editBaseActivity.seek(getLeftTime());
            setRelativeLayout(seekbar, crop_left.getLeft(), 0, 0, 0);
        }
        long time = getPanelTime(seekbar.getLeft());
        process_time.setText(time / 1000000 + "s");
    }

    public Timeline(Context context) {
        super(context);
        init(context);
    }

    public Timeline(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The context must be an EditorActivity; any other context makes the cast throw
     * ClassCastException. The layout is inflated into this view before init() looks up children,
     * and getDimension returns both sizes in pixels.
     */
    private void init(Context context) {
        mContext = context;
        editBaseActivity = (EditorActivity) context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.edit_timeline, this);
        dimens_crop = context.getResources().getDimension(R.dimen.dp10);
        dimens_panel = context.getResources().getDimension(R.dimen.dp14);
        init();
    }

    private void init() {
        grid_parent = (ObservableScrollView) findViewById(R.id.grid_parent);
        grid_view = (GridView) findViewById(R.id.grid_view);
        show_start = (TextViewEx) findViewById(R.id.show_start);
        show_end = (TextViewEx) findViewById(R.id.show_end);
        show = (RelativeLayout) findViewById(R.id.show);
        crop = (RelativeLayout) findViewById(R.id.crop);
        crop_left = (RelativeLayout) findViewById(R.id.crop_left);
        crop_right = (RelativeLayout) findViewById(R.id.crop_right);
        seekbar = (RelativeLayout) findViewById(R.id.seekbar);
        process_time = (RotateTextView) findViewById(R.id.process_time);
        div = (RelativeLayout) findViewById(R.id.div);
        div_left = (RelativeLayout) findViewById(R.id.div_left);
        div_right = (RelativeLayout) findViewById(R.id.div_right);
        red_line = (RelativeLayout) findViewById(R.id.red_line);
        panel_left = (RelativeLayout) findViewById(R.id.panel_left);
        panel_right = (RelativeLayout) findViewById(R.id.panel_right);
        panel_middle = (RelativeLayout) findViewById(R.id.panel_middle);

        // Scroll changes only update offset and the crop labels; only scroll completion reaches
        // sendScroll.
        grid_parent.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x,
                                        int y, int oldx, int oldy) {
                // Negative x is ignored, so this listener never makes offset negative.
                if (x >= 0) {
                    // offset is written under the same mutex getTime reads it under.
                    mutex.lock();
                    offset = x;
                    mutex.unlock();
                    show_start.setText(getTimeShow(crop_left.getLeft()));
                    show_end.setText(getTimeShow(crop_right.getRight()));
                }
            }

            @Override
            public void onScrollComplete() {
                sendScroll();
            }
        });

        // Drives the crop handles with multi-touch. Each finger that goes down is offered to the
        // left handle, then the right. Lifting one finger unbinds only that pointer index, so two
        // fingers can drag both ends at once.
        div.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        focus = DIV;
                        if (binding(event)) {
                            result = true;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        binding(event);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        unBinding(event.getActionIndex());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        move(event);
                        // Message 203 follows every MOVE, even when the clamps leave nothing to
                        // move.
                        editBaseActivity.sendEmptyMessage(203);
                        break;
                    case MotionEvent.ACTION_UP:
                        cleanBinding();
                        result = false;
                        focus = NONE;
                        break;
                }
                return result;
            }
        });
        mGestureDetector = new GestureDetector(mContext, new TimelineGestureListener());
        // Drags the three panels. There is no POINTER_DOWN case, so only the first finger binds.
        // Every event also goes to the gesture detector, so a tap without movement selects a
        // panel.
        crop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        focus = CROP;
                        if (binding(event)) {
                            result = true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        move(event);
                        editBaseActivity.sendEmptyMessage(203);
                        break;
                    case MotionEvent.ACTION_UP:
                        cleanBinding();
                        result = false;
                        focus = NONE;
                        break;
                }
                mGestureDetector.onTouchEvent(event);
                return result;
            }
        });
    }

    /**
     * Under DIV focus, both crop handles move by their trackers' distances. Under CROP focus, each
     * panel with a nonzero distance is selected, highlighted, reported and moved. If several moved
     * in one event, the last one handled (right over middle over left) stays selected.
     */
    private void move(MotionEvent event) {
        switch (focus) {
            case DIV:
                int dleft = leftInfo.getDistance(event);
                int dright = rightInfo.getDistance(event);
                moveLeftCrop(dleft);
                moveRightCrop(dright);
                break;
            case CROP:
                int x = leftPanel.getDistance(event);
                int y = middlePanel.getDistance(event);
                int z = rightPanel.getDistance(event);
                if (x != 0) {
                    cleanRed();
                    leftPanel.bRed = true;
                    panel_left.setBackgroundResource(R.drawable.panel_p);
                    editBaseActivity.setPanelState(1);
                    moveLeftPanel(x);
                }
                if (y != 0) {
                    cleanRed();
                    middlePanel.bRed = true;
                    panel_middle.setBackgroundResource(R.drawable.panel_p);
                    editBaseActivity.setPanelState(2);
                    moveMiddlePanel(y);
                }
                if (z != 0) {
                    cleanRed();
                    rightPanel.bRed = true;
                    panel_right.setBackgroundResource(R.drawable.panel_p);
                    editBaseActivity.setPanelState(3);
                    moveRightPanel(z);
                }
                break;
        }
    }

    /**
     * Offers the event to the trackers that match the current focus and stops at the first that
     * accepts it; it returns false for NONE and PANEL_ONCLICK.
     */
    private boolean binding(MotionEvent event) {
        if (focus == DIV) {
            if (leftInfo.checkBind(event, div_left)
                    || rightInfo.checkBind(event, div_right)) {
                return true;
            }
        } else if (focus == CROP) {
            if (leftPanel.checkBind(event, panel_left)
                    || middlePanel.checkBind(event, panel_middle)
                    || rightPanel.checkBind(event, panel_right)) {
                return true;
            }
        }
        return false;
    }

    private void unBinding(int idx) {
        leftInfo.unBind(idx);
        rightInfo.unBind(idx);
        leftPanel.unBind(idx);
        middlePanel.unBind(idx);
        rightPanel.unBind(idx);
    }

    private void cleanBinding() {
        leftInfo.cleanPointerId();
        rightInfo.cleanPointerId();
        leftPanel.cleanPointerId();
        middlePanel.cleanPointerId();
        rightPanel.cleanPointerId();
    }

    /**
     * Must be called before initData, which sizes the grid from count.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Shared return value of both child touch listeners: set true by an ACTION_DOWN that bound a
     * handle or panel and set false on ACTION_UP.
     */
    private boolean result = false;

    private Configs getConfigs() {
        return editBaseActivity.configs;
    }

    /**
     * Sizes everything from the screen: a "30" maximum time shows 30 cells, otherwise 120, never
     * more than count. Cell width is seven eighths of the screen width divided by that number,
     * with integer division. Example: a 1080-pixel screen gives 945, and 945/30 = 31, so cells are
     * 31 px, the strip 930 px and four seconds 124 px. count must be positive; zero makes the
     * divisor zero, and the division throws.
     */
    public void initData() {
        if ("30".equals(getConfigs().getMaxTime())) {
            count_show = 30;
        } else {
            count_show = 120;
        }
        if (count <= count_show) {
            count_show = count;
        }

        int maximum_width = Constants.SCREEN_WIDTH
                - Constants.SCREEN_WIDTH / 8;
        item_width = maximum_width / count_show;
        item_width_4s = item_width * 4.0F;
        parent_width = item_width * count_show;

        crop.getLayoutParams().width = (int) parent_width;
        // The handle strip is wider than the crop strip on each side by the difference between a
        // div handle and a crop handle.
        div.getLayoutParams().width = (int) (parent_width + div_left.getLayoutParams().width * 2 - crop_left
                .getLayoutParams().width * 2);
        show.getLayoutParams().width = (int) parent_width;
        grid_parent.getLayoutParams().width = (int) parent_width;
        // All count cells sit in one row of fixed-width columns, wider than the visible strip,
        // which grid_parent scrolls horizontally.
        grid_view.getLayoutParams().width = (int) (item_width * count);
        grid_view.setColumnWidth((int) item_width);
        grid_view.setHorizontalSpacing(0);
        grid_view.setStretchMode(GridView.NO_STRETCH);
        grid_view.setNumColumns(count);
        item_height = crop.getLayoutParams().height;
        TimelineAdapter adapter = new TimelineAdapter(mContext, count,
                count_show, (int) item_width, (int) item_height);
        grid_view.setAdapter(adapter);
        // Must follow the size changes, since its margins come from parent_width and
        // item_width_4s.
        setCropBar();
    }

    /**
     * Minimum crop span in PIP mode: the larger of four cells and the room three panels, two crop
     * handles and four intervals need. Example: with 42-pixel panels, 30-pixel handles and
     * interval 0 the room is 186, which beats 124 for four 31-pixel cells.
     */
    private int getTotalSpacing() {
        int item_width4s_dp = (int) interval * 4
                + (int) dimens_panel * 3
                + (int) dimens_crop * 2;
        return item_width4s_dp > item_width_4s ? item_width4s_dp : (int)item_width_4s;
    }

    /**
     * Moves the left handle, its div twin and the start label by dleft after clamping. In PIP mode
     * the handle stays at or right of 0 and at least getTotalSpacing left of the right handle;
     * hitting that limit sends 504. Otherwise the first broken rule sets the move: not below 0,
     * not past the left panel, at least four seconds before the right handle. Example: left edge 0
     * and dleft -20 become 0.
     */
    private void moveLeftCrop(int dleft) {
        if (dleft == 0) {
            return;
        }
        if (canOver()) {
            if (crop_left.getLeft() + dleft < 0) {
                dleft = -crop_left.getLeft();
            } else if (crop_left.getLeft() + dleft + getTotalSpacing() > crop_right.getRight()) {
                dleft = crop_right.getRight() - crop_left.getLeft() - getTotalSpacing();
                resetPanelHandler();
            }
        } else {
            if (crop_left.getLeft() + dleft < 0) {
                dleft = -crop_left.getLeft();
            } else if ((crop_left.getRight() + dleft + interval) > panel_left.getLeft()) {
                dleft = (int) (panel_left.getLeft() - crop_left.getRight() - interval);
            } else if (crop_left.getLeft() + dleft + item_width_4s > crop_right.getRight()) {
                dleft = (int) (crop_right.getRight() - crop_left.getLeft() - item_width_4s);
            }
        }
        moveRelativeLayout(div_left, dleft, 0, 0, 0);
        moveRelativeLayout(crop_left, dleft, 0, 0, 0);
        moveTextView(show_start, dleft, 0, 0, 0);
    }

    /**
     * Moves the right handle, its div twin and the end label; a positive dleft moves right. In PIP
     * mode the handle stays within parent_width and at least getTotalSpacing right of the left
     * handle, and either clamp sends 504. Otherwise it may not pass the right panel, the strip's
     * end or the four-second minimum, checked in that order. Example: parent_width 930, right edge
     * 920 and dleft 30 shrink the move to 10.
     */
    private void moveRightCrop(int dleft) {
        if (dleft == 0) {
            return;
        }
        if (canOver()) {
            if ((crop_right.getRight() + dleft) > parent_width) {
                dleft = (int) (parent_width - crop_right.getRight());
                resetPanelHandler();
            } else if (crop_right.getRight() + dleft - getTotalSpacing() < crop_left.getLeft()) {
                dleft = crop_left.getLeft() + getTotalSpacing() - crop_right.getRight();
                resetPanelHandler();
            }
        } else {
            if ((crop_right.getLeft() + dleft - interval) < panel_right.getRight()) {
                dleft = (int) (panel_right.getRight() + interval - crop_right.getLeft());
            } else if ((crop_right.getRight() + dleft) > parent_width) {
                dleft = (int) (parent_width - crop_right.getRight());
            } else if (crop_right.getRight() + dleft - item_width_4s < crop_left.getLeft()) {
                dleft = (int) (crop_left.getLeft() + item_width_4s - crop_right.getRight());
            }
        }
        // Negated because these views are placed by right margin.
        moveRelativeLayout(div_right, 0, 0, -dleft, 0);
        moveRelativeLayout(crop_right, 0, 0, -dleft, 0);
        moveTextView(show_end, 0, 0, -dleft, 0);
    }

    /**
     * Shifts both side panels right by four cell widths and targets a middle panel left edge of
     * half the crop span minus half a panel; the move functions clamp each shift. Example: a 930
     * span with a 42-pixel panel targets 444, so a middle panel at 400 moves 44.
     */
    public void resetPanel() {
        int dleft = (int) item_width_4s;
        int dleft2 = ((crop_right.getRight() - crop_left.getLeft()) - (int) dimens_panel) / 2 - panel_middle
                .getLeft();
        moveRightPanel(dleft);
        moveMiddlePanel(dleft2);
        moveLeftPanel(dleft);
    }

    /**
     * The left panel must stay at least interval right of the left crop handle and, outside PIP
     * mode, interval left of the middle panel. The red line's left end moves with it. When the
     * left panel is selected, the seek marker follows and message 900 is sent.
     */
    private void moveLeftPanel(int dleft) {
        if (dleft == 0) {
            return;
        }
        if ((panel_left.getLeft() + dleft - interval) < crop_left.getRight()) {
            dleft = (int) (crop_left.getRight() + interval - panel_left.getLeft());
        } else if ((panel_left.getRight() + dleft + interval) > panel_middle.getLeft() &&
                !canOver()) {
            dleft = (int) (panel_middle.getLeft() - interval - panel_left.getRight());
        }
        moveRelativeLayout(panel_left, dleft, 0, 0, 0);
        moveRelativeLayout(red_line, dleft, 0, 0, 0);
        if (leftPanel.bRed) {
            moveRelativeLayout(seekbar, dleft, 0, 0, 0);
            editBaseActivity.sendEmptyMessage(900);
        }
    }

    /**
     * Outside PIP mode the middle panel is kept between the side panels with interval gaps; in PIP
     * mode it is not clamped.
     */
    private void moveMiddlePanel(int dleft) {
        if (dleft == 0) {
            return;
        }

        if (!canOver()) {
            if ((panel_middle.getLeft() + dleft - interval) < panel_left.getRight()) {
                dleft = (int) (panel_left.getRight() + interval - panel_middle.getLeft());
            } else if ((panel_middle.getRight() + dleft + interval) > panel_right.getLeft()) {
                dleft = (int) (panel_right.getLeft() - interval - panel_middle.getRight());
            }
        }
        moveRelativeLayout(panel_middle, dleft, 0, 0, 0);
        if (middlePanel.bRed) {
            moveRelativeLayout(seekbar, dleft, 0, 0, 0);
            editBaseActivity.sendEmptyMessage(900);
        }
    }

    /**
     * The right panel must stay interval left of the right crop handle and, outside PIP mode,
     * interval right of the middle panel. It and the red line's right end move through right
     * margins, so a positive dleft shrinks them. The seek marker is placed by left margin and
     * takes dleft directly.
     */
    private void moveRightPanel(int dleft) {
        if (dleft == 0) {
            return;
        }
        if ((panel_right.getRight() + dleft + interval) > crop_right.getLeft()) {
            dleft = (int) (crop_right.getLeft() - interval - panel_right.getRight());
        } else if ((panel_right.getLeft() + dleft - interval) < panel_middle.getRight()
                && !canOver()) {
            dleft = (int) (panel_middle.getRight() + interval - panel_right.getLeft());
        }
        moveRelativeLayout(panel_right, 0, 0, -dleft, 0);
        moveRelativeLayout(red_line, 0, 0, -dleft, 0);
        if (rightPanel.bRed) {
            moveRelativeLayout(seekbar, dleft, 0, 0, 0);
            editBaseActivity.sendEmptyMessage(900);
        }
    }

    /**
     * Adds the deltas to the current margins, where setRelativeLayout replaces them. Positions
     * live only in margins, so repeated moves accumulate.
     */
    private void moveRelativeLayout(RelativeLayout layout, int left, int top,
                                    int right, int bottom) {
        RelativeLayout.LayoutParams temp = (RelativeLayout.LayoutParams) layout
                .getLayoutParams();
        temp.setMargins(temp.leftMargin + left, temp.topMargin + top,
                temp.rightMargin + right, temp.bottomMargin + bottom);
        layout.setLayoutParams(temp);
    }

    private void moveTextView(TextView layout, int left, int top, int right,
                              int bottom) {
        RelativeLayout.LayoutParams temp = (RelativeLayout.LayoutParams) layout
                .getLayoutParams();
        temp.setMargins(temp.leftMargin + left, temp.topMargin + top,
                temp.rightMargin + right, temp.bottomMargin + bottom);
        layout.setLayoutParams(temp);
    }

    private void setRelativeLayout(RelativeLayout layout, int left, int top,
                                   int right, int bottom) {
        RelativeLayout.LayoutParams temp = (RelativeLayout.LayoutParams) layout
                .getLayoutParams();
        temp.setMargins(left, top, right, bottom);
        layout.setLayoutParams(temp);
    }

    private void setTextViewLayout(TextView layout, int left, int top,
                                   int right, int bottom) {
        RelativeLayout.LayoutParams temp = (RelativeLayout.LayoutParams) layout
                .getLayoutParams();
        temp.setMargins(left, top, right, bottom);
        layout.setLayoutParams(temp);
    }

    // Converts a position on the visible strip to seconds, counting the scroll offset; one item is one second.
    private float getTime(float x) {
        mutex.lock();
        // Example: offset 62 and x 0 with 31-pixel cells give 2.0 seconds.
        float ret = (offset + x) / item_width;
        mutex.unlock();
        return ret;
    }

    /**
     * Crop start in microseconds, from the left handle's left edge; 2.0 seconds becomes 2,000,000.
     */
    public long getLeftTime() {
        return (long) (1000000 * getTime(crop_left.getLeft()));
    }

    public long getRightTime() {
        return (long) (1000000 * getTime(crop_right.getRight()));
    }

    /**
     * Adds panel_center_left_offset before converting. Example: x 94 plus a 30-pixel offset with
     * scroll 0 and 31-pixel cells is 124/31 = 4 seconds, or 4,000,000.
     */
    public long getPanelTime(int x) {
        return (long) (1000000 * getTime(x + panel_center_left_offset));
    }

    public long getLeftPanelTime() {
        return getPanelTime(panel_left.getLeft());
    }

    public long getMiddlePanelTime() {
        return getPanelTime(panel_middle.getLeft());
    }

    public long getRightPanelTime() {
        return getPanelTime(panel_right.getLeft());
    }

    private String getTimeShow(float x) {
        return Utils.getTimeShow(getTime(x));
    }

    /**
     * Crop length in seconds, with the scroll offset cancelling out. Example: edges 0 and 930 with
     * 31-pixel cells give 30 seconds.
     */
    public String getCropShow() {
        return Utils.getTimeShow(getTime(crop_right.getRight())
                        - getTime(crop_left.getLeft())
        );
    }

    /**
     * The scroll listener refreshes these labels only on scroll, so handle moves need this call.
     */
    public void changeCropText() {
        show_start.setText(getTimeShow(crop_left.getLeft()));
        show_end.setText(getTimeShow(crop_right.getRight()));
    }

    /**
     * Takes milliseconds, unlike the microsecond getters: the margin is time × cell width / 1000
     * minus offset. Example: 2500 ms, 31-pixel cells and offset 62 give 15.5, truncated to 15, and
     * the label reads 2s. An earlier time than the visible area gives a negative margin.
     */
    public void seekLine(long time) {
        int seekbar_dp = (int) (time * item_width / 1000 - offset);
        setRelativeLayout(seekbar, seekbar_dp, 0, 0, 0);
        process_time.setText(time / 1000 + "s");
    }

    /**
     * Returns the handles to the strip's ends. The side panels sit temp pixels in from each end,
     * where temp is four cells, or twelve when 120 cells show. The middle panel is centred, the
     * red line runs between the side panels' centres, and the scroll returns to 0. Example:
     * 31-pixel cells and 42-pixel panels give temp 124, red line margins of 145 and the middle
     * panel at 444.
     */
    private void setCropBar() {
        int item_width4s_dp = (int) item_width_4s;
        int temp = item_width4s_dp;
        if (count_show == 120) {
            temp = item_width4s_dp * 3;
        }
        int div_left_dp = (int) ((parent_width - dimens_panel) / 2);

        parent_panel_width = parent_width - (temp * 2 + dimens_panel);

        panel_center_left_offset = dimens_crop + interval;
        setRelativeLayout(crop_left, 0, 0, 0, 0);
        setRelativeLayout(crop_right, 0, 0, 0, 0);
        setRelativeLayout(div_left, 0, 0, 0, 0);
        setRelativeLayout(div_right, 0, 0, 0, 0);
        setTextViewLayout(show_start, 0, 0, 0, 0);
        setTextViewLayout(show_end, 0, 0, 0, 0);
        setRelativeLayout(red_line, temp + (int) (dimens_panel / 2), 0,
                temp + (int) (dimens_panel / 2), 0);
        setRelativeLayout(panel_left, temp, 0, 0, 0);
        setRelativeLayout(panel_right, 0, 0, temp, 0);
        setRelativeLayout(panel_middle, div_left_dp, 0, 0, 0);
        grid_parent.scrollTo(0, 0);

    }

    /**
     * Puts the marker at the left edge and drops panel selection and pointer bindings; crop and
     * panel positions stay.
     */
    public void reset() {
        setRelativeLayout(seekbar, 0, 0, 0, 0);
        cleanRed();
        cleanBinding();
    }

    /**
     * INVISIBLE keeps the panels' space in the layout. Outside PIP mode, initData then runs again,
     * which rebuilds the adapter and resets the handles, the panels and the scroll.
     */
    public void setPanelShow(boolean isShow) {
        if (isShow) {
            panel_left.setVisibility(VISIBLE);
            panel_middle.setVisibility(VISIBLE);
            panel_right.setVisibility(VISIBLE);
            red_line.setVisibility(VISIBLE);
        } else {
            panel_left.setVisibility(INVISIBLE);
            panel_middle.setVisibility(INVISIBLE);
            panel_right.setVisibility(INVISIBLE);
            red_line.setVisibility(INVISIBLE);
        }
        if (!VideoTemplate.isPIP()) initData();
    }

    /**
     * PIP mode lets panels pass each other and replaces the four-second crop minimum with
     * getTotalSpacing.
     */
    private boolean canOver() {
        return VideoTemplate.isPIP();
    }

    private void resetPanelHandler() {
        editBaseActivity.removeMessages(504);
        editBaseActivity.sendEmptyMessage(504);
    }

    /**
     * Snaps the side panels to interval inside the crop handles and centres the middle panel
     * between the handles' inner edges. Each is a single unclamped margin delta. Example: inner
     * edges 30 and 900 with a 42-pixel panel put the middle panel's left edge at 444.
     */
    public void resetPanelForCrop() {
        int dleft = crop_left.getRight() + (int) interval - panel_left.getLeft();
        moveRelativeLayout(panel_left, dleft, 0, 0, 0);
        moveRelativeLayout(red_line, dleft, 0, 0, 0);
        dleft = crop_right.getLeft() - (int) interval - panel_right.getRight();
        moveRelativeLayout(panel_right, 0, 0, -dleft, 0);
        moveRelativeLayout(red_line, 0, 0, -dleft, 0);
        dleft = (crop_right.getLeft() + crop_left.getRight()) / 2 - (int) dimens_panel / 2
                - panel_middle.getLeft();
        moveRelativeLayout(panel_middle, dleft, 0, 0, 0);
    }

    /**
     * Consumes every touch that reaches the timeline itself, so none is passed on to parent views.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }
}
