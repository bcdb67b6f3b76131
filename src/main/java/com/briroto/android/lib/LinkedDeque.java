package com.briroto.android.lib;

/**
 * A linked implementation of a queue/list/deque (double ended queue).
 * Nodes are handed out to callers so that items can be unlinked directly from the middle of the list.
 * It also allows for quick access to the ends of the deque as well.
 */
class LinkedDeque<T> implements Deque<T>
{
    /**
     * Constructor.
     */
    public LinkedDeque()
    {
    }

    /**
     * Remove the node from the list.
     */
    @Override
    public void unlink(DequeNode<T> node)
    {
        // The node must be currently linked in this list; membership is not checked, so only pass
        // nodes this list handed out.
        unlinkNode(node);
    }

    /**
     * Add item to front of deque.
     *
     * @param value   item to add
     *
     * @return node
     */
    @Override
    public DequeNode<T> addFirst(T value)
    {
        return prependNode(value);
    }

    /**
     * Add item to end of deque.
     *
     * @param value   item to add
     *
     * @return node
     */
    @Override
    public DequeNode<T> addLast(T value)
    {
        return appendNode(value);
    }

    /**
     * Removing all nodes.
     */
    @Override
    public void clear()
    {
        // Every node is cut loose, so nodes still held by callers no longer reach the list or keep
        // their values alive.
        DequeNode<T> node = _first;
        while (node != null)
        {
            // The next node must be read before its links are cleared.
            DequeNode<T> temp = node.getNext();
            node.setValue(null);
            node.setNext(null);
            node.setPrev(null);
            node = temp;
        }
        _first = null;
        _last = null;
        _size = 0;
    }

    /**
     * Retrieves first node in list.
     *
     * @return first node in list
     */
    @Override
    public DequeNode<T> getFirstNode()
    {
        return _first;
    }

    /**
     * Retrieves last node in list.
     *
     * @return last node in list
     */
    @Override
    public DequeNode<T> getLastNode()
    {
        return _last;
    }

    /**
     * Removes specific value from the list.
     *
     * @param value value to remove
     *
     * @return true if value was found and removed
     */
    @Override
    public boolean remove(T value)
    {
        DequeNode<T> node;
        // Null is searched with == because equals cannot be called on a null value; only the first
        // match is removed.
        if (value == null)
        {
            node = _first;
            while (node != null)
            {
                if (node.getValue() == null)
                {
                    unlinkNode(node);
                    return true;
                }
                node = node.getNext();
            }
        }
        else
        {
            node = _first;
            while (node != null)
            {
                if (value.equals(node.getValue()))
                {
                    unlinkNode(node);
                    return true;
                }
                node = node.getNext();
            }
        }
        return false;
    }

    /**
     * Removes first value from list.
     */
    @Override
    public void removeFirst()
    {
        // On an empty list this does nothing.
        DequeNode<T> first = _first;
        if (first != null)
        {
            unlinkFirst(first);
        }
    }

    /**
     * Removes last value from list.
     */
    @Override
    public void removeLast()
    {
        // On an empty list this does nothing.
        DequeNode<T> last = _last;
        if (last != null)
        {
            unlinkLast(last);
        }
    }

    /**
     * Get the size of the list.
     * Number of items contained in list.
     */
    @Override
    public int size()
    {
        // Kept in step by every append, prepend and unlink.
        return _size;
    }

    /**
       * Unlinks non-null node from list.
     *
     * @param node node to unlink
     *
     * @return value from node unlinked from list
     */
     private T unlinkNode(DequeNode<T> node)
     {
       // The first node always has a null prev and the last a null next, so the links only need
       // clearing in the else branches.
       final T element = node.getValue();
       DequeNode<T> next = node.getNext();
       DequeNode<T> prev = node.getPrev();

       // No prev means this is the first node, so its successor becomes the new head.
       if (prev == null)
       {
           _first = next;
       }
       else
       {
           prev.setNext(next);
         node.setPrev(null);
       }

       // No next means this is the last node, so its predecessor becomes the new tail.
       if (next == null)
       {
           _last = prev;
       }
       else
       {
           next.setPrev(prev);
         node.setNext(null);
       }

       // Callers still holding this node will see a null value from now on.
       node.setValue(null);
       _size--;
       return element;
     }

     /**
     * Append element to end of list.
     *
     * @param value element to be added to list
     *
     * @return node
     */
    private DequeNode<T> appendNode(T value)
    {
        DequeNode<T> last = _last;
        DequeNode<T> node = new Node<T>(last, value, null);
        _last = node;
        // On an empty list the new node is both first and last.
        if (last == null)
        {
            _first = node;
        }
        else
        {
            last.setNext(node);
        }
      _size++;
      return node;
    }

    /**
     * Unlinks non-null last node.
     *
     * @param node node to unlink
     *
     * @return value of unlinked node
     */
     private T unlinkLast(DequeNode<T> node)
     {
         final T element = node.getValue();
         DequeNode<T> prev = node.getPrev();
         node.setValue(null);
         node.setPrev(null);
         // If the removed node was the only one, the list becomes empty and both ends are null.
         _last = prev;
         if (prev == null)
         {
             _first = null;
         }
         else
         {
             prev.setNext(null);
         }
         _size--;
         return element;
     }

     /**
      * Append element to front of list.
      *
      * @param value element to add to list
      *
      * @return node
      */
       private DequeNode<T> prependNode(T value)
       {
           DequeNode<T> first = _first;
           DequeNode<T> node = new Node<T>(null, value, first);
           _first = node;
           // On an empty list the new node is both first and last.
           if (first == null)
           {
               _last = node;
           }
           else
         {
           first.setPrev(node);
         }
           _size++;
           return node;
       }

     /**
     * Unlinks non-null first node.
     *
     * @param node node to unlink
     *
     * @return element value
     */
     private T unlinkFirst(DequeNode<T> node)
     {
       final T element = node.getValue();
       DequeNode<T> next = node.getNext();
       node.setValue(null);
       node.setNext(null);
       // If the removed node was the only one, the list becomes empty and both ends are null.
       _first = next;
       if (next == null)
       {
           _last = null;
       }
       else
       {
           next.setPrev(null);
       }
       _size--;
       return element;
     }

    /**
     * Internal node implementation.
     */
    private static class Node<Y> implements DequeNode<Y>
    {
        private Y _value;
        private DequeNode<Y> _next;
        private DequeNode<Y> _prev;

        /**
         * Constructor.
         */
        public Node(DequeNode<Y> prev, Y element, DequeNode<Y> next)
        {
            _value = element;
            _next = next;
            _prev = prev;
        }

        /**
         * Sets value for node.
         *
         * @param value value of node
         */
        @Override
        public void setValue(Y value)
        {
            _value = value;
        }

        /**
         * Sets reference to previous node in list.
         *
         * @param prev reference to previous node
         */
        @Override
        public void setPrev(DequeNode<Y> prev)
        {
            _prev = prev;
        }

        /**
         * Gets reference to previous node in list.
         *
         * @return reference to previous node
         */
        @Override
        public DequeNode<Y> getPrev()
        {
            return _prev;
        }

        /**
         * Gets reference to next node in list.
         *
         * @return reference to next node
         */
        @Override
        public DequeNode<Y> getNext()
        {
            return _next;
        }

        /**
         * Gets value for node.
         *
         * @return value of node
         */
        @Override
        public Y getValue()
        {
            return _value;
        }

        /**
         * Sets reference of next node in list.
         *
         * @param next reference to next node
         */
        @Override
        public void setNext(DequeNode<Y> next)
        {
            _next = next;
        }
    }

    private DequeNode<T> _first;
    private DequeNode<T> _last;
    private int _size = 0;
}
