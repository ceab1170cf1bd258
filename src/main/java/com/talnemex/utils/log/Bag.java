/*
 * An add-only collection stored as a singly linked list. Each add pushes a new node at the head,
 * so iteration yields items newest first. The size is kept in a separate counter, and the iterator
 * rejects remove.
 */
package com.talnemex.utils.log;

import java.util.Iterator;

public class Bag<Item> implements Iterable<Item> {
    private Node mFirst;
    private int mN;                // number of elements in bag

    public Bag() {
        mFirst = null;
        mN = 0;
    }

    public boolean isEmpty() {
        return mFirst == null;
    }

    public int size() {
        return mN;
    }

    public void add(Item item) {
        Node oldFirst = mFirst;
        mFirst = new Node();
        mFirst.item = item;
        mFirst.next = oldFirst;
        mN++;
    }

    @Override
    public Iterator<Item> iterator() {
        return new ListIterator();
    }

    private class ListIterator implements Iterator<Item> {
        /**
         * The iterator captures the head when it is created, so items added later are not visited.
         */
        private Node current = mFirst;

        public boolean hasNext() {
            return current != null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public Item next() {
            // Callers must check hasNext first; past the end current is null.
            Item item = current.item;
            current = current.next;
            return item;
        }
    }

    private class Node {
        private Item item;
        private Node next;
    }
}
