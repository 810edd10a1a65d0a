/*
 * Orders Comment objects by their postTime strings, newest-first as stored by the traffic detail
 * handler.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.ui.data.Comment;

import java.util.Comparator;

class PostTimeComparator
implements Comparator
{
  final TrafficDetailHandler2 handler;
  
  PostTimeComparator(TrafficDetailHandler2 handler)
  {
    this.handler = handler;
  }
  
  @Override
  public int compare(Object first, Object second)
  {
    return comparePostTime((Comment)first, (Comment)second);
  }
  
  public int comparePostTime(Comment first, Comment second)
  {
    // Swapping the arguments reverses natural String order, so "B" sorts before "A".
    return second.getPostTime().compareTo(first.getPostTime());
  }
}
