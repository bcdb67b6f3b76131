/*
 * Declares a double-ended list whose add methods return the node holding the value, so a caller
 * can later pass that node to `unlink` directly.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/*package*/ interface Deque<T extends Object> extends GCommon {
	public DequeNode<T> addFirst(T msg);

	public DequeNode<T> addLast(T msg);

	public void clear();

	public DequeNode<T> getFirstNode();

	public DequeNode<T> getLastNode();

	public boolean remove(T msg);

	public void removeFirst();

	public void removeLast();

	public int size();

	public void unlink(DequeNode<T> link);
}
