/*
 * Renders a speedometer-style overlay into an ARGB bitmap and uploads it as an OpenGL ES texture.
 * init must come before updatTexture, since it creates the bitmap, canvas, paints and background
 * images. setTextureId supplies a non-zero texture, and setCurGPSData and SetCurGForce supply the
 * values that the draw steps read. Layout scales from the height: the dial fills the left
 * height-by-height square, the right panel starts at 0.8 of the height, and the GPS text starts
 * near height/0.95.
 */
package com.evtenor.app.camorama.gdata;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import com.evtenor.app.camorama.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AutoMeter
{
	private Context		context;
	private Canvas		canvas;
	private Paint		bitPaint, speedNumPaint, gforcePaint, gpsInfoPaint, speedKMHPaint;
	private Bitmap		bmpMeterBackground, bmpMeter, bmpRightRegion, bmpGForceBackground;

	private Rect		gShowRect;
	private Point		gPos;
	private float		gValue;

	private int			width, height;
	private int			lensDir;

	private int			textureMeterId	= 0;
	private GPSData		curGPSData;
	private int[]		colors;
	/**
	 * Angles are in degrees, measured clockwise from the positive x axis by drawArc, so a start of
	 * 150 with a full 240 sweep ends at 30 degrees.
	 */
	private int			startAngle		= 150;
	private int			sweepAngle		= 240;

	private final void checkGlError(String op)
	{
		int error;
		while ((error = GLES30.glGetError()) != GLES30.GL_NO_ERROR)
		{
			// Throws on the first pending error instead of draining the error queue.
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	public AutoMeter(Context context)
	{
		this.context = context;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setLensDir(int dir)
	{
		lensDir = dir;
	}

	public boolean init(int w, int h)
	{
		width = w;
		height = h;

		// The width and height given here fix the texture size, and every later frame draws into
		// this one bitmap.
		bmpMeter = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bmpMeter);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		speedNumPaint = new Paint();
		speedNumPaint.setColor(Color.WHITE);
		speedNumPaint.setAntiAlias(true);
		speedNumPaint.setTextAlign(Align.RIGHT);
		Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/LiquidCrystal-ExBold.otf");
		speedNumPaint.setTypeface(type);

		speedKMHPaint = new Paint();
		speedNumPaint.setAntiAlias(true);
		speedKMHPaint.setColor(Color.WHITE);
		speedKMHPaint.setTextAlign(Align.LEFT);
		type = Typeface.createFromAsset(context.getAssets(), "fonts/Oswald-Bold.otf");
		speedKMHPaint.setTypeface(type);

		gpsInfoPaint = new Paint();
		gpsInfoPaint.setColor(Color.WHITE);
		gpsInfoPaint.setAntiAlias(true);
		gpsInfoPaint.setTextAlign(Align.LEFT);
		type = Typeface.createFromAsset(context.getAssets(), "fonts/Oswald-Bold.otf");
		gpsInfoPaint.setTypeface(type);

		gforcePaint = new Paint();
		gforcePaint.setAntiAlias(true);
		gforcePaint.setTextAlign(Align.LEFT);
		type = Typeface.createFromAsset(context.getAssets(), "fonts/Oswald-Bold.otf");
		gforcePaint.setTypeface(type);

		// These are the gradient stops along the speed arc, running from green to red.
		colors = new int[]
			{ 0xff00ff00, 0xffff0000 };

		loadBackground();

		return true;
	}

	public void setTextureId(int id)
	{
		textureMeterId = id;
	}

	public void setCurGPSData(GPSData data)
	{
		curGPSData = data;
	}

	public void SetCurGForce(float val, Rect showRect, Point point)
	{
		gValue = val;
		gShowRect = showRect;
		gPos = point;
	}

	public void updatTexture(boolean gps)
	{
		// A texture id of zero means none was set, so nothing is drawn or uploaded.
		if (textureMeterId == 0)
			return;
		// The bitmap is cleared even when gps is false, so in that case the uploaded texture is
		// fully transparent.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if (gps)
		{
			drawBackground();
			drawSpeedCircle();
			drawSpeed();
			drawGForce();
			drawGPSInfo();
		}
		// The texture is bound first because GLUtils.texImage2D uploads to whichever texture is
		// bound to GL_TEXTURE_2D, here at mip level 0.
		GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureMeterId);
		GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bmpMeter, 0);

	}

	private boolean loadBackground()
	{
		bmpMeterBackground = BitmapFactory.decodeResource(context.getResources(), R.mipmap.meter_bg);
		bmpRightRegion = BitmapFactory.decodeResource(context.getResources(), R.mipmap.meter_right);
		bmpGForceBackground = BitmapFactory.decodeResource(context.getResources(), R.mipmap.meter_g);

		return true;
	}

	/**
	 * Draws a translucent disc and a 280-degree outline arc starting at 130 degrees into a new
	 * square bitmap, 0.9 times the height wide. The result replaces bmpMeterBackground.
	 */
	private void initBackground()
	{
		int radius = (int) (height * 0.9);
		bmpMeterBackground = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		Canvas layout = new Canvas(bmpMeterBackground);

		layout.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		bgPaint.setColor(0x60000000);
		bgPaint.setStyle(Style.FILL);

		layout.drawCircle(radius / 2, radius / 2, radius / 2, bgPaint);

		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		bgPaint.setColor(0xf0f0f0f0);
		bgPaint.setStyle(Style.FILL);
		bgPaint.setStyle(Style.STROKE);

		bgPaint.setStrokeWidth(4);

		bgPaint.setAntiAlias(true);

		RectF outerRectangle = new RectF(2, 2, radius - 4, radius - 4);
		layout.drawArc(outerRectangle, 130, 280, false, bgPaint);

	}

	private void drawBackground()
	{
		Rect dstRect;
		// The dial image is stretched to fill the left height-by-height square.
		dstRect = new Rect(0, 0, height, height);

		canvas.drawBitmap(bmpMeterBackground, null, dstRect, bitPaint);

		// The panel is scaled by its height relative to the dial image, then by 1.2. For example,
		// height 200, a 100-pixel panel and a 400-pixel dial give 200*100/400 = 50, then 60. The
		// integer division happens before the 1.2 factor.
		int realH = (int) (height * bmpRightRegion.getHeight() / bmpMeterBackground.getHeight() * 1.2);
		int realW = realH * bmpRightRegion.getWidth() / bmpRightRegion.getHeight();
		int xPos = (int) (height * 0.8);
		int yPos = height / 5;
		Rect rfRightRegion = new Rect(xPos, yPos, realW + xPos, realH + yPos);
		canvas.drawBitmap(bmpRightRegion, null, rfRightRegion, bitPaint);


		realH = (height * bmpGForceBackground.getHeight() / bmpMeterBackground.getHeight());
		realW = realH * bmpGForceBackground.getWidth() / bmpGForceBackground.getHeight();
		// Using the same offset on both axes centres the G-force image in the dial when that image
		// is square.
		xPos = (height - realH) / 2;
		yPos = xPos;
		Rect rfGForceRegion = new Rect(xPos, yPos, realW + xPos, realH + yPos);
		canvas.drawBitmap(bmpGForceBackground, null, rfGForceRegion, bitPaint);
	}

	private void drawSpeed()
	{
		if (curGPSData == null)
			return;

		int textSize = height / 4;
		speedNumPaint.setTextSize(textSize);
		// The colour is green below 120, amber from 120 up to 180, and red from 180 upward. The
		// value is drawn with a km/h label.
		if (curGPSData.speed < 120)
			speedNumPaint.setColor(Color.GREEN);
		if (curGPSData.speed >= 120 && curGPSData.speed < 180)
			speedNumPaint.setColor(0xFFF6AA07);
		if (curGPSData.speed >= 180)
			speedNumPaint.setColor(0xFFE61C2A);

		String str = String.valueOf((int) (curGPSData.speed));
		// The number is right-aligned to end at height/1.8. The unit label starts 5% further
		// right, so the two texts do not overlap.
		float xPos = (float) (height / 1.8);
		float yPos = (float) (height * 0.95);

		canvas.drawText(str, xPos, yPos, speedNumPaint);

		speedKMHPaint.setTextSize((int) (textSize * 0.5));
		xPos *= 1.05;
		canvas.drawText("km/h", xPos, yPos, speedKMHPaint);

	}

	private void drawSpeedCircle()
	{
		if (curGPSData == null)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);

		int width = height / 18;
		paint.setStrokeWidth(width);
		paint.setColor(Color.GREEN);
		paint.setShader(generateSweepGradient());
		// Maps a speed of 0 to 300 onto 0 to 240 degrees; for example, speed 150 gives 120. Any
		// speed at or above 300 is held at 240.
		sweepAngle = (int) (240 * (curGPSData.speed / 300));
		if (sweepAngle > 240)
			sweepAngle = 240;
		// The oval is inset by the stroke width so the thick arc stays inside the square.
		RectF oval = new RectF(width, width, height - width, height - width);
		canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
	}

	private SweepGradient generateSweepGradient()
	{

		// The stop at 0.66666667 is 240/360 of a turn, matching the full sweep. Rotating by
		// startAngle - 10 = 140 places green just before the arc starts at 150.
		SweepGradient sweepGradient = new SweepGradient(height / 2, height / 2, colors, new float[]
			{ 0, 0.66666667f });
		Matrix matrix = new Matrix();
		matrix.setRotate(startAngle - 10, height / 2, height / 2);
		sweepGradient.setLocalMatrix(matrix);
		return sweepGradient;
	}

	private String DDtoDMS(double num)
	{
		// Splits decimal degrees into whole degrees, minutes and seconds; for example, 12.5 gives
		// 12°, 30′ and 0.000″.
		int lon_d = (int) num;
		double lon_m = (num - lon_d) * 60;
		int lon_m_i = (int) lon_m;
		double lon_s = (lon_m - lon_m_i) * 60;
		String str = String.format("%d\u00B0 %d\u2032 %.3f\u2033", lon_d, lon_m_i, lon_s);
		return str;
	}

	private void drawGPSInfo()
	{
		if (curGPSData == null)
			return;

		Resources res = this.context.getResources();

		float spaceW = (float) (height / 6.2);
		float startX = (float) (height / 0.95);
		float startY = (float) (height * 0.41);

		// Builds the UTC time in the pattern that utcToLocal parses. The local result is then
		// split at the space into date and time.
		String utcTime = String.format("%04d.%02d.%02d %02d:%02d:%02d", curGPSData.timeUTCYear, curGPSData.timeUTCMonth, curGPSData.timeUTCDay, curGPSData.timeUTCHour,
				curGPSData.timeUTCMinute, curGPSData.timeUTCSecond);

		String[] timeArray = utcToLocal(utcTime).split(" ");
		String timeStr = timeArray[1];

		float textSizeF = spaceW;
		gpsInfoPaint.setTextSize(textSizeF);
		// The time is drawn at full size and the date at 0.6 size, four spacing units to the
		// right. Longitude, latitude and elevation follow on lines one spaceW apart.
		canvas.drawText(timeStr, startX * 0.99f, startY, gpsInfoPaint);

		gpsInfoPaint.setTextAlign(Align.LEFT);
		float dateSize = (float) (spaceW * 0.6);
		gpsInfoPaint.setTextSize(dateSize);
		canvas.drawText(timeArray[0], startX + spaceW * 4f, startY, gpsInfoPaint);

		String degreeStr = DDtoDMS(curGPSData.longitude);
		String text = res.getString(R.string.lon);
		String msg = text + " " + degreeStr;
		canvas.drawText(msg, startX, startY + spaceW, gpsInfoPaint);

		degreeStr = DDtoDMS(curGPSData.latitude);
		text = res.getString(R.string.lat);
		msg = text + " " + degreeStr;
		canvas.drawText(msg, startX, startY + spaceW * 2, gpsInfoPaint);

		String str = String.format("%.1f m", curGPSData.elevation);
		text = res.getString(R.string.elv);
		msg = text + " " + str;
		canvas.drawText(msg, startX, startY + spaceW * 3, gpsInfoPaint);
	}

	private void drawGForce()
	{
		if (gPos == null)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setColor(0xFFE61C2A);
		paint.setStyle(Style.FILL);
		// Moves the point from gShowRect coordinates into a box of the same size centred in the
		// dial. gShowRect's height is used for both axes.
		int offsetX = height / 2 - gShowRect.height() / 2;
		int offsetY = height / 2 - gShowRect.height() / 2;
		int x = (gPos.x + offsetX);
		int y = (gPos.y + offsetY);
		int r = height / 24;
		canvas.drawCircle(x, y, r, paint);

		int textSize = height / 10;
		gforcePaint.setTextSize(textSize);
		// The colour bands are lime green under 1 G, orange from 1 up to 2, orange-red from 2 up
		// to 4, and dark red from 4 upward.
		if (gValue < 1.0)
			gforcePaint.setColor(0xFF32CD32);
		if (gValue >= 1.0 && gValue < 2.0)
			gforcePaint.setColor(0xFFFFA500);
		if (gValue >= 2.0 && gValue < 4.0)
			gforcePaint.setColor(0xFFFF4500);
		if (gValue >= 4.0)
			gforcePaint.setColor(0xFF8B0000);
		String str = String.format("%.1fG", gValue);
		// The label sits below and to the right of the dot, 1.5 radii away on each axis.
		canvas.drawText(str, x + r * 1.5f, y + r * 1.5f, gforcePaint);

	}

	public static String utcToLocal(String utcTime)
	{
		// Parses the string as UTC and reformats it with the same pattern in the device's default
		// time zone. For example, in a zone at UTC+2, 10:00:00 becomes 12:00:00, and the date part
		// rolls over when needed.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;
		try
		{
			date = sdf.parse(utcTime);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}

		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(date.getTime());
	}

}
