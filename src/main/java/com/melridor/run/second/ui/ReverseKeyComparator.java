/*
 * Orders comments newest first by comparing their post times in reverse. The raw compare method
 * casts both arguments to Comment, so any other element type throws ClassCastException.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.ui.data.Comment;

import java.util.Comparator;

class ReverseKeyComparator implements Comparator {
    final CommentMessageHandler managingHandler;

    ReverseKeyComparator(CommentMessageHandler handler) {
        this.managingHandler = handler;
    }

    public int compare(Object e1, Object e2) {
        return this.compareEntries((Comment)e1, (Comment)e2);
    }

    // newest post time first
    public int compareEntries(Comment e1, Comment e2) {
        return e2.getPostTime().compareTo(e1.getPostTime());
    }
}
