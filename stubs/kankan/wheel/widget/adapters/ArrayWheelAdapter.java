/*
 * Stand-in for the adapter of the wheel widget library, which no registry serves: it hands the
 * wheel the items of an array and their text.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		// An out-of-range index throws here; the library's adapter returns null.
		return items[index].toString();
	}
}
