package com.briroto.android.lib;

/**
 * A node of a Deque, handed out so its item can be unlinked directly.
 */
interface DequeNode<T>
{
    DequeNode<T> getNext();

    void setNext(DequeNode<T> next);

    DequeNode<T> getPrev();

    void setPrev(DequeNode<T> prev);

    T getValue();

    void setValue(T value);
}
