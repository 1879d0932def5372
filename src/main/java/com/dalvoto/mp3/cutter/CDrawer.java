/*
 * Draws microphone samples as a green waveform on a SurfaceView, using a CDrawThread runnable on
 * its own thread. CDrawThread.setBuffer stores each array and wakes the loop. The loop draws only
 * when the array reference changes and sleeping is off. Restart is the only place a thread is
 * started. It clears the dead flag first, so GetDead2 reads false before the new thread runs, and
 * the loop sets the flag back to true when it leaves.
 */
package com.dalvoto.mp3.cutter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Draws the latest microphone buffer as a waveform on its surface, from its draw thread. The draw
 * thread starts when the surface comes and on Restart(true), and stops with SetRun(false) or when
 * the surface goes.
 */
public class CDrawer extends SurfaceView implements SurfaceHolder.Callback {
	private final CDrawThread mDrawThread = new CDrawThread();
	private Thread mThread;

	public CDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public CDrawThread getThread() {
		return mDrawThread;
	}

	/** True when the draw thread has ended or was marked dead. */
	public boolean GetDead2() {
		return mDrawThread.m_bDead2;
	}

	public void SetRun(boolean run) {
		mDrawThread.setRun(run);
	}

	/** Sets the draw loop's run flag and, when it is true, starts the loop unless it still runs. */
	public synchronized void Restart(boolean run) {
		mDrawThread.setRun(run);
		// A thread that is still alive is kept rather than doubled: for example, one told to stop
		// but still inside its 100 ms wait keeps looping once its run flag is set again.
		if (run && (mThread == null || !mThread.isAlive())) {
			mDrawThread.SetDead2(false);
			mThread = new Thread(mDrawThread);
			mThread.start();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Restart(true);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		SetRun(false);
	}

	/** The draw loop; each frame draws the newest buffer once. */
	public class CDrawThread implements Runnable {
		private final Paint mPaint = new Paint();
		private volatile boolean m_bRun = false;
		private volatile boolean m_bSleeping = false;
		private volatile boolean m_bDead2 = true;
		private short[] mBuffer;

		CDrawThread() {
			mPaint.setColor(Color.GREEN);
		}

		public void setRun(boolean run) {
			m_bRun = run;
		}

		public void SetSleeping(boolean sleeping) {
			m_bSleeping = sleeping;
		}

		public void SetDead2(boolean dead) {
			m_bDead2 = dead;
		}

		public synchronized void setBuffer(short[] buffer) {
			mBuffer = buffer;
			notifyAll();
		}

		public void run() {
			short[] drawn = null;
			while (m_bRun) {
				short[] buffer;
				synchronized (this) {
					// Equal references mean nothing new has come. The timed wait rechecks m_bRun
					// at least every 100 ms even when no buffer ever arrives, and setBuffer's
					// notifyAll ends the wait early.
					if (mBuffer == drawn) {
						try {
							wait(100);
						} catch (InterruptedException e) {
							break;
						}
					}
					buffer = mBuffer;
				}
				boolean fresh = buffer != drawn;
				// drawn is updated before the checks below, so a buffer skipped for sleeping or
				// for a missing canvas is never drawn later.
				drawn = buffer;
				// A buffer that comes while sleeping is passed over, so the loop waits for the next.
				if (!fresh || m_bSleeping) {
					continue;
				}
				SurfaceHolder holder = getHolder();
				Canvas canvas = holder.lockCanvas();
				// No surface to draw on: this frame is skipped.
				if (canvas == null) {
					continue;
				}
				try {
					doDraw(canvas);
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			m_bDead2 = true;
		}

		/** Draws the newest buffer across the canvas, full scale from top to bottom. */
		void doDraw(Canvas canvas) {
			// mBuffer is read again here instead of being passed in, so the frame shows the newest
			// buffer at that moment; the test also calls this from its own thread.
			short[] buffer = mBuffer;
			canvas.drawColor(Color.BLACK);
			int width = canvas.getWidth();
			if (buffer == null || buffer.length == 0 || width < 2) {
				return;
			}
			float middle = canvas.getHeight() / 2f;
			// Full scale reaches the edges: with a height of 100, middle is 50, and a sample of
			// 16384 gives y = 50 - 25 = 25.
			float lastY = middle - buffer[0] * middle / 32768f;
			for (int x = 1; x < width; x++) {
				// Column x takes the sample at x*(length-1)/(width-1), so the first and last
				// columns hit the first and last samples; with width 200 and 400 samples, column
				// 199 reads index 399. The long cast keeps the product from overflowing int.
				float y = middle - buffer[(int) ((long) x * (buffer.length - 1) / (width - 1))] * middle / 32768f;
				canvas.drawLine(x - 1, lastY, x, y, mPaint);
				lastY = y;
			}
		}
	}
}
