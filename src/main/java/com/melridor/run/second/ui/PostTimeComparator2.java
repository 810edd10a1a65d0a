/*
 * Orders Comment objects by postTime in descending string order, so the comment with the greatest
 * postTime comes first.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.ui.data.Comment;

import java.util.Comparator;

class PostTimeComparator2 implements Comparator
{
	final ActivityDetailHandler2 handler;
	
	PostTimeComparator2(ActivityDetailHandler2 handler)
	{
		this.handler = handler;
	}

	@Override
	public int compare(Object lhs, Object rhs) 
	{
		return compareByPostTimeDesc((Comment)lhs, (Comment)rhs);
	}
	
	public int compareByPostTimeDesc(Comment c1, Comment c2)
	{
		// Swapping the operands reverses compareTo; for example, "b" sorts before "a".
		return (c2.getPostTime().compareTo(c1.getPostTime()));
	}
}
