/*
 * A custom view for freehand drawing. Each stroke is smoothed with quadratic segments, painted
 * into an offscreen bitmap when it ends, and stored as a ColoredPath together with the paint
 * color. Touches arrive through onTouchEvent, or, once a container is set, through a listener on
 * that container that shifts coordinates by this view's offset inside it. startPath, extendPath
 * and finishPath share path, currentPath and the last point. The bitmap and its canvas exist only
 * after onSizeChanged sees a positive size, and setPaths defers its redraw until then.
 */
package com.jalvibex.library.view;

import app.inspect.ColoredPath;
import app.inspect.ScaledPath;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.util.gui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import app.support.AppLogger;

import graphics.PaintSession;

public class DrawingView extends View {

	private static final String LOG_TAG = "DrawingView";

	private Path path;
	private Paint paint;
	private Bitmap bitmap;
	private Canvas canvas;
	private Paint bitmapPaint;

	/**
	 * Finished strokes in drawing order; redrawPaths replays this list onto a fresh bitmap.
	 */
	private ArrayList<ColoredPath> paths = new ArrayList<>();
	private ScaledPath currentPath;
	private PathListener listener;
	private float lastX;
	private float lastY;
	private float tolerance;
	private final Point touchOffset = new Point();
	private ViewGroup touchContainer;
	private boolean touchStarted;
	/**
	 * Set when setPaths runs before the bitmap canvas exists, so onSizeChanged redraws once the
	 * canvas is created.
	 */
	private boolean pendingRedraw;

	public static int getStrokeWidth(Context ctx) {
		return ViewUtils.dipsToPixels(ctx, 6);
	}

	public static Paint createPaint(Context ctx) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(true);
		p.setColor(Color.RED);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeWidth(DrawingView.getStrokeWidth(ctx));
		return p;
	}

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public DrawingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	public DrawingView(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		paint = createPaint(getContext());
		currentPath = new ScaledPath();
		path = new Path();
		bitmapPaint = new Paint();
		bitmapPaint.setColor(Color.GREEN);
		// Minimum movement on either axis before a move adds a segment, which filters jitter: 2
		// dips, e.g. 4 pixels at density 2.
		tolerance = ViewUtils.dipsToPixels(getContext(), 2);
	}

	/**
	 * Container events are in container coordinates. Leaving this view's bounds during a move ends
	 * the current stroke. Re-entering with a move starts a new stroke, because touchStarted is
	 * then false, and a DOWN is never seen.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			final boolean isActionMove = event.getActionMasked() == MotionEvent.ACTION_MOVE;

			if (!isWithinBounds(x, y)) {
				handleActionMove(isActionMove);
				return true;
			}

			x -= touchOffset.x;
			y -= touchOffset.y;

			if (!touchStarted && isActionMove) {
				startPath(x, y);
				invalidate();
			} else {
				dispatchTouch(event.getActionMasked(), x, y);
			}

			touchStarted = true;

			return true;
		}
	};

	private void dispatchTouch(int action, float x, float y) {
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				startPath(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				finishPath();
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				extendPath(x, y);
				invalidate();
				break;
		}
	}

	/**
	 * Sums left and top from this view up to, but not including, the container, e.g. left 20
	 * inside a parent at left 30 inside the container gives x offset 50; it stops early at a
	 * parent that is not a View.
	 */
	private void updateTouchOffset() {
		if (touchContainer == null) {
			return;
		}

		touchOffset.set(0, 0);

		View view = this;

		do {
			touchOffset.x += view.getLeft();
			touchOffset.y += view.getTop();

			if (!(view.getParent() instanceof View)) {
				break;
			}

			view = (View) view.getParent();
		} while (view != touchContainer);
	}

	private void startPath(float x, float y) {
		path.moveTo(x, y);
		currentPath.points.add(new PointF(x, y));
		currentPath.setSize(getWidth(), getHeight());
		lastX = x;
		lastY = y;
	}

	/**
	 * The previous raw point becomes the control point and the midpoint becomes the end point,
	 * e.g. last (10,10) and new (13,15) with tolerance 4: dy 5 passes, so quadTo(10,10,
	 * 11.5,12.5).
	 */
	private void extendPath(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		if (dx >= tolerance || dy >= tolerance) {
			float cx = (x + lastX) / 2;
			float cy = (y + lastY) / 2;
			path.quadTo(lastX, lastY, cx, cy);
			currentPath.points.add(new PointF(cx, cy));
			lastX = x;
			lastY = y;
		}
	}

	/**
	 * Closes the curve to the last raw point and records it when it differs from the last stored
	 * midpoint. A tap with no moves still stores its single point, so it is drawn as a dot. The
	 * stroke is then baked into the bitmap with the current color and the working path is reset.
	 */
	private void finishPath() {
		path.lineTo(lastX, lastY);

		if (currentPath.points.size() == 0) {
			currentPath.points.add(new PointF(lastX, lastY));
		} else {
			PointF lastPoint = currentPath.points.get(currentPath.points.size() - 1);
			if (lastPoint.x != lastX || lastPoint.y != lastY) {
				currentPath.points.add(new PointF(lastX, lastY));
			}
		}

		ViewUtils.drawPath(path, currentPath.points, canvas, paint);

		paths.add(new ColoredPath(currentPath, paint.getColor()));

		if (listener != null) {
			listener.onPathFinished();
		}

		path.reset();
		currentPath = new ScaledPath();
	}

	private void handleActionMove(boolean isActionMove) {
		if (!isActionMove) {
			return;
		}

		// An empty path means no stroke is in progress, so nothing is finished or stored.
		if (touchStarted && !path.isEmpty()) {
			finishPath();
			invalidate();
		}

		touchStarted = false;
	}

	/**
	 * Clears the bitmap and repaints every stored path in its own color; the paint's color changes
	 * happen between creating and closing the PaintSession on that paint.
	 */
	private void redrawPaths(List<ColoredPath> drawPaths) {
		PaintSession paintSession = new PaintSession(paint);

		// Clear the bitmap
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		for (ColoredPath pathToDraw : drawPaths) {
			paint.setColor(pathToDraw.color);
			ViewUtils.drawPath(pathToDraw.path.toPath(), pathToDraw.path.points, canvas, paint);
		}

		paintSession.close();
	}

	/**
	 * Half-open test in container coordinates: the left and top edges are inside, the right and
	 * bottom edges are not.
	 */
	private boolean isWithinBounds(float x, float y) {
		return x >= touchOffset.x && x < touchOffset.x + getWidth()
				&& y >= touchOffset.y && y < touchOffset.y + getHeight();
	}

	/**
	 * The listener is removed from the previous container so two containers never feed the same
	 * view. If not yet laid out, the offset is computed later in onSizeChanged.
	 */
	public void setTouchContainer(ViewGroup view) {
		if (view == touchContainer) {
			return;
		}

		if (touchContainer != null) {
			touchContainer.setOnTouchListener(null);
		}

		touchContainer = view;

		if (touchContainer == null) {
			return;
		}

		touchContainer.setOnTouchListener(touchListener);

		if (ViewUtils.isLaidOutSafe(this, true)) {
			updateTouchOffset();
		}
	}

	public void setPaintColor(int color) {
		paint.setColor(color);
	}

	public void setListener(PathListener listener) {
		this.listener = listener;
	}

	public ArrayList<ColoredPath> getPaths() {
		return paths;
	}

	/**
	 * Null becomes an empty list. The given list is kept by reference, so later changes to it
	 * change what is drawn on the next redraw.
	 */
	public void setPaths(ArrayList<ColoredPath> paths) {
		if (paths == null) {
			paths = new ArrayList<>();
		}

		this.paths = paths;

		if (canvas != null && paint != null) {
			redrawPaths(paths);
		} else {
			pendingRedraw = true;
		}
	}

	public void clearPaths() {
		paths.clear();

		if (canvas != null) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		} else {
			AppLogger.logWarning(LOG_TAG, "clear(): mCanvas is null");
		}

		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A zero size keeps the previous bitmap. Each resize starts from a new blank bitmap, and
		// stored paths are drawn into it again.
		if (w <= 0 || h <= 0) {
			return;
		}

		updateTouchOffset();

		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		if (pendingRedraw || !paths.isEmpty()) {
			redrawPaths(paths);
			pendingRedraw = false;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

		ViewUtils.drawPath(path, currentPath.points, canvas, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With a container set, strokes come only from the container listener, so direct events
		// get default handling; otherwise the view's own coordinates are used without offset.
		if (touchContainer != null) {
			return super.onTouchEvent(event);
		}

		final float x = event.getX();
		final float y = event.getY();

		dispatchTouch(event.getActionMasked(), x, y);

		return true;
	}

	public interface PathListener {
		void onPathFinished();
	}
}
