/*
 * Draws one document page with pinch zoom, drag panning and fling inside the zoomed page. Through
 * the shared render queue it renders up to three bitmaps: a preview at one fifth size, the content
 * at the size fitting the view, and a sharp bitmap of the visible area at the current zoom.
 * onTouch feeds the gesture and scale detectors, pans through processEvent and, only at zoom 1,
 * forwards the event to the owning PageSlideView. Touches, pinch steps and fling ends restart a
 * delayed PageHandler message that calls sharp(). Bitmaps come from and go back to BitmapBag.
 */
package pl.melterel.template;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Klasa widoku pojedynczej strony
 * 
 */
class PageView extends View implements View.OnTouchListener,
			ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
		private static final String TAG = "PageView";

		private static final long afterScaleDelay = 100; // opoznienie zastosowania
																									// zoomu po skalowaniu
		private static final long sharpDelay = 600; // opoznienie wyrenderowania
																								// finalnej postaci
		private static final long flingDuration = 300; // czas przewijania po fling
		private static final float maxScale = 8; // maksymalny zoom
		/**
		 * Example: a 1000x1400 page gives a 200x280 preview.
		 */
		private static final int previewScale = 5; // dzielnik podgladu

		private GestureDetector detector = new GestureDetector(getContext(),
				new PageGestureListener());
		private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(
				getContext(), new PageScaleGestureListener());

		private boolean renderingContentEnabled;
		private boolean renderingPreviewEnabled;

		private int width;
		private int height;

		/**
		 * These volatile fields are written on the UI thread and read by the tasks' doInBackground
		 * on a worker thread.
		 */
		private volatile int pageIdx = -1;

		private volatile int pdfWidth;
		private volatile int pdfHeight;

		private PageSlideView psv;

		/**
		 * Pan offset in zoomed pixels, kept by constrainX/constrainY within 0 to page size times
		 * (scale - 1).
		 */
		private int x; // przesuniecie widoku
		private int y;

		// zmienne potrzebne do wykrycia kierunku ruchu
		private int lastXDir;
		private int lastYDir;

		// ostatnia pozycja dotkniecia
		private float lastRawX = -1;
		private float lastRawY = -1;

		/**
		 * Handler() binds to the constructing thread's Looper, so sharp() and the scaling flag run
		 * there.
		 */
		private PageHandler handler = new PageHandler(this);

		private float scale = 1; // aktualny zoom
		private volatile Bitmap prevBmp;
		private volatile Bitmap bmp;
		private volatile Bitmap sharpBmp;

		/**
		 * vax and vay animate x and y together for flings; onAnimationUpdate tells them apart by
		 * identity.
		 */
		private AnimatorSet aset = new AnimatorSet();
		private ValueAnimator vax = ValueAnimator.ofInt(0, 1);
		private ValueAnimator vay = ValueAnimator.ofInt(0, 1);
		/**
		 * True from onScaleBegin until SCALING_FINISHED arrives afterScaleDelay ms after the pinch
		 * ends; meanwhile panning, flings and page switching are blocked.
		 */
		private boolean scalingInProgress;

		private OnPageClickListener listener;
		private Paint whiteBackPaint = new Paint();

		/**
		 * Set only by a task that finished without cancel and cleared by the cancel methods;
		 * onDraw also requires these besides a non-null bitmap.
		 */
		private boolean contentRendered;
		private boolean previewRendered;
		private boolean sharpRendered;

		private BitmapQueueAsyncTask contentTask;
		private BitmapQueueAsyncTask previewTask;
		private BitmapQueueAsyncTask sharpTask;

		private static class PageHandler extends Handler {
			public static final int SHARP = 2;
			public static final int SCALING_FINISHED = 3;

			private PageView pv;

			public PageHandler(PageView pv) {
				this.pv = pv;
			}

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHARP:
					pv.sharp();
					break;
				case SCALING_FINISHED:
					pv.scalingInProgress = false;
					break;
				}
			}
		}

		public PageView(Context context) {
			super(context);
			init();
		}

		public PageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		/**
		 * Inicjalizuje widok
		 */
		private void init() {
			whiteBackPaint.setColor(Color.WHITE);
			whiteBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			setOnTouchListener(this);

			vax.setInterpolator(new DecelerateInterpolator());
			vax.addUpdateListener(this);

			vay.setInterpolator(new DecelerateInterpolator());
			vay.addUpdateListener(this);

			aset.playTogether(vax, vay);
			aset.addListener(this);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			detector.onTouchEvent(event);
			scaleDetector.onTouchEvent(event);

			processEvent(event);

			// At zoom 1 there is nothing to pan within the page, so the drag goes to the slide
			// view to turn pages.
			if (scale == 1) {
				// send event to scroll view
				psv.dispatch(event);
			}

			resetSharpDelay();
			return true;
		}

		/**
		 * Przetlumacza zdarzenia dotkniecia
		 * 
		 * @param event
		 */
		private void processEvent(MotionEvent event) {
			// ACTION_DOWN or a missing stored point only records the position; later MOVE events
			// apply the delta.
			if (event.getAction() != MotionEvent.ACTION_DOWN
					&& lastRawX != -1
					&& lastRawY != -1) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// dx is previous minus current, so dragging the finger 30 px left gives dx 30
					// and shows content further right.
					int dx = (int) (lastRawX - event.getRawX());
					int dy = (int) (lastRawY - event.getRawY());
					lastXDir = (int) Math.signum(dx);
					lastYDir = (int) Math.signum(dy);

					lastRawX = event.getRawX();
					lastRawY = event.getRawY();

					// During a pinch the point still updates, but onScale owns the offset.
					if (!scalingInProgress) {
						x = constrainX(x + dx);
						y = constrainY(y + dy);
						cancelSharp();
						invalidate();
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					lastRawX = -1;
					lastRawY = -1;
				}
			} else {
				lastRawX = event.getRawX();
				lastRawY = event.getRawY();
			}
		}

		/**
		 * Ustawia nowe dane PageView
		 * 
		 * @param psv
		 * @param pageIdx
		 * @param width
		 * @param height
		 */
		public void setData(PageSlideView psv, int pageIdx, int width, int height) {
			this.psv = psv;
			// Only a new page or size resets rendering and zoom; repeated calls keep the bitmaps.
			if (pageIdx != this.pageIdx || width != this.width
					|| height != this.height) {
				cancelContent();
				cancelPreview();
				cancelSharp();

				this.pageIdx = pageIdx;
				this.width = width;
				this.height = height;

				// obliczenie rozmiarow zrenderowanej strony - przeskalowanie strony do
				// rozmiaru widoku
				PointF size = this.psv.getDocument().getPageSize(pageIdx);
				// Fit-inside scale: a 1080x1920 view and a 600x800 page give min(1.8, 2.4) = 1.8,
				// so pdfWidth x pdfHeight is 1080x1440.
				float scale = Math.min(width / size.x, height
						/ size.y);
				pdfWidth = (int) (scale * size.x);
				pdfHeight = (int) (scale * size.y);

				clearZoom();
			}
		}

		public void setOnPageClickListener(OnPageClickListener listener) {
			this.listener = listener;
		}

		// renderowanie strony
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawARGB(255, 255, 255, 255); // wyzeruj canvas

			// Centres the page box; in the example above dx is 0 and dy is (1920 - 1440) / 2 =
			// 240.
			int dx = (width - pdfWidth) / 2;
			int dy = (height - pdfHeight) / 2;

			canvas.save();
			canvas.clipRect(dx, dy, pdfWidth + dx, pdfHeight + dy);

			// The sharp bitmap is already rendered at the current zoom and offset, so it is drawn
			// unscaled; content or preview is drawn through the pan offset and zoom instead.
			if (sharpBmp != null && sharpRendered) {
				// rysuj gotowy bitmap
				canvas.translate(dx, dy);
				canvas.drawRect(0, 0, pdfWidth, pdfHeight, whiteBackPaint);
				canvas.drawBitmap(sharpBmp, 0, 0, null);
			} else {
				canvas.translate(dx - x, dy - y);
				canvas.scale(scale, scale);

				if (renderingContentEnabled && bmp != null && contentRendered) {
					// rysuj gotowy bitmap
					canvas.drawBitmap(bmp, 0, 0, null);
				} else if (renderingPreviewEnabled && prevBmp != null
						&& previewRendered) {
					// rysuj nieostry bitmap
					final float prevScale = (float) pdfWidth / prevBmp.getWidth();
					canvas.scale(prevScale, prevScale);
					canvas.drawBitmap(prevBmp, 0, 0, null);
				}
			}
			canvas.restore();
		}

		/**
		 * Przewiniecie po gescie przesuniecia
		 * 
		 * @param velocityX
		 * @param velocityY
		 */
		private void fling(float velocityX, float velocityY) {
			stopAnimation();

			// Travel is velocity / 6, so 1200 px/s gives 200 px, clamped to the pan range; if
			// clamping leaves the position unchanged, no animation starts.
			int endX = constrainX((int) (x + velocityX / 6));
			int endY = constrainY((int) (y + velocityY / 6));
			if (endX != x || endY != y) {
				vax.setIntValues(x, endX);
				vay.setIntValues(y, endY);

				aset.setDuration(flingDuration);
				aset.setupStartValues();
				aset.start();
			}
		}

		/**
		 * Zatrzymuje animacje przesuniecia
		 */
		private void stopAnimation() {
			if (aset.isRunning()) {
				aset.cancel();
			}
		}

		/**
		 * Listener animacji przesuniecia
		 */
		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator) {
			if (valueAnimator == vax) {
				x = (Integer) valueAnimator.getAnimatedValue();
			} else {
				y = (Integer) valueAnimator.getAnimatedValue();
			}
			invalidate();
		}

		/**
		 * Listener animacji przesuniecia
		 */
		@Override
		public void onAnimationStart(Animator animation) {
		}

		/**
		 * Listener animacji przesuniecia
		 */
		@Override
		public void onAnimationEnd(Animator animation) {
			resetSharpDelay();
		}

		/**
		 * Listener animacji przesuniecia
		 */
		@Override
		public void onAnimationCancel(Animator animation) {
		}

		/**
		 * Listener animacji przesuniecia
		 * 
		 */
		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		/**
		 * Ogranicza wartosc zoomowania do przyjetego zakresu
		 * 
		 * @param scale
		 * @return
		 */
		private float constrainScale(float scale) {
			return Math.max(1.0f, Math.min(scale, maxScale));
		}

		/**
		 * Ogranicza wartosc przesuniecia x
		 * 
		 * @param x
		 * @return
		 */
		private int constrainX(int x) {
			// Example: a 1000 px page at zoom 2 allows 0 to 1000; at zoom 1 only 0.
			return (int) (Math.max(
					Math.min(x, pdfWidth * scale - pdfWidth), 0));
		}

		/**
		 * Ogranicza wartosc przesuniecia y
		 * 
		 * @param y
		 * @return
		 */
		private int constrainY(int y) {
			return (int) (Math.max(
					Math.min(y, pdfHeight * scale - pdfHeight), 0));
		}

		/**
		 * Opoznienie wyrenderowania finalnej postaci
		 */
		private void resetSharpDelay() {
			// Removing the pending message makes this a restartable timer: sharp() runs only after
			// sharpDelay ms without a touch, scale step or fling end.
			handler.removeMessages(PageHandler.SHARP);
			handler.sendEmptyMessageDelayed(PageHandler.SHARP, sharpDelay);
		}

		/**
		 * Listener gestow skalowania
		 */
		private class PageScaleGestureListener extends
				ScaleGestureDetector.SimpleOnScaleGestureListener {
			private float prevScale;
			private float startScale;
			private float prevFocusX;
			private float prevFocusY;
			private float startSpan;

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Only a page with rendering enabled zooms, which excludes zero-sized neighbour
				// views.
				if (renderingPreviewEnabled || renderingContentEnabled) {
					// Zoom is relative to the span at pinch start: spreading fingers from 200 to
					// 400 px doubles the starting zoom, clamped to 1 to 8.
					scale = constrainScale(startScale * detector.getCurrentSpan()
							/ startSpan);
					// Keeps the content under the focus point fixed: x 0, focus 500 and zoom 1 to
					// 2 give x = 2 * 500 - 500 = 500.
					x = constrainX((int) (scale / prevScale * (x + prevFocusX) - detector
							.getFocusX()));
					y = constrainY((int) (scale / prevScale * (y + prevFocusY) - detector
							.getFocusY()));

					prevScale = scale;
					prevFocusX = detector.getFocusX();
					prevFocusY = detector.getFocusY();

					cancelSharp();
					invalidate();

					resetSharpDelay();
				}
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				startSpan = detector.getCurrentSpan();
				startScale = scale;
				prevScale = scale;
				prevFocusX = detector.getFocusX();
				prevFocusY = detector.getFocusY();

				scalingInProgress = true;
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// Delaying the end of scaling keeps finger lifts right after a pinch from counting
				// as a pan or fling.
				handler.removeMessages(PageHandler.SCALING_FINISHED);
				handler.sendEmptyMessageDelayed(PageHandler.SCALING_FINISHED,
						afterScaleDelay);
			}
		}

		/**
		 * Listener zdarzen dotkniecia strony
		 */
		private class PageGestureListener extends
				GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				if (!scalingInProgress && scale > 1) {
					// The detector gives the magnitude and the last move gives the sign, so the
					// fling follows the offset's direction.
					fling(Math.abs(velocityX) * lastXDir, Math.abs(velocityY) * lastYDir);
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null) {
					listener.onPageClick(PageView.this);
				}
				return true;
			}
		}

		/**
		 * Alokacja bitmapy w cache
		 * 
		 * @param inBmp
		 * @param w
		 * @param h
		 * @return
		 */
		private Bitmap allocateBitmap(Bitmap inBmp, int w, int h) {
			// alokacja bitmapy tylko jesli nowa nie jest rowna staremu
			Bitmap outBmp;
			// A bitmap of the same size is reused; otherwise the old one goes back to BitmapBag
			// and a w by h one is taken.
			if (inBmp == null || inBmp.getWidth() != w || inBmp.getHeight() != h) {
				if (inBmp != null) {
					BitmapBag.getInstance().putBitmap(inBmp); // zabieramy stary
																						// bitmap
				}
				outBmp = BitmapBag.getInstance().getBitmap(w, h); // nowy bitmap
			} else {
				outBmp = inBmp;
			}
			return outBmp;
		}

		/**
		 * Zwolnienie bitmapy
		 * 
		 * @param bitmap
		 */
		private void freeBitmap(Bitmap bitmap) {
			if (bitmap != null) {
				BitmapBag.getInstance().putBitmap(bitmap);
			}
		}

		/**
		 * Asynchronicznie uruchamia lub zatrzymuje renderowanie finalnej strony
		 * 
		 * @param enabled
		 */
		public BitmapQueueAsyncTask renderContent(boolean enabled) {
			// A task is returned only on the switch from disabled to enabled and is not started
			// here; the caller queues it. Disabling cancels content and resets zoom if the preview
			// is off too. Without psv even the flag stays unchanged.
			BitmapQueueAsyncTask retTask = null;
			if (psv != null) {
				if (enabled && !renderingContentEnabled) {
					retTask = doRenderContent();
				} else if (!enabled && renderingContentEnabled) {
					cancelContent();
					if (!renderingPreviewEnabled) {
						clearZoom();
					}
					invalidate();
				}
				renderingContentEnabled = enabled;
			}
			return retTask;
		}

		private BitmapQueueAsyncTask doRenderContent() {
			contentTask = new BitmapQueueAsyncTask() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					// Reads bmp and the page size when it runs, so it renders into the current
					// content bitmap if the sizes still match.
					Bitmap outBmp = allocateBitmap(bmp, pdfWidth, pdfHeight);
					psv.getDocument().renderPage(outBmp, pageIdx, 0, 0, pdfWidth,
							pdfHeight, 0, 0);
					return outBmp;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					// After a cancel the task owns its bitmap, so it returns it to the bag here.
					if (!canceled) {
						bmp = result;
						contentRendered = true;
						contentTask = null;
						invalidate();
					} else {
						freeBitmap(result);
						bmp = null;
					}
					super.onPostExecute(result);
				}
			};
			return contentTask;
		}

		/**
		 * Asynchronicznie uruchamia lub zatrzymuje renderowanie podgladowe strony
		 * 
		 * @param enabled
		 */
		public BitmapQueueAsyncTask renderPreview(boolean enabled) {
			BitmapQueueAsyncTask retTask = null;
			// Zero-sized views never render a preview, and their flag stays unchanged.
			if (psv != null && getLayoutParams().width > 0
					&& getLayoutParams().height > 0) {
				if (enabled && !renderingPreviewEnabled) {
					retTask = doRenderPreview();
				} else if (!enabled && renderingPreviewEnabled) {
					cancelPreview();
					if (!renderingContentEnabled) {
						clearZoom();
					}
					invalidate();
				}
				renderingPreviewEnabled = enabled;
			}
			return retTask;
		}

		private BitmapQueueAsyncTask doRenderPreview() {
			previewTask = new BitmapQueueAsyncTask() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					int w = pdfWidth / previewScale;
					int h = pdfHeight / previewScale;
					Bitmap outBmp = allocateBitmap(prevBmp, w, h);
					psv.getDocument().renderPage(outBmp, pageIdx, 0, 0, w, h, 0, 0);
					return outBmp;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if (!canceled) {
						prevBmp = result;
						previewRendered = true;
						previewTask = null;
						invalidate();
					} else {
						freeBitmap(result);
						prevBmp = null;
					}
					super.onPostExecute(result);
				}
			};
			return previewTask;
		}

		/**
		 * Czysci zoom
		 */
		public void clearZoom() {
			// A pending sharp render is canceled too, so its result is neither shown at scale 1
			// nor drawn into a bitmap already back in the bag.
			cancelSharp();

			x = 0;
			y = 0;
			scale = 1;
			invalidate();
		}

		/**
		 * Asynchronicznie renderuje ostra postac powiekszonej strony
		 */
		private void sharp() {
			// Only a zoomed page with rendering enabled gets a sharp render; at zoom 1 any sharp
			// bitmap is dropped.
			if (scale > 1 && (renderingContentEnabled || renderingPreviewEnabled)) {
				// an earlier render still queued or running is canceled first
				if (sharpTask != null)
					cancelSharp();
				// kazdy zoom > 1 jest renderowany jako finalna postac
				sharpTask = new BitmapQueueAsyncTask() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						Bitmap outBmp = allocateBitmap(sharpBmp, pdfWidth, pdfHeight);
						// Renders the page at zoomed size, shifted by the pan offset, into a
						// page-box bitmap, so it holds exactly the window onDraw clips to.
						psv.getDocument().renderPage(
								outBmp,
								pageIdx,
								-x,
								-y,
								Math.round(pdfWidth * scale),
								Math.round(pdfHeight * scale),
								0,
								0);
						return outBmp;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						if (!canceled) {
							sharpBmp = result;
							sharpRendered = true;
							sharpTask = null;
							invalidate();
						} else {
							freeBitmap(result);
							sharpBmp = null;
						}
						super.onPostExecute(result);
					}
				};
				AsyncTaskQueue.getPdfRenderInstance().addTask(sharpTask, false);
			} else {
				cancelSharp();
			}
		}

		/**
		 * Zatrzymuje proces renderowania lub zwalnia zasoby finalnej postaci strony
		 */
		private void cancelContent() {
			contentRendered = false;
			// A pending task owns bmp and frees it in onPostExecute; otherwise the bitmap is freed
			// here.
			if (contentTask != null) {
				contentTask.cancel();
				contentTask = null;
			} else {
				freeBitmap(bmp);
				bmp = null;
			}
		}

		/**
		 * Zatrzymuje proces renderowania lub zwalnia zasoby podgladu strony
		 */
		private void cancelPreview() {
			previewRendered = false;
			if (previewTask != null) {
				previewTask.cancel();
				previewTask = null;
			} else {
				freeBitmap(prevBmp);
				prevBmp = null;
			}
		}

		/**
		 * Zatrzymuje proces renderowania lub zwalnia zasoby ostrej postaci strony
		 */
		private void cancelSharp() {
			sharpRendered = false;
			if (sharpTask != null) {
				// A running task renders into sharpBmp and returns it to the bag when it ends.
				if (!sharpTask.queue.taskIsRunning(sharpTask)) {
					freeBitmap(sharpBmp);
				}
				sharpTask.cancel();
				sharpTask = null;
			} else {
				freeBitmap(sharpBmp);
			}
			sharpBmp = null;
		}

		/**
		 * Oznacza czy strona jest w fazie skalowania
		 * 
		 * @return
		 */
		public boolean isScalingInProgress() {
			// PageSlideView.decideScroll checks this to hold page switches during a pinch.
			return scalingInProgress;
		}

		public interface OnPageClickListener {
			void onPageClick(Object sender);
		}
	}
