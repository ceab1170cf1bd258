package com.talnemex.utils;

import java.util.Iterator;

/**
 * The {@code Bag} class represents a bag (or multiset) of
 * generic items. It supports adding an item to the collection,
 * testing if the collection is empty and iterating through the collection.
 * It does not allow you to remove items from the collection.
 *
 */
public class Bag<Item> implements Iterable<Item> {
    /**
     * A singly linked list; mFirst holds the most recently added item.
     */
    private Node mFirst;    // first node in list
    private int mN;               // number of elements in bag

    // helper linked list class
    private final class Node {
        private Item item;
        private Node next;
    }


    /**
     * Initializes an empty bag.
     */
    public Bag() {
        mFirst = null;
        mN = 0;
    }

    /**
     * Is this bag empty?
     *
     * @return true if this bag is empty;
     *         false otherwise
     */
    public boolean isEmpty() {
        return mFirst == null;
    }

    /**
     * Returns the number of items in this bag.
     *
     * @return the number of items in this bag
     */
    public int size() {
        return mN;
    }

    /**
     * Adds the item to this bag.
     *
     * @param item the item to add to this bag
     */
    public void add(Item item) {
        // Adds at the head in constant time, so iteration returns items newest first. Null items
        // are accepted and counted.
        Node oldFirst = mFirst;
        mFirst = new Node();
        mFirst.item = item;
        mFirst.next = oldFirst;
        mN++;
    }


    /**
     * Returns an iterator that iterates over the items in the bag.
     */
    public Iterator<Item> iterator() {
        return new ListIterator();
    }

    // an iterator; remove() is not supported
    private final class ListIterator implements Iterator<Item> {
        /**
         * Captures the head when the iterator is created. Because items are added at the head,
         * items added later are not seen.
         */
        private Node current = mFirst;

        public boolean hasNext() {
            return current != null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Nothing checks hasNext here: calling next past the end throws NullPointerException
         * rather than NoSuchElementException.
         */
        public Item next() {
            Item item = current.item;
            current = current.next;
            return item;
        }
    }
}
