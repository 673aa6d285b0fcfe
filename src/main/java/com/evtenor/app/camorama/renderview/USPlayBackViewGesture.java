/*
 * Turns touches on a GLSurfaceView into moves, pinch zoom and two-finger rotation on the
 * GLRenderer it creates, and reports taps, long presses and the end of each gesture as message
 * codes. The touch listener runs a small state machine in mode and point. It records touch points
 * in pList, and for rotation also in rotateP0 and rotateP1, then calls glRenderer and
 * requestRender, because the surface redraws only when asked. Tap and long-press codes go to the
 * Handler given to init(boolean, Handler, int), while codes 601 and 910 go straight to the hosting
 * activity.
 */
package com.evtenor.app.camorama.renderview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evtenor.app.camorama.editor.EditorActivity;
import com.evtenor.app.camorama.editor.VideoTemplate;
import com.evtenor.app.camorama.entity.Area;
import com.evtenor.app.camorama.entity.Point;
import com.evtenor.app.camorama.general.Mylog;
import com.evtenor.app.camorama.playback.PlayerActivity;

public class USPlayBackViewGesture extends GLSurfaceView {
    private Context mContext;
    private GestureDetector gestureDetector;
    /**
     * Set only by init(boolean, Handler, int); while it is null, sendEmptyMessage drops codes
     * 9003, 9004 and 9005.
     */
    private Handler handler;
    public GLRenderer glRenderer;
    public int watchType = 0;//序号0表示裸眼模式，1表示普通VR模式，2表示鱼眼VR模式
    /**
     * Set by init(boolean, Handler, int); the value 10 turns off two-finger rotation in
     * ACTION_POINTER_DOWN.
     */
    public int pageType;
    public boolean isVertical = true;
    public boolean isVROn = false;
    public int currentModel = 0;//0为旧全景。1是新全景或者ico模型
    /**
     * 空闲状态
     */
    private static final int NONE = 0;
    /**
     * 拖动状态
     */
    private static final int DRAG = 1;
    /**
     * 移动状态
     */
    private static final int MOVE = 2;
    /**
     * 缩放状态
     */
    private static final int ZOOM = 3;
    /**
     * 旋转状态
     */
    private static final int ROTATE = 4;
    /**
     * 移动kartiu状态
     */
    private static final int MOVE_PLAN = 5;
    /**
     * Taken once at pointer-down by initDistance; controlZoom zooms around this point and does not
     * update it while the fingers move.
     */
    private PointF midPoint = new PointF();
    /**
     * Replaced on every zoom sample, so each zoom factor is relative to the previous event, not to
     * the start of the gesture.
     */
    private float oldDistance;
    /**
     * Holds one of the state constants above; clear resets it to NONE on every ACTION_DOWN and
     * ACTION_UP.
     */
    private int mode = NONE;

    /**
     * Number of fingers in the current gesture, 0 after clear.
     */
    private int point = 0;

    /**
     * Points are added at down and at pointer-down; checkRotate needs exactly two.
     */
    private PointList pList = new PointList();

    /**
     * Finger positions from the previous rotate sample, which controlRotate compares with the next
     * event.
     */
    private Point rotateP0 = new Point();
    private Point rotateP1 = new Point();
    /**
     * Half the view width, set in checkRotate; controlRotate uses it to tell which side of the
     * view a finger is on.
     */
    private float center_x = 0f;

    /**
     * Debug coordinate text built on ACTION_MOVE and read through getShowXY0 and getShowXY1.
     */
    private String showXY0 = "";
    private String showXY1 = "";

    public USPlayBackViewGesture(Context context) {
        this(context, null);
    }

    public USPlayBackViewGesture(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
        gestureDetector = new GestureDetector(context, new MyGestureListener());
        setLongClickable(true);
        // ACTION_POINTER_DOWN and ACTION_MOVE return early, so only the other actions reach
        // gestureDetector at the end.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // 主点按下
                    case MotionEvent.ACTION_DOWN:
                        // Every gesture starts clean; DRAG means pressed but not yet moved.
                        clear();
                        point = event.getPointerCount();
                        mode = DRAG;
                        pList.add(event.getX(), event.getY());
                        glRenderer.setOrgPos((int) event.getX(), (int) event.getY());

                        if (point == 1) {
                            Mylog.e("point:" + point);
                            // In the editor, the press position is stored on VideoTemplate before
                            // message 601 is sent to the activity.
                            if (mContext instanceof EditorActivity) {
                                VideoTemplate.x = (int) event.getX();
                                VideoTemplate.y = (int) event.getY();
                                ((EditorActivity) mContext).sendEmptyMessage(601);
                            }

                        }
                        break;
                    // 副点按下
                    case MotionEvent.ACTION_POINTER_DOWN:
                        point = event.getPointerCount();
                        // A third finger cancels the gesture: with mode NONE, later moves do
                        // nothing until the next ACTION_DOWN.
                        if (point > 2) {
                            mode = NONE;
                            return true;
                        }
                        int index = event.getActionIndex();
                        pList.add(event.getX(index), event.getY(index));
                        // Rotation needs pageType other than 10, either the old model with watch
                        // type 2 or the new model, and checkRotate accepting both points;
                        // otherwise the pair is set up for zoom.
                        if (pageType != 10 && ((currentModel == 0 && watchType == 2) || currentModel == 1) && checkRotate(getWidth(), getHeight())) {
                            mode = ROTATE;
                            return true;
                        }
                        // The mode stays as it was, usually DRAG, until controlZoom sees a large
                        // enough change.
                        initDistance(event);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == NONE) {
                            return true;
                        }
                        // With one finger, MOVE starts once pList.checkModeMove accepts the event;
                        // after that every move goes to controlMove without checking again.
                        if (point == 1) {
                            showXY0 = "(x,y):" + (int) event.getX() + "," + (int) event.getY();
                            if (mode == MOVE) {
                                controlMove(event);
                            } else if (pList.checkModeMove(event)) {
                                mode = MOVE;
                                controlMove(event);
                            }
                        } else if (point == 2) {
                            showXY0 = "(x1,y1):" + (int) event.getX(0) + "," + (int) event.getY(0);
                            showXY1 = "(x2,y2):" + (int) event.getX(1) + "," + (int) event.getY(1);
                            if (mode == ROTATE) {
                                controlRotate(event);
                            } else {
                                controlZoom(event);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_POINTER_UP:
                        // getPointerCount still counts the finger being lifted, hence the minus
                        // one.
                        point = event.getPointerCount() - 1;
                        // After a zoom or rotate, the remaining finger continues as MOVE_PLAN,
                        // with pList reset from this event and the renderer origin taken from it;
                        // in any other mode the gesture ends.
                        if (mode == ROTATE || mode == ZOOM) {
                            mode = MOVE_PLAN;
                            pList.reset(event);
                            rotateP0.clean();
                            rotateP1.clean();
                            glRenderer.setOrgPos(pList.getX(), pList.getY());
                        } else {
                            cleanGesture();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // DRAG at release means no move, zoom or rotate took place, so the press
                        // is reported to the handler as a tap (9003).
                        if (mode == DRAG) {
                            sendEmptyMessage(9003);
                        }
                        clear();
                        // Code 910 goes to the hosting activity on every release, whatever the
                        // gesture was.
                        if (mContext instanceof EditorActivity) {
                            ((EditorActivity) mContext).sendEmptyMessage(910);
                        } else if (mContext instanceof PlayerActivity) {
                            ((PlayerActivity) mContext).sendEmptyMessage(910);
                        }
                        break;

                }
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Asks for an OpenGL ES 3 context with 8-bit RGBA, a 16-bit depth buffer, no stencil and a
     * translucent surface.
     */
    private void init() {
        setEGLContextClientVersion(3);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glRenderer = new GLRenderer(mContext);
        setRenderer(glRenderer);
        // RENDERMODE_WHEN_DIRTY表示被呈现的数据（脏数据）更改的时候才会重新绘制。
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * Supplies the handler, so taps and long presses are reported only after this call; also
     * passes the multisample flag to the renderer.
     */
    public void init(boolean bMultiSamples, Handler h, int pageType) {
        handler = h;
        glRenderer.init(bMultiSamples);
        this.pageType = pageType;
    }

    /**
     * The field is cleared, so a second call does nothing.
     */
    public void release() {
        if (glRenderer != null) {
            glRenderer.destroy();
            glRenderer = null;
        }
    }

    private void clear() {
        mode = NONE;
        point = 0;
        pList.clean();
        rotateP0.clean();
        rotateP1.clean();
    }

    public void cleanGesture() {
        clear();
    }

    /**
     * Builds two bands at the left and right edges, each a fifth of the width and the middle six
     * tenths of the height, and lets pList.checkModeRotate test the two points against them.
     * Example: a 1000x2000 view gives x 0–200 and 800–1000, both for y 400–1600. The division is
     * integer, so a width of 1005 still gives 100.
     */
    private boolean checkRotate(int parentWidth, int parentHeight) {
        if (pList.size() != 2) {
            return false;
        }
        center_x = parentWidth / 2;
        float w0 = parentWidth / 10;
        float h0 = parentHeight / 10;
        Area area0 = new Area();
        area0.left = 0f;
        area0.right = w0 * 2f;
        area0.top = h0 * 2f;
        area0.bottom = h0 * 8f;
        Area area1 = new Area();
        area1.left = w0 * 8f;
        area1.right = w0 * 10f;
        area1.top = h0 * 2f;
        area1.bottom = h0 * 8f;
        return pList.checkModeRotate(area0, area1);
    }

    private void controlRotate(MotionEvent event) {
        float rotate = 0f;
        // While either stored y is 0, as at the start of a rotate, nothing rotates and only the
        // positions below are recorded.
        if (rotateP0.y != 0f && rotateP1.y != 0f) {
            float disY0 = event.getY(0) - rotateP0.y;
            float disY1 = event.getY(1) - rotateP1.y;
            float absDisY0 = Math.abs(disY0);
            float absDisY1 = Math.abs(disY1);
            // The sign of whichever finger moved farther vertically, or 0 if neither moved vertically.
            rotate = absDisY0 > absDisY1 ? Math.signum(disY0) : Math.signum(disY1);
            // Takes the previous x of the finger that moved farther; a finger left of center
            // reverses the direction.
            Point point = absDisY0 > absDisY1 ? rotateP0 : rotateP1;
            int direction = point.x < center_x ? -1 : 1;
            // Example: finger 0 moves from y 100 to 130 and finger 1 from 100 to 95, so 30 beats 5
            // and the sign is +1; finger 0 was at x 50 in a 1000-wide view, so direction is -1,
            // and the value passed is 1 × |30 − (−5)| × −1 = −35.
            rotate = rotate * Math.abs(disY0 - disY1) * direction;
            glRenderer.rotate(rotate);
            requestRender();
        }

        rotateP0.set(event.getX(0), event.getY(0));
        rotateP1.set(event.getX(1), event.getY(1));
    }

    private void controlZoom(MotionEvent event) {
        float newDistance = (float) Math.sqrt((event.getX(0) - event.getX(1))
                * (event.getX(0) - event.getX(1))
                + (event.getY(0) - event.getY(1))
                * (event.getY(0) - event.getY(1)));
        // Example: going from 200 to 210 pixels gives 1.05.
        float zoom = newDistance / oldDistance;
        if (Math.abs(oldDistance - newDistance) > 4f) { // 前后两次触摸间隔大于4,才允许缩放
            // Once set, ZOOM stays, so later small changes also zoom.
            mode = ZOOM;
        }
        if (mode == ZOOM) {
            glRenderer.zoom(zoom, (int) midPoint.x, (int) midPoint.y);
            if (mContext instanceof EditorActivity) {
                ((EditorActivity) mContext).changeKeyFrame();
            }
            requestRender();
        }
        oldDistance = newDistance;
    }

    /**
     * Sends the finger position as ints; in the editor, keyframes are updated on every move.
     */
    private void controlMove(MotionEvent event) {
        glRenderer.moveTo((int) event.getX(), (int) event.getY());
        if (mContext instanceof EditorActivity) {
            ((EditorActivity) mContext).changeKeyFrame();
        }
        requestRender();
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // Only a press that has not become a move, zoom or rotate counts: 9004 for one finger,
            // 9005 for two; clear then sets mode to NONE, so the release does not also send 9003.
            if (mode == DRAG) {
                if (point == 1) {
                    sendEmptyMessage(9004);
                    clear();
                } else if (point == 2) {
                    sendEmptyMessage(9005);
                    clear();
                }
            }
            super.onLongPress(e);
        }
    }

    /**
     * Debug text for the state; MOVE_PLAN shows as an empty string.
     */
    public String getMode() {
        switch (mode) {
            case NONE:
                return "state:idle";
            case DRAG:
                return "state:press";
            case MOVE:
                return "state:move";
            case ZOOM:
                return "state:zoom";
            case ROTATE:
                return "state:rotate";
            case MOVE_PLAN:
            default:
                return "";
        }
    }

    /**
     * Counts other than 1 or 2 show as 0.
     */
    public String getPoint() {
        if (point == 1 || point == 2) {
            return "point:" + point;
        } else {
            return "point:" + 0;
        }
    }

    public String getShowXY0() {
        if (point == 1 || point == 2) {
            return showXY0;
        } else {
            return "";
        }
    }

    public String getShowXY1() {
        if (point == 2) {
            return showXY1;
        } else {
            return "";
        }
    }

    /**
     * 计算两指之间的中心点和距离
     *
     * @param event
     */
    private void initDistance(MotionEvent event) {
        oldDistance = (float) Math.sqrt((event.getX(0) - event.getX(1))
                * (event.getX(0) - event.getX(1))
                + (event.getY(0) - event.getY(1))
                * (event.getY(0) - event.getY(1)));
        midPoint.set((event.getX(0) + event.getX(1)) / 2,
                (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Saves only when isVROn is true and isVertical is false.
     */
    public void saveZoomVRInfo() {
        if (isVROn && !isVertical) {
            glRenderer.saveZoomVRInfo();
        }
    }

    private void sendEmptyMessage(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

}
