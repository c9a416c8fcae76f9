/*
 * Stand-in for the wheel of the wheel widget library, which no registry serves: it draws its
 * adapter's current item as text in a frame, and a vertical drag moves it one item per step
 * (up to the next, down to the previous), staying within the adapter's items.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdevio.myphone.alarm.R;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable frame;
	private final float step;
	private ArrayWheelAdapter<?> adapter;
	private int currentItem;
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.wheel_bg);
		frame = context.getResources().getDrawable(R.drawable.wheel_val);
		step = 40 * context.getResources().getDisplayMetrics().density;
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(step * 0.8f);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		// Out-of-range indexes are clamped here; the library's wheel, when not cyclic, ignores
		// them.
		currentItem = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float middle = getHeight() / 2f;
		frame.setBounds(0, (int) (middle - step / 2), getWidth(), (int) (middle + step / 2));
		frame.draw(canvas);
		if (adapter != null)
			canvas.drawText(adapter.getItemText(currentItem).toString(), getWidth() / 2f,
					middle - (paint.ascent() + paint.descent()) / 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			int items = (int) ((lastY - event.getY()) / step);
			if (items != 0) {
				setCurrentItem(currentItem + items);
				lastY -= items * step;
			}
		}
		return true;
	}
}
