package com.bluelinelabs.conductor;

import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Stack of transactions whose head is the top (current) entry and whose tail is the root.
 */
class a_2 implements Iterable<RouterTransaction> {

    private final Deque<RouterTransaction> a = new ArrayDeque<>();

    void a(Bundle outState) {
        ArrayList<Bundle> backstackSavedState = new ArrayList<>(a.size());

        for (RouterTransaction transaction : a) {
            backstackSavedState.add(transaction.saveInstanceState());
        }

        // Entries are written top-first. Restoring under the same key must reverse them before
        // pushing.
        outState.putParcelableArrayList("Backstack.entries", backstackSavedState);
    }

    void a(RouterTransaction routerTransaction) {
        a.push(routerTransaction);
    }

    /**
     * Each element is pushed in list order, so the last element of the list ends up on top.
     */
    void a(List<RouterTransaction> transactions) {
        a.clear();
        for (RouterTransaction transaction : transactions) {
            a.push(transaction);
        }
    }

    boolean a() {
        return a.isEmpty();
    }

    boolean a(Controller controller) {
        for (RouterTransaction transaction : a) {
            if (controller == transaction.controller) {
                return true;
            }
        }

        return false;
    }

    int b() {
        return a.size();
    }

    void b(Bundle savedInstanceState) {
        ArrayList<Bundle> backstackState = savedInstanceState.getParcelableArrayList("Backstack.entries");
        if (backstackState != null) {
            // Since it's a stack, we need to add them in reverse in order to rebuild
            Collections.reverse(backstackState);

            for (Bundle backstackEntryBundle : backstackState) {
                a.push(new RouterTransaction(backstackEntryBundle));
            }
        }
    }

    RouterTransaction c() {
        // The tail end of the deque, so this returns the root, not the current entry.
        return a.size() > 0 ? a.getLast() : null;
    }

    Iterator<RouterTransaction> d() {
        // Walks from root to top, the reverse of iterator().
        return a.descendingIterator();
    }

    RouterTransaction e() {
        // Throws on an empty stack; the controller is destroyed as it leaves.
        RouterTransaction transaction = a.pop();
        transaction.controller.destroy();
        return transaction;
    }

    RouterTransaction f() {
        return a.peek();
    }

    List<RouterTransaction> g() {
        List<RouterTransaction> transactions = new ArrayList<>();

        // Pops top-first, so the returned list is top-to-root and every controller in it is
        // already destroyed.
        while (!a()) {
            transactions.add(e());
        }

        return transactions;
    }

    @Override
    public Iterator<RouterTransaction> iterator() {
        return a.iterator();
    }
}
