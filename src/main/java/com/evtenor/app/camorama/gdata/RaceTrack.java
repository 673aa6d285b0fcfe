/*
 * Draws a track map into an ARGB bitmap through a Canvas and uploads it into an OpenGL ES texture.
 * init must run first to size the bitmap and create the canvas and paint. The caller then sets the
 * texture id, track points, current GPS sample and current position. Each updatTexture call clears
 * the bitmap, draws the background, the cached track polyline and a dot coloured by speed, then
 * uploads the result. Track and dot coordinates are scaled by ratio and shifted by posPadding so
 * they sit in the middle of the bitmap.
 */
package com.evtenor.app.camorama.gdata;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import com.evtenor.app.camorama.R;

public class RaceTrack {

    private TrackData[] trackData;
    private GPSData curGPSData;
    private TrackData curPostion;

    private boolean loadTrack;
    private int posPadding;
    private float ratio;

    private int width,height;

    private Resources res;
    private Canvas canvas;
    private Bitmap bmpTrack,bmpTrackData,bmpBackground;
    private Paint bitPaint;

    private int textureTrackId = 0;

    public RaceTrack(Resources r){
        textureTrackId=0;
        loadTrack = false;
        curPostion = null;
        posPadding = 0;
        ratio = 0.7f;
        res = r;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean init(int width,int height){
        this.width = width;
        this.height = height;
        bmpTrack = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmpTrack);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        loadBackground();
        return true;
    }

    public void setTextureId(int id){
        textureTrackId = id;
    }

    public void setTrackData(TrackData[] trackData) {
        this.trackData = trackData;
    }

    public void setCurGPSData(GPSData curGPSData) {
        this.curGPSData = curGPSData;
    }

    public void setCurPostion(TrackData curPostion) {
        this.curPostion = curPostion;
    }

    /**
     * Returns without drawing or uploading while no texture id is set (0). With draw false, the
     * cleared, fully transparent bitmap is still uploaded. The GL calls need a current GL context
     * on the calling thread.
     */
    public void updatTexture(boolean draw){
        if(textureTrackId == 0)
            return;
        // CLEAR mode also wipes alpha in the reused bitmap, so the previous frame does not show
        // through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if(draw){
            drawBackground();
            drawTrack();
            drawCurPostion();
        }
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureTrackId);
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bmpTrack, 0);
    }



    private boolean loadBackground(){
        bmpBackground = BitmapFactory.decodeResource(res, R.mipmap.track_bg);
        return true;
    }

    private void drawBackground(){
        Rect trckrect = new Rect(0, 0, width, height);
        canvas.drawBitmap(bmpBackground, (Rect) null, trckrect, bitPaint);
    }

    private void drawTrack(){
        // The track is rasterized only once, into bmpTrackData, and loadTrack stays set, so later
        // setTrackData calls leave the drawn track unchanged. trackData must be non-null here.
        if(!loadTrack && trackData.length > 0){
            bmpTrackData = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmpTrackData);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xfff0e68c);
            paint.setStrokeWidth(height / 70.0f);
            // With ratio 0.7, the padding is 15% of height. For height 400, posPadding = 60, so a
            // point at x = 100 is drawn at 70 + 60 = 130. Height sets the padding for both axes.
            posPadding = (int)(height * ((1.0 - ratio) / 2.0));
            for(int i=0;i<trackData.length-1;i++){
                int x1 = (int)(trackData[i].x * ratio) + posPadding;
                int y1 = (int)(trackData[i].y * ratio) + posPadding;
                int x2 = (int)(trackData[i + 1].x * ratio) + posPadding;
                int y2 = (int)(trackData[i + 1].y * ratio) + posPadding;
                canvas.drawLine(x1,y1,x2,y2,paint);
            }
            loadTrack = true;
        }
        Rect trckrect = new Rect(0, 0, width, height);
        if(bmpTrackData != null)
            this.canvas.drawBitmap(bmpTrackData, (Rect) null, trckrect, bitPaint);
    }

    private void drawCurPostion(){
        if(curPostion != null){
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The dot is green below 120, orange from 120 up to 180 and red at 180 and above, so a
            // speed of 150 picks orange. curGPSData must be set whenever curPostion is.
            if(curGPSData.speed < 120){
                paint.setColor(0xff00ff00);
            }
            if(curGPSData.speed >= 120 && curGPSData.speed < 180){
                paint.setColor(0xfff6aa07);
            }
            if(curGPSData.speed >= 180){
                paint.setColor(0xffe61c2a);
            }
            paint.setStyle(Paint.Style.FILL );
            int centerX = (int)(curPostion.x * ratio) + posPadding;
            int centerY = (int)(curPostion.y * ratio) + posPadding;
            // The radius uses integer division, so height 400 gives 18.
            canvas.drawCircle( centerX, centerY, height / 22, paint);
        }
    }
}
