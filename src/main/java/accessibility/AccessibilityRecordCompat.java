/*
 * Wraps a platform AccessibilityRecord, handed in as an Object, so callers can set its scroll and
 * index fields; two wrappers compare and hash by the record they hold. The static setters act
 * directly on a raw record passed in, not on a wrapper.
 */
package accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public class AccessibilityRecordCompat {
	private final AccessibilityRecord record;

	/**
	 * The cast throws ClassCastException for anything that is not an AccessibilityRecord, while
	 * null passes it; equals and hashCode then treat two null-backed wrappers as equal, with hash
	 * 0.
	 */
	public AccessibilityRecordCompat(Object record) {
		this.record = (AccessibilityRecord) record;
	}

	public static AccessibilityRecordCompat obtain() {
		return new AccessibilityRecordCompat(AccessibilityRecord.obtain());
	}

	public static void setMaxScrollX(AccessibilityRecord record, int scrollX) {
		record.setMaxScrollX(scrollX);
	}

	public static void setMaxScrollY(AccessibilityRecord record, int scrollY) {
		record.setMaxScrollY(scrollY);
	}

	public static void setSource(AccessibilityRecord record, View root, int virtualDescendantId) {
		record.setSource(root, virtualDescendantId);
	}

	public void setFromIndex(int index) {
		record.setFromIndex(index);
	}

	public void setItemCount(int itemCount) {
		record.setItemCount(itemCount);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AccessibilityRecordCompat)) {
			return false;
		}
		AccessibilityRecordCompat other = (AccessibilityRecordCompat) obj;
		if (record == null) {
			return other.record == null;
		}

		return record.equals(other.record);
	}

	public void setScrollable(boolean scrollable) {
		record.setScrollable(scrollable);
	}

	public void setToIndex(int index) {
		record.setToIndex(index);
	}

	@Override
	public int hashCode() {
		return record == null ? 0 : record.hashCode();
	}
}
