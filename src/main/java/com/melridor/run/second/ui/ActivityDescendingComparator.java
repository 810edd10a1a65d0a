/*
 * Orders Comment objects by post time, newest first; the raw compare casts both arguments to
 * Comment and passes them to compareItems.
 */
package com.melridor.run.second.ui;

import java.util.Comparator;

import com.melridor.run.second.ui.data.Comment;

class ActivityDescendingComparator
  implements Comparator
{
  final SwimmingDetailHandler owner;
  
  ActivityDescendingComparator(SwimmingDetailHandler parent)
  {
    this.owner = parent;
  }
  
  @Override
  public int compare(Object o1, Object o2)
  {
    return compareItems((Comment)o1, (Comment)o2);
  }
  
  public int compareItems(Comment o1, Comment o2)
  {
    // Comparing o2 to o1 reverses the natural order.
    return o2.getPostTime().compareTo(o1.getPostTime());
  }
}
