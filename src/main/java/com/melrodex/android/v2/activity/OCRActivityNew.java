/*
 * Loads a photo, either from a file path passed in the "file" extra or from a picked content URI,
 * and shrinks it to fit the screen in an ImageView. The user can drag across it to paint
 * translucent gray bands whose coordinates are appended to markupLog. workingBitmap holds the
 * displayed image with any committed bands, and originalBitmap keeps an unmarked copy that a quick
 * tap restores. Raw touch coordinates are converted to image coordinates with the on-screen offset
 * that updateImageOffset stores in imageLeft and imageTop. The image can be rotated, and the file
 * path can be forwarded to OCRActivity.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melrodex.android.v2.R;
import com.melrodex.utils.UiUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class OCRActivityNew extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener {
	TextView textView;
	ImageView imageView;
	RelativeLayout rootLayout;
	private int pickImageRequestCode = 7;
	/**
	 * Unmarked copy of the scaled image, taken after every load or rotation, so commitMarkup can
	 * paint it back over workingBitmap.
	 */
	Bitmap originalBitmap;
	/**
	 * Image currently shown, including bands committed on finger release; must be mutable because
	 * commitMarkup draws onto it.
	 */
	Bitmap workingBitmap = null;
	String markupLog;
	Paint strokePaint;
	Paint fillPaint;
	float screenHeight;
	float screenWidth;
	int startY;
	int currentY;
	int startX;
	int currentX;
	/**
	 * Band thickness in pixels, taken at ACTION_DOWN from the touch ellipse or estimated from
	 * pressure.
	 */
	double brushSize;
	/**
	 * Event time of the last ACTION_DOWN, compared on release to detect a tap.
	 */
	long lastTouchTime;
	/**
	 * imageLeft and imageTop are the view's screen position, subtracted from raw touch
	 * coordinates.
	 */
	int imageLeft;
	int imageTop;
	private void prepareOverlay(){
	}

	/**
	 * Returns the power of two by which the image must be subsampled to fit a box of 90% of the
	 * usable height (taller images) or 90% of the screen width, keeping aspect ratio. For a 3000
	 * wide by 4000 high image with a 1800 px usable height, the box is 1620 by 1215, and the loop
	 * tries 1, 2, then stops at 4 (1000 by 750 fits).
	 */
	private int computeSampleSize(int height, int width) {
		int h;
		int w;
		if(height>width){
			// Usable height excludes the status bar and action bar.
			h = (int) ((screenHeight-(getActionBarHeight()+getStatusBarHeight()))*0.9);
			float ratio = (float)width/(float)height;
			w = (int) (h*ratio);
		}else{
			w = (int) ((double)screenWidth*.9);
			float ratio = (float)height/(float)width;
			h = (int) (w*ratio);
		}
		int sampleSize = 1;
		while (height/sampleSize > h || width/sampleSize > w){
			sampleSize = sampleSize*2;
		}
		return sampleSize;
	}
	/**
	 * Set false on ACTION_DOWN and true on ACTION_UP; decides whether drawRectOverlay keeps its
	 * result.
	 */
	boolean touchReleased;
	/**
	 * Draws the band on a fresh copy of workingBitmap each call, so previews shown while moving
	 * never accumulate; only the copy made on release replaces workingBitmap.
	 */
	private void drawRectOverlay(float left,float top,float right,float bottom){
			Bitmap b = Bitmap.createBitmap(workingBitmap.getWidth(), workingBitmap.getHeight(), Bitmap.Config.RGB_565);
			Canvas c = new Canvas(b);
			c.drawBitmap(workingBitmap, 0,0,null);
			c.drawRoundRect(new RectF(left, top, right, bottom), 10,10, fillPaint);
			imageView.setImageDrawable(new BitmapDrawable(getResources(),b));
			if(touchReleased){
				workingBitmap=b;
			}
	}
	/**
	 * Paints originalBitmap over workingBitmap, erasing every band, and empties the log and text.
	 */
	private void commitMarkup(){
		Canvas c = new Canvas(workingBitmap);
		c.drawBitmap(originalBitmap, 0, 0,null);
		markupLog = "";
		textView.setText("");
		rootLayout.invalidate();
		showBitmap(workingBitmap);
	}
	private void showBitmap(Bitmap bitmap){
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		imageView.setMaxWidth(w);
		imageView.setMaxHeight(h);
		imageView.setImageBitmap(bitmap);
		// Resetting here guarantees markupLog is non-null before onTouch appends to it, since
		// touches are only handled once a bitmap is shown.
		markupLog = "";
	}
	public void getImage(View view){
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickImageRequestCode);
	}
	/**
	 * filePath is only set from the "file" extra in onCreate, so after a chooser pick it is
	 * whatever onCreate stored, possibly null.
	 */
	public void newLogic(View view){
		Intent i = new Intent(this, OCRActivity.class);
		i.putExtra("file", filePath);
		startActivity(i);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i){
		super.onActivityResult(requestCode, resultCode, i);
	
		 if ( requestCode == pickImageRequestCode ){
			if ( resultCode == RESULT_OK)  {
		        if (i == null)
		            return;
		        try {
		         // Decodes twice: the first pass reads only the dimensions, and the stream is
		         // consumed, so a second stream is opened for the real decode.
		         InputStream is = getContentResolver().openInputStream(i.getData());
		         BitmapFactory.Options o = new BitmapFactory.Options();
		         o.inJustDecodeBounds = true;
		         BitmapFactory.decodeStream(is, null, o);
		         is.close();
		         int sampleSize = computeSampleSize(o.outHeight, o.outWidth);
		         // The decoder rounds inSampleSize down to a power of two and treats values of 1
		         // or less as 1, so 4 decodes at 2 and 1 decodes at full size; scaleToScreen then
		         // does the exact fit.
		         o.inSampleSize = sampleSize-1;
		         o.inJustDecodeBounds = false;
		         o.inMutable = true;
		         InputStream is2 = getContentResolver().openInputStream(i.getData());
				 Bitmap bitmap = BitmapFactory.decodeStream(is2, null, o);
				 is2.close();
				 if (bitmap == null)
				     return;
				 workingBitmap = bitmap;
				scaleToScreen();
				// Immutable copy; it is only ever drawn from.
				originalBitmap = workingBitmap.copy(workingBitmap.getConfig(), false);
				textView.setText("");
				showBitmap(workingBitmap);
		    } catch (FileNotFoundException e) {
		    } catch (IOException e) {
		    }
		}
		 }
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.img:
			break;
		}
		switch (imageView.getId()) {
		

		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ocr);
		textView = findViewById(R.id.tv_text);
		imageView = findViewById(R.id.img);
		rootLayout = findViewById(R.id.rl_root);
		// The layout is OCRActivity's; filling in by hand is only there.
		findViewById(R.id.btn_fill_manually).setVisibility(View.GONE);
		imageView.setOnTouchListener(this);
		imageView.setOnClickListener(this);
		strokePaint = new Paint();
		strokePaint.setColor(Color.RED);
		strokePaint.setStrokeWidth(3);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.GRAY);
		fillPaint.setAntiAlias(true);
		fillPaint.setAlpha(128);

		DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics include the system bars, which the layout helpers subtract separately.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		}else{
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}

		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;

		prepareOverlay();
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		if(getIntent().hasExtra("file")){
			filePath = getIntent().getStringExtra("file");
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			workingBitmap = BitmapFactory.decodeFile(filePath,options);
		scaleToScreen();
		showBitmap(workingBitmap);
		originalBitmap = workingBitmap.copy(workingBitmap.getConfig(), false);
		}
		
	}
	String filePath;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	/**
	 * Keeps the touch offset current whenever the layout changes.
	 */
	@Override
	public void onGlobalLayout() {
		updateImageOffset();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.ignore(OCRActivityNew.class.getSimpleName());
		
	}
	float rectLeft,rectTop,rectRight,rectBottom;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Raw coordinates are screen-relative, hence the subtraction of imageLeft and imageTop
		// below.
		int x = (int)event.getRawX();
		int y = (int)event.getRawY();
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchReleased = false;
				lastTouchTime = event.getEventTime();
				brushSize = event.getTouchMajor();
				if((brushSize/2)<5){
					// touch area unknown: estimate the brush size from the pressure
					event.getSize();
					float pressure = event.getPressure();
					// For example, a 2000 px screen height and pressure 0.5 give a 70 px brush.
					brushSize = (screenHeight *pressure*7) / 100;
				}
				startX = (x - imageLeft);
				// Starts the band half a brush above the touch point, unless that would be
				// negative, in which case the touch row itself is used.
				startY = (int)((y - imageTop)-brushSize/2)>=0?(int)((y - imageTop)-brushSize/2):(int)(y - imageTop);
				break;
			case MotionEvent.ACTION_UP:
				currentX = (x - imageLeft);
				 touchReleased = true;
				// The bottom is half a brush below startY, which with the shift above is the
				// original touch row, capped at the screen height.
				currentY = (startY+brushSize/2)<= screenHeight ?(int)(startY+brushSize/2):(int)screenHeight;
				
				if (workingBitmap != null) {
						
						rectLeft = startX;
						rectTop = startY;
						rectRight = currentX;
						rectBottom = currentY;
					try {
						 drawRectOverlay(rectLeft,rectTop,rectRight,rectBottom);
						 // Each stroke is logged as "x1,y1-x2,y2*".
						 markupLog = markupLog + startX + "," + startY + "-" + currentX + "," + currentY+"*";
					} catch (Exception e) {
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					long eventTime = event.getEventTime();
					// a quick tap clears the markup
					if (eventTime - lastTouchTime < 250) {
						commitMarkup();
					}
				}
			break;
			// While moving, only the right edge follows the finger; the band height stays fixed at
			// half a brush.
			case MotionEvent.ACTION_MOVE:
				if(workingBitmap !=null){
					currentX = (x-imageLeft);
					currentY = (y-imageTop);
					rectLeft = startX;
					rectTop = startY;
					rectRight = currentX;
					rectBottom = (int)(startY+brushSize/2);
					try {
						drawRectOverlay(rectLeft,rectTop,rectRight,rectBottom);
					} catch (Exception e) {
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
		}

		// Consuming every event means the view's click listener is not reached through this touch
		// path.
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		updateImageOffset();
	}

	/**
	 * Rotates 90 degrees clockwise, makes a mutable copy, refits it to the screen and resets
	 * originalBitmap, so all bands drawn before rotation become part of the new original.
	 */
	public void rotateImage(View v) {
		if (workingBitmap == null)
			return;
		Matrix m = new Matrix();
		m.postRotate(90);
		Bitmap b = Bitmap.createBitmap(workingBitmap, 0, 0, workingBitmap.getWidth(), workingBitmap.getHeight(), m, true);
		workingBitmap = b.copy(b.getConfig(), true);
		scaleToScreen();
		originalBitmap = workingBitmap.copy(b.getConfig(), true);
		showBitmap(workingBitmap);
		rootLayout.invalidate();
	}

	public void updateImageOffset(){
		imageTop = getStatusBarHeight()+getActionBarHeight();
		int[] l = new int[2];
		imageView.getLocationOnScreen(l);
		imageLeft = l[0];
		imageTop = l[1];
	}
	/**
	 * Shrinks workingBitmap to fit a box of the full screen width and the usable height minus 20
	 * px, keeping aspect ratio, and never enlarges it. With a 1080 by 1780 box, a 1500 by 3000
	 * image is first limited by height, giving a width of 890 that fits, so the result is 890 by
	 * 1780.
	 */
	public void scaleToScreen(){
		int height=workingBitmap.getHeight();
		int width=workingBitmap.getWidth();
		int h,w;
		h = (int) screenHeight - (getStatusBarHeight()+ getActionBarHeight())-20;
		w = (int) screenWidth;
		// Each branch first scales by the longer side, then rescales by the other side if it still
		// overflows.
		if(height>width){
			if(height>h){
				float originalWidth = width;
				float originalHeight = height;
				width=(int)(originalWidth/originalHeight*h);
				if (width>w){
					height=(int)(originalHeight/originalWidth*w);
					width=w;
				}else{
					height=h;
				}
			}else if(width>w){
				height=(int)((float)height/width*w);
				width=w;
			}

		}else{
			if(width>height){
				if(width>w){
					float originalWidth = width;
					float originalHeight = height;
					height=(int)(originalHeight/originalWidth*w);
					if(height<=h){
						width=w;
					}else{
						width=(int)(originalWidth/originalHeight*h);
						height=h;
					}
				}else if(height>h){
					width=(int)((float)width/height*h);
					height=h;
				}
			}else{
				// A square image keeps its size if it fits both limits; otherwise it becomes a
				// square of the smaller limit.
				if(width<=w && width<=h){
					height=width;
				}else{
					width=Math.min(w,h);
					height=width;
				}
			}
		}
		// Filtering is off, so the downscale uses nearest-neighbour sampling.
		workingBitmap = Bitmap.createScaledBitmap(workingBitmap,width,height,false);
	}
	/**
	 * Returns 0 when the theme defines no actionBarSize.
	 */
	public int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}
	/**
	 * Reads the platform's status_bar_height dimension and returns 0 when that resource cannot be
	 * found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
