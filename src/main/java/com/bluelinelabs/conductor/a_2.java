/*
 * Keeps a controller backstack in a deque whose head is the top screen, so iteration runs from top
 * to bottom and the last element is the root. Entries are saved to a Bundle in that top-first
 * order and restored by pushing them in reverse, which rebuilds the same order. Popping an entry
 * also destroys its controller.
 */
package com.bluelinelabs.conductor;

import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

class a_2 implements Iterable<RouterTransaction> {

    private final Deque<RouterTransaction> backstack = new ArrayDeque<>();

    void saveInstanceState(Bundle outState) {
        ArrayList<Bundle> backstackSavedState = new ArrayList<>(backstack.size());

        for (RouterTransaction transaction : backstack) {
            backstackSavedState.add(transaction.saveInstanceState());
        }

        // Entries are stored top first, and restoreInstanceState depends on that order.
        outState.putParcelableArrayList("Backstack.entries", backstackSavedState);
    }

    void push(RouterTransaction routerTransaction) {
        backstack.push(routerTransaction);
    }

    /**
     * Each list element is pushed in turn, so the last one becomes the top: for [A, B, C], peek
     * returns C and root returns A.
     */
    void setBackstack(List<RouterTransaction> transactions) {
        backstack.clear();
        for (RouterTransaction transaction : transactions) {
            backstack.push(transaction);
        }
    }

    boolean isEmpty() {
        return backstack.isEmpty();
    }

    boolean contains(Controller controller) {
        for (RouterTransaction transaction : backstack) {
            // Compares by identity, not equals.
            if (controller == transaction.controller) {
                return true;
            }
        }

        return false;
    }

    int size() {
        return backstack.size();
    }

    void restoreInstanceState(Bundle savedInstanceState) {
        ArrayList<Bundle> backstackState = savedInstanceState.getParcelableArrayList("Backstack.entries");
        // Existing entries are not cleared, so restored entries are pushed on top of any already
        // present.
        if (backstackState != null) {
            // Since it's a stack, we need to add them in reverse in order to rebuild
            Collections.reverse(backstackState);

            for (Bundle backstackEntryBundle : backstackState) {
                backstack.push(new RouterTransaction(backstackEntryBundle));
            }
        }
    }

    RouterTransaction root() {
        // Returns the bottom entry, or null when the stack is empty.
        return backstack.size() > 0 ? backstack.getLast() : null;
    }

    Iterator<RouterTransaction> reverseIterator() {
        // Runs from the root up to the top.
        return backstack.descendingIterator();
    }

    RouterTransaction pop() {
        // ArrayDeque.pop throws NoSuchElementException when the deque is empty, so callers check
        // isEmpty first, as popAll does.
        RouterTransaction transaction = backstack.pop();
        transaction.controller.destroy();
        return transaction;
    }

    RouterTransaction peek() {
        return backstack.peek();
    }

    List<RouterTransaction> popAll() {
        List<RouterTransaction> transactions = new ArrayList<>();

        while (!isEmpty()) {
            transactions.add(pop());
        }

        return transactions;
    }

    @Override
    public Iterator<RouterTransaction> iterator() {
        return backstack.iterator();
    }
}
